package com.caldaza.gui;

import android.app.Activity;

import java.util.TimerTask;

/**
 * Runs the runnable on the activity's UI thread at each tick of the Timer.
 */
public class MobTimerTask extends TimerTask {
    private final Activity activity;
    private final Runnable runnable;

    public MobTimerTask(Activity activity, Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            activity.runOnUiThread(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
