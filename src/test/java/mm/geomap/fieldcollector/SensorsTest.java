/*
 * Robolectric tests that drive the map screen the way a user would and feed it simulated GPS
 * fixes, GNSS status, Bluetooth NMEA bytes and sensor events through Robolectric's shadows. Each
 * test reads back what the dialogs show through shownText. Robolectric only records the services
 * the app starts. Tests therefore rebuild each service from the intent the activity sent and
 * deliver later intents, such as Stop, with startCommand. The activity built in start() is shared
 * by each test's steps, and reset() clears the services' static state afterwards.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.answerDocumentRequest;
import static mm.geomap.fieldcollector.Screen.clickText;
import static mm.geomap.fieldcollector.Screen.clickTool;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.gpsFix;
import static mm.geomap.fieldcollector.Screen.latestDialog;
import static mm.geomap.fieldcollector.Screen.latestDialogView;
import static mm.geomap.fieldcollector.Screen.layOut;
import static mm.geomap.fieldcollector.Screen.openMenuEntry;
import static mm.geomap.fieldcollector.Screen.readFile;
import static mm.geomap.fieldcollector.Screen.tap;
import static mm.geomap.fieldcollector.Screen.texts;
import static mm.geomap.fieldcollector.Screen.viewAfterLabel;
import static mm.geomap.fieldcollector.Screen.viewWithDescription;
import static mm.geomap.fieldcollector.Screen.views;
import static mm.geomap.fieldcollector.Screen.waitForWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Locale;

/** J27 GPS track, J28 external GNSS, J29 satellites, J30 compass, J9 plane orientation. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
	private Application app;
	/**
	 * Kept so the external-receiver test can pause, stop and destroy the map screen and check that
	 * its listener goes away.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before public void start() {
		app = RuntimeEnvironment.getApplication();
		// Permissions are granted before setup() so the activity already has them while it starts.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** The services keep their state in statics, which outlive one test. */
	@After public void reset() {
		GpsTrackService.recording = false; GpsTrackService.current = null; GpsTrackService.error = "";
		ExternalGnssService.selected = false; ExternalGnssService.connected = false; ExternalGnssService.current = null; ExternalGnssService.listeners.clear();
		// Puts the units back after the compass test has saved its own settings.
		DisplayUnits.current = new DisplayUnits(0, 0, 0, 0, 0);
	}

	/** J27: a walk recorded from simulated fixes has distance, a split and a route; after stop it is in the history with its exports. */
	@Test public void walkTrackIsRecordedAndListedAfterStop() throws Exception {
		ServiceController<GpsTrackService> service = startWalk();
		// 500 m every 40 s (12.5 m/s), climbing 10 m each time: 1.5 km in all.
		for (int i = 0; i < 4; i++) fix(16.8 + i * 0.0045, 20 + i * 10);
		// The live panel that startWalk opened, refreshed after each of the four fixes.
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		String live = shownText(panel);
		// The ±5 m comes from the accuracy of 5 that fix() gives each location.
		assertTrue(live, live.contains("Recording · GPS ±5 m"));
		assertTrue(live, live.contains("1.50 km"));
		assertTrue(live, live.contains("Km 1 "));
		assertEquals(1, GpsTrackService.current.route().size());
		click(panel, "Stop");
		// Stop only asks to stop the service; the recorded intent has to be handed to the service,
		// with start id 2 following the first start's 1.
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(GpsTrackService.STOP, stop.getAction());
		service.withIntent(stop).startCommand(0, 2);
		assertFalse(GpsTrackService.recording);

		// The panel's positive button leads to the track history list, which holds only this walk.
		panel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, history.getListView().getAdapter().getCount());
		shadowOf(history).clickOnItem(0);
		waitForWork();
		AlertDialog track = ShadowAlertDialog.getLatestAlertDialog();
		String shown = shownText(track);
		assertTrue(shown, shown.contains("Walk") && shown.contains("1.50 km") && shown.contains("Km 1 "));
		// Every fix set an altitude, so all four count.
		assertTrue(shown, shown.contains("ascent ~") && shown.contains("4/4 fixes with altitude"));

		// A tap at the right end of the profile centres the map on the last fix.
		TrackElevationView profile = views(decor(track), TrackElevationView.class).get(0);
		// The dialog's view is never measured in a test, so it is laid out by hand; x = 899 is the
		// last pixel of the 900-wide profile.
		layOut(profile, 900, 300);
		tap(profile, 899, 150);
		ObservationMap.Viewport view = activity.map.viewport();
		// The map centre must sit at the Mercator y of the last fix's latitude, 16.8 + 3 × 0.0045
		// = 16.8135, at the map's current zoom.
		assertEquals(MapCoordinates.y(16.8 + 3 * 0.0045, view.zoom), view.y, 1e-6);

		File csv = new File(app.getCacheDir(), "splits.csv");
		click(track, "Export splits CSV");
		// answerDocumentRequest hands back the picker request, which must be a create request
		// because the export writes a new file.
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, answerDocumentRequest(activity, csv).getAction());
		String splits = readFile(csv);
		// A header, then the first kilometre's row.
		assertTrue(splits, splits.startsWith("kilometre,split_seconds,elapsed_seconds\n1,"));
		File png = new File(app.getCacheDir(), "elevation.png");
		click(track, "Export elevation PNG");
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, answerDocumentRequest(activity, png).getAction());
		assertTrue(png.length() > 0);
	}

	/** J27 rules: the notification's OPEN action opens the panel; the track being recorded cannot be deleted, a stopped one can. */
	@Test public void activeTrackIsNotDeleted() throws Exception {
		ServiceController<GpsTrackService> service = startWalk();
		fix(16.8, 20);
		File file = GpsTrackService.current.file(app);
		// A second map screen started with the notification's OPEN action stands for the user
		// tapping that action.
		Robolectric.buildActivity(MainActivity.class, new Intent(GpsTrackService.OPEN)).setup();
		waitForWork();
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shownText(panel).contains("Recording · GPS ±5 m"));
		panel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Item 0 is the only track, the one still recording; the positive button of its dialog is
		// the delete, which must be refused.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForWork();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Stop recording before deleting this track.", ShadowToast.getTextOfLatestToast());
		assertTrue(file.exists());
		// The stop is delivered straight to the service as an explicit intent; no panel click is
		// needed here.
		service.withIntent(new Intent(app, GpsTrackService.class).setAction(GpsTrackService.STOP)).startCommand(0, 2);
		// Track, then the history, the stopped track and delete: now the file goes away.
		clickTool(activity, "Track");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForWork();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(file.exists());
		assertTrue(GpsTrackSession.files(app).isEmpty());
	}

	/** J28: a paired receiver is chosen, NMEA sentences through its socket give a fix and status, and phone GPS is chosen again. */
	@Test public void externalReceiverGivesFixAndStatus() throws Exception {
		// A paired device with this address and name makes the panel list it as "Rover ·
		// 00:11:22:33:44:55".
		BluetoothDevice rover = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(rover).setName("Rover");
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(Collections.singleton(rover));
		openMenuEntry(activity, "External GNSS receiver…");
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		click(panel, "Rover · 00:11:22:33:44:55");
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("00:11:22:33:44:55", start.getStringExtra("address"));
		// Start id 1; the later Use phone GPS intent goes in as start id 2.
		ServiceController<ExternalGnssService> service = Robolectric.buildService(ExternalGnssService.class, start).create().startCommand(0, 1);
		// One 30-second limit covers both polling loops; connecting and reading happen off the
		// test thread, so the test sleeps in 20 ms steps until the statics change.
		long until = System.currentTimeMillis() + 30_000;
		while (!ExternalGnssService.connected && System.currentTimeMillis() < until) Thread.sleep(20);
		// The shadow socket's input feeder lets the test push bytes that the service then reads
		// from the socket.
		BluetoothSocket socket = ReflectionHelpers.getField(service.get(), "socket");
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		// The current UTC time as hhmmss.ss; nano / 10,000,000 gives hundredths from 0 to 99, so
		// the sentence carries a time close to now.
		String time = String.format(Locale.US, "%02d%02d%02d.%02d", now.getHour(), now.getMinute(), now.getSecond(), now.getNano() / 10_000_000);
		// 1648.000 N is 16° 48′ = 16.8° and 09609.000 E is 96° 9′ = 96.15°; quality 1, 09
		// satellites and HDOP 1.2 follow. The line ends with CR LF.
		shadowOf(socket).getInputStreamFeeder().write((nmea("GPGGA," + time + ",1648.000,N,09609.000,E,1,09,1.2,12.0,M,-30.0,M,,") + "\r\n").getBytes(StandardCharsets.US_ASCII));
		while (ExternalGnssService.current == null && System.currentTimeMillis() < until) Thread.sleep(20);
		waitForWork();
		// The service names the device it gets back from the adapter by address.
		assertTrue(ExternalGnssService.status, ExternalGnssService.status.endsWith(" · GNSS fix · 9 satellites"));
		assertTrue(shownText(panel).contains(ExternalGnssService.status));
		Location fix = ExternalGnssService.fix(10_000);
		assertEquals(16.8, fix.getLatitude(), 1e-9);
		assertEquals(96.15, fix.getLongitude(), 1e-9);
		// For this sentence, with its HDOP of 1.2, the test expects an accuracy of 6 m.
		assertEquals(6, fix.getAccuracy(), 1e-6);

		click(panel, "Use phone GPS");
		// The service gets the intent that Use phone GPS sent and is then destroyed.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).destroy();
		waitForWork();
		assertFalse(ExternalGnssService.selected);
		assertTrue(shownText(panel).contains("Disconnected · phone GPS selected"));
		controller.pause().stop().destroy();
		// Destroying the map screen must leave no listeners in the service's static list.
		assertTrue(ExternalGnssService.listeners.isEmpty());
	}

	/** J29: satellite reports fill the summary while the dialog is open; after Close they are ignored. */
	@Test public void satelliteStatusWhileOpen() throws Exception {
		clickTool(activity, "Satellites");
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shownText(panel).contains("Waiting for satellite data…"));
		LocationManager manager = app.getSystemService(LocationManager.class);
		// Two satellites: GPS svid 5 used in the fix and Galileo svid 11 not, so 2 in view, 1
		// used, GPS 1/1 and Galileo 0/1.
		shadowOf(manager).simulateGnssStatus(satellites(GnssStatus.CONSTELLATION_GPS, 5, true, GnssStatus.CONSTELLATION_GALILEO, 11, false));
		// Runs the main looper's tasks due within the next second, so the report reaches the
		// dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String shown = shownText(panel);
		assertTrue(shown, shown.contains("2 in view  ·  1 used in fix") && shown.contains("GPS 1/1  ·  Galileo 0/1"));
		panel.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// A report of one satellite after Close; the dialog still showing "2 in view" proves it
		// was not taken.
		shadowOf(manager).simulateGnssStatus(satellites(GnssStatus.CONSTELLATION_GPS, 7, true));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shownText(panel).contains("2 in view"));
	}

	/** J30: with true north the compass needs a fix; once the map has one, the heading shows. */
	@Test public void compassUsesFixForTrueNorth() throws Exception {
		// Saved before Compass opens, so the dial reads these settings; reset() restores the
		// static copy afterwards.
		new DisplayUnits(0, 0, 0, 1, 0).save(app);
		SensorManager sensors = app.getSystemService(SensorManager.class);
		// The dial only has something to listen to once a rotation-vector sensor is added to the
		// shadow manager.
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(rotation);
		clickTool(activity, "Compass");
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		FieldCompass dial = views(decor(panel), FieldCompass.class).get(0);
		assertTrue(shadowOf(sensors).hasListener(dial));
		// Turned 90° anticlockwise about the vertical: the top of the phone points west.
		float[] west = {0, 0, (float) Math.sin(Math.PI / 4), (float) Math.cos(Math.PI / 4)};
		// Quaternion values x, y, z, w with a half angle of 45° about z; timestamps 1 and 2 keep
		// the two events apart.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(west).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build());
		assertTrue(shownText(panel).contains("Recent GPS position needed for True North"));
		// here() gives the map a fix at 16.8, 96.15, which the second event then uses for the
		// declination.
		here();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(west).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(2).build());
		String shown = shownText(panel);
		assertTrue(shown, shown.contains("°  W"));
		panel.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForWork();
		// Closing the dialog must unregister the dial.
		assertFalse(shadowOf(sensors).hasListener(dial));
	}

	/** J9: a typed plane is saved on the observation and its pole drawn on the stereonet; a dip over 90° shows PlaneOrientation's message. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void manualPlaneIsSavedAndDrawn() throws Exception {
		// The observation needs a position, and the declination check below uses the same 16.8,
		// 96.15.
		here();
		clickTool(activity, "Observe");
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		View decor = decor(form);
		((Spinner) viewAfterLabel(decor, "Plane type")).setSelection(1);
		// Kept so the same open form can be corrected from 95 to 35 without starting over.
		EditText dip = (EditText) viewAfterLabel(decor, "Dip (°)");
		dip.setText("95");
		((EditText) viewAfterLabel(decor, "Dip direction (° true north)")).setText("120");
		waitForWork();
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Dip 95 is out of the 0–90 range, so nothing is stored and the form stays open.
		assertEquals("Enter a dip from 0° to 90° and a valid direction.", ShadowToast.getTextOfLatestToast());
		SurveyStore store = new SurveyStore(app);
		assertTrue(store.list().isEmpty());
		dip.setText("35");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SurveyRecord saved = store.list().get(0);
		assertEquals(PlaneOrientation.Type.BEDDING, saved.planeType);
		assertEquals(35, saved.plane.dip, 0); assertEquals(120, saved.plane.direction, 0); assertEquals("manual", saved.plane.source);
		// The expected declination is the geomagnetic model at the fix's place, altitude 0 and
		// now, within 0.001°.
		assertEquals(new GeomagneticField(16.8f, 96.15f, 0, System.currentTimeMillis()).getDeclination(), saved.plane.declination, 1e-3);

		openMenuEntry(activity, "Stereonet of planes");
		View net = viewWithDescription(latestDialogView(), "Stereonet");
		// The stereonet is laid out at 400 × 400 and drawn into a bitmap of the same size, so its
		// centre is pixel (200, 200).
		layOut(net, 400, 400);
		Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		net.draw(new Canvas(image));
		// The net's radius leaves a 12 dp margin inside the 200-pixel half width.
		float radius = 200 - activity.dp(12);
		double[] pole = StereonetMath.equalArea(StereonetMath.pole(saved.plane));
		// The pole's equal-area coordinates, scaled by the radius and shifted to the centre, give
		// the pixel that must carry the bedding colour.
		assertEquals(PlaneOrientation.Type.BEDDING.color, image.getPixel((int) Math.round(200 + pole[0] * radius), (int) Math.round(200 + pole[1] * radius)));
		// A pixel value of 0 means fully transparent: nothing is drawn at the centre, where this
		// plane's pole does not fall.
		assertEquals(0, image.getPixel(200, 200));
	}

	/** J9: Capture waits for a stable reading; gravity and magnetic events held for 0.7 s give one, which is saved on the record. */
	@Test public void sensorPlaneIsCapturedWhenStable() throws Exception {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY), magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(gravity); shadowOf(sensors).addSensor(magnetic);
		here();
		clickTool(activity, "Observe");
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) viewAfterLabel(decor(form), "Plane type")).setSelection(3);
		// The measuring dialog opens over the form; the plane type was set to the fourth entry,
		// which is saved as JOINT.
		click(form, "Measure with phone");
		AlertDialog measure = ShadowAlertDialog.getLatestAlertDialog();
		// Capture pressed before any reading must be refused with the hold-still toast.
		measure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Hold the phone still until the reading is stable.", ShadowToast.getTextOfLatestToast());
		// Tilted 30° about the phone's x axis.
		float[] down = {0, 4.905f, 8.496f}, field = {0, 20, -40};
		for (int i = 0; i < 2; i++) {
			if (i == 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
			// Gravity 9.81 split as 9.81 × sin 30° ≈ 4.905 on y and 9.81 × cos 30° ≈ 8.496 on z.
			// The first pair gives "Hold still…", and the second pair, sent after 800 ms (over 0.7
			// s), gives a stable reading.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(down).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(i).build());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(field).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(i).build());
			assertTrue(shownText(measure).contains(i == 0 ? "Hold still…" : "Stable: press Capture."));
		}
		measure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(shownText(form).contains("Measured: Strike"));
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SurveyRecord saved = new SurveyStore(app).list().get(0);
		assertEquals(PlaneOrientation.Type.JOINT, saved.planeType);
		assertEquals("sensor", saved.plane.source);
		// A 30° tilt about x should come back as a 30° dip, within 0.1°.
		assertEquals(30, saved.plane.dip, 0.1);
		waitForWork();
		// After saving and waiting, no sensor listener may remain registered.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	private void here() throws Exception {
		// Accuracy 5 m at the place used throughout these tests; waitForWork lets the map take the
		// fix.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(gpsFix(16.8, 96.15, 5));
		waitForWork();
	}

	private ServiceController<GpsTrackService> startWalk() {
		clickTool(activity, "Track");
		click(latestDialog(), "Start walk");
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("Walk", start.getStringExtra("mode"));
		// The service is built from the intent Start walk sent and started with id 1, so later
		// stops use id 2.
		return Robolectric.buildService(GpsTrackService.class, start).create().startCommand(0, 1);
	}

	/** A fresh GPS fix, then 40 s of clock time. */
	private void fix(double latitude, double altitude) {
		// Only latitude and altitude change between fixes; longitude stays at 96.15.
		Location fix = gpsFix(latitude, 96.15, 5);
		fix.setAltitude(altitude);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		// Advancing the main looper by 40 s moves the clock on and runs whatever fell due, which
		// gives each leg of the walk its time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
	}

	/** Triples of constellation, svid and used-in-fix. */
	private static GnssStatus satellites(Object... triples) {
		GnssStatus.Builder status = new GnssStatus.Builder();
		// Every satellite gets 38 dB-Hz, 45° elevation and 120° azimuth with ephemeris and
		// almanac; only used-in-fix varies, and carrier and baseband values are off.
		for (int i = 0; i < triples.length; i += 3) status.addSatellite((Integer) triples[i], (Integer) triples[i + 1], 38, 45, 120, true, true, (Boolean) triples[i + 2], false, 0, false, 0);
		return status.build();
	}

	private static String nmea(String body) {
		int sum = 0;
		// The checksum is the XOR of every character between $ and *; for a body of "AB", 0x41 ^
		// 0x42 = 0x03, giving "$AB*03".
		for (char c : body.toCharArray()) sum ^= c;
		return String.format(Locale.US, "$%s*%02X", body, sum);
	}

	/**
	 * Clicks the first shown text view with exactly this text in the dialog, then waits for the
	 * work it starts.
	 */
	private static void click(AlertDialog dialog, String text) { clickText(decor(dialog), text); }

	/** The texts the dialog shows, one a line. */
	private static String shownText(AlertDialog dialog) { return String.join("\n", texts(decor(dialog))); }
}
