/*
 * Drives SimpleAppWidget through the system broadcasts it receives, with a local data server
 * answering its fetches, and checks the texts, ring colours, taps, notifications and stored
 * preferences that follow. Updates finish on other threads, so tests wait in awaitText, which
 * idles the main looper and polls the widget's view under the lock SerialAppWidgetManager takes.
 * Preferences go into the Flutter preferences file under flutter.-prefixed keys; the setUp helper
 * also marks the pro version, without which nothing is fetched. A few tests call the widget's
 * lookup and parsing methods directly.
 */
package com.zenrerix.airquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import widgetdata.WidgetDataServer;

@RunWith(RobolectricTestRunner.class)
public class SimpleAppWidgetTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    private final SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    private WidgetDataServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for every test; its address goes into the widgetData.url property, which
        // tearDown clears after stopping the server.
        server = new WidgetDataServer(0);
        System.setProperty("widgetData.url", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("widgetData.url");
    }

    @Test
    public void fixedPlaceShowsTheStationsDataAndTapOpensTheApp() throws Exception {
        int id = placeWidget();
        // The setup text has six comma-separated parts, yet the station line shows Main St, Block
        // 2 whole.
        setUp(id, "46.05,14.51,5,Main St, Block 2,1");
        // Clearing drops the logs from placeWidget's update, so the count below covers only this
        // broadcast.
        ShadowLog.clear();
        sendUpdate(id);

        View widget = awaitText(id, R.id.pollutionStation, "Main St, Block 2");
        // The system's update is dispatched to onUpdate once.
        assertEquals(1, ShadowLog.getLogsForTag("AIRCARE WIDGET").stream()
                .filter(log -> log.msg.equals("onUpdate() for widgetID " + id)).count());
        assertEquals("PM10", text(widget, R.id.pollutantType));
        assertEquals("37", text(widget, R.id.aqiValue));
        assertEquals("3", text(widget, R.id.uvLevel));
        // Grass 10/20 beats birch 30/100.
        assertEquals("10", text(widget, R.id.pollenLevel));
        // A value of 37 shows the yellow ring only; the other two rings are gone.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.yellowRing).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.greenRing).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.redRing).getVisibility());

        Intent opened = tap(widget);
        assertEquals(new ComponentName(context, MainActivity.class), opened.getComponent());
        assertEquals("46.05,14.51", opened.getStringExtra("widgetLocationID"));
        // A widget that is set up opens the app with its location and without a setup ID.
        assertFalse(opened.hasExtra("widgetSetupID"));
    }

    @Test
    public void currentPlaceIsNamedByTheGeocoder() throws Exception {
        int id = placeWidget();
        grantLocation();
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location(46.0501, 14.5101));
        // Setup coordinates of -1,-1 make the widget use the device's location, here named by the
        // geocoder and marked with the arrow.
        setUp(id, "-1,-1,5,Here,1");
        sendUpdate(id);

        View widget = awaitText(id, R.id.pollutionStation, "12, Main St");
        assertEquals("37", text(widget, R.id.aqiValue));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.currentLocationArrow).getVisibility());
    }

    @Test
    public void currentPlaceWithoutAFixWaitsForOne() throws Exception {
        int id = placeWidget();
        grantLocation();
        setUp(id, "-1,-1,5,Here,1");
        sendUpdate(id);
        // With permission but no location yet, this text is shown; a location that arrives later
        // updates the same widget.
        awaitText(id, R.id.pollutionStation, "Getting current location, tap to speed up");

        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location(45.8001, 15.9701));
        View widget = awaitText(id, R.id.pollutionStation, "Park Road 3");
        assertEquals("75", text(widget, R.id.aqiValue));
    }

    @Test
    public void withoutSetupOrPurchaseTheWidgetAsksForSetup() throws Exception {
        int id = placeWidget();
        Intent opened = tap(shadowOf(appWidgetManager).getViewFor(id));
        // Without a setup, the tap sends the widget's own id as widgetSetupID.
        assertEquals(id, opened.getIntExtra("widgetSetupID", -1));

        // The setup is written directly, without the pro flag that setUp adds.
        prefs.edit().putString("flutter.widgetSetup." + id, "46.05,14.51,5,Main St,1").commit();
        assertEquals("Tap to setup", new SimpleAppWidget().loadWidgetData(context, id, 0, null, null).label);
        assertEquals(0, server.requests());
    }

    @Test
    public void withinHalfAnHourNothingIsFetchedUntilForceRefresh() throws Exception {
        int id = placeWidget();
        // Loaded a minute ago.
        prefs.edit().putLong("lastWidgetUpdateTimestamp." + id, System.currentTimeMillis() / 1000 - 60).commit();
        setUp(id, "46.05,14.51,5,Main St,1");

        // The timestamp above is in seconds, 60 before now, which is within the half hour, so
        // loadWidgetData returns null and asks the server nothing.
        assertNull(new SimpleAppWidget().loadWidgetData(context, id, 0, null, null));
        assertEquals(0, server.requests());

        // forceRefresh fetches despite the recent timestamp.
        context.sendBroadcast(new Intent(context, SimpleAppWidget.class).setAction("forceRefresh")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        awaitText(id, R.id.pollutionStation, "Main St");

        // An update within the half hour keeps the values, also when the host rebuilds the widget.
        ShadowLog.clear();
        sendUpdate(id);
        // Waits up to 500 passes of 20 ms for the log line that ends this update for this widget.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("AIRCARE WIDGET").stream()
                .noneMatch(log -> log.msg.startsWith("restService() returning, widget " + id + " ")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The rebuilt view must still show Main St, the label from the forced fetch.
        shadowOf(appWidgetManager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals("Main St", text(shadowOf(appWidgetManager).getViewFor(id), R.id.pollutionStation));
    }

    @Test
    public void errorsAreShownOnTheWidget() throws Exception {
        int[] ids = {placeWidget(), placeWidget(), placeWidget()};
        // Three failures, one per widget: a setup of only two parts, a far place, and an
        // EDGE-prefixed setup checked with a calculation radius of 50.
        setUp(ids[0], "46.05,14.51");
        setUp(ids[1], "10.0,10.0,5,Far,1");
        prefs.edit().putLong("flutter.calculationRadius", 50).commit();
        setUp(ids[2], "EDGE;44.0,16.0,5,Edge,1");
        sendUpdate(ids);

        awaitText(ids[0], R.id.pollutionStation, "Please remove and re-add widget");
        awaitText(ids[1], R.id.pollutionStation, "Location unavailable (1)");
        awaitText(ids[2], R.id.pollutionStation, "Location unavailable (2)");
    }

    @Test
    public void offlineTheBroadcastIsDropped() {
        ShadowLog.clear();
        // With no active default network the receiver logs onReceive() but never reaches the
        // branch that logs onReceive() else; one idle is enough because nothing is awaited.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        sendUpdate(1);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> logs = ShadowLog.getLogsForTag("AIRCARE WIDGET").stream().map(log -> log.msg).collect(Collectors.toList());
        assertTrue(logs.contains("onReceive()"));
        assertFalse(logs.contains("onReceive() else"));
    }

    @Test
    public void crossingLevelsPostsNotifications() throws Exception {
        int park = placeWidget();
        int main = placeWidget();
        setUp(park, "45.80,15.97,5,Park,1");
        setUp(main, "46.05,14.51,5,Main St,1");
        // Group values are stored per widget under flutter.widgetID<id>.group.
        prefs.edit().putInt("flutter.widgetID" + park + ".group", 2).putInt("flutter.widgetID" + main + ".group", 4).commit();
        sendUpdate(park, main);
        awaitText(park, R.id.pollutionStation, "Park");
        awaitText(main, R.id.pollutionStation, "Main St");

        // Only the aircare channel counts, and the texts are sorted so the order in which the two
        // widgets post doesn't matter.
        List<String> texts = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(notification -> notification.getChannelId().equals("aircare"))
                .map(notification -> notification.extras.getString(Notification.EXTRA_TEXT)).sorted().collect(Collectors.toList());
        assertEquals(List.of("PM10 is back to acceptable levels", "PM10 is very high!"), texts);
    }

    @Test
    public void removingAWidgetClearsItsSetup() throws Exception {
        int id = placeWidget();
        setUp(id, "46.05,14.51,5,Main St,1");
        // Any timestamp works; it only has to exist so that its removal can be checked.
        prefs.edit().putLong("lastWidgetUpdateTimestamp." + id, 1).commit();
        context.sendBroadcast(new Intent(context, SimpleAppWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Idling runs the queued deletion broadcast before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.contains("flutter.widgetSetup." + id));
        assertFalse(prefs.contains("lastWidgetUpdateTimestamp." + id));
    }

    @Test
    public void pollutionLevelBoundsBelongToTheLowerLevel() {
        // Four limits give five levels counting from 1; a value equal to a limit stays in the
        // lower level, so 40.0 is 2 and 40.1 is 3, anything over 100 is 5, and null is -1.
        double[] limits = {20, 40, 50, 100};
        SimpleAppWidget widget = new SimpleAppWidget();
        assertEquals(-1, widget.getPollutionLevel(null, limits));
        assertEquals(1, widget.getPollutionLevel(20.0, limits));
        assertEquals(2, widget.getPollutionLevel(40.0, limits));
        assertEquals(3, widget.getPollutionLevel(40.1, limits));
        assertEquals(4, widget.getPollutionLevel(100.0, limits));
        assertEquals(5, widget.getPollutionLevel(150.0, limits));
    }

    @Test
    public void findMeasurementTakesTheLastMatchAndNeedsJs() throws Exception {
        // pid 5 appears twice and the later entry, 2 without js, wins and is not valid; pid 6 has
        // js but a null value; pid 7 is absent and still yields a reading with a null value.
        JSONArray measurements = new JSONArray("[{\"pid\":5,\"val\":1,\"js\":true},{\"pid\":5,\"val\":2},{\"pid\":6,\"val\":null,\"js\":true}]");
        SimpleAppWidget widget = new SimpleAppWidget();
        AirQualityReading five = widget.findMeasurement(5, measurements);
        assertEquals(2.0, five.value, 0);
        assertFalse(five.valid);
        AirQualityReading six = widget.findMeasurement(6, measurements);
        assertNull(six.value);
        assertTrue(six.valid);
        assertNull(widget.findMeasurement(7, measurements).value);
    }

    @Test
    public void currentPlaceLabelRules() {
        String[][] cases = {{"46.0501", "14.5101", "12, Main St"}, {"45.8001", "15.9701", "Park Road 3"}, {"45.5", "15.0", "Hill Region"}};
        // The case index doubles as the widget id, each set up for the current place.
        for (int id = 0; id < cases.length; id++) {
            setUp(id, "-1,-1,5,Here,1");
            // The last two arguments are the coordinates as text, and the label is looked up for
            // them.
            WidgetSettings settings = new SimpleAppWidget().loadWidgetData(context, id, 0, cases[id][0], cases[id][1]);
            assertEquals(cases[id][2], settings.label);
        }
    }

    /** Places a widget: the host shows its initial layout and sends it the update. */
    private int placeWidget() throws Exception {
        int id = shadowOf(appWidgetManager).createWidget(SimpleAppWidget.class, R.layout.simple_app_widget);
        // Returns only after the host's first update shows Tap to setup.
        awaitText(id, R.id.pollutionStation, "Tap to setup");
        return id;
    }

    private void setUp(int id, String setup) {
        // Also marks the pro version, which withoutSetupOrPurchaseTheWidgetAsksForSetup shows is
        // needed before the widget fetches.
        prefs.edit().putString("flutter.widgetSetup." + id, setup).putBoolean("flutter.isProVersion", true).commit();
    }

    private void grantLocation() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static Location location(double latitude, double longitude) {
        // A GPS location stamped with the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void sendUpdate(int... ids) {
        // One broadcast carries all the given ids.
        context.sendBroadcast(new Intent(context, SimpleAppWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    /** Taps the widget and gives the activity intent that the tap starts. */
    private Intent tap(View widget) {
        // The click goes to the pollutionWidget view inside the widget.
        widget.findViewById(R.id.pollutionWidget).performClick();
        return shadowOf(context).getNextStartedActivity();
    }

    /**
     * Updates run on their own threads and Task listeners post to the main looper: idles it until
     * the widget shows the text.
     */
    private View awaitText(int id, int viewId, String expected) throws InterruptedException {
        // Up to 500 passes of 20 ms, about 10 seconds; the final assertion then fails with the
        // last text seen.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (expected.equals(text(shadowOf(appWidgetManager).getViewFor(id), viewId)))
                break;
            Thread.sleep(20);
        }
        View widget = shadowOf(appWidgetManager).getViewFor(id);
        assertEquals(expected, text(widget, viewId));
        return widget;
    }

    private static String text(View widget, int viewId) {
        synchronized (SerialAppWidgetManager.class) {
            // Unlike AppStart's reader there is no null check: the widget must already have a
            // view.
            return ((TextView) widget.findViewById(viewId)).getText().toString();
        }
    }
}
