package mm.geomap.fieldcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	SurveyStore store;
	MainActivity activity;
	String photo;

	@Before public void records() throws Exception {
		store = new SurveyStore(RuntimeEnvironment.getApplication());
		store.preparePhotos();
		photo = UUID.randomUUID() + ".jpg";
		try (OutputStream out = new FileOutputStream(store.photo(photo))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	static SurveyRecord point(String site, double lon, double lat) {
		SurveyRecord record = new SurveyRecord();
		record.site = site; record.longitude = lon; record.latitude = lat; record.savedTime = System.currentTimeMillis();
		return record;
	}

	static SurveyRecord polygon(String site, double lon, double lat, double size) {
		SurveyRecord record = point(site, lon, lat);
		record.sketch = new SurveyGeometry(SurveyGeometry.Type.POLYGON);
		double[][] corners = {{0, 0}, {size, 0}, {size, size}, {0, size}};
		for (double[] corner : corners) record.sketch.append(new SurveyGeometry.Vertex(lon + corner[0], lat + corner[1]));
		return record;
	}

	MainActivity start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.map.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		activity.map.layout(0, 0, 600, 400);
		return activity;
	}

	static void idle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity.WORK.submit(() -> {}).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean click(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) { view.performClick(); return true; }
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	/** Clicks the tool and then the entry of the dialog it shows. */
	void choose(String tool, String entry) throws Exception {
		assertTrue(tool, click(activity.getWindow().getDecorView(), tool));
		assertTrue(entry, click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), entry));
		idle();
	}

	/** Answers the ACTION_CREATE_DOCUMENT request with a new file and waits for the writer. */
	File saved(String expectedName) throws Exception {
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(ShadowToast.getTextOfLatestToast(), next);
		Intent request = next.intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
		assertEquals(expectedName, request.getStringExtra(Intent.EXTRA_TITLE));
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out-" + expectedName);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
		return file;
	}

	static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) { for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) names.add(entry.getName()); }
		return names;
	}

	static int rows(SQLiteDatabase db, String table) {
		try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) { cursor.moveToFirst(); return cursor.getInt(0); }
	}

	/** J11: two saved records go out in each of the six formats, and each file reads back. */
	@Test public void everyFormatWritesTheSavedRecords() throws Exception {
		SurveyRecord well = point("Well 4", 96.15, 16.8);
		well.photos.add(photo);
		store.save(well);
		store.save(polygon("Pond", 96.16, 16.81, 0.001));
		start();

		choose("Export", "CSV");
		String[] lines = new String(Files.readAllBytes(saved("observations.csv").toPath()), StandardCharsets.UTF_8).split("\r\n");
		assertEquals(3, lines.length);
		assertTrue(lines[1].contains("\"Pond\"") && lines[1].contains("POLYGON ((96.16 16.81"));
		assertTrue(lines[2].contains("\"Well 4\"") && lines[2].contains("photos/" + photo));

		choose("Export", "GeoJSON");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved("observations.geojson").toPath()), StandardCharsets.UTF_8));
		assertEquals(2, json.getJSONArray("features").length());
		assertEquals("Polygon", json.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getString("type"));

		choose("Export", "ZIP with photos");
		assertEquals(List.of("observations.csv", "observations.geojson", "photos/" + photo), entries(saved("observations.zip")));

		choose("Export", "GeoPackage");
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(saved("observations.gpkg").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			assertEquals(1, rows(db, "points"));
			assertEquals(1, rows(db, "polygons"));
			assertEquals(2, rows(db, "gpkg_contents"));
		}

		choose("Export", "Shapefile (ZIP)");
		List<String> parts = entries(saved("observations-shapefile.zip"));
		assertTrue(parts.toString(), parts.containsAll(List.of("points.shp", "points.shx", "points.dbf", "polygons.shp", "polygons.shx", "polygons.dbf")));

		choose("Export", "KMZ");
		assertEquals(List.of("doc.kml", "photos/" + photo), entries(saved("observations.kmz")));
	}

	/** "Current project only" narrows the records. */
	@Test public void currentProjectOnlyNarrowsTheRecords() throws Exception {
		store.save(point("Culvert", 96.1, 16.7));
		SurveyRecord gate = point("Gate", 96.2, 16.9);
		gate.projectId = "north";
		store.save(gate);
		start();
		RuntimeEnvironment.getApplication().getSharedPreferences("projects", 0).edit().putString("current", "north").commit();
		choose("Export", "CSV");
		String[] lines = new String(Files.readAllBytes(saved("observations.csv").toPath()), StandardCharsets.UTF_8).split("\r\n");
		assertEquals(2, lines.length);
		assertTrue(lines[1].contains("\"Gate\""));
	}

	static int pages(File pdf) throws Exception {
		String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-"));
		Matcher count = Pattern.compile("/Type\\s*/Pages\\b[^>]*/Count\\s+(\\d+)").matcher(text);
		assertTrue(count.find());
		return Integer.parseInt(count.group(1));
	}

	static int[] size(File png) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(png.getPath(), bounds);
		assertEquals("image/png", bounds.outMimeType);
		return new int[]{bounds.outWidth, bounds.outHeight};
	}

	static <T> List<T> views(View view, Class<T> type, List<T> out) {
		if (type.isInstance(view)) out.add(type.cast(view));
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, out);
		return out;
	}

	/** J12: each report and image is written with its page count or pixel size. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void reportsAndImagesHaveTheirPagesAndSizes() throws Exception {
		SurveyRecord pothole = point("Pothole 7", 96.15, 16.8);
		pothole.inspectionStatus = SurveyRecord.InspectionStatus.OPEN;
		pothole.photos.add(photo);
		store.save(pothole);
		SurveyRecord drain = point("Drain 2", 96.151, 16.801);
		drain.inspectionStatus = SurveyRecord.InspectionStatus.RESOLVED;
		store.save(drain);
		SurveyRecord parcel = polygon("Lot 12", 96.152, 16.802, 0.0005);
		parcel.mining = Mining.PARCEL;
		parcel.miningDetails.put(ParcelDetails.PRICE_TYPE, "Asking").put(ParcelDetails.PRICE, "50000000");
		store.save(parcel);
		start();

		choose("Export", "Site inspection report (PDF)");
		// Cover, one page per inspection and one page for the pothole's photo.
		assertEquals(4, pages(saved("site-inspection-report.pdf")));

		choose("Export", "Parcels (KMZ)");
		try (ZipFile kmz = new ZipFile(saved("parcels.kmz"))) {
			String kml = new String(kmz.getInputStream(kmz.getEntry("doc.kml")).readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(1, kml.split("<Placemark>", -1).length - 1);
			assertTrue(kml.contains("<name>Lot 12</name>"));
		}

		choose("Export", "Parcel report (PDF)…");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(1, pages(saved("parcel-report.pdf")));

		for (String kind : new String[]{"PNG", "PDF"}) {
			choose("Export", "Site plan (PNG or PDF)…");
			View plan = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
			Spinner boundary = views(plan, Spinner.class, new ArrayList<>()).get(0);
			boundary.setSelection(1);
			assertEquals("Lot 12", boundary.getSelectedItem());
			click(plan, "Save " + kind);
			idle();
			File sheet = saved("site-plan." + kind.toLowerCase());
			if (kind.equals("PNG")) assertEquals(List.of(1240, 1754), List.of(size(sheet)[0], size(sheet)[1]));
			else assertEquals(1, pages(sheet));
		}

		choose("Export", "Map image (PNG)…");
		AlertDialog layout = ShadowAlertDialog.getLatestAlertDialog();
		List<EditText> fields = views(layout.getWindow().getDecorView(), EditText.class, new ArrayList<>());
		fields.get(1).setText("Survey area");
		fields.get(3).setText("60");
		fields.get(5).setText("20");
		views(layout.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0).setSelection(1);
		views(layout.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(1).setSelection(1);
		layout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		int[] image = size(saved("map.png"));
		assertEquals(600, image[0]);
		assertEquals(480, image[1]);
	}
}
