/*
 * Submits a PayPal receipt to the server, along with the area and role ids of the current
 * character from GameConfigManager. The Retrofit callback receives the raw response body
 * unchanged. The callback field is read only when the task runs, so setCallback must be called
 * before execute. Any exception while reading the character info or enqueuing is printed, and the
 * callback is not told.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import com.caldaza.component.GameConfigManager;

import okhttp3.ResponseBody;

import retrofit2.Callback;

public class ProcessPaypalReceiptTask extends AsyncTask<Void, Void, Void> {
    private Callback<ResponseBody> callback;
    private String receipt;

    public ProcessPaypalReceiptTask(String receipt) {
        this.receipt = receipt;
    }

    public ProcessPaypalReceiptTask(String receipt, Callback<ResponseBody> callback) {
        this.receipt = receipt;
        this.callback = callback;
    }

    public void setCallback(Callback<ResponseBody> callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            String areaId = GameConfigManager.getInstance().getCharacterInfo().getAreaId();
            String roleId = GameConfigManager.getInstance().getCharacterInfo().getRoleId();

            RestfulApi.getInstance().processPaypalPayment(receipt, areaId, roleId).enqueue(callback);
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }
}
