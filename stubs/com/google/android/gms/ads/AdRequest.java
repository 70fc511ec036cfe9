// Stand-in for the mobile ads SDK (an ad service, not served here and not rebuilt): the ad request.
package com.google.android.gms.ads;

public class AdRequest {
    /** What the loader takes. */
    public AdRequest a() {
        return this;
    }
}
