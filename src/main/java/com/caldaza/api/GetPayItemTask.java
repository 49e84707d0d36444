/*
 * Retrieves the list of purchasable items with a signed request. It parses the decoded body into
 * MItemPayment objects, starts preloading each item's PNG into Glide's caches, then passes the
 * list to the listener. The preloads are only started, not awaited, so onSuccess runs before the
 * images finish. mActivity must stay valid until the response arrives, because Glide.with binds
 * each load to its lifecycle.
 */
package com.caldaza.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.caldaza.CaldaZaSDK;
import com.caldaza.model.EncodedResponse;
import com.caldaza.model.MItemPayment;
import com.caldaza.utils.EncryptionUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetPayItemTask extends AsyncTask<Void,Void, Void> {
    private Listener callback;
    /**
     * Used only as the Glide context for the image preloads.
     */
    private Activity mActivity;

    public interface Listener {
        void onSuccess(ArrayList<MItemPayment> list);
        void onFailure(Throwable error);
    }

    public GetPayItemTask(Activity activity, Listener callback) {
        this.callback = callback;
        this.mActivity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String sign = EncryptionUtils.getSignedString(CaldaZaSDK.getApplicationContext());
        RestfulApi.getInstance().getPayItem(sign).enqueue(new Callback<EncodedResponse>() {
            @Override
            public void onResponse(Call<EncodedResponse> call, retrofit2.Response<EncodedResponse> response) {
                try {
                    Log.d("TAG","response :" + response.body());
                    if (response.isSuccessful()) {
                        String data = response.body().getDecodedData();
                        MItemPayment.parse(data);

                        // If parse returns null, the preload loop is skipped and onSuccess
                        // receives null.
                        ArrayList<MItemPayment> itemPayments = MItemPayment.parse(data);

                        // Preload item images into Glide's cache
                        if(itemPayments!=null) {
                            for (int j = 0 ; j<itemPayments.size();j++){
                                // DiskCacheStrategy.ALL keeps both the original download and the
                                // center-cropped result on disk, so later displays can reuse
                                // either.
                                RequestOptions options = new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL);
                                Glide.with(mActivity)
                                        .asBitmap()
                                        .load(itemPayments.get(j).getUrlPng())
                                        .apply(options)
                                        .into(100,100);
                            }
                        }

                        if (callback != null) {
                            callback.onSuccess(itemPayments);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(new Exception());
                        }
                    }
                } catch (Exception e){
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }

            }

            @Override
            public void onFailure(Call<EncodedResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
        return null;

    }
}
