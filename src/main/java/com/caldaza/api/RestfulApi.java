/*
 * Builds one shared Retrofit client for the platform's REST endpoints and exposes each endpoint as
 * a method that returns an unsent Call. getInstance creates the object on first use, and its
 * constructor calls getCommonClient. That client runs three interceptors on every request: one
 * adds device, app and session headers, one replays cookies stored in Preference, and one saves
 * each response's Set-Cookie values back under the same key. decode turns a JSON string holding a
 * Base64 data field into decrypted text for callers.
 */
package com.caldaza.api;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.caldaza.CaldaZaSDK;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.EncodedResponse;
import com.caldaza.model.LoginResponse;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.EncryptionUtils;
import com.caldaza.utils.FunTrackingUtil;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Utils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashSet;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class RestfulApi {
    /**
     * Read once when the class loads, so setting the system property later does not change the
     * client; without the property the default host is used.
     */
    private static final String API_BASE_URL = System.getProperty("caldaza.server", "https://api.sdk-platform.example");

    private static Retrofit retrofit;
    /**
     * Created by the first getInstance call and returned unchanged afterwards, so the client,
     * interceptors and base URL stay fixed for the process.
     */
    private static RestfulApi INSTANCE;
    private PlfRestService restService;

    /**
     * The three interceptors run in the order added, each wrapping the next. The header
     * interceptor sees the request first, then the cookie reader. The cookie saver is innermost,
     * so it gets the network response before the outer two return it.
     */
    static OkHttpClient getCommonClient() {
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        Interceptor requestInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // This runs for every request, so the token and role values read below reflect
                // GameConfigManager at send time; a login that sets the token takes effect without
                // rebuilding the client.
                Activity activity = CaldaZaSDK.activity;
                Context context = CaldaZaSDK.getApplicationContext();
                GameConfigManager gameConfigManager = GameConfigManager.getInstance();
                Request.Builder requestBuilder = chain.request()
                        .newBuilder()
                        .addHeader("caldaza-device", DeviceUtils.getDevice())
                        .addHeader("caldaza-os", DeviceUtils.getOSInfo())
                        .addHeader("caldaza-resolution", DeviceUtils.getResolution(context))
                        .addHeader("caldaza-sdk-version", Utils.getSDKVersion(context))
                        .addHeader("caldaza-appkey", GameConfigManager.getInstance().getAppKey(activity))
                        .addHeader("caldaza-app-version", Utils.getGameVersion(context))
                        .addHeader("caldaza-app-version-code", Utils.getGameVersionCode(context))
                        .addHeader("caldaza-network", Utils.getNetwork(context))
                        .addHeader("caldaza-orientation", "" + DeviceUtils.getScreenOrientation(context))
                        .addHeader("caldaza-distributor", Utils.getReferrer(context))
                        .addHeader("caldaza_lang", DeviceUtils.getLanguage())
                        .addHeader("caldaza-advertising-id", DeviceUtils.getAdvertisingID(context))
                        .addHeader("caldaza-appsflyer-id", DeviceUtils.getAppsflyerUID(context));
                // Session headers are added only when their value is non-null, so requests made
                // before login or before a character is chosen carry none of them.
                if (gameConfigManager.getAccessToken() != null) {
                    requestBuilder.addHeader("caldaza-token", gameConfigManager.getAccessToken());
                }

                if (gameConfigManager.getCharacterInfo().getRoleId() != null) {
                    requestBuilder.addHeader("caldaza-role-id", gameConfigManager.getCharacterInfo().getRoleId());
                }

                if (gameConfigManager.getCharacterInfo().getAreaId() != null) {
                    requestBuilder.addHeader("caldaza-area-id", gameConfigManager.getCharacterInfo().getAreaId());
                }

                if (gameConfigManager.getCharacterInfo().getRoleName() != null) {
                    requestBuilder.addHeader("caldaza-role-name", gameConfigManager.getCharacterInfo().getRoleName());
                }

                if (gameConfigManager.getCharacterInfo().getAreaName() != null) {
                    requestBuilder.addHeader("caldaza-area-name", gameConfigManager.getCharacterInfo().getAreaName());
                }

                // header() replaces every value already set under that name, so when
                // FunTrackingUtil has an ID it overrides the value added from DeviceUtils above
                // instead of sending both.
                if(FunTrackingUtil.getInstance().getAppsflyerId(context) != null){
                    requestBuilder.header("caldaza-appsflyer-id", FunTrackingUtil.getInstance().getAppsflyerId(context));
                }

                return chain.proceed(requestBuilder.build());
            }
        };

        Interceptor requestCookieInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Context context = CaldaZaSDK.getApplicationContext();
                Request.Builder requestBuilder = chain.request().newBuilder();
                // Each stored string goes out as its own Cookie header; before anything is saved
                // the empty default set adds none. The cast assumes Preference hands back a
                // HashSet.
                HashSet<String> cookieList = (HashSet<String>) Preference.getStringSet(context, "shared_pref_cookies", new HashSet<String>());
                for (String c : cookieList) {
                    requestBuilder.addHeader("Cookie", c);
                }
                return chain.proceed(requestBuilder.build());
            }
        };

        Interceptor responseCookieInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                // Cookies are stored only when this response has Set-Cookie headers, so other
                // responses leave the saved set alone. The set passed to save holds only this
                // response's values.
                if (!originalResponse.headers("Set-Cookie").isEmpty()) {
                    Context context = CaldaZaSDK.getApplicationContext();
                    HashSet<String> cookies = new HashSet<>();
                    for (String header : originalResponse.headers("Set-Cookie")) {
                        cookies.add(header);
                    }
                    // save cookies to local
                    Preference.save(context, "shared_pref_cookies", cookies);
                }
                return originalResponse;
            }
        };

        return new OkHttpClient.Builder()
                .addInterceptor(requestInterceptor)
                .addInterceptor(requestCookieInterceptor)
                .addInterceptor(responseCookieInterceptor)
                .build();
    }

    /**
     * Lazy creation with no locking: the first call builds the client, and later calls return that
     * same object.
     */
    public static RestfulApi getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RestfulApi();
        }
        return INSTANCE;
    }

    private RestfulApi() {
        OkHttpClient client = getCommonClient();

        // Gson turns JSON bodies into typed results such as EncodedResponse and LoginResponse;
        // methods declared with ResponseBody get the raw body unconverted.
        retrofit = new Retrofit.Builder()
                .baseUrl(API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        restService = retrofit.create(PlfRestService.class);
    }

    /**
     * Parses originData as JSON, Base64-decodes its data string and hands the bytes to
     * EncryptionUtils.decryptionDataBlowfish. It returns null when the text is not valid JSON or
     * has no data key. Invalid Base64 makes Base64.decode throw IllegalArgumentException, which is
     * not caught here.
     */
    public static String decode(String originData) {
        try {
            JSONObject jsonObject = new JSONObject(originData);
            if (jsonObject.has("data")) {
                String base64Str = jsonObject.getString("data");
                return EncryptionUtils.decryptionDataBlowfish(Base64.decode(base64Str, Base64.DEFAULT));
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private interface PlfRestService {
        @FormUrlEncoded
        @POST("/plf/Oauthv3/saveEventClient.json")
        Call<ResponseBody> saveEventClient(@Field("data") String dataInput);

        @GET("/plf/Games/infocf.json")
        Call<EncodedResponse> getPayItem(@Query("sign") String sign);

        @GET("/plf/Oauthv3/getInfoBeforeAuthFor3.json")
        Call<EncodedResponse> getInfoBeforeAuthen(@Query("sign") String sign);

        /**
         * Declared as POST but sends sign in the query string with an empty body, unlike the GET
         * before-auth call.
         */
        @POST("/plf/Oauthv3/getInfoAfterAuthFor3.json")
        Call<EncodedResponse> getInfoAfterAuthen(@Query("sign") String sign);

        @FormUrlEncoded
        @POST("/plf/Oauthv2/saveFCM.json")
        Call<ResponseBody> saveFCM(@Field("regid") String regId);

        @FormUrlEncoded
        @POST("/plf/Oauthv2/saveCharacter.json")
        Call<ResponseBody> saveCharacter(@Field("roleid") String role_id,
                                         @Field("areaid") String area_id,
                                         @Field("rolename") String role_name,
                                         @Field("areaname") String area_name
        );

        @FormUrlEncoded
        @POST("/plf/payments/googleRetrieveReceipt.json")
        Call<ResponseBody> googleRetrieveReceipt(@Field("transaction_receipt") String receipt);

        @FormUrlEncoded
        @POST("/plf/payments/paypalRetrieveReceipt.json")
        Call<ResponseBody> paypalRetrieveReceipt(@Field("transaction_receipt") String receipt,
                                                 @Field("game_area_id") String areaId,
                                                 @Field("game_role_id") String roleId);

        @FormUrlEncoded
        @POST("/plf/users/updateFromFacebookV2")
        Call<LoginResponse> upgradeToFacebook(@Field("token") String fbToken, @Field("native") String flag);

        @GET("/plf/games/push_ms.json")
        Call<EncodedResponse> getIngameNoti();

        @POST("/plf/Oauthv3/saveReaded.json")
        Call<ResponseBody> saveRead();
    }


    /**
     * Each wrapper returns a Call that has not been sent. The caller must execute it off the main
     * thread or enqueue it, and each Call runs only once.
     */
    public Call<ResponseBody> saveEventClient(String dataInput) {
        return restService.saveEventClient(dataInput);
    }

    public Call<EncodedResponse> getPayItem(String sign) {
        return restService.getPayItem(sign);
    }

    public Call<EncodedResponse> getInfoBeforeAuthen(String sign) {
        return restService.getInfoBeforeAuthen(sign);
    }

    public Call<EncodedResponse> getInfoAfterAuthen(String sign) {
        return restService.getInfoAfterAuthen(sign);
    }

    public Call<ResponseBody> saveFCM(String regId) {
        return restService.saveFCM(regId);
    }

    public Call<ResponseBody> saveCharacter(String role_id, String area_id, String role_name, String area_name) {
        return restService.saveCharacter(role_id, area_id, role_name, area_name);
    }

    public Call<ResponseBody> processGooglePayment(String receipt) {
        return restService.googleRetrieveReceipt(receipt);
    }

    public Call<ResponseBody> processPaypalPayment(String receipt, String areaId, String roleId) {
        return restService.paypalRetrieveReceipt(receipt, areaId, roleId);
    }

    /**
     * The native field is always sent as the string true.
     */
    public Call<LoginResponse> upgradeToFacebook(String token) {
        return restService.upgradeToFacebook(token, "true");
    }

    public Call<EncodedResponse> getIngameNotiList() {
        return restService.getIngameNoti();
    }

    public Call<ResponseBody> saveRead() {
        return restService.saveRead();
    }

}
