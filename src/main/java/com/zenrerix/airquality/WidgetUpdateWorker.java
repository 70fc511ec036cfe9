/*
 * Background job that asks every SimpleAppWidget instance to refresh. It collects their ids, marks
 * their list views' data as changed, and broadcasts ACTION_APPWIDGET_UPDATE with those ids to
 * SimpleAppWidget. On devices that report the watch feature it does nothing.
 */
package com.zenrerix.airquality;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class WidgetUpdateWorker extends Worker {
    /**
     * Kept from the constructor and used only to get the package manager; everything else goes
     * through getApplicationContext().
     */
    Context context;
    public WidgetUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        // Don't proceed on watches
        PackageManager packageManager = context.getPackageManager();
        boolean isWatch = packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH);
        if(isWatch){
            return ListenableWorker.Result.success();
        }
        else if(appWidgetManager != null) {
            Intent updateWidget = new Intent(getApplicationContext(), SimpleAppWidget.class);
            updateWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // This is an empty array when no widget has been placed, and the notify and broadcast
            // below still run with it.
            int[] ids = appWidgetManager
                    .getAppWidgetIds(new ComponentName(getApplicationContext(), SimpleAppWidget.class));
            appWidgetManager.notifyAppWidgetViewDataChanged(ids, android.R.id.list);
            updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            getApplicationContext().sendBroadcast(updateWidget);
            return ListenableWorker.Result.success();
        }
        else{
            // Every branch returns the same success() result.
            return ListenableWorker.Result.success();// No widget, no need to try
        }
    }
}
