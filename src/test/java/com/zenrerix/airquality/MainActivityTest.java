/*
 * Starts MainActivity through Robolectric and talks to it as the Dart side would, through DartSide
 * on the app's shared-data channel and on the geocoding channel. Other tests check the periodic
 * work that a start schedules, driving it with WorkManager's test driver and reading the widget
 * broadcast it sends. A fresh test WorkManager is set up before each test and its database closed
 * after, so schedules don't carry over between tests.
 */
package com.zenrerix.airquality;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import geocoding.GeocodingPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

/** The app's start and what it joins: the engine's channels, the geocoding plugin and the scheduled worker. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "app.channel.shared.data";
    private static final String GEOCODING = "flutter.baseflow.com/geocoding";
    private final Application context = RuntimeEnvironment.getApplication();
    private final ComponentName widgetProvider = new ComponentName(context, SimpleAppWidget.class);

    @Before
    public void setUp() {
        // The test WorkManager must exist before any activity start schedules work.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
    }

    @After
    public void tearDown() {
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    @Test
    public void launcherStartConfiguresTheEngine() {
        // The launcher intent carries no widget extras, so the location ID answers null.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertNull(DartSide.call(activity, CHANNEL, "getWidgetLocationID", null));
        // The geocoding plugin is registered: its channel answers.
        assertEquals("error NOT_FOUND", DartSide.call(activity, GEOCODING, "locationFromAddress", Map.of("address", "Nowhere Lane")));
    }

    @Test
    public void widgetValuesAreHandedOverAndTheNewestIntentWins() {
        // The tap carries both values the activity hands to the Dart side.
        Intent tap = new Intent(context, MainActivity.class)
                .putExtra("widgetLocationID", "46.05,14.51").putExtra("widgetSetupID", 7);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity activity = controller.get();

        // The location is handed out once: the second ask gets null.
        assertEquals("46.05,14.51", DartSide.call(activity, CHANNEL, "getWidgetLocationID", null));
        assertNull(DartSide.call(activity, CHANNEL, "getWidgetLocationID", null));
        // Back from the background with the same intent, the location isn't delivered again.
        controller.pause().resume();
        assertNull(DartSide.call(activity, CHANNEL, "getWidgetLocationID", null));
        // The setup ID is not consumed; it answers the same value each time.
        assertEquals(7, DartSide.call(activity, CHANNEL, "getWidgetSetupID", null));
        assertEquals(7, DartSide.call(activity, CHANNEL, "getWidgetSetupID", null));

        // A new intent replaces the old one; it has no widgetSetupID, so that ask answers -1 while
        // the new location is handed out.
        controller.pause().newIntent(new Intent(context, MainActivity.class)
                .putExtra("widgetLocationID", "45.80,15.97")).resume();
        assertEquals("45.80,15.97", DartSide.call(activity, CHANNEL, "getWidgetLocationID", null));
        assertEquals(-1, DartSide.call(activity, CHANNEL, "getWidgetSetupID", null));
    }

    @Test
    public void startSchedulesThePeriodicWidgetUpdate() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second start adds no second schedule.
        Robolectric.buildActivity(MainActivity.class).setup();

        List<WorkInfo> work = WorkManager.getInstance(context)
                .getWorkInfosByTag(WidgetUpdateWorker.class.getName()).get();
        // Both starts leave one entry, repeating every 15 minutes and only with a connected
        // network.
        assertEquals(1, work.size());
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, work.get(0).getConstraints().getRequiredNetworkType());
    }

    @Test
    public void scheduledRunSendsTheUpdateToEveryPlacedWidget() throws Exception {
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(1, widgetProvider);
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(2, widgetProvider);
        // Runs only after the widgets are bound, so the run sees ids 1 and 2.
        runTheScheduledWork();

        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        // One broadcast carries every bound id rather than one broadcast per widget.
        assertEquals(1, sent.size());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.get(0).getAction());
        assertEquals(widgetProvider, sent.get(0).getComponent());
        assertArrayEquals(new int[]{1, 2}, sent.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void onAWatchTheScheduledRunSendsNothing() throws Exception {
        // Declaring the watch feature is the only change from the test above, and then no
        // broadcast is sent.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(1, widgetProvider);
        runTheScheduledWork();

        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
    }

    @Test
    public void theEngineAnswersGeocodingUntilItIsDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Coordinates go as doubles so the handler can unbox them.
        List<?> placemarks = (List<?>) DartSide.call(activity, GEOCODING, "placemarkFromCoordinates",
                Map.of("latitude", 46.0503, "longitude", 14.5103));
        Map<?, ?> placemark = (Map<?, ?>) placemarks.get(0);
        // street is the first address line whole, while thoroughfare and locality are its parts as
        // the geocoder gives them.
        assertEquals("12,Main St,City", placemark.get("street"));
        assertEquals("Main St", placemark.get("thoroughfare"));
        assertEquals("City", placemark.get("locality"));
        assertEquals("EX", placemark.get("isoCountryCode"));

        List<?> locations = (List<?>) DartSide.call(activity, GEOCODING, "locationFromAddress", Map.of("address", "Park Road"));
        // locationFromAddress answers one map per match; here there is exactly one.
        assertEquals(1, locations.size());
        assertEquals(45.8002, (Double) ((Map<?, ?>) locations.get(0)).get("latitude"), 1e-9);
        assertEquals(15.9702, (Double) ((Map<?, ?>) locations.get(0)).get("longitude"), 1e-9);
        assertEquals("notImplemented", DartSide.call(activity, GEOCODING, "getLocale", null));

        // After destroy, the same call that answered above gets notImplemented, so the plugin no
        // longer listens.
        controller.destroy();
        assertEquals("notImplemented", DartSide.call(activity, GEOCODING, "locationFromAddress", Map.of("address", "Park Road")));
    }

    @Test
    public void detachingTheGeocodingPluginTwiceOnlyLogs() {
        GeocodingPlugin plugin = new GeocodingPlugin();
        // The plugin is driven by hand here, outside any activity.
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context, new BinaryMessenger());
        plugin.onAttachedToEngine(binding);
        plugin.onDetachedFromEngine(binding);
        plugin.onDetachedFromEngine(binding);

        // The second detach must not throw; it leaves a log of ASSERT priority under the plugin's
        // tag.
        assertEquals(Log.ASSERT, ShadowLog.getLogsForTag("GeocodingPlugin").get(0).type);
    }

    /** Starts the app, which schedules the work, and runs it once its network and period are there. */
    private void runTheScheduledWork() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // get(0) relies on the start above having scheduled the work.
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosByTag(WidgetUpdateWorker.class.getName()).get().get(0);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        // Marking the constraints and the period delay as met makes the test driver run the
        // periodic work now instead of after its interval.
        driver.setAllConstraintsMet(work.getId());
        driver.setPeriodDelayMet(work.getId());
    }
}
