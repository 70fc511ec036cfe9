package com.zenrerix.airquality;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Log;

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

import geocoding.GeocodingPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

@RunWith(RobolectricTestRunner.class)
public class GeocodingPluginTest {
    private static final String CHANNEL = "flutter.baseflow.com/geocoding";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
    }

    @After
    public void tearDown() {
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    @Test
    public void theAppsEngineAnswersGeocodingUntilItIsDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        List<?> placemarks = (List<?>) DartSide.call(activity, CHANNEL, "placemarkFromCoordinates",
                Map.of("latitude", 46.0503, "longitude", 14.5103));
        Map<?, ?> placemark = (Map<?, ?>) placemarks.get(0);
        assertEquals("12,Main St,City", placemark.get("street"));
        assertEquals("Main St", placemark.get("thoroughfare"));
        assertEquals("City", placemark.get("locality"));
        assertEquals("EX", placemark.get("isoCountryCode"));

        List<?> locations = (List<?>) DartSide.call(activity, CHANNEL, "locationFromAddress", Map.of("address", "Park Road"));
        assertEquals(1, locations.size());
        assertEquals(45.8002, (Double) ((Map<?, ?>) locations.get(0)).get("latitude"), 1e-9);
        assertEquals(15.9702, (Double) ((Map<?, ?>) locations.get(0)).get("longitude"), 1e-9);

        assertEquals("error NOT_FOUND", DartSide.call(activity, CHANNEL, "locationFromAddress", Map.of("address", "Nowhere Lane")));
        assertEquals("notImplemented", DartSide.call(activity, CHANNEL, "getLocale", null));

        controller.destroy();
        assertEquals("notImplemented", DartSide.call(activity, CHANNEL, "locationFromAddress", Map.of("address", "Park Road")));
    }

    @Test
    public void detachingTwiceOnlyLogs() {
        GeocodingPlugin plugin = new GeocodingPlugin();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context,
                new io.flutter.plugin.common.BinaryMessenger());
        plugin.onAttachedToEngine(binding);
        plugin.onDetachedFromEngine(binding);
        plugin.onDetachedFromEngine(binding);

        assertEquals(Log.ASSERT, ShadowLog.getLogsForTag("GeocodingPlugin").get(0).type);
    }
}
