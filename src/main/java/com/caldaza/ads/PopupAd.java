/*
 * Loads and shows a popup ad in one activity, either from the server's own banners or from an
 * AdMob interstitial named by the server. loadAd sends an async GET whose reply goes to
 * mResultListener, which parses it into model and, by its status, either downloads each banner's
 * bytes with Glide or sets up and loads AdMob. Progress is kept in the inherited adStatus and
 * reported through adListener, and the failure paths of the load set ERROR and call
 * onAdLoadedError. show is meant to follow a finished load: it reads model to pick AdMob or a
 * dialog chosen by popup type, and that dialog's show and dismiss events become onAdOpened and
 * onAdClosed.
 */
package com.caldaza.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.caldaza.ads.dialogs.Type5Dialog;
import com.caldaza.ads.dialogs.Type_1_3_Dialog;
import com.caldaza.ads.dialogs.Type_2_4_Dialog;
import com.caldaza.ads.models.MAd;
import com.caldaza.ads.models.MAdItem;
import com.caldaza.ads.utils.DeviceUtils;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.LogUtils;
import com.caldaza.ads.utils.NetUtils;
import com.caldaza.ads.utils.Utils;
import com.caldaza.ads.views.GifImageView;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PopupAd extends AbstractAd {
    private static final String TAG = "PopupAd";

    /**
     * Serves as Glide's context, the dialogs' owner and the context for the network check and
     * requests, so it must stay valid while loads and dialogs run.
     */
    private Activity activity;
    /**
     * When true, loadAd requests apiDebugUrl instead of the server address, so apiDebugUrl should
     * be set before such a load.
     */
    private boolean debugMode = false;
    private String apiDebugUrl;
    /**
     * Replaced by each parsed response and read later by show, doShow and getListImageUrl; null
     * until the first response parses.
     */
    private MAd model;
    /**
     * The most recently created popup; isShowing and close act on it.
     */
    private Dialog dialog;
    /**
     * Counts banners whose bytes have arrived for the current response.
     */
    private int countLoadedBanners;
    /**
     * Created only when the server answers with status 2.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Records the display resolution through DeviceUtils as soon as the ad is created, before any
     * load.
     */
    public PopupAd(Activity activity) {
        this.activity = activity;
        DeviceUtils.saveMarResolution(activity);
    }

    public void enableDebug(boolean debug) {
        this.debugMode = debug;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setApiDebugUrl(String url) {
        this.apiDebugUrl = url;
    }

    /**
     * Receives the server reply for loadAd; jsonStr keeps the last raw body text.
     */
    private Callback<ResponseBody> mResultListener = new Callback<ResponseBody>() {
        private String jsonStr;

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                jsonStr = response.body().string();
                LogUtils.log(activity, TAG, "onPostExecute:" + jsonStr);

                // Any exception from reading or parsing the body lands in the catch below and is
                // reported as ERROR_CORRUPTED.
                model = new MAd(jsonStr);
                switch (model.getStatus()) {
                    case 1: // own banner ad
                        // The same field serves every load, so it is reset before downloads start;
                        // a leftover count would reach the item total at the wrong time.
                        countLoadedBanners = 0;
                        for (int i = 0; i < model.getAdItems().size(); i++) {
                            // Stops issuing further downloads once an earlier banner has already
                            // failed. With an empty item list no download starts and adStatus
                            // stays LOADING.
                            if (adStatus == Status.ERROR) {
                                return;
                            }
                            final MAdItem adItem = model.getAdItems().get(i);
                            String bannerUrl = adItem.getBannerUrl();
                            // Requests each banner as a raw byte array, which is stored on its
                            // item rather than decoded here.
                            Glide.with(activity)
                                    .as(byte[].class)
                                    .load(bannerUrl)
                                    .into(new SimpleTarget<byte[]>() {
                                        @Override
                                        public void onResourceReady(byte[] resource, Transition<? super byte[]> transition) {
                                            // A null or empty result is handled the same way as a
                                            // failed download.
                                            if(resource==null){
                                                adStatus = Status.ERROR;
                                                if (adListener != null) {
                                                    adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
                                                }
                                                return;
                                            }
                                            if(resource.length <= 0){
                                                adStatus = Status.ERROR;
                                                if (adListener != null) {
                                                    adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
                                                }
                                                return;
                                            }
                                            adItem.setBannerData(resource);
                                            // Completion order does not matter: with three items
                                            // the first two arrivals set PARTIAL_LOADED, and the
                                            // third, making the count equal the size, sets LOADED
                                            // and fires onAdLoaded once.
                                            countLoadedBanners += 1;
                                            if (countLoadedBanners == model.getAdItems().size()) {
                                                adStatus = Status.LOADED;
                                                if (adListener != null) {
                                                    adListener.onAdLoaded();
                                                }
                                            }else if(countLoadedBanners >= 1){
                                                adStatus = Status.PARTIAL_LOADED;
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            // A failure on any banner marks the whole ad as
                                            // failed; banners already stored stay on their items.
                                            adStatus = Status.ERROR;
                                            if (adListener != null) {
                                                adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
                                            }
                                        }
                                    });
                        }
                        break;
                    case 2: // backup admob
                        // Status 2 hands loading to AdMob with the ad unit id from the response;
                        // adStatus then follows the AdMob listener set in loadAdmob.
                        initAdmob(activity, model.getPubKeyAdmob());
                        loadAdmob();
                        break;
                    // Any other status counts as a server error, and the model's own error text is
                    // preferred over the generic message.
                    default:
                        adStatus = Status.ERROR;
                        if (adListener != null) {
                            String msg = "Error!!!";
                            if (model.hasError()) {
                                msg = model.getError();
                            }
                            adListener.onAdLoadedError(ERROR_SERVER, msg);
                        }
                        break;
                }
            } catch (Exception e) {
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CORRUPTED, e.getMessage());
                }
            }
        }


        // Transport failures report ERROR_CORRUPTED with the throwable's message.
        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            try {
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CORRUPTED, t.getMessage());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    };

    @Override
    public void loadAd() {
        try {
            Log.i(TAG, "loadAd");
            // A call while a request is pending is ignored, so only one response feeds the
            // listener.
            if (isLoading()) {
                // a load is already in progress
                return;
            }
            // Fails at once, without sending a request, when there is no network.
            if (!Utils.isNetworkAvailable(activity)) {
                // on error
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
                }
                return;
            }
            try {
                // Set before the request so that isLoading blocks repeat calls while it is in
                // flight.
                adStatus = Status.LOADING;
                if (debugMode) {
                    NetUtils.getAsyc(activity, apiDebugUrl, mResultListener, true);
                } else {
                    // The host can be overridden with the caldaza.server system property,
                    // otherwise the default is used; the path is appended either way.
                    NetUtils.getAsyc(activity, System.getProperty("caldaza.server", "http://ads.example") + "/api/weckrj4vzep", mResultListener, true);
                }

            } catch (Exception e) {
                e.printStackTrace();
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        try {
            // The network is checked again at show time, independently of the earlier load.
            if (!Utils.isNetworkAvailable(activity)) {
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CONNECTION, "please check your network!");
                }
                return;
            }

            // A null model means no response has been parsed yet, so there is nothing to show.
            if (model == null) {
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CORRUPTED, "Double loaded , again!!");
                }
                return;
            }

            // showAdmob does nothing, and reports nothing, unless the interstitial has finished
            // loading.
            if (model.getStatus() == 2) { // admob
                showAdmob();
                return;
            }

            if (model.getStatus() == 1) {
                // Nothing happens unless isLoaded holds and no popup is on screen, so repeated
                // calls do not stack dialogs.
                if (isLoaded() && !isShowing()) {
                    doShow();
                }
            } else { // error
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
                }
            }
        } catch (Exception e) {
            // Any unexpected exception while showing is reported as ERROR_SERVER.
            e.printStackTrace();
            adStatus = Status.ERROR;
            if (adListener != null) {
                adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
            }
        }
    }

    @Override
    protected boolean isShowing() {
        try {
            if (dialog != null && dialog.isShowing()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Dismissing fires the dismiss listener set in doShow, so adListener receives onAdClosed.
     */
    @Override
    protected void close() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void doShow() {
        try {
            // Types 1 and 3 share one dialog class, 2 and 4 another. An unmatched type leaves
            // dialog unassigned, so on a first show it is null and reported as ERROR_CORRUPTED.
            switch (model.getPopupType()) {
                case 1:
                case 3:
                    dialog = new Type_1_3_Dialog(activity, model);
                    break;
                case 2:
                case 4:
                    dialog = new Type_2_4_Dialog(activity, model);
                    break;
                case 5:
                    dialog = new Type5Dialog(activity, model);
                    break;
            }
            if (dialog == null) {
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CORRUPTED, "Ad load failed!");
                }
                return;
            }
            // Both listeners are attached before show so the first show event is not missed.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    if (adListener != null) {
                        adListener.onAdOpened();
                    }
                    try {
                        // After notifying the listener, the impression is posted to the model's
                        // show URL; a failed post is only printed and does not affect the open
                        // dialog.
                        NetUtils.postAsyc(activity, model.getShowAdsUrl(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (adListener != null) {
                        adListener.onAdClosed();
                    }
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void loadBytesToGifImageView(Activity activity, byte[] bytes, GifImageView imageView) {
        try {
            if (GifUtils.isGif(bytes)) {
                imageView.setBytes(bytes);
                imageView.startAnimation();
            } else {
                Bitmap bitmap = Utils.getBitmapfromBytes(bytes);

                /**
                 * resize image
                 */
                float[] sizeInterstitialImage = Utils.getProperSizeForIntertitialImage(activity, bitmap);
                // The computed float sizes are truncated to whole pixels, so 320.8 by 480.5
                // becomes 320 by 480.
                imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) sizeInterstitialImage[0], (int) sizeInterstitialImage[1], true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Admob
     **/
    private void initAdmob(Activity activity, String pubKey) {
        try {
            // The ad unit id must be set before loadAdmob requests an ad.
            mInterstitialAd = new InterstitialAd(activity);
            mInterstitialAd.setAdUnitId(pubKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAdmob() {
        try {
            // Skips the request if an interstitial is already loaded, leaving status and callbacks
            // as they were.
            if (mInterstitialAd != null && !mInterstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adStatus = Status.LOADING;
                // Relays AdMob's load, open and close events to adListener and keeps adStatus in
                // step; AdMob's error code is passed through unchanged.
                mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        adStatus = Status.ERROR;
                        if (adListener != null) {
                            adListener.onAdLoadedError(errorCode, "Admob error");
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adStatus = Status.LOADED;
                        if (adListener != null) {
                            adListener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        if (adListener != null) {
                            adListener.onAdOpened();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        if (adListener != null) {
                            adListener.onAdClosed();
                        }
                    }
                });
                mInterstitialAd.loadAd(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAdmob() {
        try {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns banner URLs in response order. Before any response model is null, the loop throws,
     * and the caught exception leaves the list empty.
     */
    public ArrayList<String> getListImageUrl() {
        ArrayList<String> arrImage = new ArrayList<>();
        try {
            for (MAdItem item : model.getAdItems()) {
                arrImage.add(item.getBannerUrl());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrImage;
    }
}
