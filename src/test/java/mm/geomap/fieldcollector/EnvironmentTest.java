/*
 * Drives the map screen's weather, earthquake and Sentinel-2 tools with native graphics, against a
 * stub server that is started before each test. Each test clicks a tool or menu entry, waits for
 * background work and reads the resulting dialog views, toasts, started intents, posted
 * notifications or the map's own drawing. The alert test backdates the "since" preference and runs
 * the alert job service directly. The Sentinel-2 test draws a triangle on the map and later stores
 * an unreadable credentials value to reach the reconnect message. Helpers pick earthquake rows,
 * the text beside a label, and a cloud percentage from a date item.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.answerDocumentRequest;
import static mm.geomap.fieldcollector.Screen.clickButton;
import static mm.geomap.fieldcollector.Screen.clickTool;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.editAfterLabel;
import static mm.geomap.fieldcollector.Screen.latestDialog;
import static mm.geomap.fieldcollector.Screen.layOut;
import static mm.geomap.fieldcollector.Screen.openMenuEntry;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.tap;
import static mm.geomap.fieldcollector.Screen.texts;
import static mm.geomap.fieldcollector.Screen.views;
import static mm.geomap.fieldcollector.Screen.waitForWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/** Weather and climate (J31), earthquakes and their alerts (J32), Sentinel-2 (J33). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnvironmentTest {
	private MainActivity activity;

	@Before public void start() {
		// The stub server starts before the activity, so requests made at start-up or by the tools
		// reach it.
		stubs.StubServer.start();
		activity = startMainActivity(800, 800);
	}

	/** J31: a tapped place gets its past and coming week as charts and its twelve monthly normals. */
	@Test public void weatherAndClimateOfATappedPlace() throws Exception {
		clickTool(activity, "Weather");
		// The click's wait lays the window out again: the tap is on the 800 × 800 map.
		layOut(activity.map, 800, 800);
		// The tap at the centre of the laid-out map picks the place; waitForWork lets its requests
		// finish before the dialog is read.
		tap(activity.map, 400, 400);
		waitForWork();
		AlertDialog dialog = latestDialog();
		assertEquals("Weather and climate", shadowOf(dialog).getTitle().toString());
		assertEquals(2, views(decor(dialog), WeatherChart.class).size());
		// Reads the view right after the table heading. Split on newlines, it must give a header
		// plus one row per month, 13 lines in all, and no month may contain a dash.
		String table = text(dialog, "Monthly normals 2001-2020 · NASA POWER", 1);
		String[] rows = table.split("\n");
		assertEquals(13, rows.length);
		assertTrue(rows[1].startsWith("JAN") && rows[12].startsWith("DEC"));
		for (int month = 1; month <= 12; month++) assertFalse(rows[month], rows[month].contains("—"));
	}

	/** J32: the week's USGS list and the day's TMD list for Myanmar; a row opens its page; a day's report image is saved as PNG. */
	@Test public void earthquakeListsFromBothSourcesAndReportImage() throws Exception {
		clickTool(activity, "Quakes");
		AlertDialog panel = latestDialog();
		List<Spinner> choices = views(decor(panel), Spinner.class);
		// Only positions are set here, so the panel's spinner order and entry order decide which
		// source and filters are requested.
		choices.get(1).setSelection(1); choices.get(2).setSelection(1);
		clickButton(decor(panel), "Show earthquakes");
		List<TextView> rows = rows(panel);
		assertTrue(rows.size() > 20);
		// Characters 2 to 4 of a row are its magnitude, e.g. "M 4.3 · place" gives "4.3". Every
		// listed event must be at least 2.5.
		for (TextView row : rows) assertTrue(row.getText().toString(), Double.parseDouble(row.getText().toString().substring(2, 5)) >= 2.5);
		rows.get(0).performClick();
		// The first row's click starts an intent whose data is a USGS event page.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://earthquake.usgs.gov/earthquakes/eventpage/us7"));

		// The first spinner moves to its second entry and the other two go back to their first.
		// The rows must then all name Myanmar or Thailand, and the first row opens the fixed
		// TMD_REPORTS page.
		choices.get(0).setSelection(1); choices.get(1).setSelection(0); choices.get(2).setSelection(0);
		clickButton(decor(panel), "Show earthquakes");
		rows = rows(panel);
		assertFalse(rows.isEmpty());
		for (TextView row : rows) assertTrue(row.getText().toString(), row.getText().toString().contains("Myanmar") || row.getText().toString().contains("Thailand"));
		rows.get(0).performClick();
		assertEquals(RecentEarthquakes.TMD_REPORTS, shadowOf(activity).getNextStartedActivity().getDataString());

		clickButton(decor(panel), "Save report image");
		// answerDocumentRequest answers the save request with this cache file, so the PNG can be
		// decoded from disk to check its 1080-pixel width.
		File png = new File(activity.getCacheDir(), "report.png");
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, answerDocumentRequest(activity, png).getAction());
		Bitmap image;
		try (FileInputStream in = new FileInputStream(png)) { image = BitmapFactory.decodeStream(in); }
		assertEquals(1080, image.getWidth());
	}

	/** J32 alerts: once on, the job posts a notification for each new event at the minimum or above, which opens the panel; a refused schedule shows its message. */
	@Test public void alertJobNotifiesNewStrongEvents() throws Exception {
		// The notification permission is granted before alerts are switched on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		clickTool(activity, "Quakes");
		AlertDialog panel = latestDialog();
		// Each check box is set from its own label: only "Alerts on" ends up checked, and every
		// other box is cleared.
		for (CheckBox box : views(decor(panel), CheckBox.class)) box.setChecked(box.getText().toString().equals("Alerts on"));
		editAfterLabel(decor(panel), "Minimum magnitude").setText("2.5");
		clickButton(decor(panel), "Apply alerts");
		assertEquals("Earthquake alerts on.", ShadowToast.getTextOfLatestToast());
		JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
		// The pending job must repeat every 15 minutes, which is 900000 ms.
		assertEquals(15 * 60_000L, scheduler.getPendingJob(EarthquakeAlerts.JOB).getIntervalMillis());

		// Alerts were switched on a day ago, so the past day's events are new.
		EarthquakeAlerts.prefs(activity).edit().putLong("since", System.currentTimeMillis() - 86_400_000L).commit();
		// The job is created as a service and started directly with null parameters.
		EarthquakeAlertJob job = Robolectric.setupService(EarthquakeAlertJob.class);
		job.onStartJob(null);
		// Polls every 50 ms, for at most 30 seconds, until the shadow reports the job finished.
		for (long until = System.currentTimeMillis() + 30_000; !shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < until; ) Thread.sleep(50);
		List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
		assertFalse(posted.isEmpty());
		// Notification titles use the same "M x.x" form, so characters 2 to 4 give the magnitude
		// to compare with the 2.5 minimum.
		for (Notification notification : posted) assertTrue(Double.parseDouble(notification.extras.getString(Notification.EXTRA_TITLE).substring(2, 5)) >= 2.5);

		// The intent saved in the notification's content PendingIntent starts a new MainActivity,
		// whose newest dialog must be the Earthquakes panel.
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		Robolectric.buildActivity(MainActivity.class, open).setup();
		AlertDialog reopened = latestDialog();
		assertEquals("Earthquakes", shadowOf(reopened).getTitle().toString());
		// After a check has run, no view shows the "not yet" label any more, so the lookup returns
		// null.
		assertEquals(null, text(reopened, "Last alert check: not yet", 0));

		// Making the shadow scheduler refuse this job id makes the next Apply alerts show the
		// failure toast.
		shadowOf(scheduler).failOnJob(EarthquakeAlerts.JOB);
		clickButton(decor(reopened), "Apply alerts");
		assertEquals("Android could not schedule earthquake checks.", ShadowToast.getTextOfLatestToast());
	}

	/** J33: a wrong client secret is refused; connected, a search over a drawn area lists dates and the clearest one's NDVI image lies on the map. */
	@Test public void sentinelNdviOverADrawnArea() throws Exception {
		// The stub keystore is installed before any Copernicus credentials are handled in this
		// test.
		stubs.AndroidKeyStore.install();
		// The viewport is built from longitude 96.1 and latitude 21.9 at zoom 13, so the taps
		// below fall around that point.
		activity.map.setViewport(new ObservationMap.Viewport(MapCoordinates.x(96.1, 13), MapCoordinates.y(21.9, 13), 13));
		openMenuEntry(activity, "Sentinel-2…");
		layOut(activity.map, 800, 800);
		// Three taps at (300,300), (500,300) and (400,520) on the 800 × 800 map make a triangle;
		// Done then opens the panel.
		tap(activity.map, 300, 300); tap(activity.map, 500, 300); tap(activity.map, 400, 520);
		clickButton(decor(activity), "Done");
		AlertDialog panel = latestDialog();
		editAfterLabel(decor(panel), "Client ID").setText("field-collector");
		editAfterLabel(decor(panel), "Client secret").setText("wrong-secret");
		clickButton(decor(panel), "Connect");
		// With the wrong secret the server's refusal appears as this toast; the second secret is
		// then accepted.
		assertEquals("Copernicus refused access. Check your OAuth client and reconnect.", ShadowToast.getTextOfLatestToast());
		editAfterLabel(decor(panel), "Client secret").setText("stand-in-secret");
		clickButton(decor(panel), "Connect");
		assertEquals("Copernicus connected.", ShadowToast.getTextOfLatestToast());

		// Searches from 60 days before today in UTC and allows any cloud cover, so at least 11
		// dates must be listed.
		editAfterLabel(decor(panel), "From (UTC date)").setText(LocalDate.now(ZoneOffset.UTC).minusDays(60).toString());
		editAfterLabel(decor(panel), "Cloud cover at most (%)").setText("100");
		views(decor(panel), Spinner.class).get(0).setSelection(1);
		clickButton(decor(panel), "Search scenes");
		ShadowAlertDialog dates = shadowOf(latestDialog());
		CharSequence[] items = dates.getItems();
		assertTrue(items.length >= 11);
		int clearest = 0;
		// Keeps the lowest cloud percentage; because the comparison is strict, ties keep the
		// earlier item.
		for (int i = 0; i < items.length; i++) if (cloud(items[i]) < cloud(items[clearest])) clearest = i;
		dates.clickOnItem(clearest);
		waitForWork();
		List<String> shown = texts(decor(activity));
		// The caption must hold the first ten characters of the chosen item between the product
		// name and NDVI.
		assertTrue(shown.contains("Sentinel-2 L2A · " + items[clearest].subSequence(0, 10) + " · NDVI"));
		assertTrue(shown.contains("■ Dense vegetation (≥ 0.5)"));
		Bitmap screen = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
		activity.map.draw(new Canvas(screen));
		int classed = 0;
		// Counts pixels that exactly equal any of the four listed colours. More than 5000 of the
		// 640000 pixels must match for the image to count as drawn on the map.
		for (int y = 0; y < 800; y++) for (int x = 0; x < 800; x++) { int pixel = screen.getPixel(x, y); if (pixel == 0xFF4073B3 || pixel == 0xFFB87A40 || pixel == 0xFFFAD940 || pixel == 0xFF268C3B) classed++; }
		assertTrue(classed > 5000);

		// Remove image brings the panel back for a new search.
		clickButton(decor(activity), "Remove image");
		assertTrue(panel.isShowing());
		// Opened with saved credentials, the panel checks them and shows why they no longer work.
		panel.dismiss();
		// An unreadable credentials value, which the panel checks when it is reopened over a newly
		// drawn area.
		RuntimeEnvironment.getApplication().getSharedPreferences("copernicus", 0).edit().putString("credentials", "broken").commit();
		openMenuEntry(activity, "Sentinel-2…");
		layOut(activity.map, 800, 800);
		tap(activity.map, 300, 300); tap(activity.map, 500, 300); tap(activity.map, 400, 520);
		clickButton(decor(activity), "Done");
		assertTrue(Screen.shows(decor(latestDialog()), "Saved credentials are unavailable. Reconnect Copernicus."));
	}

	/**
	 * The regex keeps only the digits between "cloud " and " %" at the end of the item, e.g. "...
	 * cloud 12 %" gives 12.0. An item without that ending is left whole and fails to parse.
	 */
	private static double cloud(CharSequence item) { return Double.parseDouble(item.toString().replaceAll(".*cloud (\\d+) %", "$1")); }

	/** The earthquake rows: "M x.x · place" then time and depth. */
	private static List<TextView> rows(AlertDialog panel) {
		List<TextView> rows = new ArrayList<>();
		// The exact class check leaves out TextView subclasses such as buttons, so only plain text
		// rows starting "M " are counted.
		for (TextView view : views(decor(panel), TextView.class)) if (view.getClass() == TextView.class && view.getText().toString().startsWith("M ")) rows.add(view);
		return rows;
	}
	/** The text of the view {@code after} places behind the one showing {@code label}, or null when no view shows it. */
	private static String text(AlertDialog dialog, String label, int after) {
		for (TextView view : views(decor(dialog), TextView.class)) if (view.getText().toString().equals(label)) {
			ViewGroup parent = (ViewGroup) view.getParent();
			// The lookup works through the label's parent: after 0 returns the label's own text
			// and after 1 returns its next sibling's text.
			return ((TextView) parent.getChildAt(parent.indexOfChild(view) + after)).getText().toString();
		}
		return null;
	}
}
