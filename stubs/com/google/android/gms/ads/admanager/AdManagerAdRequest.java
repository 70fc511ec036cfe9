// Stand-in for the mobile ads SDK (an ad service, not served here and not rebuilt): the ad-manager request.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public class AdManagerAdRequest extends AdRequest {
}
