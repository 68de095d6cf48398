package mm.geomap.fieldcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** J21: georeferencing a scanned map with GCPs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoReferenceScanTest {
	/** Views of a class in a tree, in layout order. */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}
	static void click(View root, String text) {
		for (Button button : views(root, Button.class)) if (text.contentEquals(button.getText())) { button.performClick(); idle(); return; }
		throw new AssertionError("No button " + text);
	}
	static boolean shows(View root, String text) {
		for (TextView view : views(root, TextView.class)) if (view.getText().toString().contains(text)) return true;
		return false;
	}
	static void idle() {
		try { MainActivity.WORK.submit(() -> {}).get(); } catch (Exception failed) { throw new AssertionError(failed); }
		shadowOf(Looper.getMainLooper()).idle();
	}
	static void menu(MainActivity activity, String entry) {
		click(activity.getWindow().getDecorView(), "Menu");
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		for (int i = 0; i < items.length; i++) if (entry.contentEquals(items[i])) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i); idle(); return; }
		throw new AssertionError("No menu entry " + entry);
	}
	/** Answers the pending ACTION_OPEN_DOCUMENT or ACTION_CREATE_DOCUMENT with the file. */
	static void pick(MainActivity activity, File file) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle(); idle();
	}
	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
	/** A 400 x 300 view shows the 200 x 100 scan at scale 2 from (0, 50). */
	static void tapPixel(TopoScanView view, double x, double y) {
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 300); view.fit();
		tap(view, (float) (x * 2), (float) (50 + y * 2));
	}
	static void addGcp(View panel, TopoScanView scan, double x, double y, String first, String second) {
		tapPixel(scan, x, y);
		List<EditText> inputs = views(panel, EditText.class);
		inputs.get(0).setText(first); inputs.get(1).setText(second);
		click(panel, "Add GCP");
	}

	/**
	 * Three GCPs give E = 400000 + 10 x, N = 1900000 - 10 y, shown and written to a GeoTIFF that ImportedGeoTiff
	 * reads; two give the fit's message.
	 */
	@Test public void threeGcpsFitAndExportAGeoTiff() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 100; y++) for (int x = 0; x < 200; x++) image.setPixel(x, y, 0xff000000 | x << 16 | y << 8 | 0x40);
		File png = new File(dir, "scan.png");
		try (FileOutputStream out = new FileOutputStream(png)) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(activity, "Georeference scan…");
		pick(activity, png);
		View root = activity.getWindow().getDecorView();
		TopoScanView scan = views(root, TopoScanView.class).get(0);
		// A GCP typed as WGS 84 latitude/longitude becomes easting/northing through GeoReference.grid; Delete removes it.
		views(root, android.widget.Spinner.class).get(0).setSelection(1);
		addGcp(root, scan, 100, 50, "17.17", "96.0");
		double[] grid = GeoReference.grid(17.17, 96.0, 47);
		assertTrue(shows(root, String.format(java.util.Locale.ROOT, "1. pixel 100.0, 50.0 → E %.2f, N %.2f", grid[0], grid[1])));
		click(root, "Delete GCP");
		assertTrue(shows(root, "No GCPs yet."));
		views(root, android.widget.Spinner.class).get(0).setSelection(0);
		addGcp(root, scan, 20, 10, "400200", "1899900");
		addGcp(root, scan, 180, 10, "401800", "1899900");
		assertTrue(shows(root, "Add at least three GCPs."));
		addGcp(root, scan, 20, 90, "400200", "1899100");
		idle();
		assertTrue(shows(root, "E = 400000.000 +10.000000·x"));
		assertTrue(shows(root, "3. pixel 20.0, 90.0 → E 400200.00, N 1899100.00 · residual 0.00 m"));

		click(root, "Export GeoTIFF…");
		File tif = new File(dir, "scan.tif");
		pick(activity, tif);
		double[] transform = new double[16];
		try (DataInputStream in = new DataInputStream(new FileInputStream(tif))) {
			in.skipBytes(188);
			for (int i = 0; i < 16; i++) transform[i] = in.readDouble();
		}
		double[] expected = {10, 0, 0, 400000, 0, -10, 0, 1900000};
		for (int i = 0; i < 8; i++) assertEquals(expected[i], transform[i], 1e-6);
		GeoReference.Preview read = ImportedGeoTiff.read(tif);
		assertNotNull(read.bitmap);
		SurveyGeometry.Vertex centre = MyanmarDatum.convert(MyanmarDatum.Grid.UTM_47, 401000, 1899500);
		assertEquals(centre.x, MapCoordinates.longitude((read.west + read.east) / 2, 0), 1e-3);
		assertEquals(centre.y, MapCoordinates.latitude((read.north + read.south) / 2, 0), 1e-3);
	}
}
