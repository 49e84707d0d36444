/*
 * Each request takes its service from NetService after setting its encrypt flag. A null callback
 * is replaced by NO_CALLBACK, and null params by an empty map. Blocking calls run on the shared
 * cached EXECUTOR while the caller waits.
 */
package com.caldaza.ads.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Requests through NetService. getAsyc and the 3-argument postAsyc are always enqueued; their flag
 * turns on signing and decoding of encrypted answers. The calls with params are always encrypted;
 * their flag is isAsync: false runs the call on a worker thread and waits for the answer, so a
 * failed request throws ExecutionException.
 */
public class NetUtils {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Ignores both success and failure, for requests whose answer is not needed.
     */
    private static final Callback<ResponseBody> NO_CALLBACK = new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
        }
    };

    /**
     * The encrypt flag is set on the instance from getInstance before the request service is taken
     * from it.
     */
    private static NetService.BaseService service(Context context, boolean encrypt) {
        return NetService.getInstance(context).encryptEnable(encrypt).getRequestService();
    }

    public static void getAsyc(Context context, String url, Callback<ResponseBody> callback, boolean encrypt) {
        service(context, encrypt).get(url).enqueue(callback != null ? callback : NO_CALLBACK);
    }

    public static void postAsyc(Context context, String url, boolean encrypt) {
        service(context, encrypt).post(url).enqueue(NO_CALLBACK);
    }

    public static void postAsyc(Context context, String url, HashMap<String, String> params, Callback<ResponseBody> callback, boolean isAsync)
            throws InterruptedException, ExecutionException {
        send(service(context, true).post(url, params != null ? params : new HashMap<String, String>()), callback, isAsync);
    }

    public static void putAsyc(Context context, String url, HashMap<String, String> params, Callback<ResponseBody> callback, boolean isAsync)
            throws InterruptedException, ExecutionException {
        send(service(context, true).put(url, params != null ? params : new HashMap<String, String>()), callback, isAsync);
    }

    private static void send(final Call<ResponseBody> call, Callback<ResponseBody> callback, boolean isAsync)
            throws InterruptedException, ExecutionException {
        if (callback == null) {
            callback = NO_CALLBACK;
        }
        if (isAsync) {
            call.enqueue(callback);
            return;
        }
        // The calling thread blocks in get() until execute returns. An IOException from execute
        // comes out wrapped in ExecutionException.
        Response<ResponseBody> response = EXECUTOR.submit(new Callable<Response<ResponseBody>>() {
            @Override
            public Response<ResponseBody> call() throws Exception {
                return call.execute();
            }
        }).get();
        // Runs on the caller's thread, and for any HTTP status, since execute returns a Response
        // for error codes too; onFailure is never called on this path.
        callback.onResponse(call, response);
    }
}
