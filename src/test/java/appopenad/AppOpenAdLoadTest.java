/*
 * Checks two app-open ad loaders, one built with an AdRequest and one with an AdManagerAdRequest,
 * by running each on its own thread to the end and then reading what reached the shared callback
 * or the log. Successful loads add their ad to loaded, which the tests inspect; failed ones must
 * add nothing and leave one error log each under the tag Ads.
 */
package appopenad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppOpenAdLoadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the callback from the loaders' threads and read only after join, which orders
     * those writes before the reads.
     */
    private final List<AppOpenAd> loaded = new ArrayList<>();
    private final AppOpenAd.AppOpenAdLoadCallback callback = new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(AppOpenAd ad) {
            loaded.add(ad);
        }
    };

    @Test
    public void bothLoadersAnswerWithTheAdAskedFor() throws Exception {
        runInBackground(new AppOpenAdLoadRunnable(context, "home-open", new AdRequest(), 1, callback));
        runInBackground(new AppOpenAdLoadTask(context, "home-open", new AdManagerAdRequest(), 1, callback));

        assertEquals(2, loaded.size());
        for (AppOpenAd ad : loaded) {
            assertEquals("home-open", ad.adUnitId);
            assertEquals(1, ad.orientation);
        }
    }

    @Test
    public void aFailedLoadGoesToTheReporterUnderItsLabel() throws Exception {
        runInBackground(new AppOpenAdLoadRunnable(context, "", new AdRequest(), 1, callback));
        runInBackground(new AppOpenAdLoadTask(context, "", new AdManagerAdRequest(), 1, callback));

        assertTrue(loaded.isEmpty());
        List<String> labels = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Ads")) {
            assertEquals(Log.ERROR, log.type);
            assertTrue(log.throwable instanceof IllegalStateException);
            labels.add(log.msg);
        }
        // The labels name the failing call, in the order the two loaders ran.
        assertEquals(List.of("AppOpenAd.load", "AppOpenAdManager.load"), labels);
    }

    /** The SDK runs its loads on a background thread. */
    private static void runInBackground(Runnable load) throws InterruptedException {
        Thread thread = new Thread(load);
        thread.start();
        // join blocks until the load's run method returns, so the thread's work is finished when
        // the caller asserts.
        thread.join();
    }
}
