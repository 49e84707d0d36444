// Stand-in for the PayPal Android SDK payment screen (not served here): "Pay" approves only when the static `paid` flag is set.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class PaymentActivity extends Activity {

    static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    static final String EXTRA_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";
    static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    private static final int RESULT_EXTRAS_INVALID = 2;

    public static boolean paid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PayPalPayment payment = getIntent().getParcelableExtra(EXTRA_PAYMENT);
        if (payment == null || !payment.isProcessable()) {
            setResult(RESULT_EXTRAS_INVALID);
            finish();
            return;
        }
        PayPalConfiguration config = getIntent().getParcelableExtra(EXTRA_CONFIGURATION);
        if (config == null) {
            config = PayPalService.configuration;
        }
        final String environment = config == null ? null : config.environment;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("PayPal: pay " + payment.amount.toPlainString() + " " + payment.currencyCode
                + " for " + payment.shortDescription);
        layout.addView(title);

        Button pay = new Button(this);
        pay.setText("Pay");
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without paid the result is RESULT_CANCELED, the same as Cancel gives; in the
                // PayPal SDK the buyer signs in and approves on PayPal's own screens.
                if (!paid) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The id is made locally from a random UUID, while the PayPal SDK gets it from
                // PayPal's servers.
                String paymentId = "PAY-" + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
                PaymentConfirmation confirmation = new PaymentConfirmation(environment, payment, paymentId, format.format(new Date()));
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, confirmation));
                finish();
            }
        });
        layout.addView(pay);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }
}
