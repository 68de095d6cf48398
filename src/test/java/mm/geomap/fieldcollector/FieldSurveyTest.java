package mm.geomap.fieldcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FieldSurveyTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** J34: build and publish a form, answer it with GPS and a photo, read the summary and save its PDF. */
	@Test public void questionnaireResponseIsCountedInTheSummary() throws Exception {
		Activity survey = open("Questionnaire survey…");
		click(survey, "New questionnaire"); fill("Wells"); save();
		click(survey, "Add question");
		AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
		edits(sheet).get(1).setText("Has a hand pump?");
		((Spinner) find(sheet.getWindow().getDecorView(), Spinner.class).get(0)).setSelection(3);
		save();
		assertTrue(texts(survey).contains("1. Has a hand pump? · Yes / No\nField: q_1"));
		click(survey, "‹"); click(survey, "Publish form"); confirm();
		click(survey, "New response");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLocationEnabled(true); shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(16.85); fix.setLongitude(96.18); fix.setAccuracy(4); fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(fix);
		click(survey, "Capture current GPS location");
		click(survey, "Attach photo from phone");
		File photo = new File(app.getCacheDir(), "pump.jpg");
		try (OutputStream out = new FileOutputStream(photo)) { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
		pick(survey, photo);
		assertTrue(texts(survey).contains("Open photo 1"));
		((Spinner) find(content(survey), Spinner.class).get(0)).setSelection(1);
		click(survey, "Save response");
		assertEquals("Response saved.", ShadowToast.getTextOfLatestToast());
		JSONObject saved = new FieldSurveyStore(app).list("responses").getJSONObject(0);
		assertEquals(16.85, saved.getDouble("latitude"), 1e-9);
		assertEquals("Yes", saved.getJSONObject("answers").getString("q_1"));
		assertEquals(1, saved.getJSONArray("photos").length());
		click(survey, "Response summary");
		List<String> summary = texts(survey);
		assertTrue(summary.contains("1 responses"));
		assertTrue(summary.contains("Yes = 1"));
		assertTrue(summary.contains("Yes · 1"));
		assertTrue(summary.contains("No · 0"));
		click(survey, "Export summary PDF");
		File pdf = new File(app.getCacheDir(), "report.pdf");
		settle(); pick(survey, pdf);
		assertEquals("Export saved.", ShadowToast.getTextOfLatestToast());
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	/** J35: count vehicles with start, undo, pause and finish; results tally the events in 15-minute bins. */
	@Test public void trafficCountFillsEventsAndBins() throws Exception {
		Activity survey = open("Traffic count…");
		click(survey, "New traffic count"); fill("Junction 7"); save();
		click(survey, "Car");
		assertEquals("Start / Resume before counting.", ShadowToast.getTextOfLatestToast());
		click(survey, "Start / Resume");
		click(survey, "Car"); click(survey, "Bus"); click(survey, "Undo last count");
		click(survey, "Bus"); click(survey, "Pause");
		click(survey, "Finish count"); confirm();
		click(survey, "Bus");
		assertEquals("Start / Resume before counting.", ShadowToast.getTextOfLatestToast());
		click(survey, "Results & charts");
		List<String> results = texts(survey);
		assertTrue(results.stream().anyMatch(line -> line.startsWith("2 vehicles · ") && line.endsWith("\nFinished")));
		assertTrue(results.contains("Car = 1") && results.contains("Bus = 1") && results.contains("A to B = 2"));
		assertTrue(results.contains("0–15 min · 2"));
		click(survey, "Export counts CSV");
		File csv = new File(app.getCacheDir(), "counts.csv");
		pick(survey, csv);
		String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("\"Car\"") && text.contains("\"Bus\""));
		// Bins count wall-clock intervals from the start, quiet ones included up to the last update.
		JSONArray events = new JSONArray();
		for (long minute : new long[]{0, 7, 40}) events.put(new JSONObject().put("time", minute * 60000));
		JSONObject session = new JSONObject().put("interval", 15).put("started", 0L).put("updated", 50 * 60000L).put("events", events);
		assertEquals("{0–15 min=2, 15–30 min=0, 30–45 min=1, 45–60 min=0}", FieldSurveyReports.bins(session).toString());
	}

	/** J36: importing the same readings CSV twice adds nothing the second time; a changed reading is refused. */
	@Test public void airCsvImportedTwiceAddsNothing() throws Exception {
		Activity survey = open("Air quality…");
		String header = "station_id,timestamp,averaging_period,latitude,longitude,pm25_ug_m3,notes\n";
		File csv = write("air.csv", header + "YGN-1,2026-12-01T08:00:00+06:30,1h,17,96,18,hand\nYGN-2,2026-12-01T08:00:00+06:30,1h,16.9,96.2,25,\n");
		importCsv(survey, csv);
		assertEquals("2 readings imported.", ShadowToast.getTextOfLatestToast());
		importCsv(survey, csv);
		assertEquals("0 readings imported.", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(survey).contains("2 saved readings"));
		importCsv(survey, write("changed.csv", header + "YGN-1,2026-12-01T08:00:00+06:30,1h,17,96,19,hand\n"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A different reading exists"));
		assertEquals(2, AirQualityData.readings(new FieldSurveyStore(app), null, null, null).size());
	}

	/** J37: each survey map button shows its records on the map instead of the observations, and Observations brings them back. */
	@Test public void eachMapKindShowsItsRecords() throws Exception {
		SurveyRecord observation = new SurveyRecord();
		observation.site = "Well 4"; observation.latitude = 16.8; observation.longitude = 96.15; observation.savedTime = System.currentTimeMillis();
		new SurveyStore(app).save(observation);
		FieldSurveyStore store = new FieldSurveyStore(app);
		String form = FieldSurveyStore.id(), response = FieldSurveyStore.id(), session = FieldSurveyStore.id();
		store.save("forms", new JSONObject().put("id", form).put("name", "Wells").put("published", true).put("version", 1)
				.put("questions", new JSONArray().put(new JSONObject().put("key", "pump").put("label", "Pump").put("type", 3).put("required", false))));
		store.save("responses", new JSONObject().put("id", response).put("form_id", form).put("created", 1L).put("latitude", 16.9).put("longitude", 96.1).put("answers", new JSONObject().put("pump", "Yes")).put("photos", new JSONArray()));
		store.save("traffic", new JSONObject().put("id", session).put("name", "Junction 7").put("types", new JSONArray().put("Car")).put("directions", new JSONArray().put("A to B"))
				.put("interval", 15).put("started", 1L).put("latitude", 17.0).put("longitude", 96.0).put("photos", new JSONArray()).put("events", new JSONArray()));
		JSONObject reading = AirQualityData.record("YGN-1", "2026-12-01T08:00:00Z", "instant", 16.8, 96.2, new JSONObject().put("pm25_ug_m3", "18"));
		store.importResponses(AirQualityData.form(), new JSONArray().put(reading));

		Activity questionnaire = open("Questionnaire survey…");
		click(questionnaire, "Wells · Published"); click(questionnaire, "Map responses");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(questionnaire).getNextStartedActivity()).setup();
		MainActivity main = controller.get();
		assertEquals(List.of(response), ids(main));
		Button back = button(content(main), "Observations");
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertEquals(List.of(observation.id), ids(main));
		assertEquals(View.GONE, back.getVisibility());

		Activity traffic = open("Traffic count…");
		click(traffic, "Map traffic stations");
		controller.newIntent(shadowOf(traffic).getNextStartedActivity());
		assertEquals(List.of(session), ids(main));

		Activity air = open("Air quality…");
		click(air, "Station map · latest reading per station");
		controller.newIntent(shadowOf(air).getNextStartedActivity());
		assertEquals(List.of(reading.getString("id")), ids(main));
		assertEquals("YGN-1 · 18.0", main.map.savedMapRecords().get(0).site);
	}

	/** Opens a menu entry of the map screen and returns the field survey screen it starts. */
	private static Activity open(String entry) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		button(content(main), "Menu").performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(menu).getItems();
		int index = 0;
		while (!items[index].toString().equals(entry)) index++;
		shadowOf(menu).clickOnItem(index);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(FieldSurveyActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(FieldSurveyActivity.class, started).setup().get();
	}

	private static List<String> ids(MainActivity main) {
		List<String> out = new ArrayList<>();
		for (SurveyRecord record : main.map.savedMapRecords()) out.add(record.id);
		return out;
	}

	private void importCsv(Activity survey, File csv) throws Exception {
		click(survey, "Import readings CSV"); pick(survey, csv); settle(); confirm();
	}

	private File write(String name, String text) throws Exception {
		File file = new File(app.getCacheDir(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Answers the document picker (open or create) that the screen started last with this file. */
	private static void pick(Activity activity, File file) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the field survey screen's background work (its private FILES thread). */
	private static void settle() throws Exception {
		Field files = FieldSurveyActivity.class.getDeclaredField("FILES");
		files.setAccessible(true);
		((ExecutorService) files.get(null)).submit(() -> { }).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity activity, String text) {
		Button button = button(content(activity), text);
		assertNotNull(text, button);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fill(String text) { edits(ShadowAlertDialog.getLatestAlertDialog()).get(0).setText(text); }
	private static void save() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
	private static void confirm() { save(); }

	private static List<EditText> edits(AlertDialog dialog) {
		List<EditText> out = new ArrayList<>();
		for (View view : find(dialog.getWindow().getDecorView(), EditText.class)) out.add((EditText) view);
		return out;
	}

	private static View content(Activity activity) { return activity.findViewById(android.R.id.content); }

	private static Button button(View root, String text) {
		for (View view : find(root, Button.class)) if (((Button) view).getText().toString().equals(text)) return (Button) view;
		return null;
	}

	private static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		for (View view : find(content(activity), TextView.class)) out.add(((TextView) view).getText().toString());
		return out;
	}

	private static List<View> find(View root, Class<?> type) {
		List<View> out = new ArrayList<>();
		if (type.isInstance(root)) out.add(root);
		if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) out.addAll(find(group.getChildAt(i), type));
		return out;
	}
}
