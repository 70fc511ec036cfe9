package com.zenrerix.airquality;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateWorkerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ComponentName widgetProvider = new ComponentName(context, SimpleAppWidget.class);

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
    }

    @After
    public void tearDown() {
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    @Test
    public void scheduledRunSendsTheUpdateToEveryPlacedWidget() throws Exception {
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(1, widgetProvider);
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(2, widgetProvider);
        runTheScheduledWork();

        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.get(0).getAction());
        assertEquals(widgetProvider, sent.get(0).getComponent());
        assertArrayEquals(new int[]{1, 2}, sent.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void onAWatchTheRunSendsNothing() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(1, widgetProvider);
        runTheScheduledWork();

        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
    }

    /** Starts the app, which schedules the work, and runs it once its network and period are there. */
    private void runTheScheduledWork() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosByTag(WidgetUpdateWorker.class.getName()).get().get(0);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        driver.setAllConstraintsMet(work.getId());
        driver.setPeriodDelayMet(work.getId());
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(context).getWorkInfoById(work.getId()).get().getState());
    }
}
