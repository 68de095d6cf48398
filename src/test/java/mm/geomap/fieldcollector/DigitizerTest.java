/*
 * Exercises the digitizer through its dialogs. It creates a layer with checked attribute fields
 * and adds point features whose bad values are refused. It edits a point that shares a vertex with
 * another, exports the layer as a zipped shapefile, and re-imports it as a second layer. It then
 * deletes a feature and a layer, and a separate test checks that a near-miss corner tap snaps onto
 * an existing parcel corner. The field and point helpers depend on the dialogs' input order, and
 * DigitizerLayer.load reads back what each step saved.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.answerDocumentRequest;
import static mm.geomap.fieldcollector.Screen.clickButton;
import static mm.geomap.fieldcollector.Screen.confirmLatestDialog;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.latestDialogView;
import static mm.geomap.fieldcollector.Screen.openMenuEntry;
import static mm.geomap.fieldcollector.Screen.shows;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.tap;
import static mm.geomap.fieldcollector.Screen.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J22: digitizer layers, features with checked attributes, shapefile export and re-import. */
@RunWith(RobolectricTestRunner.class)
public class DigitizerTest {
	/** Fills the field inputs (name, width, decimals), picks the kind and presses Add field. */
	private static void field(View dialog, String name, int kind, String width, String decimals) {
		List<EditText> inputs = views(dialog, EditText.class);
		// In the layer settings the first EditText is the layer name, then field name, width and
		// decimals.
		inputs.get(1).setText(name); inputs.get(2).setText(width); inputs.get(3).setText(decimals);
		// The second spinner picks the field kind; the first one picks the layer's geometry.
		views(dialog, Spinner.class).get(1).setSelection(kind);
		clickButton(dialog, "Add field");
	}
	/** Sketches a point by a map tap, presses Done and types the attributes. */
	private static void point(MainActivity activity, float x, float y, String... values) {
		tap(activity.map, x, y);
		clickButton(decor(activity), "Done");
		List<EditText> inputs = views(latestDialogView(), EditText.class);
		// Inputs follow field order, so fewer values leave the later inputs as they were. The edit
		// below sets only the name and keeps "12.50" and "3".
		for (int i = 0; i < values.length; i++) inputs.get(i).setText(values[i]);
		confirmLatestDialog();
	}

	@Test public void layerFeaturesExportAndReimport() throws Exception {
		MainActivity activity = startMainActivity(800, 800);
		openMenuEntry(activity, "Digitizer…");
		assertTrue(shows(latestDialogView(), "No layers yet."));
		clickButton(latestDialogView(), "New layer…");
		View settings = latestDialogView();
		views(settings, EditText.class).get(0).setText("Wells");
		field(settings, "NAME", 0, "", "");
		field(settings, "DEPTH", 2, "8", "2");
		field(settings, "COUNT", 1, "", "");
		// Width 8 with 2 decimals is listed as "decimal 8.2".
		assertTrue(shows(settings, "DEPTH · decimal 8.2"));
		// A field name typed but never added blocks saving the layer until it is added or cleared.
		views(settings, EditText.class).get(1).setText("X");
		confirmLatestDialog();
		assertEquals("Press Add field for the typed field, or clear it.", ShadowToast.getTextOfLatestToast());
		views(settings, EditText.class).get(1).setText("");
		confirmLatestDialog();
		assertTrue(shows(latestDialogView(), "Wells · Point · 0 features"));

		// A bad value is refused with the field's message and the dialog stays; the fixed value is normalized.
		clickButton(latestDialogView(), "Add feature");
		// "1.234" has three decimals where DEPTH allows two, so the attribute dialog stays open
		// with DEPTH's message.
		point(activity, 400, 400, "Well A", "1.234", "3");
		AlertDialog attributes = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(attributes.isShowing());
		assertTrue(shows(latestDialogView(), "DEPTH: Enter a number that fits 8 characters with up to 2 decimal places."));
		// "12.5" is accepted and stored padded to two decimals as "12.50", just as "3" becomes
		// "3.00" below.
		views(latestDialogView(), EditText.class).get(1).setText("12.5");
		confirmLatestDialog();
		clickButton(latestDialogView(), "Add feature");
		// Tapping the same pixel as the first point gives the second point the shared vertex the
		// edit relies on.
		point(activity, 400, 400, "Well B", "3", "");
		assertTrue(shows(latestDialogView(), "Wells · Point · 2 features"));

		// Editing the first point moves it, and the second point, which shared its vertex, moves with it.
		clickButton(latestDialogView(), "Edit");
		point(activity, 500, 300, "Well A2");
		DigitizerLayer saved = DigitizerLayer.load(RuntimeEnvironment.getApplication()).get(0);
		assertEquals(Arrays.asList("Well A2", "12.50", "3"), saved.features.get(0).values);
		assertEquals(Arrays.asList("Well B", "3.00", ""), saved.features.get(1).values);
		SurveyGeometry.Vertex moved = saved.features.get(0).geometry.vertices.get(0);
		// The shared vertex follows the moved point, so both features still match after the edit.
		assertTrue(moved.matches(saved.features.get(1).geometry.vertices.get(0)));

		// Exporting and then importing the same zip is a round trip through the shapefile format.
		File dir = RuntimeEnvironment.getApplication().getCacheDir(), zip = new File(dir, "wells.zip");
		View digitizer = latestDialogView();
		clickButton(digitizer, "Export shapefile…");
		answerDocumentRequest(activity, zip);
		clickButton(digitizer, "Import shapefile…");
		answerDocumentRequest(activity, zip);
		// The imported layer gains a leading integer feature_id field, so the first feature's
		// values start with "1".
		assertTrue(shows(latestDialogView(), "feature_id · integer"));
		views(latestDialogView(), EditText.class).get(0).setText("Wells again");
		confirmLatestDialog();
		List<DigitizerLayer> layers = DigitizerLayer.load(RuntimeEnvironment.getApplication());
		assertEquals(2, layers.size());
		DigitizerLayer imported = layers.get(1);
		assertEquals("Wells again", imported.name);
		assertEquals(Arrays.asList("1", "Well A2", "12.50", "3"), imported.features.get(0).values);
		// Coordinates survive the round trip to within 1e-9.
		assertEquals(moved.x, imported.features.get(0).geometry.vertices.get(0).x, 1e-9);
		assertEquals(moved.y, imported.features.get(0).geometry.vertices.get(0).y, 1e-9);

		// Deleting a feature, then the layer.
		assertTrue(shows(latestDialogView(), "Wells again · Point · 2 features"));
		// Delete removes one feature, taking the count from 2 to 1.
		clickButton(latestDialogView(), "Delete");
		assertTrue(shows(latestDialogView(), "Wells again · Point · 1 feature"));
		clickButton(latestDialogView(), "Delete layer");
		confirmLatestDialog();
		// Confirming Delete layer leaves only the original Wells layer.
		assertEquals(1, DigitizerLayer.load(RuntimeEnvironment.getApplication()).size());
	}

	/** A corner of a second parcel tapped a few pixels off the first parcel's corner is snapped onto it: they share that vertex. */
	@Test public void adjoiningParcelsShareTheirCorner() throws Exception {
		MainActivity activity = startMainActivity(800, 800);
		openMenuEntry(activity, "Digitizer…");
		clickButton(latestDialogView(), "New layer…");
		View settings = latestDialogView();
		views(settings, EditText.class).get(0).setText("Parcels");
		// Geometry index 2 is chosen so that four taps make one parcel.
		views(settings, Spinner.class).get(0).setSelection(2);
		field(settings, "NAME", 0, "", "");
		confirmLatestDialog();
		clickButton(latestDialogView(), "Add feature");
		for (float[] corner : new float[][] {{300, 300}, {400, 300}, {400, 400}, {300, 400}}) tap(activity.map, corner[0], corner[1]);
		clickButton(decor(activity), "Done");
		confirmLatestDialog();
		SurveyGeometry first = DigitizerLayer.load(RuntimeEnvironment.getApplication()).get(0).features.get(0).geometry;

		clickButton(latestDialogView(), "Add feature");
		ObservationMap map = activity.map;
		ObservationMap.Viewport view = map.viewport();
		SurveyGeometry.Vertex corner = first.vertices.get(1);
		// Screen x is the world pixel minus the viewport centre, scaled, plus half the view. A
		// corner at the viewport centre lands at (400, 400) in this 800 × 800 view.
		float x = (float) ((MapCoordinates.x(corner.x, view.zoom) - view.x) * map.exportTileScale() + map.getWidth() / 2.0);
		float y = (float) ((MapCoordinates.y(corner.y, view.zoom) - view.y) * map.exportTileScale() + map.getHeight() / 2.0);
		// The first tap is 3 px right and 2 px down from the corner, about 3.6 px off; the others
		// just outline a second square.
		for (float[] tapped : new float[][] {{x + 3, y + 2}, {x + 100, y}, {x + 100, y + 100}, {x, y + 100}}) tap(map, tapped[0], tapped[1]);
		clickButton(decor(activity), "Done");
		confirmLatestDialog();
		SurveyGeometry second = DigitizerLayer.load(RuntimeEnvironment.getApplication()).get(0).features.get(1).geometry;
		// Snapping puts the exact corner of the first parcel into the second parcel, so the two
		// share that vertex.
		assertTrue(second.vertices.get(0).matches(corner));
	}
}
