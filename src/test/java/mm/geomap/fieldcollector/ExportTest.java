/*
 * Tests the map screen's Export tool. Records are saved into SurveyStore, the activity starts with
 * location permissions, a format is picked from the Export dialog, the create-document request is
 * answered with a local file, and that file is read back. Setup starts the stub server and writes
 * one JPEG under a random name into the store's photo folder for records to reference. Helpers
 * build square polygon records, list ZIP entries, count SQLite rows, read a PDF's page count, read
 * PNG bounds and take a colour's hue.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.answerDocumentRequest;
import static mm.geomap.fieldcollector.Screen.clickText;
import static mm.geomap.fieldcollector.Screen.clickTool;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.grantLocationPermissions;
import static mm.geomap.fieldcollector.Screen.latestDialogView;
import static mm.geomap.fieldcollector.Screen.observation;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.views;
import static mm.geomap.fieldcollector.Screen.waitForWork;
import static mm.geomap.fieldcollector.Screen.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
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
		stubs.StubServer.start();
		store = new SurveyStore(RuntimeEnvironment.getApplication());
		// preparePhotos is called before store.photo resolves the file that the JPEG is written
		// to.
		store.preparePhotos();
		photo = UUID.randomUUID() + ".jpg";
		writeJpeg(store.photo(photo));
	}

	static SurveyRecord polygon(String site, double lon, double lat, double size) {
		// observation takes latitude first, while this helper takes longitude first, so the
		// arguments are swapped here.
		SurveyRecord record = observation(site, lat, lon);
		record.sketch = new SurveyGeometry(SurveyGeometry.Type.POLYGON);
		// Corners run counter-clockwise from the south-west, with no closing repeat. For example,
		// lon 96.16, lat 16.81 and size 0.001 give a square from 96.16 to 96.161 by 16.81 to
		// 16.811.
		double[][] corners = {{0, 0}, {size, 0}, {size, size}, {0, size}};
		for (double[] corner : corners) record.sketch.append(new SurveyGeometry.Vertex(lon + corner[0], lat + corner[1]));
		return record;
	}

	MainActivity start() {
		grantLocationPermissions();
		// Keeps the activity in the field so choose and saved can reach it.
		return activity = startMainActivity(600, 400);
	}

	/** Clicks the tool and then the entry of the dialog it shows. */
	void choose(String tool, String entry) {
		clickTool(activity, tool);
		// clickText searches the newest dialog's view, so the tool's dialog must be the latest one
		// shown.
		clickText(latestDialogView(), entry);
	}

	/** Answers the ACTION_CREATE_DOCUMENT request with a new file and waits for the writer. */
	File saved(String expectedName) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out-" + expectedName);
		// The request must be ACTION_CREATE_DOCUMENT with the expected title. The answer file is
		// named "out-" plus that title in the files directory, and the export must end with the
		// "Saved." toast.
		Intent request = answerDocumentRequest(activity, file);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
		assertEquals(expectedName, request.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
		return file;
	}

	static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<>();
		// Entries are read in stored order, so list equality also fixes their order.
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) { for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) names.add(entry.getName()); }
		return names;
	}

	static int rows(SQLiteDatabase db, String table) {
		// COUNT(*) returns a single row, and the count is read from its first column.
		try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) { cursor.moveToFirst(); return cursor.getInt(0); }
	}

	/** J11: two saved records go out in each of the six formats, and each file reads back. */
	@Test public void everyFormatWritesTheSavedRecords() throws Exception {
		SurveyRecord well = observation("Well 4", 16.8, 96.15);
		well.photos.add(photo);
		store.save(well);
		store.save(polygon("Pond", 96.16, 16.81, 0.001));
		start();

		choose("Export", "CSV");
		// Lines end in CRLF: a header plus one line per record gives 3, with Pond on the first
		// data line and Well 4 on the second.
		String[] lines = new String(Files.readAllBytes(saved("observations.csv").toPath()), StandardCharsets.UTF_8).split("\r\n");
		assertEquals(3, lines.length);
		assertTrue(lines[1].contains("\"Pond\"") && lines[1].contains("POLYGON ((96.16 16.81"));
		assertTrue(lines[2].contains("\"Well 4\"") && lines[2].contains("photos/" + photo));

		choose("Export", "GeoJSON");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved("observations.geojson").toPath()), StandardCharsets.UTF_8));
		assertEquals(2, json.getJSONArray("features").length());
		// The first feature is the polygon, in the same order as the CSV.
		assertEquals("Polygon", json.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getString("type"));

		choose("Export", "ZIP with photos");
		// The ZIP holds both text exports followed by the referenced photo under photos/.
		assertEquals(List.of("observations.csv", "observations.geojson", "photos/" + photo), entries(saved("observations.zip")));

		choose("Export", "GeoPackage");
		// Opened read-only. The point record goes into points and the polygon into polygons, and
		// gpkg_contents lists both tables.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(saved("observations.gpkg").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			assertEquals(1, rows(db, "points"));
			assertEquals(1, rows(db, "polygons"));
			assertEquals(2, rows(db, "gpkg_contents"));
		}

		choose("Export", "Shapefile (ZIP)");
		List<String> parts = entries(saved("observations-shapefile.zip"));
		// containsAll lets the archive hold other entries too; only these six files are required.
		assertTrue(parts.toString(), parts.containsAll(List.of("points.shp", "points.shx", "points.dbf", "polygons.shp", "polygons.shx", "polygons.dbf")));

		choose("Export", "KMZ");
		assertEquals(List.of("doc.kml", "photos/" + photo), entries(saved("observations.kmz")));
	}

	/** Exports without anything to write show the reason and ask for no document; "Current project only" narrows the records. */
	@Test public void emptyExportsReportWhyAndWriteNothing() throws Exception {
		store.save(observation("Culvert", 16.7, 96.1));
		SurveyRecord gate = observation("Gate", 16.9, 96.2);
		gate.projectId = "north";
		store.save(gate);
		// The current project is set in the "projects" preferences before start; "south" matches
		// neither record, so the CSV export has nothing to write.
		RuntimeEnvironment.getApplication().getSharedPreferences("projects", 0).edit().putString("current", "south").commit();
		start();
		choose("Export", "CSV");
		assertEquals("The current project has no saved observations.", ShadowToast.getTextOfLatestToast());
		// No document request was started, so no file was written.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// Switching to "north" without restarting; the next CSV must then hold only Gate.
		RuntimeEnvironment.getApplication().getSharedPreferences("projects", 0).edit().putString("current", "north").commit();
		choose("Export", "CSV");
		String[] lines = new String(Files.readAllBytes(saved("observations.csv").toPath()), StandardCharsets.UTF_8).split("\r\n");
		assertEquals(2, lines.length);
		assertTrue(lines[1].contains("\"Gate\""));

		choose("Export", "Site inspection report (PDF)");
		// No record has an inspection status and none is a parcel, so both exports stop with a
		// toast and start no request.
		assertEquals("No saved record has an inspection status.", ShadowToast.getTextOfLatestToast());
		choose("Export", "Parcels (KMZ)");
		assertEquals("No parcel polygon to export.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	static int pages(File pdf) throws Exception {
		// ISO-8859-1 maps each byte to one char, so binary streams cannot break the text search.
		String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-"));
		// Finds the Pages object's /Count, e.g. "/Type /Pages /Kids [...] /Count 4" gives 4; [^>]*
		// keeps the match inside one dictionary.
		Matcher count = Pattern.compile("/Type\\s*/Pages\\b[^>]*/Count\\s+(\\d+)").matcher(text);
		assertTrue(count.find());
		return Integer.parseInt(count.group(1));
	}

	static int[] size(File png) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the header, giving the size and MIME type without decoding
		// pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(png.getPath(), bounds);
		assertEquals("image/png", bounds.outMimeType);
		return new int[]{bounds.outWidth, bounds.outHeight};
	}

	private static float hue(int color) {
		float[] hsv = new float[3];
		// Returns the first HSV component, a hue from 0 to 360 degrees.
		Color.colorToHSV(color, hsv);
		return hsv[0];
	}

	/** J12: each report and image is written with its page count or pixel size; the site plan's map carries the street basemap. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void reportsAndImagesHaveTheirPagesAndSizes() throws Exception {
		SurveyRecord pothole = observation("Pothole 7", 16.8, 96.15);
		pothole.inspectionStatus = SurveyRecord.InspectionStatus.OPEN;
		pothole.photos.add(photo);
		store.save(pothole);
		SurveyRecord drain = observation("Drain 2", 16.801, 96.151);
		drain.inspectionStatus = SurveyRecord.InspectionStatus.RESOLVED;
		store.save(drain);
		SurveyRecord parcel = polygon("Lot 12", 96.152, 16.802, 0.0005);
		parcel.mining = Mining.PARCEL;
		// A parcel with a price type and a price, so the parcel exports have exactly one polygon
		// to write.
		parcel.miningDetails.put(ParcelDetails.PRICE_TYPE, "Asking").put(ParcelDetails.PRICE, "50000000");
		store.save(parcel);
		start();

		choose("Export", "Site inspection report (PDF)");
		// Cover, one page per inspection and one page for the pothole's photo.
		assertEquals(4, pages(saved("site-inspection-report.pdf")));

		choose("Export", "Parcels (KMZ)");
		try (ZipFile kmz = new ZipFile(saved("parcels.kmz"))) {
			String kml = new String(kmz.getInputStream(kmz.getEntry("doc.kml")).readAllBytes(), StandardCharsets.UTF_8);
			// Splitting with limit -1 keeps trailing parts, so the part count minus one is the
			// number of Placemark openings, here exactly 1.
			assertEquals(1, kml.split("<Placemark>", -1).length - 1);
			assertTrue(kml.contains("<name>Lot 12</name>"));
		}

		choose("Export", "Parcel report (PDF)…");
		// Picks the first parcel in the chooser; waitForWork lets the PDF render before saved
		// answers the request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForWork();
		assertEquals(1, pages(saved("parcel-report.pdf")));

		for (String kind : new String[]{"PNG", "PDF"}) {
			choose("Export", "Site plan (PNG or PDF)…");
			View plan = latestDialogView();
			Spinner boundary = views(plan, Spinner.class).get(0);
			boundary.setSelection(1);
			// Entry 1 of the boundary spinner must be Lot 12.
			assertEquals("Lot 12", boundary.getSelectedItem());
			clickText(plan, "Save " + kind);
			File sheet = saved("site-plan." + kind.toLowerCase());
			if (kind.equals("PNG")) {
				// A PNG sheet of 1240 × 1754 pixels.
				assertEquals(List.of(1240, 1754), List.of(size(sheet)[0], size(sheet)[1]));
				// The plan's map (1120 × 984 px from 60, 270) shows the street tiles to its corners, and no "Loading" caption.
				float street;
				// Pixel 128,128 of a street tile gives the reference hue. The plan map spans x 60
				// to 1179 and y 270 to 1253, and each sample point sits 2 px inside a corner, e.g.
				// 1177 and 1251; each must be within 2 degrees of that hue.
				try (InputStream in = new URL("https://tile.openstreetmap.org/1/0/0.png").openStream()) { street = hue(BitmapFactory.decodeStream(in).getPixel(128, 128)); }
				Bitmap image = BitmapFactory.decodeFile(sheet.getPath());
				for (int[] at : new int[][] {{62, 272}, {1177, 272}, {62, 1251}, {1177, 1251}}) assertEquals(street, hue(image.getPixel(at[0], at[1])), 2);
			}
			else assertEquals(1, pages(sheet));
		}

		choose("Export", "Map image (PNG)…");
		AlertDialog layout = ShadowAlertDialog.getLatestAlertDialog();
		List<EditText> fields = views(decor(layout), EditText.class);
		fields.get(1).setText("Survey area");
		// Fields and spinners are chosen only by position: field 1 gets "Survey area", fields 3
		// and 5 get 60 and 20, and both spinners move to entry 1.
		fields.get(3).setText("60");
		fields.get(5).setText("20");
		views(decor(layout), Spinner.class).get(0).setSelection(1);
		views(decor(layout), Spinner.class).get(1).setSelection(1);
		layout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForWork();
		int[] image = size(saved("map.png"));
		// The saved image must be 600 pixels wide and 480 high with these settings.
		assertEquals(600, image[0]);
		assertEquals(480, image[1]);
	}
}
