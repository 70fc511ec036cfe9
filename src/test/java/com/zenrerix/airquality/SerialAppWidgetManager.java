/*
 * Shadows AppWidgetManager so each updateAppWidget call runs to its end before the next starts, by
 * holding one class-wide lock that the tests' view readers also take.
 */
package com.zenrerix.airquality;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The widget host, one update at a time: Robolectric reapplies each update to the widget's view on
 * the thread that sends it, and the widget sends them from several threads at once; a device's host
 * applies them one after another. Tests read the view under the same lock.
 */
@Implements(AppWidgetManager.class)
public class SerialAppWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        // The lock is the Class object, so it is shared across threads and with every reader that
        // synchronizes on this class.
        synchronized (SerialAppWidgetManager.class) {
            super.updateAppWidget(appWidgetId, views);
        }
    }
}
