// Stand-in for the Play Store billing service (not served here): in-process, owned purchases kept in memory per sku;
// purchases go through PurchaseStandInActivity and succeed only when the static `paid` flag is set.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStandIn extends Service {

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ERROR = 6;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    static final String EXTRA_SKU = "sku";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_PACKAGE = "packageName";
    static final String EXTRA_PAYLOAD = "developerPayload";

    public static boolean paid = false;

    /**
     * Purchases live in this static map for the whole run, keyed by sku, so a second buy of the
     * same sku reports already owned until it is consumed; Play keeps them per account on its
     * servers.
     */
    private static final Map<String, Owned> owned = new LinkedHashMap<String, Owned>();

    private static int requestCount = 0;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            if (apiVersion < 3) {
                return RESULT_BILLING_UNAVAILABLE;
            }
            return "inapp".equals(type) || "subs".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return result;
            }
            ArrayList<String> details = new ArrayList<String>();
            try {
                for (String sku : skus) {
                    // Each detail carries only productId, type and a title equal to the sku; the
                    // Play service also returns price and description fields, which are absent
                    // here.
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku).toString());
                }
            } catch (JSONException e) {
                result.putInt("RESPONSE_CODE", RESULT_ERROR);
                return result;
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            synchronized (owned) {
                if (owned.containsKey(sku)) {
                    result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return result;
                }
                requestCount++;
            }
            Intent intent = new Intent(BillingStandIn.this, PurchaseStandInActivity.class)
                    .putExtra(EXTRA_SKU, sku)
                    .putExtra(EXTRA_TYPE, type)
                    .putExtra(EXTRA_PACKAGE, packageName)
                    .putExtra(EXTRA_PAYLOAD, developerPayload);
            PendingIntent pendingIntent = PendingIntent.getActivity(BillingStandIn.this, requestCount, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", pendingIntent);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (owned) {
                for (Map.Entry<String, Owned> entry : owned.entrySet()) {
                    if (entry.getValue().type.equals(type)) {
                        items.add(entry.getKey());
                        data.add(entry.getValue().data);
                        signatures.add(sign(entry.getValue().data));
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            // All owned items of the type come back in one page and the continuation token is
            // always null, while Play can split a long list across calls.
            result.putString("INAPP_CONTINUATION_TOKEN", null);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                for (Map.Entry<String, Owned> entry : owned.entrySet()) {
                    if (entry.getValue().token.equals(purchaseToken)) {
                        owned.remove(entry.getKey());
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Records a bought item as owned; false when it is owned already. */
    static boolean addPurchase(String sku, String type, String purchaseData, String purchaseToken) {
        synchronized (owned) {
            if (owned.containsKey(sku)) {
                return false;
            }
            owned.put(sku, new Owned(type, purchaseData, purchaseToken));
            return true;
        }
    }

    private static final class Owned {
        final String type;
        final String data;
        final String token;

        Owned(String type, String data, String token) {
            this.type = type;
            this.data = data;
            this.token = token;
        }
    }

    /** Stand-in signature of purchase data: Base64 of its SHA-256 digest (no RSA key here; the server checks receipts). */
    static String sign(String purchaseData) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
