/*
 * Handles each FCM data message in a fixed order: it stores a badge entry and marks unread
 * notifications when the message has an id and noti is true, then always sends the local "gcm"
 * broadcast, then posts a system notification only if a title is present. The badge step has its
 * own try block, so a bad id cannot stop the broadcast or the notification. The notification uses
 * the app label as channel name and title, and opens the activity saved in preferences when one is
 * stored.
 */
package com.caldaza.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.caldaza.component.GameConfigManager;
import com.caldaza.model.NtfModel;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Turns an FCM data message (keys id, title, noti, show-timer, play_gif, gif_data) into the stored
 * badge, the "gcm" broadcast and a system notification that opens the game.
 */
public class MobFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MobFirebaseMessaging";
    private static final String CHANNEL_ID = "caldaza";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "onMessageReceived: " + data);
        String id = data.get("id");
        String title = data.get("title");
        String noti = data.get("noti");

        // Stored like the ntfs of getInfoAfterAuth: only entries with noti true mark a badge.
        try {
            // parseBoolean is true only for "true" in any case, so a missing or other noti value
            // skips the badge; Integer.parseInt throws on a non-numeric id and the catch drops
            // only this step.
            if (id != null && Boolean.parseBoolean(noti)) {
                NtfModel model = new NtfModel();
                model.setId(Integer.parseInt(id));
                model.setTitle(title);
                model.setNoti(true);
                NotificationUtils.addNtf(this, model);
                GameConfigManager.getInstance().setHasUnreadNotifications(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent("com.caldaza.broadcast");
        intent.putExtra("category", "gcm");
        // id, title and noti are passed as raw strings, possibly null, while show-timer and
        // play_gif are parsed to booleans, with missing keys becoming false.
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("noti", noti);
        intent.putExtra("show-timer", Boolean.parseBoolean(data.get("show-timer")));
        intent.putExtra("play_gif", Boolean.parseBoolean(data.get("play_gif")));
        // The gif_data extra is set only when the key is present, so a receiver sees it as absent
        // rather than empty.
        if (data.containsKey("gif_data")) {
            intent.putExtra("gif_data", data.get("gif_data"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // With an empty or missing title, no system notification is shown, but the badge and
        // broadcast have already been handled.
        if (!TextUtils.isEmpty(title)) {
            showNotification(title);
        }
    }

    private void showNotification(String message) {
        try {
            String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Runs for every notification; creating a channel whose id already exists is
                // allowed and does not add a second channel.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(getDrawableSmall(this))
                    .setContentTitle(appName)
                    .setContentText(message)
                    .setAutoCancel(true);
            // A tap opens the host activity that CaldaZaSDK.init saved.
            String mainActivity = Preference.getString(this, "shared_pref_main_activity");
            // With no saved activity name, the notification is posted without a tap action.
            if (!TextUtils.isEmpty(mainActivity)) {
                Intent launch = new Intent().setClassName(this, mainActivity)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE exists only from API 23, hence the version check.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
                // PendingIntent, updated in place each time.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, flags));
            }
            // A time-based id gives each notification its own slot instead of replacing the
            // previous one; the long is cast to int, so two posts in the same millisecond share an
            // id.
            manager.notify((int) System.currentTimeMillis(), builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the application's own icon resource as the small icon.
     */
    public int getDrawableSmall(Context context) {
        return context.getApplicationInfo().icon;
    }
}
