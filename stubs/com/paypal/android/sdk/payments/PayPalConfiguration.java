// Stand-in for the PayPal Android SDK (not served here): the merchant configuration handed to PayPalService.
package com.paypal.android.sdk.payments;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class PayPalConfiguration implements Parcelable {

    String environment;
    String clientId;
    String merchantName;
    Uri merchantPrivacyPolicyUri;
    Uri merchantUserAgreementUri;
    boolean acceptCreditCards = true;

    public PayPalConfiguration() {
    }

    /**
     * This stub stores any environment string as given and has none of the SDK's ENVIRONMENT_
     * constants, so callers pass the string themselves; a configuration left unset keeps a null
     * environment, client id and merchant name.
     */
    public PayPalConfiguration environment(String environment) {
        this.environment = environment;
        return this;
    }

    public PayPalConfiguration clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public PayPalConfiguration merchantName(String merchantName) {
        this.merchantName = merchantName;
        return this;
    }

    public PayPalConfiguration merchantPrivacyPolicyUri(Uri uri) {
        this.merchantPrivacyPolicyUri = uri;
        return this;
    }

    public PayPalConfiguration merchantUserAgreementUri(Uri uri) {
        this.merchantUserAgreementUri = uri;
        return this;
    }

    public PayPalConfiguration acceptCreditCards(boolean accept) {
        this.acceptCreditCards = accept;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(environment);
        dest.writeString(clientId);
        dest.writeString(merchantName);
        dest.writeParcelable(merchantPrivacyPolicyUri, flags);
        dest.writeParcelable(merchantUserAgreementUri, flags);
        dest.writeInt(acceptCreditCards ? 1 : 0);
    }

    public static final Creator<PayPalConfiguration> CREATOR = new Creator<PayPalConfiguration>() {
        @Override
        public PayPalConfiguration createFromParcel(Parcel in) {
            PayPalConfiguration config = new PayPalConfiguration();
            config.environment = in.readString();
            config.clientId = in.readString();
            config.merchantName = in.readString();
            config.merchantPrivacyPolicyUri = in.readParcelable(Uri.class.getClassLoader());
            config.merchantUserAgreementUri = in.readParcelable(Uri.class.getClassLoader());
            config.acceptCreditCards = in.readInt() != 0;
            return config;
        }

        @Override
        public PayPalConfiguration[] newArray(int size) {
            return new PayPalConfiguration[size];
        }
    };
}
