/*
 * Captures everything an app open ad load needs so the load can run later as a Runnable. run()
 * builds a wt from the context, ad unit id, adRequest.a(), flags and callback, then calls a() on
 * it. An IllegalStateException is passed with the tag "AppOpenAd.load" to ag0.c(context).b instead
 * of escaping run().
 */
package appopenad;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.internal.ads.ag0;
import com.google.android.gms.internal.ads.wt;

public final class AppOpenAdLoadRunnable implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequest adRequest;
    public final int flags;
    public final AppOpenAd.AppOpenAdLoadCallback callback;

    public AppOpenAdLoadRunnable(final Context context, final String adUnitId, final AdRequest adRequest, final int flags, final AppOpenAd.AppOpenAdLoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.flags = flags;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            new wt(context, adUnitId, adRequest.a(), flags, callback).a();
        }
        catch (final IllegalStateException ex) {
            // Only IllegalStateException is caught here; any other exception thrown while loading
            // leaves run() to its caller.
            ag0.c(context).b(ex, "AppOpenAd.load");
        }
    }
}
