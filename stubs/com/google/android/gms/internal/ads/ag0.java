// Stand-in for the mobile ads SDK (an ad service, not served here and not rebuilt): the SDK's exception reporter, which logs.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public final class ag0 {
    public static ag0 c(Context context) {
        return new ag0();
    }

    /** Reports the throwable under its label. */
    public void b(Throwable throwable, String label) {
        Log.e("Ads", label, throwable);
    }
}
