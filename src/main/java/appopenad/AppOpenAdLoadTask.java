/*
 * Holds the arguments of an app open ad load that takes an AdManagerAdRequest, so the load can run
 * later as a Runnable. run() builds a wt from them, passing adRequest.a() in place of the request,
 * and calls a() on it. An IllegalStateException goes to ag0.c(context).b with the tag
 * "AppOpenAdManager.load".
 */
package appopenad;

import android.content.Context;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.internal.ads.ag0;
import com.google.android.gms.internal.ads.wt;

public final class AppOpenAdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdManagerAdRequest adRequest;
    public final int flags;
    public final AppOpenAd.AppOpenAdLoadCallback callback;

    public AppOpenAdLoadTask(final Context context, final String adUnitId, final AdManagerAdRequest adRequest, final int flags, final AppOpenAd.AppOpenAdLoadCallback callback) {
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
            // Only IllegalStateException is caught; other exceptions still propagate out of run().
            ag0.c(context).b(ex, "AppOpenAdManager.load");
        }
    }
}
