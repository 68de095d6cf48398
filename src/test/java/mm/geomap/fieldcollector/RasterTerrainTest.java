/*
 * Exercises the raster tools through the activity's menus and dialogs against GeoTIFFs it builds
 * in memory. Class rasters are imported as a layer and a basemap, recoloured by the class editor
 * and counted inside an AOI file. The editor's preset, DBF names and saved style are covered too.
 * A float DEM sampled from the terrain function in ElevationStubs drives the DEM modes, the 3D
 * view and line profiles. The profiles are checked row by row against that same function. A stub
 * server started before each test serves the online profile.
 */
package mm.geomap.fieldcollector;

import static java.nio.charset.StandardCharsets.UTF_8;
import static mm.geomap.fieldcollector.Screen.answerDocumentRequest;
import static mm.geomap.fieldcollector.Screen.clickTool;
import static mm.geomap.fieldcollector.Screen.clickViewShowing;
import static mm.geomap.fieldcollector.Screen.confirmLatestDialog;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.idleMainLooper;
import static mm.geomap.fieldcollector.Screen.latestDialogView;
import static mm.geomap.fieldcollector.Screen.openMenuEntry;
import static mm.geomap.fieldcollector.Screen.readFile;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.views;
import static mm.geomap.fieldcollector.Screen.viewsShowing;
import static mm.geomap.fieldcollector.Screen.waitForWork;
import static mm.geomap.fieldcollector.Screen.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ElevationStubs;

/** J17 GeoTIFF layers and basemap, J18 DEM modes, J19 3D terrain and J20 elevation profiles, driven through the tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RasterTerrainTest {
	/**
	 * Runs before every test, so the online profile request has a server to reach.
	 */
	@Before public void server() { stubs.StubServer.start(); }

	/** J17: a class raster imports as a layer and as the basemap; a class edit recolours the drawn cells; AOI statistics count the cells of a file AOI. */
	@Test public void classRasterImportsEditsAndCountsAoiCells() throws Exception {
		MainActivity activity = startMainActivity(800, 800);
		// 20 × 10 cells of 0.001°: class 1 in the west half, class 2 in the east half.
		byte[] codes = new byte[200];
		// Index i % 20 is the column of a 20-wide row, so columns 0–9 hold 1 and columns 10–19
		// hold 2.
		for (int i = 0; i < codes.length; i++) codes[i] = (byte) (i % 20 < 10 ? 1 : 2);
		// The raster is 8-bit unsigned, one band, 20 × 10 cells from 96.0 E, 17.0 N, so it spans
		// 96.0–96.02 E and 16.99–17.0 N.
		File classes = tiff("forest.tif", 20, 10, 8, 1, codes, 96.0, 17.0, 0.001);
		geoTiff(activity, "Import as layer…");
		answerDocumentRequest(activity, classes);
		assertEquals(1, activity.layers.size());
		GeoReference.Preview raster = activity.layers.get(0).raster;
		assertNotNull(raster.original);
		// Sampling at 0.4 and 0.6 of the width hits the west and east halves; before any edit the
		// classes draw as these two colours.
		assertEquals(0xff010101, drawn(activity, 0.4f, 0xff010101));
		assertEquals(0xff020202, drawn(activity, 0.6f, 0xff020202));

		AlertDialog editor = clickViewShowing(geoTiff(activity, null), "Classes…", 0);
		List<EditText> fields = views(decor(editor), EditText.class);
		fields.get(0).setText("Teak"); fields.get(1).setText("#FF0000");
		editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(editor.isShowing());
		// One Apply raises the classes' revision from 0 to 1.
		assertEquals(1, raster.classes.revision);
		// Column 1 lies in the class-1 half, so the rebuilt bitmap must now be red there.
		assertEquals(0xffff0000, raster.bitmap.getPixel(1, raster.bitmap.getHeight() / 2));
		assertEquals(0xffff0000, drawn(activity, 0.4f, 0xffff0000));
		assertEquals(0xff020202, drawn(activity, 0.6f, 0xff020202));

		geoTiff(activity, "Import as basemap…");
		answerDocumentRequest(activity, classes);
		assertEquals(ObservationMap.Basemap.GEOTIFF, activity.map.basemap());
		View tool = geoTiff(activity, null);
		// With the raster now both a layer and the basemap, the tool shows one AOI statistics
		// entry for each.
		assertEquals(2, viewsShowing(tool, "AOI statistics…").size());
		clickViewShowing(tool, "AOI statistics…", 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The AOI spans 96.0–96.005 E and 16.99–17.0 N, which covers 5 columns × 10 rows = 50
		// cells, all class 1, now labelled Teak.
		answerDocumentRequest(activity, writeFile("aoi.geojson", "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Polygon\","
				+ "\"coordinates\":[[[96.0,17.0],[96.005,17.0],[96.005,16.99],[96.0,16.99],[96.0,17.0]]]}}]}"));
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(report).getMessage().toString().contains("Valid cells: 50 · NoData: 0\n"));
		assertTrue(shadowOf(report).getMessage().toString().contains("Teak [1]: 50 cells"));
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "aoi.csv");
		answerDocumentRequest(activity, csv);
		// The CSV starts with its header, then class 1's row with the label quoted and the 50-cell
		// count.
		assertTrue(readFile(csv).startsWith("value,label,cells,area_m2,percent_valid_area\n1,\"Teak\",50,"));
	}

	/** The class editor's forest preset, DBF class names and a saved style loaded back; only Apply changes the raster's classes. */
	@Test public void classEditorPresetDbfAndStyle() throws Exception {
		MainActivity activity = startMainActivity(800, 800);
		geoTiff(activity, "Import as layer…");
		// A 2 × 1 raster with one cell each of class 1 and class 2 gives the editor exactly two
		// classes.
		answerDocumentRequest(activity, tiff("forest.tif", 2, 1, 8, 1, new byte[] {1, 2}, 96.0, 17.0, 0.001));
		RasterClasses live = activity.layers.get(0).raster.classes;
		AlertDialog editor = clickViewShowing(decor(clickViewShowing(geoTiff(activity, null), "Classes…", 0)), "Forest preset", 0);
		assertEquals("Closed Forest", views(decor(editor), EditText.class).get(0).getText().toString());
		// The preset only fills the editor; the raster's live classes keep their default label
		// until Apply.
		assertEquals("Value 1", live.labels[1]);
		editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("Closed Forest", "Open Forest"), Arrays.asList(live.labels[1], live.labels[2]));

		// A dBase table: 32-byte header plus two 32-byte field descriptors plus the 0x0D
		// terminator gives 97 bytes. Each record is 26 bytes: a deletion flag, a 5-wide VALUE and
		// a 20-wide CLASS_NAME.
		ByteBuffer dbf = ByteBuffer.allocate(97 + 2 * 26).order(ByteOrder.LITTLE_ENDIAN);
		// The version byte comes first, then the record count of 2 at offset 4, then the header
		// and record lengths.
		dbf.put((byte) 3).position(4); dbf.putInt(2).putShort((short) 97).putShort((short) 26).position(32);
		// Each descriptor puts its name at its start, its type 11 bytes in and its width 16 bytes
		// in: 32/43/48 for VALUE and 64/75/80 for CLASS_NAME.
		dbf.put("VALUE".getBytes(UTF_8)).position(43); dbf.put((byte) 'N').position(48); dbf.put((byte) 5).position(64);
		dbf.put("CLASS_NAME".getBytes(UTF_8)).position(75); dbf.put((byte) 'C').position(80); dbf.put((byte) 20).position(96);
		// Each record's six leading characters are the blank deletion flag plus the value
		// right-aligned in 5, then the name padded to 20.
		dbf.put((byte) 0x0D).put(String.format("     1%-20s     2%-20s", "Teak", "Bamboo").getBytes(UTF_8));
		File table = new File(RuntimeEnvironment.getApplication().getCacheDir(), "classes.dbf");
		Files.write(table.toPath(), dbf.array());
		clickViewShowing(decor(clickViewShowing(geoTiff(activity, null), "Classes…", 0)), "Class names from DBF…", 0);
		answerDocumentRequest(activity, table);
		editor = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Teak", views(decor(editor), EditText.class).get(0).getText().toString());
		clickViewShowing(decor(editor), "Save style…", 0);
		File style = new File(RuntimeEnvironment.getApplication().getCacheDir(), "style.json");
		answerDocumentRequest(activity, style);
		// Dismissing after saving the style discards the DBF names, so the live labels still hold
		// the preset.
		editor.dismiss();
		assertEquals("Closed Forest", live.labels[1]);

		clickViewShowing(decor(clickViewShowing(geoTiff(activity, null), "Classes…", 0)), "Load style…", 0);
		answerDocumentRequest(activity, style);
		// Loading a style only fills the editor, and Apply is what moves its labels, DBF
		// attributes and colours into the live classes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("Teak", "Bamboo"), Arrays.asList(live.labels[1], live.labels[2]));
		assertEquals("Bamboo", live.attributes.get(2).get("CLASS_NAME"));
		assertEquals(0xff000000 | -10113707, live.colors[2]);
	}

	/** A file that is no TIFF is refused with the reader's message and adds no layer. */
	@Test public void notATiffIsRefused() throws Exception {
		MainActivity activity = startMainActivity(800, 800);
		geoTiff(activity, "Import as layer…");
		answerDocumentRequest(activity, writeFile("notes.tif", "not a raster"));
		assertEquals("Choose a GeoTIFF file.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.layers.isEmpty());
	}

	/** J18: each of the six modes puts its own rendering on the map; a bad azimuth shows the render's message. */
	@Test public void demModesRenderAndBadAzimuthIsRefused() throws Exception {
		MainActivity activity = startMainActivity(800, 800);
		View dialog = importDem(activity);
		// A single line of the dialog must report the imported 120-column DEM.
		assertEquals(1, viewsShowing(dialog, "DEM 120 × ").size());
		List<Bitmap> rendered = new ArrayList<>();
		for (DemMap.Mode mode : DemMap.Mode.values()) {
			clickViewShowing(dialog, mode.title, 0);
			Bitmap overlay = overlay(activity.map);
			assertEquals(120, overlay.getWidth());
			// The centre cell of the 120 × 80 overlay must be fully opaque in every mode.
			assertEquals(0xff, overlay.getPixel(60, 40) >>> 24);
			// Each mode's overlay is compared with all the earlier ones, so any two modes that
			// render alike fail with the mode's title.
			for (Bitmap other : rendered) assertFalse(mode.title, overlay.sameAs(other));
			// The 45–90° legend entry is shown only for slope.
			assertEquals(mode == DemMap.Mode.SLOPE ? 1 : 0, viewsShowing(dialog, "45–90°").size());
			rendered.add(overlay);
		}
		// The first text field holds the sun azimuth, and 400 is outside 0–360.
		views(dialog, EditText.class).get(0).setText("400");
		clickViewShowing(dialog, "Hillshade", 0);
		assertEquals("Sun azimuth must be 0–360° and altitude 0–90°.", ShadowToast.getTextOfLatestToast());
		clickViewShowing(dialog, "Clear overlay", 0);
		// Clearing sets the map's overlay field back to null.
		assertEquals(null, overlay(activity.map));
	}

	/** J19: without a DEM the view is flat; with one the 3D view carries the DEM heights of the view. */
	@Test public void terrainOfTheViewUsesTheDem() throws Exception {
		MainActivity activity = startMainActivity(800, 800);
		clickTool(activity, "3D");
		assertEquals(1, viewsShowing(latestDialogView(), "Flat surface · Import a GeoTIFF DEM for terrain heights.").size());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		importDem(activity);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The DEM spans 96.0–96.06 E and 16.96–17.0 N, so a zoom-15 view at 96.03 E, 16.98 N lies
		// inside it.
		activity.map.setViewport(new ObservationMap.Viewport(MapCoordinates.x(96.03, 15), MapCoordinates.y(16.98, 15), 15));
		View terrain = decor(clickViewShowing(decor(activity), "3D", 0));
		assertTrue(views(terrain, TextView.class).stream().anyMatch(view -> view.getText().toString().startsWith("DEM terrain · ")));
		assertEquals(1, views(terrain, HomeTerrainView.class).size());
		// The view must still have a laid-out Reset button after the ×3 and Reset clicks.
		clickViewShowing(terrain, "×3", 0); clickViewShowing(terrain, "Reset", 0);
		assertTrue(Screen.findButton(terrain, "Reset").getWidth() > 0);
	}

	/** J20: one saved line profiled online (no DEM yet), then from the DEM; both follow the terrain. */
	@Test public void lineProfilesFromDemAndOnline() throws Exception {
		SurveyRecord line = new SurveyRecord();
		line.site = "Ridge"; line.savedTime = System.currentTimeMillis();
		line.sketch = new SurveyGeometry(SurveyGeometry.Type.LINE);
		// The line runs from 96.01 E, 16.97 N to 96.05 E, 16.99 N, inside the DEM imported later.
		line.sketch.append(new SurveyGeometry.Vertex(96.01, 16.97)); line.sketch.append(new SurveyGeometry.Vertex(96.05, 16.99));
		new SurveyStore(RuntimeEnvironment.getApplication()).save(line);
		MainActivity activity = startMainActivity(800, 800);
		profile(activity);
		// Before the DEM is imported, the profile goes online; the confirmation is accepted and
		// 100 rows are expected.
		confirmLatestDialog();
		assertEquals(100, checkCsv(activity, "online.csv"));

		importDem(activity);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		profile(activity);
		// A 4.8 km line: a DEM sample about every 30 m, all covered.
		String summary = views(latestDialogView(), TextView.class).stream().map(view -> view.getText().toString()).filter(text -> text.startsWith("DEM · ")).findFirst().get();
		int samples = checkCsv(activity, "dem.csv");
		// About 4800 m at roughly 30 m per sample gives about 160 samples, hence the 150 floor.
		// Every sample must have an elevation.
		assertTrue(summary, samples > 150 && summary.startsWith("DEM · " + samples + " of " + samples + " samples with elevation\nMin "));
	}

	/** Exports the shown profile as CSV and checks each elevation against the stand-in's terrain; returns the row count. */
	private static int checkCsv(MainActivity activity, String name) throws Exception {
		// The positive button starts the CSV export, and the document request that follows is
		// answered with a cache file.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		answerDocumentRequest(activity, csv);
		List<String> rows = Files.readAllLines(csv.toPath(), UTF_8);
		// The header row starts with a UTF-8 byte order mark.
		assertEquals("\uFEFFline_id,line_site,distance_m,longitude,latitude,elevation_m", rows.get(0));
		for (String row : rows.subList(1, rows.size())) {
			String[] cell = row.split(",");
			// Columns 3 and 4 are longitude and latitude. Their terrain height, taken latitude
			// first, must match column 5 within 0.5 m.
			assertEquals(row, ElevationStubs.terrain(Double.parseDouble(cell[4]), Double.parseDouble(cell[3])), Double.parseDouble(cell[5]), 0.5);
		}
		return rows.size() - 1;
	}

	private static void profile(MainActivity activity) throws Exception {
		clickTool(activity, "Profile");
		// The second choice item starts the profile of the saved line, and waitForWork lets its
		// background job finish.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitForWork();
	}

	/** Imports a float DEM of the stand-in's terrain (120 × 80 cells of 0.0005° from 96.00 E, 17.00 N) and returns the reopened DEM dialog. */
	private static View importDem(MainActivity activity) throws Exception {
		// Four little-endian bytes per float, one for each of the 120 × 80 cells.
		ByteBuffer heights = ByteBuffer.allocate(120 * 80 * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int row = 0; row < 80; row++) for (int column = 0; column < 120; column++)
			heights.putFloat((float) ElevationStubs.terrain(17.0 - (row + 0.5) * 0.0005, 96.0 + (column + 0.5) * 0.0005));
		// 32 bits with sample format 3 makes an IEEE float band.
		File dem = tiff("dem.tif", 120, 80, 32, 3, heights.array(), 96.0, 17.0, 0.0005);
		openMenuEntry(activity, "DEM…");
		clickViewShowing(latestDialogView(), "Import DEM…", 0);
		answerDocumentRequest(activity, dem);
		// After the import, the newest dialog is the DEM dialog again, and callers click its mode
		// buttons.
		return latestDialogView();
	}

	/** A north-up, uncompressed, single-strip EPSG:4326 GeoTIFF of one band. */
	private static File tiff(String name, int width, int height, int bits, int format, byte[] pixels, double west, double north, double step) throws Exception {
		// The 274 header bytes are the 8-byte TIFF header, a 2-byte entry count, 13 × 12 entry
		// bytes, a 4-byte next-IFD offset and then the values that do not fit: 3 + 6 doubles and
		// 16 shorts. The pixels follow at 274.
		ByteBuffer out = ByteBuffer.allocate(274 + pixels.length).order(ByteOrder.LITTLE_ENDIAN);
		// "II" and 42 mark a little-endian TIFF whose first directory is at byte 8 and holds 13
		// entries.
		out.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 13);
		// Each row is tag, type (3 short, 4 long, 12 double), count, and value or offset. Tags run
		// in ascending order: size, bits, no compression, one strip at 274 holding all rows,
		// sample format, then the pixel scale at 170, tiepoint at 194 and GeoKey directory at 242.
		int[][] entries = {{256, 4, 1, width}, {257, 4, 1, height}, {258, 3, 1, bits}, {259, 3, 1, 1}, {262, 3, 1, 1}, {273, 4, 1, 274}, {277, 3, 1, 1},
				{278, 4, 1, height}, {279, 4, 1, pixels.length}, {339, 3, 1, format}, {33550, 12, 3, 170}, {33922, 12, 6, 194}, {34735, 3, 16, 242}};
		for (int[] entry : entries) out.putShort((short) entry[0]).putShort((short) entry[1]).putInt(entry[2]).putInt(entry[3]);
		// A next-directory offset of 0 ends the chain after this one directory.
		out.putInt(0);
		// The pixel scale is step by step, with no vertical scale.
		out.putDouble(step).putDouble(step).putDouble(0);
		// The tiepoint ties raster (0, 0, 0) to (west, north, 0), the top-left corner.
		out.putDouble(0).putDouble(0).putDouble(0).putDouble(west).putDouble(north).putDouble(0);
		// The GeoKey directory is a 4-short header followed by three keys, the last setting EPSG
		// code 4326.
		for (int key : new int[] {1, 1, 0, 3, 1024, 0, 1, 2, 1025, 0, 1, 1, 2048, 0, 1, 4326}) out.putShort((short) key);
		out.put(pixels);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), out.array());
		return file;
	}

	/** The map drawn (original raster tiles load in the background) until the pixel at (fraction of the width, middle) is expected, or tries run out. */
	private static int drawn(MainActivity activity, float fraction, int expected) throws Exception {
		Bitmap frame = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
		int pixel = 0;
		// Original raster tiles load in the background, so the map is redrawn until the sampled
		// pixel matches. After 100 tries, about 2 s of sleeps, the last pixel is returned and the
		// caller's assert reports it.
		for (int attempt = 0; attempt < 100 && pixel != expected; attempt++) {
			if (attempt > 0) { Thread.sleep(20); idleMainLooper(); }
			// Clearing the frame before each draw stops a pixel from an earlier draw from passing
			// as a match.
			frame.eraseColor(0);
			activity.map.draw(new Canvas(frame));
			pixel = frame.getPixel(Math.round(800 * fraction), 400);
		}
		return pixel;
	}

	private static Bitmap overlay(ObservationMap map) throws Exception {
		// The overlay is read through reflection from the map's private rasterOverlay field; a
		// null result means no overlay is set.
		Field field = ObservationMap.class.getDeclaredField("rasterOverlay");
		field.setAccessible(true);
		return (Bitmap) field.get(map);
	}

	/** Opens the GeoTIFF tool and clicks entry (if any); returns the tool dialog's view. */
	private static View geoTiff(MainActivity activity, String entry) throws Exception {
		openMenuEntry(activity, "GeoTIFF…");
		View tool = latestDialogView();
		// A null entry only opens the tool, so callers can click other buttons on the returned
		// view.
		if (entry != null) clickViewShowing(tool, entry, 0);
		return tool;
	}
}
