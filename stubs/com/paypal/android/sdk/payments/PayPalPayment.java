// Stand-in for the PayPal Android SDK (not served here): the amount, currency, description and intent of one payment.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.math.BigDecimal;

public final class PayPalPayment implements Parcelable {

    final BigDecimal amount;
    final String currencyCode;
    final String shortDescription;
    final String paymentIntent;

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.shortDescription = shortDescription;
        this.paymentIntent = paymentIntent;
    }

    /**
     * Package-private in this stub, unlike the SDK's public isProcessable; it accepts only a
     * positive amount, a three-letter currency code, a nonempty description and intent sale,
     * authorize or order.
     */
    boolean isProcessable() {
        return amount != null && amount.signum() > 0
                && currencyCode != null && currencyCode.length() == 3
                && !TextUtils.isEmpty(shortDescription)
                && ("sale".equals(paymentIntent) || "authorize".equals(paymentIntent) || "order".equals(paymentIntent));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount == null ? null : amount.toPlainString());
        dest.writeString(currencyCode);
        dest.writeString(shortDescription);
        dest.writeString(paymentIntent);
    }

    public static final Creator<PayPalPayment> CREATOR = new Creator<PayPalPayment>() {
        @Override
        public PayPalPayment createFromParcel(Parcel in) {
            String amount = in.readString();
            return new PayPalPayment(amount == null ? null : new BigDecimal(amount), in.readString(), in.readString(), in.readString());
        }

        @Override
        public PayPalPayment[] newArray(int size) {
            return new PayPalPayment[size];
        }
    };
}
