package com.zenrerix.airquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "app.channel.shared.data";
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
    public void launcherStartConfiguresTheEngine() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertNull(DartSide.call(activity, CHANNEL, "getWidgetLocationID", null));
        // The geocoding plugin is registered: its channel answers.
        assertEquals("error NOT_FOUND", DartSide.call(activity, "flutter.baseflow.com/geocoding",
                "locationFromAddress", java.util.Map.of("address", "Nowhere Lane")));
    }

    @Test
    public void widgetValuesAreHandedOverAndTheNewestIntentWins() {
        Intent tap = new Intent(context, MainActivity.class)
                .putExtra("widgetLocationID", "46.05,14.51").putExtra("widgetSetupID", 7);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity activity = controller.get();

        assertEquals("46.05,14.51", DartSide.call(activity, CHANNEL, "getWidgetLocationID", null));
        assertNull(DartSide.call(activity, CHANNEL, "getWidgetLocationID", null));
        assertEquals(7, DartSide.call(activity, CHANNEL, "getWidgetSetupID", null));
        assertEquals(7, DartSide.call(activity, CHANNEL, "getWidgetSetupID", null));

        controller.pause().newIntent(new Intent(context, MainActivity.class)
                .putExtra("widgetLocationID", "45.80,15.97")).resume();
        assertEquals("45.80,15.97", DartSide.call(activity, CHANNEL, "getWidgetLocationID", null));
        assertEquals(-1, DartSide.call(activity, CHANNEL, "getWidgetSetupID", null));
    }

    @Test
    public void startSchedulesThePeriodicWidgetUpdate() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        List<WorkInfo> work = WorkManager.getInstance(context)
                .getWorkInfosByTag(WidgetUpdateWorker.class.getName()).get();
        assertEquals(1, work.size());
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, work.get(0).getConstraints().getRequiredNetworkType());
    }
}
