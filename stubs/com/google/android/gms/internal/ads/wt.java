// Stand-in for the mobile ads SDK (an ad service, not served here and not rebuilt): the app-open ad loader. It answers
// the callback with an ad for the unit and orientation asked for; an empty unit id throws.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;

public final class wt {
    private final String adUnitId;
    private final int orientation;
    private final AppOpenAd.AppOpenAdLoadCallback callback;

    public wt(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAd.AppOpenAdLoadCallback callback) {
        this.adUnitId = adUnitId;
        this.orientation = orientation;
        this.callback = callback;
    }

    /** Loads. */
    public void a() {
        if (TextUtils.isEmpty(adUnitId))
            throw new IllegalStateException("The ad unit ID is empty.");
        callback.onAdLoaded(new AppOpenAd(adUnitId, orientation));
    }
}
