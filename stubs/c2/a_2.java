// Stand-in for the mobile ads SDK (an ad service, not served here and not rebuilt): the ad-manager request.
package c2;

import b2.g_2;

public class a_2 extends g_2 {
}
