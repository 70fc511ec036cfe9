/*
 * Drives a home-screen widget that shows one pollutant's value with a colored ring, two further
 * readings and a place label, for a place stored per widget in shared preferences or for the
 * device's position. Broadcasts enter at onReceive, which assigns the shared locationClient, drops
 * them while offline, zeroes every stored update timestamp on a forceRefresh tap, and then either
 * starts a one-shot location request or partially updates the widgets and lets onUpdate run.
 * onUpdate moves the work to a worker thread in updateWidgets, which for each widget either waits
 * on the last known location or calls loadWidgetData at once. loadWidgetData parses the stored
 * setup, fetches two JSON documents at most once per 30 minutes per widget, maps the value to a
 * level against four limits and may post a notification when the level crosses a threshold.
 * updateWidgetViews turns the resulting WidgetSettings, or a null result, into a full update or
 * one that only sets tap handlers.
 */
package com.zenrerix.airquality;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class SimpleAppWidget extends AppWidgetProvider
{
    /**
     * Fused location client; onReceive assigns it on every broadcast, and updateWidgets and
     * requestLocationUpdates read it afterwards, so neither works before onReceive has run on this
     * instance.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Rebuilt on each requestLocationUpdates call; it carries the priority and intervals that both
     * the settings check and the update request receive.
     */
    private LocationRequest locationRequest;
    /**
     * Requested gap in milliseconds between fixes; the callback removes itself at its first
     * result, so only the first fix is acted on.
     */
    private long updateIntervalMillis = 5000;
    /**
     * Shortest gap in milliseconds at which the provider may deliver fixes.
     */
    private long fastestIntervalMillis = 2000;
    /**
     * Blocks a second location request on this instance; only the location callback clears it, so
     * until a fix arrives every further call on this instance returns at once.
     */
    private boolean isUpdating = false; // Flag to track if updates are in progress

    /**
     * Posts a notification on the "aircare" channel that opens MainActivity in a fresh task and
     * dismisses itself when tapped; a later call with the same notificationId replaces the earlier
     * notification.
     */
    @SuppressLint("InlinedApi")
    private void showNotification(Context context, String title, String message, int notificationId) {
        // Create a notification channel for Android 8.0 and above
        createNotificationChannel(context);

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the activity starts from a non-activity context; CLEAR_TASK
        // drops any task the app already had.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and no extras mean every notification shares one PendingIntent; an
        // explicit mutability flag is required from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // The channel ID must match the one registered in createNotificationChannel, or on Android
        // 8.0 and later the notification is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "aircare")
            .setSmallIcon(R.drawable.logowhite)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting with an ID already in use replaces that notification; loadWidgetData derives the
        // ID from coordinates and pollutant, so each place and pollutant keeps one entry.
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Static bridge used from the getLastLocation completion listener in updateWidgets; it hands
     * the already finished task to requestLocationAndUpdate on the given instance, so the
     * listeners added there fire without further waiting.
     */
    public static void forwardLocationRequest(SimpleAppWidget instance, int widgetID, Context context, AppWidgetManager appWidgetManager, RemoteViews views, Task<Location> locationTask) {
        instance.requestLocationAndUpdate(widgetID, context, appWidgetManager, views, locationTask);
    }

    /**
     * Registers the "aircare" channel on API 26 and above, where channels exist; on older versions
     * it does nothing and NotificationCompat ignores the channel ID.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "AirCare";
            String description = "Notification for pollution, pollen and UV changes";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("aircare", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the broadcast used as a tap handler: it targets this provider with the given action
     * and a one-element ID array, which onReceive reads back as EXTRA_APPWIDGET_IDS. Calls for the
     * same widget and action return the same PendingIntent.
     */
    private PendingIntent createRefreshIntent(Context context, String action, int appWidgetId) {
        Intent refreshIntent = new Intent(context, getClass());
        refreshIntent.setAction(action);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        // request code per widget, so the widget IDs of other widgets are not overwritten
        return PendingIntent.getBroadcast(
                context,
                appWidgetId,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Reports whether an active network uses Wi-Fi, cellular, Ethernet or Bluetooth transport on
     * API 23 and up, or whether the active network is connected on older versions; it tests the
     * link type, not whether a server can be reached. Every path returns true or false, never
     * null.
     */
    private Boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // getActiveNetwork gives null when there is no default network, as in airplane mode.
            Network network = connectivityManager.getActiveNetwork();
            if (network == null)
                return false;
            else
            {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                // Capabilities come back null for a network the system no longer knows, such as
                // one that dropped since the previous call.
                if (capabilities == null)
                    return false;
                else return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
            }
        } else
        {
            // Pre-API 23 path using the older NetworkInfo check.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }

    /**
     * Loads and renders one widget on the calling thread. A null location, which the last-location
     * task gives when no fix is cached, passes null coordinates, and a stored fixed place
     * overrides any coordinates passed in anyway.
     */
    private void updateWidgetFromLocation(Location location, int widgetId, Context context, AppWidgetManager appWidgetManager, RemoteViews views)
    {
        // Coordinates travel as decimal strings, which loadWidgetData puts into the request URL
        // unchanged.
        String latitude = location == null ? null : String.valueOf(location.getLatitude());
        String longitude = location == null ? null : String.valueOf(location.getLongitude());
        Log.v("AIRCARE WIDGET", "onUpdate() calling rest service 0 " + widgetId);
        // retryCount 0 means a failed load is not retried.
        WidgetSettings results = loadWidgetData(context, widgetId, 0, latitude, longitude);
        // A null result covers both the 30-minute wait and a failed load. In that case only the
        // tap handlers are set, as a partial update, so the values shown stay.
        updateWidgetViews(appWidgetManager, views, results, context, widgetId, results == null);
    }

    /**
     * Task listeners run on the main thread, and loadWidgetData makes blocking network and
     * geocoder calls, so the work goes to a new thread.
     */
    private void updateFromLocationInThread(int widgetId, Context context, AppWidgetManager appWidgetManager, RemoteViews views, Location location) {
        Thread thread = new Thread(() -> updateWidgetFromLocation(location, widgetId, context, appWidgetManager, views));
        thread.start();
    }

    /**
     * Same load and render as updateWidgetFromLocation with no coordinates, so only the stored
     * setup can supply them; it runs on the thread started by updateAfterLocationError.
     */
    private void updateWithoutLocation(int widgetId, Context context, AppWidgetManager appWidgetManager, RemoteViews views) {
        Log.v("AIRCARE WIDGET", "onUpdate() calling rest service 1 " + widgetId);
        WidgetSettings results = loadWidgetData(context, widgetId, 0, null, null);
        updateWidgetViews(appWidgetManager, views, results, context, widgetId, results == null);
    }

    private void updateAfterLocationError(int widgetId, Context context, AppWidgetManager appWidgetManager, RemoteViews views, Exception e) {
        Log.v("AIRCARE WIDGET", e.getMessage());
        Thread thread = new Thread(() -> updateWithoutLocation(widgetId, context, appWidgetManager, views));
        thread.start();
    }

    /**
     * Routes both outcomes of the location task: a result, possibly null, goes to
     * updateFromLocationInThread and an exception to updateAfterLocationError, so the widget loads
     * either way. A canceled task triggers neither, and the widget then keeps what it shows.
     */
    private void requestLocationAndUpdate(int widgetId, Context context, AppWidgetManager appWidgetManager, RemoteViews views, Task<Location> locationTask) {
        locationTask.addOnSuccessListener(location ->
            updateFromLocationInThread(widgetId, context, appWidgetManager, views, location)
        ).addOnFailureListener(e ->
            updateAfterLocationError(widgetId, context, appWidgetManager, views, e)
        );
    }

    /**
     * Failure listener for the last-location task; it only logs the message.
     */
    private static void logError(Exception e) {
        Log.v("AIRCARE WIDGET", e.getMessage());
    }

    /**
     * Runs on the worker thread started by onUpdate and handles each ID in turn: widgets allowed
     * to use location wait on the fused client's last location, the rest load straight away on
     * this thread with no coordinates.
     */
    private void updateWidgets(int[] appWidgetIds, Context context, AppWidgetManager appWidgetManager) {
        Log.v("AIRCARE WIDGET", "onUpdate()");
        // Null when the broadcast carried no EXTRA_APPWIDGET_IDS.
        if (appWidgetIds == null)
            return;
        Log.v("AIRCARE WIDGET", "onUpdate() 2");
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences",
                Context.MODE_PRIVATE);
        // Loop through all the widget instances and update each instance
        for (int appWidgetId : appWidgetIds)
        {
            Log.v("AIRCARE WIDGET", "onUpdate() for widgetID " + appWidgetId);
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.simple_app_widget);

            // A partial update with no changes yet: what the widget shows stays until the REST call
            // replaces it, or stays if the call is skipped
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
            // The stored setup is one comma-separated string per widget ID; a first field of "-1"
            // marks a current-location widget.
            String widgetSetup = sharedPreferences.getString("flutter.widgetSetup." + appWidgetId, null);
            // Example: a setup of "-1,-1,1,Home,0" has "-1" as its first field and so counts as
            // current location, while "51.5,-0.1,1,Home,0" does not.
            boolean isCurrentLocation = widgetSetup != null && widgetSetup.split(",").length > 0 && widgetSetup.split(",")[0].equals("-1");
            // By operator precedence the test reads (current location and fine permission) or
            // coarse permission, so once coarse permission is granted every widget, fixed place or
            // not, takes the location path.
            if ((isCurrentLocation && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // getLastLocation returns the cached fix, possibly null, without asking for a new
                // one; the completion listener forwards the task whichever way it ended.
                locationClient.getLastLocation()
                        .addOnCompleteListener(task -> forwardLocationRequest(this, appWidgetId, context, appWidgetManager, views, task))
                        .addOnFailureListener(SimpleAppWidget::logError);
            }
            else
            {
                Log.v("AIRCARE WIDGET", "onUpdate() calling rest service 2 " + appWidgetId);
                // Without permission the load runs here on the worker thread, and any coordinates
                // come from the stored setup.
                WidgetSettings results = loadWidgetData(context, appWidgetId, 0, null, null);
                updateWidgetViews(appWidgetManager, views, results, context, appWidgetId, results == null);
            }
        }
    }

    /**
     * Starts one high-accuracy location request and, at the first result, stops it and sends an
     * ACTION_APPWIDGET_UPDATE broadcast for the given IDs, which returns through onReceive and
     * onUpdate to a fresh load. The fix itself is not passed on; that load reads it again through
     * getLastLocation.
     */
    @SuppressLint({"MissingPermission", "UnspecifiedImmutableFlag"})
    protected void requestLocationUpdates(Context context, int[] widgetIDs, boolean needsRefresh) {
        if (isUpdating) return; // Avoid duplicate requests if one is already in progress
        isUpdating = true;

        // Initialize the FusedLocationProviderClient only once
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }

        // Set up the location request parameters
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // Use highest accuracy
        locationRequest.setInterval(updateIntervalMillis); // Set the update interval
        locationRequest.setFastestInterval(fastestIntervalMillis); // Set the fastest update interval

        // Check for location settings changes and ensure location services are enabled
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        settingsClient.checkLocationSettings(locationSettingsRequest);

        // Create a PendingIntent for the update operation
        Intent updateIntent = new Intent(context, SimpleAppWidget.class);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIDs);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there; older versions get FLAG_UPDATE_CURRENT alone.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?  PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        // One request code per set of widget IDs, so with FLAG_UPDATE_CURRENT a later caller's
        // widget IDs don't replace earlier ones. The broadcast carries no needsRefresh extra, so
        // onReceive routes it to onUpdate.
        PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, Arrays.hashCode(widgetIDs), updateIntent, flags);

        // Request location updates
        locationClient.requestLocationUpdates(locationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // With a null looper argument the callback runs on the looper of the requesting
                // thread, the receiver's main thread when reached from onReceive.
                super.onLocationResult(locationResult);

                // Stop requesting location updates once the location is received
                locationClient.removeLocationUpdates(this);
                isUpdating = false; // Reset updating flag

                // Trigger the widget update
                try {
                    // Fires the update broadcast; if the PendingIntent was canceled the exception
                    // is only printed and the widgets stay as they are.
                    pendingUpdate.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Renders a WidgetSettings into the RemoteViews. With setup false it rebuilds every shown
     * element and sends a full update; with setup true it sets only the three tap handlers and
     * sends a partial update, so results may be null then and is never read.
     */
    @SuppressLint("InlinedApi")
    public void updateWidgetViews(AppWidgetManager appWidgetManager, RemoteViews views,
                                  WidgetSettings results, Context context, int appWidgetId, boolean setup)
    {
        if (!setup)
        {
            // Every indicator starts hidden and logo01 shown, so a full update never keeps a ring,
            // arrow or value block from earlier data.
            views.setViewVisibility(R.id.greenRing, View.GONE);
            views.setViewVisibility(R.id.yellowRing, View.GONE);
            views.setViewVisibility(R.id.orangeRing, View.GONE);
            views.setViewVisibility(R.id.redRing, View.GONE);
            views.setViewVisibility(R.id.purpleRing, View.GONE);
            views.setViewVisibility(R.id.aqiValue, View.GONE);
            views.setViewVisibility(R.id.currentLocationArrow, View.GONE);
            views.setViewVisibility(R.id.values, View.GONE);
            views.setViewVisibility(R.id.valuesSide, View.GONE);
            views.setViewVisibility(R.id.justSatellite, View.GONE);
            views.setViewVisibility(R.id.settingsButton, View.GONE);
            views.setViewVisibility(R.id.logo01, View.VISIBLE);
            views.setViewVisibility(R.id.logo02, View.GONE);
            views.setTextViewText(R.id.pollutantType, "");

            // Values, side values, pollutant name, index value and settings button appear only for
            // a set-up widget; message results such as the setup prompt show just the label text.
            if (results.isSetUp)
            {
                views.setViewVisibility(R.id.values, View.VISIBLE);
                views.setViewVisibility(R.id.valuesSide, View.VISIBLE);
                views.setViewVisibility(R.id.pollutantType, View.VISIBLE);
                views.setViewVisibility(R.id.aqiValue, View.VISIBLE);
                views.setViewVisibility(R.id.settingsButton, View.VISIBLE);
            }
            else
                views.setViewVisibility(R.id.pollutantType, View.GONE);

            if (results.isCurrentLocation) {
                views.setViewVisibility(R.id.currentLocationArrow, View.VISIBLE);
            }
            // A level of 0 or below leaves every ring hidden; 1 to 4 pick green, yellow, orange or
            // red, and any higher level falls to purple.
            if (results.pollutionLevel > 0) {
                views.setViewVisibility(R.id.pollutantType, View.VISIBLE);
                if (results.pollutionLevel == 1) {
                    views.setViewVisibility(R.id.greenRing, View.VISIBLE);
                }
                else if (results.pollutionLevel == 2) {
                    // Yellow and red, unlike the other levels, also swap logo01 for logo02.
                    views.setViewVisibility(R.id.yellowRing, View.VISIBLE);
                    views.setViewVisibility(R.id.logo01, View.GONE);
                    views.setViewVisibility(R.id.logo02, View.VISIBLE);
                }
                else if (results.pollutionLevel == 3)
                    views.setViewVisibility(R.id.orangeRing, View.VISIBLE);
                else if (results.pollutionLevel == 4) {
                    views.setViewVisibility(R.id.redRing, View.VISIBLE);
                    views.setViewVisibility(R.id.logo01, View.GONE);
                    views.setViewVisibility(R.id.logo02, View.VISIBLE);
                }
                else
                    views.setViewVisibility(R.id.purpleRing, View.VISIBLE);

            }

            // -1 marks a missing value, shown as "-"; a value of 42 shows as "42".
            if (results.pollutantValue > -1)
                views.setTextViewText(R.id.aqiValue, "" + results.pollutantValue);
            else
                views.setTextViewText(R.id.aqiValue, "-");

            // UV and pollen texts are set only when present; otherwise the full update shows the
            // text the layout starts with.
            if (results.uvValue > -1)
                views.setTextViewText(R.id.uvLevel, "" + results.uvValue);
            if (results.pollenValue > -1)
                views.setTextViewText(R.id.pollenLevel, "" + results.pollenValue);
            views.setTextViewText(R.id.pollutionStation, results.label);
            views.setTextViewText(R.id.pollutantType, results.pollutantName);

            // intent for opening settings, where the widget ID will be defined
            Intent intent = new Intent(context, MainActivity.class);
            // Only a widget that is not set up opens the app in setup mode for its own ID.
            if (!results.isSetUp)
                intent.putExtra("widgetSetupID", appWidgetId);
            intent.putExtra("widgetLocationID", results.locationId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))); // this creates an unique intent, so extras are not overwritten

            // We need an PendingIntent to start an activity, so we can wrap our intent inside it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Tapping opens the app only when a pollutant level exists and refreshOnTap is false.
            // Otherwise tapping triggers a forced refresh.
            if (!results.refreshOnTap && results.pollutionLevel != -1) {
                // The outer widget and the main data area get the same handler, so a tap on either
                // acts alike.
                views.setOnClickPendingIntent(R.id.pollutionWidget, pendingIntent);
                views.setOnClickPendingIntent(R.id.mainData, pendingIntent);
            }
            else
            {
                views.setOnClickPendingIntent(R.id.pollutionWidget, createRefreshIntent(context, "forceRefresh", appWidgetId));
                views.setOnClickPendingIntent(R.id.mainData, createRefreshIntent(context, "forceRefresh", appWidgetId));
            }

            // The settings button always forces a refresh rather than opening the app.
            views.setOnClickPendingIntent(R.id.settingsButton, createRefreshIntent(context, "forceRefresh", appWidgetId));
        }
        else
        {
            // for all views and settings set setOnClickPendingIntent
            views.setOnClickPendingIntent(R.id.pollutionWidget, createRefreshIntent(context, "forceRefresh", appWidgetId));
            views.setOnClickPendingIntent(R.id.mainData, createRefreshIntent(context, "forceRefresh", appWidgetId));
            views.setOnClickPendingIntent(R.id.settingsButton, createRefreshIntent(context, "forceRefresh", appWidgetId));
        }

        // Instruct the widget manager to update the widget; with only the tap handlers set, the
        // partial update keeps the values shown
        if (setup)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        else
            appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Performs a blocking GET and parses the whole body as one JSON object; any status other than
     * 200 gives null, and getCache decides whether the response cache may serve or store the
     * reply. Connection and parse errors propagate to the caller.
     */
    JSONObject getJsonFromUrl (String url, Boolean getCache, Context context) throws IOException, JSONException {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        URL link = new URL(url);
        Log.v("AIRCARE WIDGET", "getJSONFromURL() " + url);
        try {
            int cacheSize = 10 * 1024 * 1024; // 10 MiB
            // Installs the process-wide response cache under the app cache directory on every
            // call; HttpURLConnection consults it only while caching is enabled on the connection.
            HttpResponseCache.install(new File(context.getCacheDir(), "http"), cacheSize);
        } catch (IOException e) {
            Log.i("AIRCARE WIDGET", "HTTP response cache installation failed:" + e);
        }
        HttpURLConnection connection = (HttpURLConnection) link.openConnection();
        // setDefaultUseCaches also sets the default for connections opened later, so each call's
        // flag carries over to the next connection.
        connection.setDefaultUseCaches(getCache);
        connection.setUseCaches(getCache);
        connection.setRequestMethod("GET");
        // Reading the status code performs the connection, so network failures surface here as
        // IOException.
        if (connection.getResponseCode() == 200)
        {
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their breaks, which JSON parsing tolerates since
                // whitespace between tokens is optional.
                builder.append(line);
            }
        } else {
            connection.disconnect();
            // The caller treats null as a failed request.
            return null;
        }

        connection.disconnect();
        reader.close();

        // Throws JSONException if the body is not a JSON object.
        return new JSONObject(builder.toString());
    }

    /**
     * Returns the level 1 to 5 of the first of four ascending limits the value does not exceed, or
     * -1 for null. Example: limits {20, 40, 60, 100} and 45 pass the third test, giving 3; 150
     * exceeds all four, giving 5. limits must hold four entries whenever the value is not null.
     */
    int getPollutionLevel (Double pollutionValue, double[] limits) {
        if (pollutionValue == null)
            return -1;
        else if (pollutionValue <= limits[0]) // green
            return 1;
        else if (pollutionValue <= limits[1]) // yellow
            return 2;
        else if (pollutionValue <= limits[2]) // orange
            return 3;
        else if (pollutionValue <= limits[3]) // red
            return 4;
        else // purple
            return 5;
    }

    /**
     * Scans the measurements for an entry whose "pid" equals the ID; the last match wins, and with
     * no match the reading is returned as built from (null, true). A match sets valid only for a
     * true "js" field, and a JSON null "val" gives a null value.
     */
    AirQualityReading findMeasurement (int pollutantID, JSONArray measurements) throws JSONException
    {
        AirQualityReading value = new AirQualityReading(null, true);
        for (int i=0; i<measurements.length(); i++)
        {
            // getInt throws when "pid" is missing or not numeric, and the exception reaches the
            // caller.
            if (measurements.getJSONObject(i).getInt("pid") == pollutantID) {
                JSONObject measurement = measurements.getJSONObject(i);
                value.value = measurement.isNull("val") ? null : measurement.getDouble("val");
                value.valid = measurement.has("js") && measurement.getBoolean("js");
            }
        }
        return value;
    }

    // used when the position is not yet calculated
    @SuppressLint({"InlinedApi", "UnspecifiedImmutableFlag"})
    PendingIntent createNeedsRefreshIntent(Context context, int appWidgetId) {
        // No action is set, and the needsRefresh extra routes the broadcast to
        // requestLocationUpdates. The request code is per widget, so another widget's ID doesn't
        // replace the extra.
        Intent refreshIntent = new Intent(context, this.getClass());
        // onReceive tests only that this extra exists, not its value.
        refreshIntent.putExtra("needsRefresh", true);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?  PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        // Calls for one widget share this PendingIntent, since intent and request code match, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        return PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, flags);
    }

    /**
     * Removes each deleted widget's setup and update timestamp, so a widget later given the same
     * ID starts unconfigured and loads on its first update.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences.Editor editor = context.getSharedPreferences("FlutterSharedPreferences",
                Context.MODE_PRIVATE).edit();
        for (int widgetID : appWidgetIds) {
            editor.remove("flutter.widgetSetup." + widgetID);
            editor.remove("lastWidgetUpdateTimestamp." + widgetID);
        }
        // apply writes in the background; the in-memory values change at once.
        editor.apply();
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs on the main thread for every broadcast to this provider, including the tap, refresh and
     * update intents built above, and picks its path by action and extras.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Assigned before any path below, because updateWidgets and requestLocationUpdates both
        // read this field.
        locationClient = LocationServices.getFusedLocationProviderClient(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.simple_app_widget);
        Log.v("AIRCARE WIDGET", "onReceive()");
        // The check below lets deletions through even offline, so stored setups are still removed.
        boolean networkAvailable = isNetworkAvailable(context);
        // Offline, the broadcast is dropped before super.onReceive, so no onUpdate dispatch
        // happens for it; a removed widget still reaches onDeleted.
        if (!networkAvailable && !AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction()))
            return;
        // force update when pressing the main widget
        if (intent.getAction() != null && intent.getAction().equals("forceRefresh")) {
            Log.v("AIRCARE WIDGET", "onReceive() force refresh");
            SharedPreferences sharedPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Zeroing every timestamp key, for all widgets and not just the tapped one, makes each
            // next loadWidgetData see a gap of at least 30 minutes and fetch again.
            Map<String, ?> allEntries = sharedPrefs.getAll();
            for (String key : allEntries.keySet())
            {
                if (key.contains("lastWidgetUpdateTimestamp")) {
                    editor.putLong(key, 0);
                    Log.v("AIRCARE WIDGET", "onReceive() reset key " + key);
                }
            }
            // commit writes synchronously, so the reset is stored before the update that follows.
            editor.commit();
        }
        // This path sends no partial update and calls no onUpdate; with no action on the intent,
        // super.onReceive dispatches nothing, and the update broadcast from the location callback
        // loads the widget later.
        if (intent.hasExtra("needsRefresh")) {
            Log.v("AIRCARE WIDGET", "onReceive() needs refresh");
            // Request location updates
            requestLocationUpdates(context, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS), true);
        }
        else
        {
            Log.v("AIRCARE WIDGET", "onReceive() else");
            // Logs the IDs the broadcast carries, which may be null.
            Log.v("AIRCARE WIDGET", Arrays.toString(intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)));
            // A partial update of every listed widget with the bare layout changes nothing shown.
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS), views);
            // super.onReceive dispatches the system's update to onUpdate itself
            if (!AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))
                onUpdate(context, AppWidgetManager.getInstance(context), intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        }
        // For ACTION_APPWIDGET_UPDATE this dispatches to onUpdate and for deletion to onDeleted;
        // custom actions such as forceRefresh pass through without dispatch.
        super.onReceive(context, intent);
    }

    /**
     * Starts one worker thread for the whole ID array and returns at once, so onReceive is not
     * blocked by network calls.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // update on a background thread
        Thread thread = new Thread(() -> updateWidgets(appWidgetIds, context, appWidgetManager));
        thread.start();

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Finds the pollutant by "id" and returns limit1, limit2, limit3 and maxLimit in that order,
     * the shape getPollutionLevel expects; the pollen loop divides by the last one. An absent ID
     * gives null.
     */
    double[] getPollutantLimits(int pollutantID, JSONArray pollutants) throws JSONException
    {
        for (int i=0; i<pollutants.length(); i++)
        {
            if (pollutants.getJSONObject(i).getInt("id") == pollutantID)
            {
                JSONObject pollutant = pollutants.getJSONObject(i);
                return new double[]{pollutant.getDouble("limit1"), pollutant.getDouble("limit2"),
                        pollutant.getDouble("limit3"), pollutant.getDouble("maxLimit")};
            }
        }
        return null;
    }

    /**
     * Returns the "name" of the first entry with a matching "id", or an empty string when none
     * matches; here the first match wins, while findMeasurement keeps the last.
     */
    String getPollutantName(int pollutantID, JSONArray pollutants) throws JSONException
    {
        for (int i=0; i<pollutants.length(); i++)
            if (pollutants.getJSONObject(i).getInt("id") == pollutantID)
                return pollutants.getJSONObject(i).getString("name");
        return "";
    }

    /**
     * Returns what the widget should show, or null when 30 minutes have not yet passed or a
     * request error left no retries; callers treat null as keeping the current contents. Setup
     * problems return message results, and a fetch attempt stores its timestamp before the
     * requests are made.
     */
    public WidgetSettings loadWidgetData(Context context, int widgetID, int retryCount, String latitude, String longitude)
    {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("FlutterSharedPreferences",
                    Context.MODE_PRIVATE);
            long calculationRadius;
            String label = "";
            // Set only for a setup whose first field holds a ";", and then added to the request as
            // an extra query parameter.
            String oogs = null;
            // Holds the setup's last field and later the pollutant's display name; it is never a
            // request address.
            String url = "";
            boolean isCurrentLocation = false;
            int pollutantToShow;
            boolean showIndex;

            try {
                String widgetSetup = sharedPref.getString("flutter.widgetSetup." + widgetID, null);
                // Any one of these three flags allows loading; with all three false the widget
                // shows the setup prompt, just as an unconfigured one does.
                boolean isProVersion = sharedPref.getBoolean("flutter.isProVersion", false);
                boolean isProVersionViaCode = sharedPref.getBoolean("flutter.isProVersionViaCode", false);
                boolean isUserDonatingBool = sharedPref.getBoolean("flutter.isUserDonating", false);
                // -1 means no radius parameter is sent.
                calculationRadius = sharedPref.getLong("flutter.calculationRadius", -1);

                if (widgetSetup == null
                        || (!isProVersion && !isProVersionViaCode && !isUserDonatingBool))
                {
                    if (widgetSetup == null)
                        Log.v("AIRCARE WIDGET", "Widget: Not set up " + widgetID);
                    else
                        Log.v("AIRCARE WIDGET", "Widget: Not PRO user" + widgetID);
                    // Widget: Not set up
                    return new WidgetSettings("", "Tap to setup", "", 0, -1, -1, -1, false, false, false, false, false);
                }

                // format is lat,lng,pollutant,stationName,flag
                String[] widgetData = widgetSetup.split(",");

                // check if location is set to current - the station name is then taken from the coordinates
                if (widgetData[0].contains(";")) {
                    // Example: first field "X;51.5" and second "-0.1" give oogs "X", latitude
                    // "51.5" and longitude "-0.1", replacing any passed coordinates, with
                    // isCurrentLocation left false.
                    oogs = widgetData[0].split(";")[0];
                    latitude = widgetData[0].split(";")[1];
                    longitude = widgetData[1];
                }
                else
                {
                    // A first field of "-1" keeps the passed latitude; any other value replaces
                    // it.
                    if (widgetData[0].equals("-1")) // latitude is "-1" for the current location
                        isCurrentLocation = true;
                    else
                        latitude = widgetData[0];
                    // A second field other than "-1" replaces the passed longitude and clears
                    // isCurrentLocation. Example: "-1,-1,..." keeps both passed coordinates as
                    // current location, while "51.5,-0.1,..." uses the stored pair whatever the
                    // device reports.
                    if (!widgetData[1].equals("-1"))
                    {
                        longitude = widgetData[1];
                        isCurrentLocation = false;
                    }
                }

                // Reached for a current-location widget with no fix yet: instead of loading, it
                // asks for a fresh location through a needsRefresh broadcast. The timestamp is
                // untouched, so the update after that fix fetches at once.
                if (latitude == null || longitude == null)
                {
                    Log.v("AIRCARE WIDGET", "restService() bailing");
                    PendingIntent refreshIntent = createNeedsRefreshIntent(context, widgetID);

                    // Send the pending intent to start the app widget update
                    refreshIntent.send();

                    return new WidgetSettings("", "Getting current location, tap to speed up", "", 0, -1, -1, -1, true, true, false, false, false);
                }

                // parseInt throws on a non-numeric field, which the catch below turns into the
                // re-add message.
                pollutantToShow = Integer.parseInt(widgetData[2]);
                if (pollutantToShow == 9)
                    pollutantToShow = 10;

                // Rejoins fields 3 through the second-last, so a label with commas survives the
                // split. Example: "51.5,-0.1,1,Main St, Town,0" gives fields "Main St" and "
                // Town", rejoined as "Main St, Town".
                label = String.join(",", Arrays.copyOfRange(widgetData, 3, widgetData.length - 1)); // station name filled with , must not be split

                // Only a current-location setup takes its label from the geocoder; a stored place
                // keeps the label from its setup.
                if (widgetData[0].equals("-1"))
                {
                    // if position is current location, get name from coordinates
                    Locale locale = Locale.getDefault();
                    Geocoder geocoder = new Geocoder(context, locale);
                    try
                    {
                        // Blocking reverse lookup for one result; a malformed coordinate makes
                        // parseDouble throw, which skips the IOException handler here and reaches
                        // the outer catch.
                        List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
                        if (addresses.size() > 0)
                        {
                            label = addresses.get(0).getAddressLine(0);
                            if (label != null && !label.isEmpty())
                            {
                                // Keeps the first comma-separated part of the address line, plus
                                // the second when the first is all digits. Example: "12, High
                                // Street, Town" becomes "12, High Street", while "High Street 12,
                                // Town" becomes "High Street 12".
                                String[] split = label.split(",");
                                label = split[0];
                                if (split.length > 1 && label.matches("[0-9]+")) { // Ensure the first part contains only digits
                                    label += ", " + split[1];
                                }
                            }
                            // Falls back in order to admin area, sub-locality, locality and
                            // feature name until one is non-empty.
                            if (label == null || label.isEmpty())
                                label = addresses.get(0).getAdminArea();
                            if (label == null || label.isEmpty())
                                label = addresses.get(0).getSubLocality();
                            if (label == null || label.isEmpty())
                                label = addresses.get(0).getLocality();
                            if (label == null || label.isEmpty())
                                label = addresses.get(0).getFeatureName();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.v("AIRCARE WIDGET", e.getMessage());
                    }
                }

                // The last field is a flag; "1" sets showIndex, which gates the notifications
                // below.
                url = widgetData[widgetData.length - 1];
                showIndex = url.equals("1");
            } catch (Exception e) {
                e.printStackTrace();
                Log.v("AIRCARE WIDGET", e.getMessage());
                return new WidgetSettings("", "Please remove and re-add widget", "", 0, -1, -1, -1, true, true, false, false, false);
            }

            // fix rate limiting -> only call rest server if widget hasn't been updated for 30 mins
            SharedPreferences.Editor editor = sharedPref.edit();
            // Stored in seconds; a missing key reads 0, so a new widget or one reset by
            // forceRefresh always passes the 30-minute test.
            long lastWidgetUpdateTimestamp = sharedPref.getLong("lastWidgetUpdateTimestamp." + widgetID, 0);
            long currentTimestamp = System.currentTimeMillis() / 1000;
            long diff = (currentTimestamp - lastWidgetUpdateTimestamp); // in secs
            // Example: last update at 1000 s and now at 2500 s gives 1500, below 1800, so nothing
            // is fetched; at 2800 s the gap is 1800 and it fetches.
            if (diff >= (30 * 60))
            {
                // Saved before the requests, so a fetch that fails still counts and the next
                // attempt waits the full 30 minutes unless forceRefresh clears it.
                editor.putLong("lastWidgetUpdateTimestamp." + widgetID, currentTimestamp).commit();
                Log.v("AIRCARE WIDGET", "restService() getting JSON");
                // The static pollutant list may be served from the response cache, while the point
                // request below bypasses it; the base address comes from the widgetData.url system
                // property, with a fixed default.
                JSONObject pollutantsStatic = getJsonFromUrl(System.getProperty("widgetData.url", "https://widget-data.example") + "/data/api/v4/widgetData.css", true, context);
                // Coordinates go into the query as given, with oogs and radius added only when
                // set; a non-200 reply gives null.
                JSONObject pollution = getJsonFromUrl(System.getProperty("widgetData.url", "https://widget-data.example") + "/api/v4/api.php?requestType=point&lat=" + latitude + "&lng=" + longitude + (oogs != null ? "&oogs=" + oogs : "") + (calculationRadius != -1 ? "&radius=" + calculationRadius : ""), false, context);

                try {
                    // A null point reply gives the "(1)" message; a null static list fails at its
                    // first use and ends in the catch with the "(2)" message.
                    if (pollution == null)
                    {
                        String locationId = latitude + "," + longitude;
                        return new WidgetSettings(locationId, "Location unavailable (1)", "", 0, -1, -1, -1, true, false, false, false, false);
                    }

                    AirQualityReading data = findMeasurement(pollutantToShow, pollution.getJSONArray("measurements"));
                    boolean measurementValidated = data.valid;
                    Double pollutantValue;

                    pollutantValue = data.value;
                    // From here url carries the pollutant's display name, used in the notification
                    // texts.
                    url = getPollutantName(pollutantToShow, pollutantsStatic.getJSONArray("pollutants"));

                    // Measurement ID 9 is read into uvValue, apart from the chosen pollutant.
                    Double uvValue = findMeasurement(9, pollution.getJSONArray("measurements")).value;
                    Double pollenValue;
                    // Keeps, among these four IDs, the value highest relative to its own maxLimit.
                    // Example: 30 against 100 is 0.3 and 20 against 40 is 0.5, so 20 wins. With
                    // none present pollenValue stays -1.0.
                    int[] pollens = {8, 11, 12, 13};
                    double maxRatio = -1;
                    pollenValue = -1.0;
                    for (int i=0; i<pollens.length; ++i)
                    {
                        int pollen = pollens[i];
                        Double _pollenValue = findMeasurement(pollen, pollution.getJSONArray("measurements")).value;
                        double[] limits_pollen = getPollutantLimits(pollen, pollutantsStatic.getJSONArray("pollutants"));
                        // An ID missing from the static list gives null limits, whose indexing
                        // throws and ends in the catch below.
                        if (_pollenValue != null && maxRatio < _pollenValue / limits_pollen[limits_pollen.length - 1])
                        {
                            maxRatio = _pollenValue / limits_pollen[limits_pollen.length - 1];
                            pollenValue = _pollenValue;
                        }
                    }
                    // Values are truncated toward zero for display, so 3.9 shows as 3.
                    int uvValueInt = uvValue != null ? uvValue.intValue() : -1;
                    int pollenValueInt = pollenValue.intValue();

                    // With no pollutant value, color and level stay 0, leaving every ring hidden,
                    // and the index value stays -1.
                    int color = 0;
                    int pollutantValueInt = -1;
                    int pollutionLevel = 0;

                    if (pollutantValue != null)
                    {
                        pollutantValueInt = pollutantValue.intValue();
                        double[] limits = getPollutantLimits(pollutantToShow, pollutantsStatic.getJSONArray("pollutants"));
                        color = getPollutionLevel(pollutantValue, limits);
                        pollutionLevel = color; // pollutionLevel used for ring color

                        // level stored at the previous update of this widget
                        int widgetID_group = sharedPref.getInt("flutter.widgetID" + widgetID + ".group", 0);

                        // Default title is a single character built from a code point; the
                        // branches below replace or extend it.
                        String title = new String(Character.toChars(0x1F60A));
                        String message = "";
                        // A notification fires only when the level crosses a threshold against the
                        // stored previous level, so a level that stays high is not announced
                        // again. Example: previous 2 and new 4 posts the first message; previous 4
                        // and new 3 posts none; previous 3 and new 1 posts the third.
                        if (showIndex)
                        {
                            // notification ID generated from latitude, longitude and pollutant
                            int notificationId = (latitude + longitude + pollutantToShow).hashCode();
                            if (widgetID_group < 4 && (pollutionLevel == 4 || pollutionLevel == 5))
                            {
                                // send "very high" notification status -> was below very high and it's now up
                                title = new String(Character.toChars(0x1F635)) + " " + label;
                                message = url + " is very high!";
                                showNotification(context, title, message, notificationId);
                            }
                            else if (widgetID_group < 3 && pollutionLevel == 3) // it was below high
                            {
                                title = new String(Character.toChars(0x1F637)) + " " + label;
                                message = url + " is high!";
                                showNotification(context, title, message, notificationId);
                            }
                            else if (widgetID_group >= 3 && pollutionLevel < 3) // it was at least high
                            {
                                if (notificationId == 9)
                                    title = new String(Character.toChars(0x1F305));
                                title += " " + label;
                                message = url + " is back to acceptable levels";
                                showNotification(context, title, message, notificationId);
                            }
                        }

                        // Saved whether or not showIndex is on, but only when a value was found; a
                        // missing value keeps the earlier level for the next comparison.
                        editor.putInt("flutter.widgetID" + widgetID + ".group", pollutionLevel).apply();
                    }

                    return new WidgetSettings(latitude + "," + longitude, label, url, color, pollutantValueInt, uvValueInt, pollenValueInt, true, false, isCurrentLocation, measurementValidated, showIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse or lookup error, such as a missing "measurements" array, yields
                    // the "(2)" message, and the saved timestamp stays in place.
                    return new WidgetSettings(latitude + "," + longitude, "Location unavailable (2)", "", 0, -1, -1, -1, true, true, false, false, showIndex);
                }
            }
            else
            {
                // Example: a gap of 600 s rounds to 10 minutes, so the log says 20 minutes remain.
                Log.v("AIRCARE WIDGET", "restService() returning, widget " + widgetID + " will update in " +
                        (30 - Math.round(diff / 60.0)) + " minutes");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A retry repeats the whole load, setup parsing and timestamp check included; every
            // caller outside this method passes 0, so such an error returns null.
            if (retryCount > 0) {
                return loadWidgetData(context, widgetID, retryCount - 1, latitude, longitude);
            }
        }
        // Null means either the 30-minute wait or a failure with no retries left; callers then
        // only refresh the tap handlers.
        return null;
    }
}
