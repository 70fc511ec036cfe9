// Stand-in for the mobile ads SDK (an ad service, not served here and not rebuilt): an app-open ad, and the callback of its load.
package appopenad;

public class a_2 {
    public final String adUnitId;
    public final int orientation;

    public a_2(String adUnitId, int orientation) {
        this.adUnitId = adUnitId;
        this.orientation = orientation;
    }

    public interface a_3 {
        void onAdLoaded(a_2 ad);
    }
}
