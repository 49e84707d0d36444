/*
 * Uploads one bitmap as a PNG in a hand-built multipart/form-data POST over HttpURLConnection,
 * with the session token and app key as headers. doInBackground encodes the image in memory,
 * writes a single part and reads the whole reply as UTF-8. It then reports the reply as a local
 * UploadBitmap broadcast when built with an Activity, and through Callback when one is set, both
 * on the worker thread.
 */
package com.caldaza.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.caldaza.component.GameConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadBitmapTask extends AsyncTask<Void, Void, Void> {
    private String url;
    private Bitmap bitmap;
    private Callback callback;
    private Activity activity;
    private String TAG = "UploadBitmapTask";

    /**
     * Both methods are called from doInBackground, on the worker thread, so a handler that touches
     * views must post to the main thread itself.
     */
    public interface Callback {
        void onSuccess(int resultCode, String resultMessage);
        void onFailure(Throwable t);
    }

    /**
     * With this constructor the result is broadcast, and callback stays null unless setCallback is
     * called before execute.
     */
    public UploadBitmapTask(Activity activity, String url, Bitmap bitmap) {
        this.url = url;
        this.bitmap = bitmap;
        this.activity = activity;
    }

    /**
     * With this constructor activity is null, so no broadcast is sent and getAppKey receives null.
     */
    public UploadBitmapTask(String url, Bitmap bitmap, Callback callback) {
        this.url = url;
        this.bitmap = bitmap;
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection localHttpURLConnection = null;
        OutputStream localDataOutputStream = null;

        String PREFIX = "--";
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data;";
        // The boundary named in the Content-Type header must match the one written around the part
        // below; changing only one breaks parsing of the body.
        String BOUNDARY = "*****";

        // The name uses whole seconds: 1234567 ms gives IMG_1234.PNG.
        long seconds = System.currentTimeMillis() / 1000L;
        String fileName = "IMG_" + seconds + ".PNG";

        try {
            URL localURL = new URL(url);
            localHttpURLConnection = (HttpURLConnection) localURL.openConnection();
            localHttpURLConnection.setDoInput(true);
            localHttpURLConnection.setDoOutput(true);
            localHttpURLConnection.setUseCaches(false);
            localHttpURLConnection.setRequestMethod("POST");
            localHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            localHttpURLConnection.setRequestProperty("Content-Type", CONTENT_TYPE + "boundary=" + BOUNDARY);
            localHttpURLConnection.setRequestProperty("caldaza-token", GameConfigManager.getInstance().getAccessToken());
            localHttpURLConnection.setRequestProperty("caldaza-appkey", GameConfigManager.getInstance().getAppKey(activity));

            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            // The quality argument is ignored for lossless PNG, and the whole encoded image is
            // held in memory before writing.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArray);
            byte[] imageBytes = byteArray.toByteArray();

            localDataOutputStream = localHttpURLConnection.getOutputStream();
            localDataOutputStream.write((PREFIX + BOUNDARY + LINE_END).getBytes());
            localDataOutputStream.write(("Content-Disposition: form-data; filename=\"" + fileName + "\"" + LINE_END).getBytes());
            localDataOutputStream.write(("Content-Type: image/png" + LINE_END).getBytes());
            localDataOutputStream.write(LINE_END.getBytes());
            localDataOutputStream.write(imageBytes);
            localDataOutputStream.write(LINE_END.getBytes());
            localDataOutputStream.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes());

            // This sends the body and waits for the reply. It throws for an HTTP error status, so
            // those responses reach onFailure through the catch rather than onSuccess.
            InputStream localInputStream = localHttpURLConnection.getInputStream();
            int read = 0;
            byte[] bufferOut = new byte[1024];
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            while ((read = localInputStream.read(bufferOut)) >= 0) {
                response.write(bufferOut, 0, read);
            }
            String result = response.toString("UTF-8");
            // Removes everything from the first NUL character to the end of that line, because .
            // does not match line breaks; text without a NUL is unchanged.
            result = result.replaceAll("\0.*", "");

            if (activity != null && result != null) {
                Intent intent = new Intent("UploadBitmap");
                intent.putExtra("result", result);
                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            }
            Log.d(TAG, "doInBackground: result " + result);
            if (callback != null) {
                callback.onSuccess(localHttpURLConnection.getResponseCode(), result);
                Log.d(TAG, "doInBackground: getResponseCode: " + localHttpURLConnection.getResponseCode());
                Log.d(TAG, "doInBackground: getResponseMessage: " + localHttpURLConnection.getResponseMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();

            if (callback != null) {
                callback.onFailure(e);
            }
        } finally {
            // Closing happens after the response is read. If it fails, onFailure runs even when
            // onSuccess already has.
            if (localDataOutputStream != null) {
                try {
                    localDataOutputStream.flush();
                    localDataOutputStream.close();
                } catch (IOException localIOException) {
                    localIOException.printStackTrace();

                    if (callback != null) {
                        callback.onFailure(localIOException);
                    }
                }
            }
            if (localHttpURLConnection != null) {
                localHttpURLConnection.disconnect();
            }
        }

        return null;
    }
}
