package appopenad;

import android.content.Context;

import b2.g_2;

import com.google.android.gms.internal.ads.ag0;
import com.google.android.gms.internal.ads.wt;

import appopenad.a_2;

/**
 * Load arguments are final, fixed at construction, and used only when run() executes.
 */
public final class AppOpenAdLoadRunnable implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final g_2 adRequest;
    public final int flags;
    public final a_2.a_3 callback;

    public AppOpenAdLoadRunnable(final Context context, final String adUnitId, final g_2 adRequest, final int flags, final a_2.a_3 callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.flags = flags;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final Context context = this.context;
        final String adUnitId = this.adUnitId;
        final g_2 adRequest = this.adRequest;
        final int flags = this.flags;
        final a_2.a_3 callback = this.callback;
        // Only IllegalStateException is caught and handed to ag0 with its own label, distinct from
        // AppOpenAdLoadTask's; others reach the running thread.
        try {
            new wt(context, adUnitId, adRequest.a(), flags, callback).a();
        }
        catch (final IllegalStateException ex) {
            ag0.c(context).b(ex, "AppOpenAd.load");
        }
    }
}
