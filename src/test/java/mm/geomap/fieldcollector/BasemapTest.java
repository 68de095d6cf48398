package mm.geomap.fieldcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BasemapTest {
	private static final String KEY = "AAPK0123456789abcdefghijKLMNOPqrstuv_-.~xyz";

	@Before public void stubs() { stubs.StubServer.start(); stubs.AndroidKeyStore.install(); }

	/** J2: online tiles come from the tile servers, and a saved Esri key is back after a restart. */
	@Test public void onlineBasemapsDrawFetchedTilesAndTheEsriKeyIsKept() throws Exception {
		MainActivity activity = start();
		choose(activity, ObservationMap.Basemap.TOPOGRAPHIC, null);
		assertTrue(attribution(activity).startsWith("OpenTopoMap"));
		int topo = drawnCentre(activity.map);
		choose(activity, ObservationMap.Basemap.ESRI_IMAGERY, KEY);
		int esri = drawnCentre(activity.map);
		assertNotEquals(topo, esri);
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("basemap", 0).getAll().toString().contains(KEY));

		MainActivity again = start();
		assertTrue(attribution(again).contains("Powered by Esri"));
		assertEquals(esri, drawnCentre(again.map));
		menu(again, "Basemap…");
		assertEquals(KEY, views(ShadowAlertDialog.getLatestAlertDialog(), EditText.class).get(2).getText().toString());
	}

	/** J2: an .mbtiles file imports off the UI thread, is shown at its centre and comes back after a restart. */
	@Test public void importedMbtilesIsShownAndRestored() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sheet.mbtiles");
		int zoom = 12, column = (int) (MapCoordinates.x(96.15, zoom) / 256), row = (int) (MapCoordinates.y(16.8, zoom) / 256);
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.eraseColor(0xFF3366CC);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		tile.compress(Bitmap.CompressFormat.PNG, 100, png);
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
			db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
			db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
			for (String[] pair : new String[][]{{"name", "Yangon sheet"}, {"format", "png"}, {"attribution", "<b>Survey Dept</b>"}, {"center", String.format(Locale.US, "%.6f,%.6f,12", MapCoordinates.longitude((column + .5) * 256, zoom), MapCoordinates.latitude((row + .5) * 256, zoom))}}) {
				ContentValues values = new ContentValues();
				values.put("name", pair[0]); values.put("value", pair[1]);
				db.insert("metadata", null, values);
			}
			ContentValues values = new ContentValues();
			values.put("zoom_level", zoom); values.put("tile_column", column); values.put("tile_row", (1 << zoom) - 1 - row); values.put("tile_data", png.toByteArray());
			db.insert("tiles", null, values);
		}
		MainActivity activity = start();
		choose(activity, ObservationMap.Basemap.IMPORTED, null);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		MainActivity.WORK.submit(() -> {}).get(); shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Imported MBTiles · Yangon sheet · Survey Dept", attribution(activity));
		assertEquals(12, activity.map.viewport().zoom);
		assertEquals(0xFF3366CC, drawnCentre(activity.map));

		MainActivity again = start();
		assertEquals("Imported MBTiles · Yangon sheet · Survey Dept", attribution(again));
		menu(again, "Basemap…");
		assertFalse(views(ShadowAlertDialog.getLatestAlertDialog(), CheckBox.class).get(0).isChecked());
	}

	/** J2 rules: a bad XYZ template and World Imagery without a key (the account has no Pro) keep the dialog open with their message. */
	@Test public void badTemplateAndMissingKeyShowTheirMessages() {
		MainActivity activity = start();
		AlertDialog dialog = choose(activity, ObservationMap.Basemap.CUSTOM_XYZ, null);
		assertEquals("Include {z}, {x} and {y} in the tile URL.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		views(dialog, EditText.class).get(0).setText("http://tiles.example/{z}/{x}/{y}.png");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Enter a valid HTTPS tile URL.", ShadowToast.getTextOfLatestToast());
		views(dialog, EditText.class).get(0).setText("https://tile.openstreetmap.org/{z}/{x}/{y}.png");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Custom XYZ · tile.openstreetmap.org", attribution(activity));

		dialog = choose(activity, ObservationMap.Basemap.ESRI_IMAGERY, "");
		assertEquals("Paste the full Esri API key.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

	/** Opens a menu entry through the tool bar's Menu button. */
	static void menu(MainActivity activity, String entry) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog tools = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(tools).clickOnItem(Arrays.asList(shadowOf(tools).getItems()).indexOf(entry));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a basemap in the Basemap dialog, with an Esri key unless null, and presses Use. */
	private static AlertDialog choose(MainActivity activity, ObservationMap.Basemap basemap, String key) {
		menu(activity, "Basemap…");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		views(dialog, Spinner.class).get(0).setSelection(basemap.ordinal());
		if (key != null) views(dialog, EditText.class).get(2).setText(key);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	static <T extends View> List<T> views(Object parent, Class<T> type) {
		List<T> out = new ArrayList<>();
		View root = parent instanceof AlertDialog ? ((AlertDialog) parent).getWindow().getDecorView() : (View) parent;
		collect(root, type, out);
		return out;
	}
	private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
		if (type.isInstance(view)) out.add(type.cast(view));
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
	}

	private static String attribution(MainActivity activity) {
		for (TextView view : views(activity.getWindow().getDecorView(), TextView.class))
			if (view.getParent() == activity.map.getParent() && !(view instanceof android.widget.Button)) return view.getText().toString();
		throw new AssertionError("No attribution");
	}

	/**
	 * Draws the map until its centre pixel changes, to a fetched tile (the tile requests run on the
	 * map's own threads); the offline map under the tiles is ready first.
	 */
	private static int drawnCentre(ObservationMap map) throws InterruptedException {
		for (int wait = 0; wait < 100 && OfflineBasemaps.current() == null; wait++) Thread.sleep(100);
		map.measure(View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 512, 512);
		Bitmap frame = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(frame));
		int before = frame.getPixel(256, 256);
		for (int attempt = 0; attempt < 100; attempt++) {
			map.draw(new Canvas(frame));
			if (frame.getPixel(256, 256) != before) return frame.getPixel(256, 256);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("No tile was drawn");
	}
}
