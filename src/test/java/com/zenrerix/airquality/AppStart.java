/*
 * Runs one widget end to end in the Robolectric environment and prints what it shows instead of
 * asserting. It starts a local data server, runs the app's startup provider, binds widget id 1,
 * writes its setup into the Flutter preferences, sends the system's update broadcast and polls
 * until the station line appears. A tap then either starts no activity or opens MainActivity,
 * whose channel is asked for the handed-over widget values.
 */
package com.zenrerix.airquality;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import widgetdata.WidgetDataServer;

/**
 * The start: runs the app in its host, Robolectric standing in for Android, with the widget-data
 * stand-in. Places one widget with the setup given, shows what it shows, then taps it.
 * mvn -q test -Dtest=AppStart -Dsetup="46.05,14.51,5,Main St,1"
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        WidgetDataServer server = new WidgetDataServer(0);
        // The server's address is passed through this system property, set before the startup
        // provider and the widget run.
        System.setProperty("widgetData.url", server.url());
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zenrerix.airquality.androidx-startup");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int id = 1;
        shadowOf(appWidgetManager).bindAppWidgetId(id, new ComponentName(context, SimpleAppWidget.class));
        // The host shows the initial layout until the widget's first update.
        appWidgetManager.updateAppWidget(id, new RemoteViews(context.getPackageName(), R.layout.simple_app_widget));
        // Flutter's shared_preferences keeps its keys with the flutter. prefix in this file;
        // commit writes synchronously, so the setup is in place before the broadcast below. The
        // setup system property overrides the default text.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.widgetSetup." + id, System.getProperty("setup", "46.05,14.51,5,Main St,1")).commit();
        context.sendBroadcast(new Intent(context, SimpleAppWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));

        // The update runs on its own threads: wait until the widget shows its station line.
        for (int i = 0; i < 250 && text(shadowOf(appWidgetManager).getViewFor(id), R.id.pollutionStation).isEmpty(); i++) {
            // Up to 250 passes of 20 ms, about 5 seconds, ending early once the station line has
            // text; idling lets work posted to the main looper run. If the line stays empty, the
            // prints below show whatever is there.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View widget = shadowOf(appWidgetManager).getViewFor(id);
        System.out.println("Widget " + id + " shows:");
        System.out.println("  station:   " + text(widget, R.id.pollutionStation));
        System.out.println("  pollutant: " + text(widget, R.id.pollutantType));
        System.out.println("  value:     " + text(widget, R.id.aqiValue));
        System.out.println("  UV:        " + text(widget, R.id.uvLevel));
        System.out.println("  pollen:    " + text(widget, R.id.pollenLevel));

        widget.performClick();
        Intent tap = shadowOf(context).getNextStartedActivity();
        // getNextStartedActivity gives null when the click started no activity.
        if (tap == null) {
            System.out.println("A tap refreshes the widget.");
        } else {
            // setup drives the activity through create, start and resume with the tap as its
            // intent before the channel is asked.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
            System.out.println("A tap opens the app; the Dart side asks:");
            System.out.println("  getWidgetLocationID: " + DartSide.call(activity, "app.channel.shared.data", "getWidgetLocationID", null));
            System.out.println("  getWidgetSetupID:    " + DartSide.call(activity, "app.channel.shared.data", "getWidgetSetupID", null));
        }
        server.stop();
    }

    /**
     * Reads under the lock SerialAppWidgetManager holds while applying an update; a null view,
     * before the first update, reads as empty so the polling loop can go on.
     */
    private static String text(View widget, int viewId) {
        synchronized (SerialAppWidgetManager.class) {
            return widget == null ? "" : ((TextView) widget.findViewById(viewId)).getText().toString();
        }
    }
}
