// Stand-in for the PayPal Android SDK (not served here): the approval of one payment, as JSON for the server.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentConfirmation implements Parcelable {

    private final String environment;
    private final PayPalPayment payment;
    private final String paymentId;
    private final String createTime;

    PaymentConfirmation(String environment, PayPalPayment payment, String paymentId, String createTime) {
        this.environment = environment;
        this.payment = payment;
        this.paymentId = paymentId;
        this.createTime = createTime;
    }

    public JSONObject toJSONObject() {
        try {
            // The client block lacks the paypal_sdk_version field that the PayPal SDK puts in its
            // confirmation JSON.
            JSONObject client = new JSONObject();
            client.put("environment", environment);
            client.put("platform", "Android");
            client.put("product_name", "PayPal-Android-SDK");

            JSONObject response = new JSONObject();
            response.put("id", paymentId);
            response.put("state", "approved");
            response.put("intent", payment.paymentIntent);
            response.put("create_time", createTime);

            JSONObject paymentJson = new JSONObject();
            paymentJson.put("amount", payment.amount.toPlainString());
            paymentJson.put("currency_code", payment.currencyCode);
            paymentJson.put("short_description", payment.shortDescription);
            paymentJson.put("intent", payment.paymentIntent);

            JSONObject json = new JSONObject();
            json.put("client", client);
            json.put("response", response);
            json.put("payment", paymentJson);
            json.put("response_type", "payment");
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(environment);
        dest.writeParcelable(payment, flags);
        dest.writeString(paymentId);
        dest.writeString(createTime);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation(in.readString(),
                    (PayPalPayment) in.readParcelable(PayPalPayment.class.getClassLoader()),
                    in.readString(), in.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
