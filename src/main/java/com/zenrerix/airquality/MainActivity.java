/*
 * Flutter host activity that passes widget launch extras to Dart and schedules periodic widget
 * refreshes. onCreate and onResume copy the widgetLocationID and widgetSetupID extras of the
 * current intent into fields. onNewIntent only swaps the intent, so the following onResume picks
 * it up. Dart reads those fields over the "app.channel.shared.data" channel with
 * getWidgetLocationID and getWidgetSetupID.
 */
package com.zenrerix.airquality;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.concurrent.TimeUnit;

public class MainActivity extends FlutterActivity{
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // getting data from the android device and send to flutter
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "app.channel.shared.data");
        channel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readWidgetExtras();
        setupWorkManager();
    }

    private void setupWorkManager(){
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        // Runs WidgetUpdateWorker every 15 minutes, and only while a network connection is
        // available.
        PeriodicWorkRequest updateWidgetValuesWorkRequest = new PeriodicWorkRequest.Builder(WidgetUpdateWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();

        // Unique work: a later start keeps the schedule there is instead of adding another.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("updateWidgetValues", ExistingPeriodicWorkPolicy.KEEP, updateWidgetValuesWorkRequest);
    }

    @Override
    public void onNewIntent(@NonNull Intent intent) {
        // Only replaces the stored intent; its extras are read in onResume, which Android calls
        // after a new intent arrives.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        readWidgetExtras();
    }

    private String widgetLocationId = null;
    private Integer widgetSetupId =null;

    private void readWidgetExtras(){
        // Whenever extras exist, both fields are overwritten, so an intent lacking
        // widgetLocationID resets the location to null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            try {
                widgetLocationId = getIntent().getExtras().getString("widgetLocationID");
                widgetSetupId = getIntent().getExtras().getInt("widgetSetupID", -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if(call.method.contentEquals("getWidgetLocationID")){
            result.success(this.widgetLocationId);
            // Cleared after one read, in the intent too, so a location is delivered once, also
            // after onResume reads the same intent again; the setup id is not cleared and repeats.
            this.widgetLocationId = null;
            getIntent().removeExtra("widgetLocationID");
        } else if(call.method.contentEquals("getWidgetSetupID")){
            // Sends the boxed id: Dart gets null if no extras were ever read, and -1 if extras
            // existed without that key.
            result.success(this.widgetSetupId);
        }
    }
}
