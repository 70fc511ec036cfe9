// Stand-in for the mobile ads SDK (an ad service, not served here and not rebuilt): the ad request.
package b2;

public class g_2 {
    /** What the loader takes. */
    public g_2 a() {
        return this;
    }
}
