// Stand-in for the mobile ads SDK (an ad service, not served here and not rebuilt): the app-open ad loader. It answers
// the callback with an ad for the unit and orientation asked for; an empty unit id throws.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.text.TextUtils;

import appopenad.a_2;
import b2.g_2;

public final class wt {
    private final String adUnitId;
    private final int orientation;
    private final a_2.a_3 callback;

    public wt(Context context, String adUnitId, g_2 request, int orientation, a_2.a_3 callback) {
        this.adUnitId = adUnitId;
        this.orientation = orientation;
        this.callback = callback;
    }

    /** Loads. */
    public void a() {
        if (TextUtils.isEmpty(adUnitId))
            throw new IllegalStateException("The ad unit ID is empty.");
        callback.onAdLoaded(new a_2(adUnitId, orientation));
    }
}
