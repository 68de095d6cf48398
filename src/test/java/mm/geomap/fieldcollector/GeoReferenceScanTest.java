/*
 * Drives the scan-georeferencing screen from start to finish. A 200 × 100 PNG is written to the
 * cache and opened through the menu and a document request. Ground control points are then tapped
 * on the scan view and typed into the panel, and the panel text is checked after each one. The
 * test also checks pixel-level selection. It exports the fit as a GeoTIFF and compares the file's
 * raw transform doubles and its reread bounds with the expected affine fit. Last, it checks where
 * the reread preview sits on the map.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.answerDocumentRequest;
import static mm.geomap.fieldcollector.Screen.clickButton;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.findButton;
import static mm.geomap.fieldcollector.Screen.layOut;
import static mm.geomap.fieldcollector.Screen.openMenuEntry;
import static mm.geomap.fieldcollector.Screen.shows;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.tap;
import static mm.geomap.fieldcollector.Screen.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** J21: georeferencing a scanned map with GCPs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoReferenceScanTest {
	/** A 400 x 300 view shows the 200 x 100 scan at scale 2 from (0, 50). */
	private static void tapPixel(TopoScanView view, double x, double y) {
		// Laying out and fitting before each tap keeps the mapping the doc comment gives. 400 /
		// 200 gives scale 2, and the 200 px tall image is centred in 300 px, which leaves 50 px
		// above it. Pixel (100, 50) therefore lands at screen (200, 150).
		layOut(view, 400, 300); view.fit();
		tap(view, (float) (x * 2), (float) (50 + y * 2));
	}
	/**
	 * The first two text fields take the pair in the order the spinner's current entry asks for:
	 * latitude then longitude, or easting then northing.
	 */
	private static void addGcp(View panel, TopoScanView scan, double x, double y, String first, String second) {
		tapPixel(scan, x, y);
		List<EditText> inputs = views(panel, EditText.class);
		inputs.get(0).setText(first); inputs.get(1).setText(second);
		clickButton(panel, "Add GCP");
	}

	/**
	 * Three GCPs give E = 400000 + 10 x, N = 1900000 - 10 y, shown and written to a GeoTIFF that ImportedGeoTiff
	 * reads; two give the fit's message.
	 */
	@Test public void threeGcpsFitAndExportAGeoTiff() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// Red holds the column and green the row, so neighbouring pixels differ; the top byte
		// makes every pixel opaque.
		for (int y = 0; y < 100; y++) for (int x = 0; x < 200; x++) image.setPixel(x, y, 0xff000000 | x << 16 | y << 8 | 0x40);
		File png = new File(dir, "scan.png");
		try (FileOutputStream out = new FileOutputStream(png)) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
		MainActivity activity = startMainActivity();
		openMenuEntry(activity, "Georeference scan…");
		answerDocumentRequest(activity, png);
		View root = decor(activity);
		TopoScanView scan = views(root, TopoScanView.class).get(0);
		// A GCP typed as WGS 84 latitude/longitude becomes easting/northing through GeoReference.grid; Delete removes it.
		views(root, android.widget.Spinner.class).get(0).setSelection(1);
		addGcp(root, scan, 100, 50, "17.17", "96.0");
		// The expected easting and northing come from the same conversion the panel uses, so the
		// check does not depend on its precision.
		double[] grid = GeoReference.grid(17.17, 96.0, 47);
		// Locale.ROOT keeps the decimal point fixed, so the text matches whatever the device
		// locale is.
		assertTrue(shows(root, String.format(java.util.Locale.ROOT, "1. pixel 100.0, 50.0 → E %.2f, N %.2f", grid[0], grid[1])));
		clickButton(root, "Delete GCP");
		assertTrue(shows(root, "No GCPs yet."));
		views(root, android.widget.Spinner.class).get(0).setSelection(0);
		// With E = 400000 + 10·x and N = 1900000 − 10·y, pixel (20, 10) gives 400200, 1899900 and
		// pixel (180, 10) gives 401800, 1899900.
		addGcp(root, scan, 20, 10, "400200", "1899900");
		addGcp(root, scan, 180, 10, "401800", "1899900");
		assertTrue(shows(root, "Add at least three GCPs."));
		// Pixel (20, 90) gives N = 1900000 − 900 = 1899100. Three exact points make the fit exact,
		// so the residual shown is 0.00 m.
		addGcp(root, scan, 20, 90, "400200", "1899100");
		assertTrue(shows(root, "E = 400000.000 +10.000000·x"));
		assertTrue(shows(root, "3. pixel 20.0, 90.0 → E 400200.00, N 1899100.00 · residual 0.00 m"));
		// The viewport right after the fit is kept so the preview's screen position can be worked
		// out from it later.
		ObservationMap.Viewport fitted = activity.map.viewport();
		// Pixels: 8 screen pixels per scan pixel around the selected one, so 8 px to its right is the next pixel.
		tapPixel(scan, 100, 50);
		findButton(root, "Pixels").performClick();
		tap(scan, 208, 150);
		// The tap 8 px right of the selected pixel's screen position (200, 150) moves the
		// selection to column 101.
		assertEquals(101, scan.selection()[0], 1e-6);

		clickButton(root, "Export GeoTIFF…");
		File tif = new File(dir, "scan.tif");
		answerDocumentRequest(activity, tif);
		// DataInputStream reads big-endian doubles starting at byte 188. Only the first eight, the
		// top two rows of a 4 × 4 transform, are compared.
		double[] transform = new double[16];
		try (DataInputStream in = new DataInputStream(new FileInputStream(tif))) {
			in.skipBytes(188);
			for (int i = 0; i < 16; i++) transform[i] = in.readDouble();
		}
		// Row one reads E = 10·x + 0·y + 0·z + 400000 and row two N = −10·y + 1900000, the fit
		// checked on screen above.
		double[] expected = {10, 0, 0, 400000, 0, -10, 0, 1900000};
		for (int i = 0; i < 8; i++) assertEquals(expected[i], transform[i], 1e-6);
		GeoReference.Preview read = ImportedGeoTiff.read(tif);
		assertNotNull(read.bitmap);
		// The scan's centre pixel (100, 50) maps to E 401000, N 1899500. The reread bounds are map
		// coordinates at zoom 0, so their midpoint is turned back into degrees and compared within
		// 0.001.
		SurveyGeometry.Vertex centre = MyanmarDatum.convert(MyanmarDatum.Grid.UTM_47, 401000, 1899500);
		assertEquals(centre.x, MapCoordinates.longitude((read.west + read.east) / 2, 0), 1e-3);
		assertEquals(centre.y, MapCoordinates.latitude((read.north + read.south) / 2, 0), 1e-3);
		// The preview lies in the part of the map below the GCP panel (the screen's top three fifths).
		double scale = activity.map.exportTileScale() * (1 << fitted.zoom), half = activity.map.getHeight() / 2.0;
		double top = (read.north * scale - fitted.y * activity.map.exportTileScale()) + half, bottom = (read.south * scale - fitted.y * activity.map.exportTileScale()) + half;
		assertTrue(top + " to " + bottom, top >= activity.getResources().getDisplayMetrics().heightPixels * 3 / 5 - 2 && bottom <= activity.map.getHeight());
	}
}
