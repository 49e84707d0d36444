/*
 * Callbacks for an ad's life: loaded, failed to load with a code, opened and closed.
 */
package com.caldaza.ads;

public interface AdListener {
    void onAdLoaded();

    void onAdLoadedError(int errorCode, String message);

    void onAdOpened();

    void onAdClosed();
}
