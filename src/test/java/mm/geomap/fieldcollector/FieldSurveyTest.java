/*
 * Exercises the field survey screen opened from the map screen's menu. A questionnaire is built,
 * published, answered and summarised; a traffic count follows its start, undo, pause and finish
 * rules; repeated readings CSV imports are checked for duplicates; and each survey kind is shown
 * as map records. The open helper starts a MainActivity, opens a menu entry and builds the
 * FieldSurveyActivity from the intent that entry started. Background work is awaited through
 * settle, which reaches the activity's private static FILES executor by reflection, so renaming or
 * retyping that field breaks these tests.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.answerDocumentRequest;
import static mm.geomap.fieldcollector.Screen.clickButton;
import static mm.geomap.fieldcollector.Screen.confirmLatestDialog;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.findButton;
import static mm.geomap.fieldcollector.Screen.gpsFix;
import static mm.geomap.fieldcollector.Screen.idleMainLooper;
import static mm.geomap.fieldcollector.Screen.latestDialogView;
import static mm.geomap.fieldcollector.Screen.layOut;
import static mm.geomap.fieldcollector.Screen.observation;
import static mm.geomap.fieldcollector.Screen.openMenuEntry;
import static mm.geomap.fieldcollector.Screen.readFile;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.tap;
import static mm.geomap.fieldcollector.Screen.views;
import static mm.geomap.fieldcollector.Screen.writeFile;
import static mm.geomap.fieldcollector.Screen.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FieldSurveyTest {
	/**
	 * The application context shared by the stores and the location service used below.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** J34: build and publish a form, answer it with GPS and a photo, read the summary and save its PDF. */
	@Test public void questionnaireResponseIsCountedInTheSummary() throws Exception {
		Activity survey = open("Questionnaire survey…");
		// New questionnaire opens a name dialog; fill types into its first EditText before the
		// dialog is confirmed.
		click(survey, "New questionnaire"); fill("Wells"); confirmLatestDialog();
		click(survey, "Add question");
		AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
		views(decor(sheet), EditText.class).get(1).setText("Has a hand pump?");
		// Field 1 takes the question label and spinner entry 3 picks the type, which the list then
		// shows as "Yes / No" under key q_1.
		views(decor(sheet), Spinner.class).get(0).setSelection(3);
		confirmLatestDialog();
		assertTrue(texts(survey).contains("1. Has a hand pump? · Yes / No\nField: q_1"));
		// ‹ leaves the question list before the form is published.
		click(survey, "‹"); click(survey, "Publish form"); confirmLatestDialog();
		click(survey, "New response");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Permission, location and the GPS provider are all enabled before capture. The fix is
		// simulated only after the answer is chosen, and idleMainLooper delivers it.
		shadowOf(manager).setLocationEnabled(true); shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(survey, "Capture current GPS location");
		views(decor(survey), Spinner.class).get(0).setSelection(1);
		shadowOf(manager).simulateLocation(gpsFix(16.85, 96.18, 4));
		idleMainLooper();
		click(survey, "Attach photo from phone");
		File photo = new File(app.getCacheDir(), "pump.jpg");
		writeJpeg(photo);
		// The document request is answered with a JPEG written to the cache, which becomes photo
		// 1.
		answerDocumentRequest(survey, photo);
		assertTrue(texts(survey).contains("Open photo 1"));
		click(survey, "Save response");
		assertEquals("Response saved.", ShadowToast.getTextOfLatestToast());
		// The first saved response must hold the simulated latitude, Yes under q_1 and one photo.
		JSONObject saved = new FieldSurveyStore(app).list("responses").getJSONObject(0);
		assertEquals(16.85, saved.getDouble("latitude"), 1e-9);
		assertEquals("Yes", saved.getJSONObject("answers").getString("q_1"));
		assertEquals(1, saved.getJSONArray("photos").length());
		click(survey, "Response summary");
		List<String> summary = texts(survey);
		assertTrue(summary.contains("1 responses"));
		assertTrue(summary.contains("Yes = 1"));
		// Per-choice lines include the unchosen No with 0.
		assertTrue(summary.contains("Yes · 1"));
		assertTrue(summary.contains("No · 0"));
		click(survey, "Export summary PDF");
		File pdf = new File(app.getCacheDir(), "report.pdf");
		// settle lets the PDF work on FILES finish before the request is answered; the file must
		// then start with the PDF signature.
		settle(); answerDocumentRequest(survey, pdf);
		assertEquals("Export saved.", ShadowToast.getTextOfLatestToast());
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	/** J35: count vehicles with start, undo, pause and finish; results tally the events in 15-minute bins. */
	@Test public void trafficCountFillsEventsAndBins() throws Exception {
		Activity survey = open("Traffic count…");
		click(survey, "New traffic count"); fill("Junction 7"); confirmLatestDialog();
		click(survey, "Car");
		// Counting before Start / Resume is refused, and it is refused again after Finish.
		assertEquals("Start / Resume before counting.", ShadowToast.getTextOfLatestToast());
		click(survey, "Start / Resume");
		// Car, Bus, then undo of that Bus, then Bus: two events remain, one Car and one Bus.
		click(survey, "Car"); click(survey, "Bus"); click(survey, "Undo last count");
		click(survey, "Bus"); click(survey, "Pause");
		click(survey, "Finish count"); confirmLatestDialog();
		click(survey, "Bus");
		assertEquals("Start / Resume before counting.", ShadowToast.getTextOfLatestToast());
		click(survey, "Results & charts");
		List<String> results = texts(survey);
		// The summary line gives the vehicle count and ends with the Finished status after a
		// newline.
		assertTrue(results.stream().anyMatch(line -> line.startsWith("2 vehicles · ") && line.endsWith("\nFinished")));
		assertTrue(results.contains("Car = 1") && results.contains("Bus = 1") && results.contains("A to B = 2"));
		// Both events fall in the first 15-minute bin.
		assertTrue(results.contains("0–15 min · 2"));
		click(survey, "Export counts CSV");
		File csv = new File(app.getCacheDir(), "counts.csv");
		answerDocumentRequest(survey, csv);
		String text = readFile(csv);
		assertTrue(text.contains("\"Car\"") && text.contains("\"Bus\""));
		// Bins count wall-clock intervals from the start, quiet ones included up to the last update.
		JSONArray events = new JSONArray();
		// Events at 0, 7 and 40 minutes with interval 15, start 0 and last update at 50 minutes.
		// That gives 2 in 0–15, none in 15–30 and one in 30–45, while 45–60 appears with 0 because
		// 50 falls inside it.
		for (long minute : new long[]{0, 7, 40}) events.put(new JSONObject().put("time", minute * 60000));
		JSONObject session = new JSONObject().put("interval", 15).put("started", 0L).put("updated", 50 * 60000L).put("events", events);
		assertEquals("{0–15 min=2, 15–30 min=0, 30–45 min=1, 45–60 min=0}", FieldSurveyReports.bins(session).toString());
	}

	/** J36: importing the same readings CSV twice adds nothing the second time; a changed reading is refused. */
	@Test public void airCsvImportedTwiceAddsNothing() throws Exception {
		Activity survey = open("Air quality…");
		String header = "station_id,timestamp,averaging_period,latitude,longitude,pm25_ug_m3,notes\n";
		// Two rows from different stations at the same time; the second has an empty note.
		File csv = writeFile("air.csv", header + "YGN-1,2026-12-01T08:00:00+06:30,1h,17,96,18,hand\nYGN-2,2026-12-01T08:00:00+06:30,1h,16.9,96.2,25,\n");
		importCsv(survey, csv);
		assertEquals("2 readings imported.", ShadowToast.getTextOfLatestToast());
		importCsv(survey, csv);
		// Importing the same file again adds none, and the screen still reports two saved
		// readings.
		assertEquals("0 readings imported.", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(survey).contains("2 saved readings"));
		// Same station and timestamp with PM2.5 19 instead of 18: the import is refused and the
		// store still holds two readings.
		importCsv(survey, writeFile("changed.csv", header + "YGN-1,2026-12-01T08:00:00+06:30,1h,17,96,19,hand\n"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A different reading exists"));
		assertEquals(2, AirQualityData.readings(new FieldSurveyStore(app), null, null, null).size());
	}

	/** J37: each survey map button shows its records on the map instead of the observations, and Observations brings them back. */
	@Test public void eachMapKindShowsItsRecords() throws Exception {
		SurveyRecord observation = observation("Well 4", 16.8, 96.15);
		new SurveyStore(app).save(observation);
		FieldSurveyStore store = new FieldSurveyStore(app);
		// A fresh id for the form, the response and the traffic session; the response, session and
		// air reading each carry a position.
		String form = FieldSurveyStore.id(), response = FieldSurveyStore.id(), session = FieldSurveyStore.id();
		store.save("forms", new JSONObject().put("id", form).put("name", "Wells").put("published", true).put("version", 1)
				.put("questions", new JSONArray().put(new JSONObject().put("key", "pump").put("label", "Pump").put("type", 3).put("required", false))));
		store.save("responses", new JSONObject().put("id", response).put("form_id", form).put("created", 1L).put("latitude", 16.9).put("longitude", 96.1).put("answers", new JSONObject().put("pump", "Yes")).put("photos", new JSONArray()));
		store.save("traffic", new JSONObject().put("id", session).put("name", "Junction 7").put("types", new JSONArray().put("Car")).put("directions", new JSONArray().put("A to B"))
				.put("interval", 15).put("started", 1L).put("latitude", 17.0).put("longitude", 96.0).put("photos", new JSONArray()).put("events", new JSONArray()));
		JSONObject reading = AirQualityData.record("YGN-1", "2026-12-01T08:00:00Z", "instant", 16.8, 96.2, new JSONObject().put("pm25_ug_m3", "18"));
		// The air reading is saved as a response to AirQualityData's form through importResponses.
		store.importResponses(AirQualityData.form(), new JSONArray().put(reading));

		Activity questionnaire = open("Questionnaire survey…");
		click(questionnaire, "Wells · Published"); click(questionnaire, "Map responses");
		// Map responses starts MainActivity; the controller is kept so later intents reach the
		// same activity through newIntent.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(questionnaire).getNextStartedActivity()).setup();
		MainActivity main = controller.get();
		// Only the response is shown, not the saved observation.
		assertEquals(List.of(response), ids(main));
		Button back = findButton(decor(main), "Observations");
		assertEquals(View.VISIBLE, back.getVisibility());
		// The Observations button must be visible and first in its parent.
		assertEquals(0, ((ViewGroup) back.getParent()).indexOfChild(back));
		// A survey marker's tap shows it read-only; after Observations, an observation's tap offers Edit and Delete again.
		assertEquals(List.of(), markerDialogButtons(main));
		back.performClick();
		assertEquals(List.of(observation.id), ids(main));
		assertEquals(View.GONE, back.getVisibility());
		// Back on observations, the marker dialog offers Delete… and Edit, in view order.
		assertEquals(List.of("Delete…", "Edit"), markerDialogButtons(main));

		Activity traffic = open("Traffic count…");
		click(traffic, "Map traffic stations");
		// newIntent on the same controller switches the shown records to the traffic session.
		controller.newIntent(shadowOf(traffic).getNextStartedActivity());
		assertEquals(List.of(session), ids(main));

		Activity air = open("Air quality…");
		click(air, "Station map · latest reading per station");
		controller.newIntent(shadowOf(air).getNextStartedActivity());
		assertEquals(List.of(reading.getString("id")), ids(main));
		// The air station record's site is the station and its value, here YGN-1 with 18 shown as
		// 18.0.
		assertEquals("YGN-1 · 18.0", main.map.savedMapRecords().get(0).site);
	}

	/** Opens a menu entry of the map screen and returns the field survey screen it starts. */
	private static Activity open(String entry) {
		MainActivity main = startMainActivity();
		openMenuEntry(main, entry);
		Intent started = shadowOf(main).getNextStartedActivity();
		// The menu entry must start FieldSurveyActivity, which is then built and set up from that
		// same intent.
		assertEquals(FieldSurveyActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(FieldSurveyActivity.class, started).setup().get();
	}

	/** Taps the one marker on the map and returns the shown buttons of the dialog it opens other than Close. */
	private static List<String> markerDialogButtons(MainActivity main) {
		layOut(main.map, 800, 800);
		// recenter is relied on to put the single marker at the middle, where the tap at 400,400
		// lands; assertNotSame proves that a new dialog opened.
		main.map.recenter();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(main.map, 400, 400);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, shown);
		List<String> out = new ArrayList<>();
		for (Button button : views(decor(shown), Button.class))
			if (button.getVisibility() == View.VISIBLE && !button.getText().toString().equals("Close")) out.add(button.getText().toString());
		// Dismissed so the next tap's dialog is the newest one.
		shown.dismiss();
		return out;
	}

	private static List<String> ids(MainActivity main) {
		List<String> out = new ArrayList<>();
		// Record ids are collected in the map's order, so the callers compare them as ordered
		// lists.
		for (SurveyRecord record : main.map.savedMapRecords()) out.add(record.id);
		return out;
	}

	private void importCsv(Activity survey, File csv) throws Exception {
		// The import asks for a file; settle waits for parsing before the confirmation dialog is
		// accepted.
		click(survey, "Import readings CSV"); answerDocumentRequest(survey, csv); settle(); confirmLatestDialog();
	}

	/** Waits for the field survey screen's background work (its private FILES thread). */
	private static void settle() throws Exception {
		// Reflection reads the private static FILES field. Waiting on an empty task returns after
		// the tasks queued before it on that thread, and idleMainLooper then runs what they posted
		// back.
		Field files = FieldSurveyActivity.class.getDeclaredField("FILES");
		files.setAccessible(true);
		((ExecutorService) files.get(null)).submit(() -> { }).get();
		idleMainLooper();
	}

	private static void click(Activity activity, String text) { clickButton(decor(activity), text); }

	/**
	 * Writes into the first EditText of the newest dialog.
	 */
	private static void fill(String text) { views(latestDialogView(), EditText.class).get(0).setText(text); }

	private static List<String> texts(Activity activity) { return Screen.texts(decor(activity)); }
}
