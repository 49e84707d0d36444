/*
 * Runs in-game payments through Google Play in-app billing (IAB) and PayPal, and reports each
 * outcome as a local broadcast with action "com.caldaza.broadcast" and category "payment". An IAB
 * request queues its product id, sets up the billing helper and queries inventory. Owned purchases
 * are consumed first, and only when none remain is the latest queued id bought. After each consume
 * the receipt goes to the server and inventory is queried again. A PayPal request starts the
 * PayPal service and opens its payment screen; handleResult forwards the confirmation to the
 * server. Server replies go through mobPaymentSuccess, and one shared instance holds the helper,
 * the queue and the latest activity.
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.caldaza.CaldaZaSDK;
import com.caldaza.api.ProcessIABReceiptTask;
import com.caldaza.api.ProcessPaypalReceiptTask;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.Game;
import com.caldaza.utils.iab.IabHelper;
import com.caldaza.utils.iab.IabResult;
import com.caldaza.utils.iab.Inventory;
import com.caldaza.utils.iab.Purchase;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CmdPayment {

    private static String TAG = "CmdPayment";
    /**
     * Created on the first getInstance call and never cleared here, so the helper, the queue and
     * the activity below are shared by every caller.
     */
    private static CmdPayment INSTANCE = null;
    /**
     * These tags tell mobPaymentSuccess whether to close the SDK. UNKNOWN and PAYPAL close it at
     * once; IAB does not, because the IAB path queries inventory again, and that query closes the
     * SDK once nothing is owned or queued.
     */
    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_IAB = 1;
    private static final int TYPE_PAYPAL = 2;
    /**
     * Built only by initIAB, and only when a hashkey is configured; it stays null otherwise.
     */
    private IabHelper mIabHelper;
    /**
     * Only the last id is bought and the whole list is then cleared, so if "a" and then "b" are
     * queued before the inventory query ends, only "b" is purchased.
     */
    private ArrayList<String> listPendingPurchases = new ArrayList<>();
    /**
     * Set by each entry point and used as the broadcast context by the billing callbacks, which
     * receive no activity of their own.
     */
    private Activity activity;

    private CmdPayment() {
    }

    public static CmdPayment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CmdPayment();
        }
        return INSTANCE;
    }

    /**
     * On failure, broadcasts status false and stops; on success, starts the inventory query that
     * drives the rest of the IAB flow.
     */
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {

        @Override
        public void onIabSetupFinished(IabResult result) {
            try {
                Log.i(TAG, "onIabSetupFinished");
                if (!result.isSuccess()) {
                    Log.i(TAG, "Problem setting up In-app Billing: " + result);
                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "payment");
                    intent.putExtra("status", false);
                    intent.putExtra("message", "Problem setting up In-app Billing: " + result);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    return;
                }
                if (mIabHelper != null) {
                    mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Chooses among three outcomes: consume leftover purchases, buy the queued product, or finish
     * by closing the SDK.
     */
    private IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            try {
                Log.i(TAG, "onQueryInventoryFinished");
                if (!result.isSuccess()) {
                    Log.i(TAG, "Problem setting up In-App-Billing" + result);
                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "payment");
                    intent.putExtra("status", false);
                    intent.putExtra("message", "Problem setting up In-app Billing: " + result);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    return;
                }
                // Every owned purchase is consumed in one batch. Each consume re-queries inventory
                // through handleConsume, so a queued product waits until inventory comes back
                // empty.
                List<Purchase> purchases = inventory.getAllPurchases();
                if (purchases.size() > 0) {
                    mIabHelper.consumeAsync(inventory.getAllPurchases(), mOnIabConsumeMultiFinishedListener);
                } else if (listPendingPurchases.size() > 0) {
                    // Takes the most recent request and drops any earlier ones by clearing the
                    // list before the flow starts.
                    String purchasedItemId = listPendingPurchases.get(listPendingPurchases.size() - 1);
                    listPendingPurchases.clear();
                    // Request code 10001 matches the branch in handleResult that hands the result
                    // back to the helper.
                    mIabHelper.launchPurchaseFlowWithRetry(purchasedItemId, 10001, mOnIabPurchaseFinishedListener);
                } else {
                    // Nothing owned and nothing queued, so the IAB flow ends here.
                    CaldaZaSDK.getInstance().close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Used for the single purchase just completed by the purchase flow.
     */
    private IabHelper.OnConsumeFinishedListener mOnIabConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            handleConsume(purchase, result);
        }
    };

    /**
     * Results are paired with purchases by index, so results.get(i) belongs to purchases.get(i).
     * The try wraps the whole loop, so an exception on one pair skips the pairs after it.
     */
    private IabHelper.OnConsumeMultiFinishedListener mOnIabConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            try {
                for (int i = 0; i < purchases.size(); i++) {
                    Purchase purchase = purchases.get(i);
                    IabResult result = results.get(i);
                    handleConsume(purchase, result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only a successful purchase moves on to consumption; a failed one either broadcasts an error
     * or, when cancelled, ends silently.
     */
    private IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            try {
                Log.i(TAG, "onIabPurchaseFinished");
                if (result.isFailure()) {
                    // -1005: purchase cancelled by the user
                    if (result.getResponse() != -1005) {
                        Log.i(TAG, "Error purchasing: " + result);
                        Intent intent = new Intent("com.caldaza.broadcast");
                        intent.putExtra("category", "payment");
                        intent.putExtra("status", false);
                        intent.putExtra("message", "Error IAB purchasing: " + result);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                    return;
                }
                // The purchase is consumed before its receipt is sent, so the same product can be
                // bought again.
                mIabHelper.consumeAsync(purchase, mOnIabConsumeFinishedListener);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Shared by the single-consume and batch-consume listeners. A failed consume sends no receipt,
     * and a cancellation sends no broadcast either.
     */
    private void handleConsume(Purchase purchase, IabResult result) {
        Log.i(TAG, "onConsumeFinished");
        try {
            if (result.isFailure()) {
                if (result.getResponse() != -1005) {
                    Log.i(TAG, "Error purchasing: " + result);
                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "payment");
                    intent.putExtra("status", false);
                    intent.putExtra("message", "Error IAB purchasing: " + result);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "purchase successful .");
        try {
            // Sends the purchase's item type, signature and original JSON to the server, and
            // passes the reply to mobPaymentSuccess as TYPE_IAB.
            ProcessIABReceiptTask mProcessIABReceiptTask = new ProcessIABReceiptTask(
                    purchase.getItemType(),
                    purchase.getSignature(),
                    purchase.getOriginalJson(),
                    new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                String responseStr = response.body().string();
                                mobPaymentSuccess(activity, responseStr, TYPE_IAB);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    }
            );
            mProcessIABReceiptTask.execute();
            // Runs as soon as the receipt task starts, not after the server replies. The next
            // queued purchase, or the closing of the SDK, therefore does not wait for the
            // response.
            mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener); //to query if have many pending PI
        } catch (Exception e) {
            // A failure while building or starting the receipt task is reported with the
            // exception's message.
            Intent intent = new Intent("com.caldaza.broadcast");
            intent.putExtra("category", "payment");
            intent.putExtra("status", false);
            intent.putExtra("message", e.getMessage());
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * Must be fed from the hosting activity's onActivityResult. Request code 1 is the PayPal
     * screen opened by mobPaymentStartPaypal, and 10001 is the IAB purchase flow.
     */
    public void handleResult(Activity context, int requestCode, int resultCode, Intent data) {
        activity = context;
        if (requestCode == 1) {
            // -1 and 0 are Android's Activity.RESULT_OK and RESULT_CANCELED. Only RESULT_OK with a
            // confirmation reaches the server; cancel and code 2 are just logged, with no
            // broadcast.
            if (resultCode == -1) {
                PaymentConfirmation confirm = (PaymentConfirmation) data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
                if (confirm != null) {
                    try {
                        // The indented toString(4) output is only for the log; the server receives
                        // the compact form.
                        Log.i(TAG, "PayPalPayment:" + confirm.toJSONObject().toString(4));
                        sendPayPalConfirmToPlf(context, confirm.toJSONObject().toString());
                    } catch (Exception e) {
                        Intent intent = new Intent("com.caldaza.broadcast");
                        intent.putExtra("category", "payment");
                        intent.putExtra("status", false);
                        intent.putExtra("message", e.getMessage());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            } else if (resultCode == 0) {
                Log.i(TAG, "The user canceled.");
            } else if (resultCode == 2) {
                Log.w(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        } else if (requestCode == 10001) {
            // The helper parses the result and then calls mOnIabPurchaseFinishedListener.
            mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Paypal: start payment
     * params: {"amount":<price>, "currency": "usd", "description":<description>}
     *
     * @param params
     */
    void mobPaymentStartPaypal(Activity context, String params) {
        // params example: {"amount":4.99,"currency":"USD","description":"Gems"}. All three keys
        // are required, or getDouble or getString throws.
        Log.i(TAG, "mobPaymentStartPaypal:" + params);
        activity = context;
        try {
            // The PayPal service is started before the payment screen is opened.
            initPaypal(context);
            JSONObject jsonObj = new JSONObject(params);
            double price = jsonObj.getDouble("amount");
            String currencyCode = jsonObj.getString("currency");
            String description = jsonObj.getString("description");
            Log.i(TAG, "amount:" + price);
            Log.i(TAG, "currency" + currencyCode);
            Log.i(TAG, "description" + description);
            // The double amount is wrapped in a BigDecimal, and every payment uses the "sale"
            // intent.
            PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(price), currencyCode, description, "sale");
            Intent intent = new Intent(context, PaymentActivity.class);
            intent.putExtra("com.paypal.android.sdk.payment", thingToBuy);
            // Request code 1 routes the outcome to the PayPal branch of handleResult.
            context.startActivityForResult(intent, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * PayPal: start the PayPal service with the game's PayPal configuration
     *
     * @param context
     */
    private void initPaypal(Activity context) {
        Log.i(TAG, "initPaypal");
        try {
            Game.PaypalConfig config = GameConfigManager.getInstance().getGameConfig().getPaypal();
            // With no client id the service is not started and nothing is broadcast, but
            // mobPaymentStartPaypal still opens the payment screen.
            if (config.getClientId() != null) {
                PayPalConfiguration payPalConfiguration = new PayPalConfiguration()
                        .environment("live")
                        .clientId(config.getClientId())
                        .merchantName(config.getMerchantName())
                        .merchantPrivacyPolicyUri(Uri.parse(config.getPrivacyUrl()))
                        .merchantUserAgreementUri(Uri.parse(config.getUserAgreementUrl()))
                        .acceptCreditCards(config.isAcceptCreditCard());

                Intent intent = new Intent(context, PayPalService.class);
                intent.putExtra("com.paypal.android.sdk.paypalConfiguration", payPalConfiguration);
                context.startService(intent);
            }
        } catch (Exception e) {
            // Any exception here, such as a missing config, is broadcast with its message.
            Intent intent = new Intent("com.caldaza.broadcast");
            intent.putExtra("category", "payment");
            intent.putExtra("status", false);
            intent.putExtra("message", e.getMessage());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Paypal: send PayPal confirmation to plf
     *
     * @param context
     * @param data
     */
    private void sendPayPalConfirmToPlf(final Activity context, String data) {
        // Posts the confirmation JSON to the server and passes the reply to mobPaymentSuccess as
        // TYPE_PAYPAL, which closes the SDK after broadcasting.
        new ProcessPaypalReceiptTask(data, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseStr = response.body().string();
                    mobPaymentSuccess(context, responseStr, TYPE_PAYPAL);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        }).execute();
    }


    /**
     * IAB: start payment_step1
     * product_id
     *
     * @param params
     */
    public void mobPaymentStartIAP(Activity context, final String params) {
        // params example: {"product_id":"coins_100"}.
        Log.i(TAG, "paymentStartIAP:" + params);
        activity = context;
        // initIAB runs before the id is queued. If it creates a new helper, setup is asynchronous
        // and the setup listener runs the inventory query.
        initIAB(context);
        try {
            final JSONObject jsonObj = new JSONObject(params);
            String productId = jsonObj.getString("product_id");
            // Queued even when no helper exists; without a helper nothing later reads the queue.
            listPendingPurchases.add(productId);
            // While setup is still running, no query is issued here, because the setup listener
            // will issue it and find this id in the queue.
            if (mIabHelper != null && mIabHelper.isSetupDone()) {
                mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * IAB: set up the billing helper for the given activity
     *
     * @param context
     */
    private void initIAB(Activity context) {
        // Builds and sets up a helper only on first use or when the helper was made for a
        // different activity; calls from the same activity reuse the existing helper.
        Log.i(TAG, "initIAB");
        try {
            if (mIabHelper == null || !mIabHelper.getActivity().equals(context)) {
                Game.GoogleIABConfig config = GameConfigManager.getInstance().getGameConfig().getGoogleIAB();
                // An empty or missing hashkey leaves the helper as it was, so IAB requests are
                // queued but never bought.
                if (!TextUtils.isEmpty(config.getHashkey())) {
                    mIabHelper = new IabHelper(context, config.getHashkey());
                    mIabHelper.startSetup(mOnIabSetupFinishedListener);
                } else {
                    Log.i(TAG, "No hashkey found, skip setup IAB");
                }
            }
            Log.i(TAG, "init done");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcast the payment result received from the platform
     *
     * @param context
     * @param data
     */
    void mobPaymentSuccess(Activity context, String data) {
        // Used when the web page reports the result itself; TYPE_UNKNOWN makes the finally block
        // close the SDK.
        mobPaymentSuccess(context, data, TYPE_UNKNOWN);
    }

    /**
     * Broadcast the payment result received from the platform
     *
     * @param context
     * @param data
     * @param type
     */
    void mobPaymentSuccess(Activity context, String data, int type) {
        // The reply must be JSON with "status"; "0" is success, and any other value broadcasts a
        // generic failure.
        Log.i(TAG, "mobPaymentSuccess");
        try {
            JSONObject jsonObj = new JSONObject(data);
            if (jsonObj != null && jsonObj.getString("status").equals("0")) {
                // These seven keys are required on success: if one is missing, getString throws
                // and the catch branch broadcasts the exception message instead.
                String user_id = jsonObj.getString("user_id");
                String order_id = jsonObj.getString("order_id");
                String order_product = jsonObj.getString("order_product");
                String details = jsonObj.getString("details");
                String time = jsonObj.getString("time");
                String platform_price = jsonObj.getString("platform_price");
                String game_price = jsonObj.getString("game_price");
                // Optional keys default to the empty string, so receivers always get every extra.
                String state = jsonObj.has("state") ? jsonObj.getString("state") : "";
                String game_role_id = jsonObj.has("game_role_id") ? jsonObj.getString("game_role_id") : "";
                String game_area_id = jsonObj.has("game_area_id") ? jsonObj.getString("game_area_id") : "";
                String is_sandbox = jsonObj.has("is_sandbox") ? jsonObj.getString("is_sandbox") : "";
                Intent intent = new Intent("com.caldaza.broadcast");
                intent.putExtra("category", "payment");
                intent.putExtra("status", true);
                intent.putExtra("user_id", user_id);
                intent.putExtra("order_id", order_id);
                intent.putExtra("order_product", order_product);
                // The keys "details" and "time" are renamed to "order_info" and "order_time" in
                // the broadcast.
                intent.putExtra("order_info", details);
                intent.putExtra("order_time", time);
                intent.putExtra("platform_price", platform_price);
                intent.putExtra("game_price", game_price);
                intent.putExtra("state", state);
                intent.putExtra("game_role_id", game_role_id);
                intent.putExtra("game_area_id", game_area_id);
                intent.putExtra("is_sandbox", is_sandbox);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                Log.i(TAG, "on pay failed");
                Intent intent = new Intent("com.caldaza.broadcast");
                intent.putExtra("category", "payment");
                intent.putExtra("status", false);
                intent.putExtra("message", "Error purchasing");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } catch (Exception e) {
            Intent intent = new Intent("com.caldaza.broadcast");
            intent.putExtra("category", "payment");
            intent.putExtra("status", false);
            intent.putExtra("message", e.getMessage());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } finally {
            // The finally block runs on success, failure and exception alike. IAB replies skip
            // closing here, because the follow-up inventory query closes the SDK when nothing is
            // left.
            if (type == TYPE_UNKNOWN || type == TYPE_PAYPAL) {
                CaldaZaSDK.getInstance().close();
            }
        }
    }

}
