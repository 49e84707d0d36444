/*
 * Fetches the game configuration that is available before sign-in. The background thread signs the
 * application context and enqueues the request. A successful response is decoded into a Game and
 * passed to the listener together with its show-logo flag. Non-2xx responses, transport errors and
 * parse exceptions all end in onFailure.
 */
package com.caldaza.api;

import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.CaldaZaSDK;
import com.caldaza.model.EncodedResponse;
import com.caldaza.model.Game;
import com.caldaza.utils.EncryptionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetInfoBeforeAuthenTask extends AsyncTask<Void, Void, Void> {
    private Listener callback;

    public interface Listener {
        void onSuccess(Game game, boolean isLogo);

        void onFailure(Throwable e);
    }

    public GetInfoBeforeAuthenTask(Listener callback) {
        Log.d("TAG", "GO HERE");
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String sign = EncryptionUtils.getSignedString(CaldaZaSDK.getApplicationContext());
        RestfulApi.getInstance().getInfoBeforeAuthen(sign).enqueue(new Callback<EncodedResponse>() {
            @Override
            public void onResponse(Call<EncodedResponse> call, retrofit2.Response<EncodedResponse> response) {
                try {
                    Log.d("TAG", "response:" + response.body());
                    // isSuccessful accepts any 2xx code, not only 200. A null body makes the next
                    // line throw, which the catch reports as onFailure.
                    if (response.isSuccessful()) {
                        Game game = Game.parse(response.body().getDecodedData());
                        boolean isLogo = false;
                        // isLogo ends up equal to isShowLogo: false stays false, and true copies
                        // true. An exception while reading ex is caught below as a failure.
                        if (game.getEx().isShowLogo()) {
                            isLogo = game.getEx().isShowLogo();
                        }
                        if (callback != null) {
                            callback.onSuccess(game, isLogo);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(new Exception());
                        }
                    }
                }catch (Exception e){
                    if (callback!=null)callback.onFailure(e);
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
