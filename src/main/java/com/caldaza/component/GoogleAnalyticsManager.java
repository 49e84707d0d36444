/*
 * Sends analytics hits to every registered tracker from one shared singleton. init has to run
 * first, because addTracker builds each tracker from the GoogleAnalytics object that init stores;
 * without it, the exception is printed and no tracker is added. Each added tracker immediately
 * sends an app-start event that opens a new session. trackEvent and trackScreen then send one hit
 * per tracker in mTrackers.
 */
package com.caldaza.component;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public final class GoogleAnalyticsManager {
	private static GoogleAnalyticsManager INSTANCE = null;

	/**
	 * Adding the same key twice adds two entries, and every later hit is then sent once per entry.
	 */
	private ArrayList<Tracker> mTrackers = new ArrayList<Tracker>();
	private GoogleAnalytics mAnalytics;

	/**
	 * Singleton access
	 * 
	 * @return the shared instance
	 */
	public static GoogleAnalyticsManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GoogleAnalyticsManager();
		}
		return INSTANCE;
	}

	private GoogleAnalyticsManager() {
	}

	void init(Context context) {
		try {
			mAnalytics = GoogleAnalytics.getInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addTracker(String key) {
		try {
			Tracker tracker = mAnalytics.newTracker(key);
			// Send an app start event that opens a new session
			tracker.send(new HitBuilders.EventBuilder().setCategory("UX")
					.setAction("appstart").setNewSession().build());
			// Added only after the start event is sent, so a throw from newTracker or send leaves
			// the list unchanged.
			mTrackers.add(tracker);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeTrackers() {
		// Swaps in a fresh empty list, so later track calls loop over nothing until addTracker
		// runs again.
		mTrackers = new ArrayList<Tracker>();
	}

	public void trackEvent(String category, String action, String label,
			long value) {
		try {
			if (mTrackers != null)
				for (Tracker tracker : mTrackers) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory(category).setAction(action)
							.setLabel(label).setValue(value).build());
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void trackScreen(String name) {
		try {
			if (mTrackers != null)
				for (Tracker tracker : mTrackers) {
					// The screen name stays set on the tracker, so later hits from that tracker
					// also carry it.
					tracker.setScreenName(name);
					tracker.send(new HitBuilders.ScreenViewBuilder().build());
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
