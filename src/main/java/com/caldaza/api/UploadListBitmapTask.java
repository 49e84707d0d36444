/*
 * Uploads a list of bitmaps to one URL, each as a PNG in its own multipart/form-data POST over a
 * fresh HttpURLConnection, with the session token and app key as headers. Only the last request's
 * reply text and status are reported. That is the final bitmap's reply, or the first reply that
 * lacks the OK message. It goes out as a local UploadBitmap broadcast when built with an Activity
 * and through Callback when one is set, both on the worker thread.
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
import java.util.ArrayList;

public class UploadListBitmapTask extends AsyncTask<Void, Void, Void> {
    private String url;
    private ArrayList<Bitmap> listBitmap;
    private Callback callback;
    private Activity activity;
    /**
     * Shares its log tag with UploadBitmapTask, so entries from both tasks appear under one tag.
     */
    private String TAG = "UploadBitmapTask";

    public interface Callback {
        void onSuccess(int resultCode, String resultMessage);
        void onFailure(Throwable t);
    }

    /**
     * With this constructor the result is broadcast, and callback stays null unless setCallback is
     * called before execute.
     */
    public UploadListBitmapTask(Activity activity, String url, ArrayList<Bitmap> listBitmap) {
        this.url = url;
        this.listBitmap = listBitmap;
        this.activity = activity;
    }

    /**
     * With this constructor activity is null, so no broadcast is sent and getAppKey receives null.
     */
    public UploadListBitmapTask(String url, ArrayList<Bitmap> listBitmap, Callback callback) {
        this.url = url;
        this.listBitmap = listBitmap;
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
        String BOUNDARY = "*****";

        // Computed once before the loop, so every bitmap in the list is sent under the same file
        // name.
        long seconds = System.currentTimeMillis() / 1000L;
        String fileName = "IMG_" + seconds + ".PNG";

        try {
            URL localURL = new URL(url);
            // With an empty list no request is made and the broadcast carries this empty string.
            // With a callback set, reading the response code then fails with no connection, and
            // the catch reports that exception through onFailure.
            String result = "";
            int read = 0;
            // Upload the bitmaps one by one; stop at the first response that is not OK
            for (int i = 0; i < listBitmap.size(); i++) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();

                // Each bitmap gets a new connection; the previous one is disconnected first. After
                // the loop, this variable refers to the last one, whose status is reported and which
                // is disconnected in finally.
                if (localHttpURLConnection != null) {
                    localHttpURLConnection.disconnect();
                }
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
                // The PNG quality argument is ignored; each image is fully encoded in memory
                // before its body is written.
                listBitmap.get(i).compress(Bitmap.CompressFormat.PNG, 100, byteArray);
                byte[] imageBytes = byteArray.toByteArray();

                localDataOutputStream = localHttpURLConnection.getOutputStream();
                localDataOutputStream.write((PREFIX + BOUNDARY + LINE_END).getBytes());
                localDataOutputStream.write(("Content-Disposition: form-data; filename=\"" + fileName + "\"" + LINE_END).getBytes());
                localDataOutputStream.write(("Content-Type: image/png" + LINE_END).getBytes());
                localDataOutputStream.write(LINE_END.getBytes());
                localDataOutputStream.write(imageBytes);
                localDataOutputStream.write(LINE_END.getBytes());
                localDataOutputStream.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes());

                // Throws for an HTTP error status, which ends the whole loop through the catch and
                // onFailure, so the remaining bitmaps are not sent.
                InputStream localInputStream = localHttpURLConnection.getInputStream();
                byte[] bufferOut = new byte[1024];

                while ((read = localInputStream.read(bufferOut)) >= 0) {
                    response.write(bufferOut, 0, read);
                }
                localInputStream.close();
                result = response.toString("UTF-8").replaceAll("\0.*", "");

                // The match is exact text with no spaces: a reply like {"code":0,"message":"OK"}
                // lets the loop continue, while "message": "OK" with a space stops it.
                if (!result.contains("\"message\":\"OK\"")) {
                    break;
                }
            }

            if (activity != null && result != null) {
                Intent intent = new Intent("UploadBitmap");
                intent.putExtra("result", result);
                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            }
            Log.d(TAG, "doInBackground: result " + result);
            if (callback != null) {
                // The connection here is the last one used, so the code comes from the final or
                // stopping upload. It is already known, and no new request is made.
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
            // Only the stream of the last connection is flushed and closed here; the earlier ones
            // were closed by their disconnect.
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
