/*
 * Checks basemap choices end to end on the main activity. The checks cover online tiles fetched
 * from the stub tile servers, an Esri key that survives a restart without appearing in the
 * "basemap" preferences, and an MBTiles file imported through a document request and restored
 * later. They also cover the messages that keep the dialog open for a bad XYZ template or a
 * missing key. drawnCentre is the shared way to read what the map shows: it waits for the offline
 * map, then redraws until the centre pixel changes.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.ESRI_KEY_FIELD;
import static mm.geomap.fieldcollector.Screen.answerDocumentRequest;
import static mm.geomap.fieldcollector.Screen.chooseBasemap;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.idleMainLooper;
import static mm.geomap.fieldcollector.Screen.latestDialog;
import static mm.geomap.fieldcollector.Screen.layOut;
import static mm.geomap.fieldcollector.Screen.openMenuEntry;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BasemapTest {
	private static final String KEY = "AAPK0123456789abcdefghijKLMNOPqrstuv_-.~xyz";

	/**
	 * Both stubs are installed before every test, as each test starts the activity against them.
	 */
	@Before public void stubs() { stubs.StubServer.start(); stubs.AndroidKeyStore.install(); }

	/** J2: online tiles come from the tile servers, and a saved Esri key is back after a restart. */
	@Test public void onlineBasemapsDrawFetchedTilesAndTheEsriKeyIsKept() throws Exception {
		MainActivity activity = startMainActivity();
		chooseBasemap(activity, ObservationMap.Basemap.TOPOGRAPHIC, ESRI_KEY_FIELD, null);
		assertTrue(attribution(activity).startsWith("OpenTopoMap"));
		int topo = drawnCentre(activity.map);
		chooseBasemap(activity, ObservationMap.Basemap.ESRI_IMAGERY, ESRI_KEY_FIELD, KEY);
		int esri = drawnCentre(activity.map);
		// Different centre pixels show the second draw used the new source rather than leaving the
		// previous tile in place.
		assertNotEquals(topo, esri);
		// The key text must not appear anywhere in the "basemap" preferences, yet it is back after
		// the restart below, so it is kept in another form.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("basemap", 0).getAll().toString().contains(KEY));

		MainActivity again = startMainActivity();
		assertTrue(attribution(again).contains("Powered by Esri"));
		// After a restart the same source and key give the same centre pixel.
		assertEquals(esri, drawnCentre(again.map));
		openMenuEntry(again, "Basemap…");
		// The restored key is shown in the dialog's third EditText.
		assertEquals(KEY, views(decor(latestDialog()), EditText.class).get(2).getText().toString());
		// Emptying the key field and applying forgets the kept key, though World Imagery then refuses.
		chooseBasemap(again, ObservationMap.Basemap.ESRI_IMAGERY, ESRI_KEY_FIELD, "");
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("basemap", 0).contains("esri-key"));
	}

	/** J2: an .mbtiles file imports off the UI thread, is shown at its centre and comes back after a restart. */
	@Test public void importedMbtilesIsShownAndRestored() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sheet.mbtiles");
		// Dividing world pixels by 256 gives tile indices; at zoom 12 these name the tile holding
		// longitude 96.15, latitude 16.8.
		int zoom = 12, column = (int) (MapCoordinates.x(96.15, zoom) / 256), row = (int) (MapCoordinates.y(16.8, zoom) / 256);
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.eraseColor(0xFF3366CC);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		tile.compress(Bitmap.CompressFormat.PNG, 100, png);
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
			db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
			db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
			// The centre metadata is "lon,lat,zoom" of the tile's middle pixel, (column + .5) *
			// 256. Locale.US keeps a dot as the decimal mark. The bold markup in the attribution
			// is expected to be gone from the shown text.
			for (String[] pair : new String[][]{{"name", "Yangon sheet"}, {"format", "png"}, {"attribution", "<b>Survey Dept</b>"}, {"center", String.format(Locale.US, "%.6f,%.6f,12", MapCoordinates.longitude((column + .5) * 256, zoom), MapCoordinates.latitude((row + .5) * 256, zoom))}}) {
				ContentValues values = new ContentValues();
				values.put("name", pair[0]); values.put("value", pair[1]);
				db.insert("metadata", null, values);
			}
			ContentValues values = new ContentValues();
			// MBTiles stores rows counted from the south, so at zoom 12 a row r is saved as 4095 -
			// r. The import must flip it back for the tile to land at the centre.
			values.put("zoom_level", zoom); values.put("tile_column", column); values.put("tile_row", (1 << zoom) - 1 - row); values.put("tile_data", png.toByteArray());
			db.insert("tiles", null, values);
		}
		// A labelled observation beside the centre: tiles drawn after its label stay opaque.
		new SurveyStore(RuntimeEnvironment.getApplication()).save(Screen.observation("Well 4", MapCoordinates.latitude((row + .5) * 256 + 100, zoom), MapCoordinates.longitude((column + .5) * 256, zoom)));
		MainActivity activity = startMainActivity();
		chooseBasemap(activity, ObservationMap.Basemap.IMPORTED, ESRI_KEY_FIELD, null);
		// answerDocumentRequest returns the intent the activity launched and answers it with the
		// file.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerDocumentRequest(activity, file).getAction());
		assertEquals("Imported MBTiles · Yangon sheet · Survey Dept", attribution(activity));
		assertEquals(12, activity.map.viewport().zoom);
		// The solid fill colour at the centre shows the imported tile was found at its flipped row
		// and drawn over the offline map.
		assertEquals(0xFF3366CC, drawnCentre(activity.map));

		MainActivity again = startMainActivity();
		assertEquals("Imported MBTiles · Yangon sheet · Survey Dept", attribution(again));
		openMenuEntry(again, "Basemap…");
		assertFalse(views(decor(latestDialog()), CheckBox.class).get(0).isChecked());
	}

	/** J2 rules: a bad XYZ template and World Imagery without a key (the account has no Pro) keep the dialog open with their message. */
	@Test public void badTemplateAndMissingKeyShowTheirMessages() {
		MainActivity activity = startMainActivity();
		// With the template as chooseBasemap leaves it, the missing-placeholder check is the one
		// that fires, and the dialog stays open.
		AlertDialog dialog = chooseBasemap(activity, ObservationMap.Basemap.CUSTOM_XYZ, ESRI_KEY_FIELD, null);
		assertEquals("Include {z}, {x} and {y} in the tile URL.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// An http template has all three placeholders but is still refused for not using HTTPS.
		views(decor(dialog), EditText.class).get(0).setText("http://tiles.example/{z}/{x}/{y}.png");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Enter a valid HTTPS tile URL.", ShadowToast.getTextOfLatestToast());
		views(decor(dialog), EditText.class).get(0).setText("https://tile.openstreetmap.org/{z}/{x}/{y}.png");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		// For a custom template the attribution names the template's host.
		assertEquals("Custom XYZ · tile.openstreetmap.org", attribution(activity));

		dialog = chooseBasemap(activity, ObservationMap.Basemap.ESRI_IMAGERY, ESRI_KEY_FIELD, "");
		assertEquals("Paste the full Esri API key.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	/**
	 * Button is a TextView, so buttons beside the map are skipped; the first other TextView
	 * sharing the map's parent is the attribution.
	 */
	private static String attribution(MainActivity activity) {
		for (TextView view : views(decor(activity), TextView.class))
			if (view.getParent() == activity.map.getParent() && !(view instanceof android.widget.Button)) return view.getText().toString();
		throw new AssertionError("No attribution");
	}

	/**
	 * Draws the map until its centre pixel changes, to a fetched tile (the tile requests run on the
	 * map's own threads); the offline map under the tiles is ready first.
	 */
	private static int drawnCentre(ObservationMap map) throws InterruptedException {
		// Waits up to 100 × 100 ms for the offline basemap before drawing, so the baseline pixel
		// is the offline map rather than an empty frame.
		for (int wait = 0; wait < 100 && OfflineBasemaps.current() == null; wait++) Thread.sleep(100);
		layOut(map, 512, 512);
		Bitmap frame = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(frame));
		// The first frame is the baseline. Up to 100 redraws follow, 100 ms apart, with
		// main-looper callbacks run between them so tiles from the map's threads can land.
		int before = frame.getPixel(256, 256);
		for (int attempt = 0; attempt < 100; attempt++) {
			map.draw(new Canvas(frame));
			if (frame.getPixel(256, 256) != before) return frame.getPixel(256, 256);
			Thread.sleep(100);
			idleMainLooper();
		}
		throw new AssertionError("No tile was drawn");
	}
}
