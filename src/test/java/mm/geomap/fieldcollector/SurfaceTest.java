package mm.geomap.fieldcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTest {
	MainActivity activity;

	MainActivity start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.map.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		activity.map.layout(0, 0, 800, 800);
		return activity;
	}

	static void idle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity.WORK.submit(() -> {}).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(View view, String text, boolean prefix) {
		if (view instanceof TextView && view.isShown()) {
			String shown = ((TextView) view).getText().toString();
			if (prefix ? shown.startsWith(text) : shown.equals(text)) return view;
		}
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text, prefix);
			if (found != null) return found;
		}
		return null;
	}

	static View dialog() { return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(); }

	void click(View root, String text) throws Exception {
		View button = find(root, text, false);
		assertNotNull(text, button);
		button.performClick();
		idle();
	}

	String status(View root, String prefix) { View found = find(root, prefix, true); assertNotNull(prefix + " not in " + texts(root, new ArrayList<>()) + " / " + ShadowToast.getTextOfLatestToast(), found); return ((TextView) found).getText().toString(); }

	static List<String> texts(View view, List<String> out) {
		if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}

	static List<EditText> edits(View view, List<EditText> out) {
		if (view instanceof EditText) out.add((EditText) view);
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) edits(((ViewGroup) view).getChildAt(i), out);
		return out;
	}

	/** Answers the ACTION_OPEN_DOCUMENT request with a file holding text. */
	void pick(String name, String text) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	/** Taps the map where a point easting/northing metres from the survey origin (UTM 47N) is shown. */
	void tap(double east, double north) throws Exception {
		SurveyGeometry.Vertex at = MyanmarDatum.utmGridToWgs84(47, false, 500000 + east, 1850000 + north);
		ObservationMap.Viewport view = activity.map.viewport();
		float scale = activity.map.exportTileScale();
		float x = (float) (activity.map.getWidth() / 2.0 + (MapCoordinates.x(at.x, view.zoom) - view.x) * scale), y = (float) (activity.map.getHeight() / 2.0 + (MapCoordinates.y(at.y, view.zoom) - view.y) * scale);
		long now = SystemClock.uptimeMillis();
		activity.map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static SurveyRecord sample(String id, double lon, double lat) {
		SurveyRecord record = new SurveyRecord();
		record.mining = Mining.SAMPLE; record.site = id; record.longitude = lon; record.latitude = lat; record.savedTime = System.currentTimeMillis();
		return record;
	}

	/** J23: an IDW CSV column and an assay group joined to saved samples each become an overlay with its range. */
	@Test public void idwCsvAndAssaysGiveOverlaysWithTheirRange() throws Exception {
		SurveyStore store = new SurveyStore(RuntimeEnvironment.getApplication());
		store.save(sample("A1", 96.10, 16.80));
		store.save(sample("A2", 96.11, 16.80));
		store.save(sample("A3", 96.105, 16.81));
		start();
		click(activity.getWindow().getDecorView(), "IDW");
		View idw = dialog();
		click(idw, "Open IDW CSV…");
		pick("idw.csv", "sample_id,latitude,longitude,au_ppm\nS1,16.80,96.10,1\nS2,16.80,96.11,5\nS3,16.81,96.10,3\nS4,16.81,96.11,9\nS5,16.805,96.105,<0.5\n");
		assertEquals("1 result columns.", status(idw, "1 result"));
		click(idw, "Generate");
		String legend = status(idw, "au_ppm\n");
		assertTrue(legend, legend.endsWith("Min 1.00 · max 9.00 · 4 samples · 1 omitted"));
		assertTrue(legend, legend.contains("■ 1.00 – 2.33\n"));

		click(idw, "Open assay CSV…");
		pick("assays.csv", "sample_id,element,value,unit\nA1,Au,0.5,ppm\nA2,Au,1.5,ppm\nA3,Au,2.5,ppm\nA1,Cu,120,ppm\n");
		assertEquals("4 assays in 2 groups, 3 project samples.", status(idw, "4 assays"));
		click(idw, "Generate");
		assertTrue(status(idw, "AU (ppm)\n").endsWith("Min 0.50 · max 2.50 · 3 samples · 0 omitted"));
	}

	/** A survey CSV without northing is refused with its reason. */
	@Test public void incompleteSurveyIsRefused() throws Exception {
		start();
		click(activity.getWindow().getDecorView(), "Surface");
		click(dialog(), "Open survey CSV…");
		pick("survey.csv", "point_id,easting,elevation\nP1,500000,100\n");
		assertEquals("Use point_id,easting,northing,elevation or point_id,latitude,longitude,elevation.", ShadowToast.getTextOfLatestToast());
	}

	/** J24: a five-point survey on a plane rising 1 m per 10 m east gives its TIN, contours, cut volume and a section. */
	@Test public void surveyGivesTinContoursCutFillAndSections() throws Exception {
		start();
		click(activity.getWindow().getDecorView(), "Surface");
		View loader = dialog();
		click(loader, "Open survey CSV…");
		pick("survey.csv", "point_id,easting,northing,elevation\nP1,500000,1850000,100\nP2,500200,1850000,120\nP3,500200,1850200,120\nP4,500000,1850200,100\nP5,500100,1850100,110\n");
		assertEquals("5 survey points · WGS 84 / UTM 47N · elevation 100.00 – 120.00 m", status(loader, "5 survey"));
		click(loader, "Surface tools…");
		click(dialog(), "Draw boundary");
		SurveyGeometry.Vertex middle = MyanmarDatum.utmGridToWgs84(47, false, 500100, 1850100);
		activity.map.setViewport(new ObservationMap.Viewport(MapCoordinates.x(middle.x, 18), MapCoordinates.y(middle.y, 18), 18));
		tap(-50, -50); tap(250, -50); tap(250, 250); tap(-50, 250);
		click(activity.getWindow().getDecorView(), "Done");
		View tools = dialog();
		click(tools, "TIN");
		assertEquals("4 TIN triangles in the boundary.", status(tools, "4 TIN"));
		List<EditText> fields = edits(tools, new ArrayList<>());
		fields.get(0).setText("3");
		click(tools, "Contours");
		assertEquals("18 contour segments in the boundary.", status(tools, "18 contour"));
		fields.get(1).setText("100");
		click(tools, "Cut/fill");
		assertTrue(status(tools, "Design elevation:").contains("Cut: 400,000.00 m³ · Fill: 0.00 m³"));

		click(tools, "Sections");
		tap(10, 100); tap(195, 100);
		click(activity.getWindow().getDecorView(), "Done");
		AlertDialog sections = ShadowAlertDialog.getLatestAlertDialog();
		sections.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("20 profile stations · 1 survey points within the offset at 1 stations.", status(tools, "20 profile"));
	}
}
