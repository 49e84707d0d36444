package com.caldaza.component;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

public final class FirebaseAnalyticsManager {
	private static FirebaseAnalyticsManager INSTANCE = null;

	/**
	 * Singleton access
	 * 
	 * @return the shared instance
	 */
	public static FirebaseAnalyticsManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new FirebaseAnalyticsManager();
		}
		return INSTANCE;
	}

	private FirebaseAnalyticsManager() {
	}

	/**
	 * Logs the event with each value as a string parameter. Firebase refuses parameter names with
	 * spaces, so spaces become underscores.
	 */
	public void firebaseEventTrack(Context context, String eventName, Map<String, Object> params) {
		try {
			Bundle bundle = new Bundle();
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					bundle.putString(entry.getKey().replace(' ', '_'), String.valueOf(entry.getValue()));
				}
			}
			FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
