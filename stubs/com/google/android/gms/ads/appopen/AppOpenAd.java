// Stand-in for the mobile ads SDK (an ad service, not served here and not rebuilt): an app-open ad, and the callback of its load.
package com.google.android.gms.ads.appopen;

public class AppOpenAd {
    public final String adUnitId;
    public final int orientation;

    public AppOpenAd(String adUnitId, int orientation) {
        this.adUnitId = adUnitId;
        this.orientation = orientation;
    }

    /**
     * The SDK's load callback also has onAdFailedToLoad, which this one lacks.
     */
    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }
    }
}
