// Stand-in for the Play Store purchase screen (not served here): "Buy" succeeds only when BillingStandIn.paid is set.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class PurchaseStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String sku = getIntent().getStringExtra(BillingStandIn.EXTRA_SKU);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("Google Play: buy " + sku);
        layout.addView(title);

        Button buy = new Button(this);
        buy.setText("Buy");
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, buy(sku));
                finish();
            }
        });
        layout.addView(buy);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BillingStandIn.RESULT_USER_CANCELED));
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }

    private Intent buy(String sku) {
        Intent result = new Intent();
        // Without the static paid flag every Buy ends in RESULT_ERROR, whereas on Play the outcome
        // rests on the user's payment.
        if (!BillingStandIn.paid) {
            return result.putExtra("RESPONSE_CODE", BillingStandIn.RESULT_ERROR);
        }
        String packageName = getIntent().getStringExtra(BillingStandIn.EXTRA_PACKAGE);
        String token = UUID.randomUUID().toString();
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID().toString())
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", getIntent().getStringExtra(BillingStandIn.EXTRA_PAYLOAD))
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            return result.putExtra("RESPONSE_CODE", BillingStandIn.RESULT_ERROR);
        }
        if (!BillingStandIn.addPurchase(sku, getIntent().getStringExtra(BillingStandIn.EXTRA_TYPE), data, token)) {
            return result.putExtra("RESPONSE_CODE", BillingStandIn.RESULT_ITEM_ALREADY_OWNED);
        }
        // The signature is a SHA-256 digest from BillingStandIn.sign, not an RSA signature made
        // with the app's Play key.
        return result.putExtra("RESPONSE_CODE", BillingStandIn.RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", BillingStandIn.sign(data));
    }
}
