/*
 * Builds Retrofit request services whose OkHttp client stamps each call with device and SDK
 * headers. When encryption is on, it also adds a sign query parameter and decodes non-JSON
 * responses. A NetService holds a Context and the encryption flag. encryptEnable sets the flag,
 * and getRequestService copies it into a new HttpInterceptor, so the flag must be set before the
 * service is built. Each getRequestService call creates a new client and Retrofit instance, with
 * the base URL taken from the caldaza.server system property or a built-in default.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.caldaza.ads.AdsManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public class NetService {

    private static NetService INSTANCE;
    private final Context context;

    private boolean encryptEnable = false;

    public NetService(Context context) {
        this.context = context;
    }

    /**
     * While INSTANCE is null each call returns a separate NetService, so settings such as
     * encryptEnable apply only to the object they were set on.
     */
    public static NetService getInstance(Context context) {

        if (INSTANCE == null) {
            return new NetService(context);
        }

        return INSTANCE;
    }

    /**
     * Each call takes its own URL. QueryMap sends params as URL query parameters, even for POST
     * and PUT, and responses come back as raw ResponseBody.
     */
    interface BaseService {
        @POST
        Call<ResponseBody> post(@Url String url);
        @POST
        Call<ResponseBody> post(@Url String url, @QueryMap HashMap<String, String> params);

        @GET
        Call<ResponseBody> get(@Url String url);

        @PUT
        Call<ResponseBody> put(@Url String url, @QueryMap HashMap<String, String> params);
    }

    public BaseService getRequestService() {
        try {
            // Reads time out after 20 seconds and connection attempts after 30.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .readTimeout(20, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS);
            HttpInterceptor interceptor = new HttpInterceptor(context);
            // Copied when the service is built, so changing encryptEnable afterwards does not
            // affect services already built.
            interceptor.encryptEnable = encryptEnable;
            builder.addInterceptor(interceptor);
            if (DebugConfigs.isDebugEnable(context)) {
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                // Added after the header interceptor, so it logs requests with the added headers
                // and responses before they are decoded.
                builder.addInterceptor(logging);
            }

            OkHttpClient httpClient = builder.build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("caldaza.server", "http://ads-api.example"))
                    .client(httpClient)
                    .build();
            return retrofit.create(BaseService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fallback when building the configured client fails: Retrofit's default client, with
        // neither the header interceptor nor the timeouts.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("caldaza.server", "http://ads-api.example"))
                .build();
        return retrofit.create(BaseService.class);
    }

    static class HttpInterceptor implements Interceptor {

        private static final String TAG = "HttpInterceptor";
        private Context mContext;
        private boolean encryptEnable = false;

        public HttpInterceptor(Context context) {
            this.mContext = context;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder builder = request.newBuilder();
            try {
                // Advertising ID and API key headers are added only when present; the others are
                // added on every request unless an earlier step throws, each passed through
                // Utils.stringNormalize.
                String adsId = Utils.getAdvertisingID(mContext);
                if (adsId != null) {
                builder.addHeader("mars-advertising-id", Utils.stringNormalize(adsId));
                }
                if (AdsManager.getApiKey() != null) {
                builder.addHeader("mars-api-key", Utils.stringNormalize(AdsManager.getApiKey()));
                }
                builder.addHeader("mars-os", Utils.stringNormalize(Utils.getVersionOS(mContext)));
                builder.addHeader("mars-network-type", Utils.stringNormalize(Utils.getNetworkType(mContext)));
                builder.addHeader("mars-lang", Utils.stringNormalize(Utils.getLanguage(mContext)));
                String resolution = DeviceUtils.getMarResolution(mContext);
                android.util.Log.d(TAG, "resolution : " + resolution);
                builder.addHeader("mars-resolution",  Utils.stringNormalize(resolution));
                builder.addHeader("mars-sdk-version",  Utils.stringNormalize("2.4.9.b"));

                if (AdsManager.getUserId() != null) {
                    builder.addHeader("mars-user-id",  Utils.stringNormalize(AdsManager.getUserId()));
                }

                // For POST requests with a user id and package name, header replaces the user id
                // added above instead of adding a second one, and the package name header is
                // added.
                if ("post".equalsIgnoreCase(chain.request().method())
                        && AdsManager.getUserId() != null
                        && Utils.getPackageName(mContext) != null) {
                    builder.header("mars-user-id", Utils.stringNormalize(AdsManager.getUserId()));
                    builder.addHeader("mars-package-name", Utils.stringNormalize(Utils.getPackageName(mContext)));
                }

                // A sign already in the URL is kept; otherwise the freshly computed signature is
                // appended as a query parameter.
                if (encryptEnable) {
                    String url = chain.request().url().toString();
                    Uri uri = Uri.parse(url);
                    String sign = uri.getQueryParameter("sign");
                    if (sign == null) {
                        Uri newUri = uri.buildUpon()
                                .appendQueryParameter("sign", EncryptionUtils.getSignString(mContext))
                                .build();
                        url = newUri.toString();
                        builder.url(url);
                    }
                }
            } catch (Exception e) {
                // A failure while decorating leaves the headers added so far in place, and the
                // request is still sent.
                e.printStackTrace();
            }

            Request newRequest = builder.build();
            Log.i(TAG, "Request URL: " + newRequest.url());
            Response response = chain.proceed(newRequest);
            try {
                ResponseBody rb = response.body();
                // string() reads the whole body and closes it, so the original body cannot be
                // passed on and is replaced below.
                String rbString = rb.string();
                MediaType contentType = response.body().contentType();

                // Encrypted responses arrive as hex-encoded Base64 of Blowfish ciphertext
                if (!TextUtils.isEmpty(rbString) && encryptEnable && !isJsonString(rbString)) {
                    try {
                        // If Base64 decoding throws, rbString keeps the raw text; if decryption
                        // fails, it returns null and the caller gets an empty body.
                        byte[] encryptedDataBytes = Base64.decode(EncryptionUtils.hexToASCII(rbString), Base64.DEFAULT);
                        rbString = EncryptionUtils.decrytionDataBlowfish(encryptedDataBytes);
                    } catch (NumberFormatException e) {
                        LogUtils.loge(mContext, e);
                    } catch (Exception e) {
                        LogUtils.loge(mContext, e);
                    }
                }

                // The body was read above, so the caller always gets a new one; it is empty when
                // the body was empty or could not be decrypted.
                ResponseBody newResponseBody = ResponseBody.create(contentType, rbString != null ? rbString : "");
                return response.newBuilder().body(newResponseBody).build();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when reading or rebuilding the body throws; the original response is
            // returned unchanged.
            return response;
        }

        /**
         * Only a JSON object counts. A JSON array or plain text counts as not JSON and, with
         * encryption on, goes to decoding.
         */
        private boolean isJsonString(String json) {
            try {
                new JSONObject(json);
            } catch (Exception e) {
                return false;
            }

            return true;
        }
    }

    /**
     * Returns this so the flag can be chained before getRequestService.
     */
    public NetService encryptEnable(boolean enable) {
        encryptEnable = enable;
        return this;
    }
}
