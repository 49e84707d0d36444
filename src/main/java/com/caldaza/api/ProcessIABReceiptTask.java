/*
 * Builds the receipt JSON on the AsyncTask worker thread and passes it to
 * RestfulApi.processGooglePayment. The call is enqueued, so the callback reports the response
 * asynchronously. If building or enqueuing throws, the exception is only printed and the callback
 * is not called.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import org.json.JSONObject;

import okhttp3.ResponseBody;

import retrofit2.Callback;

/**
 * Sends a Google Play purchase to the platform as one receipt,
 * {"itemType":…, "signature":…, "purchaseData":<original purchase JSON text>}.
 */
public class ProcessIABReceiptTask extends AsyncTask<Void, Void, Void> {
    private String itemType;
    private String signature;
    private String originalJson;
    private Callback<ResponseBody> callback;

    public ProcessIABReceiptTask(String itemType, String signature, String originalJson, Callback<ResponseBody> callback) {
        this.itemType = itemType;
        this.signature = signature;
        this.originalJson = originalJson;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("itemType", itemType);
            receipt.put("signature", signature);
            // The purchase JSON goes in as a string value, not a nested object, so it appears
            // escaped inside the receipt text.
            receipt.put("purchaseData", originalJson);
            RestfulApi.getInstance().processGooglePayment(receipt.toString()).enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
