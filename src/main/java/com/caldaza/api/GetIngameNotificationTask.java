/*
 * Loads the list of in-game notifications. doInBackground enqueues the request and returns. On a
 * 2xx response the decoded body is parsed into IngameNoti items and handed to onSuccess. Errors in
 * the response, in parsing or in transport go to onFailure.
 */
package com.caldaza.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.CaldaZaSDK;
import com.caldaza.model.EncodedResponse;
import com.caldaza.model.IngameNoti;
import com.caldaza.utils.EncryptionUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetIngameNotificationTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = GetIngameNotificationTask.class.getSimpleName();
    private Listener callback;
    private Activity mActivity;

    public interface Listener {
        void onSuccess(ArrayList<IngameNoti> list);
        void onFailure(Throwable error);
    }

    public GetIngameNotificationTask(Activity activity, Listener callback) {
        this.callback = callback;
        this.mActivity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // This try only covers building and enqueuing the call. An exception there is printed, and
        // the listener is not notified.
        try {
            EncryptionUtils.getSignedString(CaldaZaSDK.getApplicationContext());
            RestfulApi.getInstance().getIngameNotiList().enqueue(new Callback<EncodedResponse>() {
                @Override
                public void onResponse(Call<EncodedResponse> call, retrofit2.Response<EncodedResponse> response) {
                    try {
                        // A 2xx with a null body throws on the next line, and the catch below
                        // turns that into onFailure.
                        if (response.isSuccessful()) {
                            String data = response.body().getDecodedData();
                            Log.e(TAG, "response :" + data);
                            ArrayList<IngameNoti> ingameNoties = IngameNoti.parse(data);
                            // Guards get(0) for logging. An empty list is still delivered to
                            // onSuccess.
                            if (!ingameNoties.isEmpty()) {
                                Log.e(TAG, ingameNoties.get(0).getText());
                            }

                            if (callback != null) {
                                callback.onSuccess(ingameNoties);
                            }

                        } else {
                            if (callback != null) {
                                callback.onFailure(new Exception());
                            }
                        }
                    } catch (Exception e) {
                        if (callback!=null)
                            callback.onFailure(e);
                    }

                }

                @Override
                public void onFailure(Call<EncodedResponse> call, Throwable t) {
                    Log.e("TAG", "failed :" + t.getMessage());
                    if (callback != null) {
                        callback.onFailure(t);
                    }
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }

        return null;

    }
}
