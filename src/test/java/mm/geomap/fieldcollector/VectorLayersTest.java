/*
 * Tests imported vector layers and saved map projects by clicking through the Import and Layers
 * tools, as a user would. importFile() answers the app's document request with a file written for
 * the test. layers() opens the Layers dialog, and layerAction() and filter() press a button on one
 * of its rows. All three tests read back through activity.layers, where index 0 is the first file
 * imported. Because the dialog lists the top layer first, the first import (wells) appears at row
 * 1 once the roads are imported on top. Assertions then check the map viewport, the toasts, the
 * dialogs and the exported or restored state.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.TEMPLATE_FIELD;
import static mm.geomap.fieldcollector.Screen.answerDocumentRequest;
import static mm.geomap.fieldcollector.Screen.chooseBasemap;
import static mm.geomap.fieldcollector.Screen.clickTool;
import static mm.geomap.fieldcollector.Screen.clickViewShowing;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.latestDialogView;
import static mm.geomap.fieldcollector.Screen.readFile;
import static mm.geomap.fieldcollector.Screen.shows;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.tap;
import static mm.geomap.fieldcollector.Screen.views;
import static mm.geomap.fieldcollector.Screen.waitForWork;
import static mm.geomap.fieldcollector.Screen.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J15 vector layers and J16 map projects, driven through the Import and Layers tools. */
@RunWith(RobolectricTestRunner.class)
public class VectorLayersTest {
	/**
	 * Three points: A (well, depth 5), B (spring, 12) and C (well, 20), spread from 96.1 E 16.8 N
	 * to 96.3 E 17.0 N. The filter, identify and CSV expectations below are derived from these
	 * values.
	 */
	private static final String WELLS = "{\"type\":\"FeatureCollection\",\"features\":[" + well("A", "well", 5, 96.1, 16.8) + ","
			+ well("B", "spring", 12, 96.2, 16.9) + "," + well("C", "well", 20, 96.3, 17.0) + "]}";
	/**
	 * One placemark whose ExtendedData gives the attribute surface = gravel, with a two-point line
	 * from 96.5, 16.5 to 96.6, 16.6.
	 */
	private static final String ROADS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
			+ "<Placemark><name>Road 1</name><ExtendedData><Data name=\"surface\"><value>gravel</value></Data></ExtendedData>"
			+ "<LineString><coordinates>96.5,16.5 96.6,16.6</coordinates></LineString></Placemark></Document></kml>";

	/** J15: GeoJSON and KML imported; style, filter, identify and the table CSV; the layers come back after a restart. */
	@Test public void importedLayersAreStyledFilteredExportedAndKept() throws Exception {
		MainActivity activity = startMainActivity();
		importFile(activity, writeFile("wells.geojson", WELLS));
		importFile(activity, writeFile("roads.kml", ROADS));
		assertEquals(2, activity.layers.size());
		GeoJsonLayer wells = activity.layers.get(0).data;
		assertEquals("gravel", activity.layers.get(1).data.attributes(0).optString("surface"));
		// Starting at zoom 3 over (0, 0) forces the fit to zoom in and move. The combined extent
		// of both layers is 96.1–96.6, so the fitted centre must land between those longitudes.
		activity.map.setViewport(new ObservationMap.Viewport(0, 0, 3));
		clickViewShowing(layers(activity), "Zoom to visible layers", 0);
		ObservationMap.Viewport fitted = activity.map.viewport();
		double longitude = MapCoordinates.longitude(fitted.x, fitted.zoom);
		assertTrue(fitted.zoom > 3 && longitude > 96.1 && longitude < 96.6);

		// Row 1 is the wells layer (list index 0), because the roads import sits above it.
		AlertDialog style = layerAction(activity, "Style…", 1);
		List<Spinner> choices = views(decor(style), Spinner.class);
		// Spinner 0 picks the style mode, and spinner 1 picks the field by its position in
		// wells.fields.
		choices.get(0).setSelection(1); choices.get(1).setSelection(wells.fields.indexOf("kind"));
		style.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The features give kinds in the order well, spring, well, yet the legend must list spring
		// before well.
		assertEquals(Arrays.asList("spring", "well"), new ArrayList<>(wells.legend().keySet()));

		// kind = well selects A and C only.
		filter(activity, "kind", "=", "well");
		assertEquals(Arrays.asList(true, false, true), Arrays.asList(wells.selected(0), wells.selected(1), wells.selected(2)));
		// depth >= 10 selects B (12) and C (20) but not A (5). B is selected although its kind is
		// spring, so the new filter replaces the earlier one rather than adding to it.
		filter(activity, "depth", ">=", "10");
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(wells.selected(0), wells.selected(1), wells.selected(2)));

		clickViewShowing(layers(activity), "Identify a feature", 0);
		ObservationMap map = activity.map;
		// Centres the view on point C at zoom 12, so a tap in the middle of the map lands on it.
		map.setViewport(new ObservationMap.Viewport(MapCoordinates.x(96.3, 12), MapCoordinates.y(17.0, 12), 12));
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
		// The identify message numbers features from 1, so C, the third feature, is "Feature 3",
		// followed by its properties as JSON.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Feature 3\n{\"name\":\"C\""));

		layerAction(activity, "Table…", 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "table.csv");
		answerDocumentRequest(activity, csv);
		// The depth >= 10 filter is still active, so only B and C are written, under their 1-based
		// indexes 2 and 3. Headers and values are quoted and the index is not, with the fields in
		// the order depth, kind, name.
		assertEquals("feature_index,\"depth\",\"kind\",\"name\"\n2,\"12\",\"spring\",\"B\"\n3,\"20\",\"well\",\"C\"\n",
				readFile(csv));

		// A second activity must read both layers back from storage in their original order, with
		// all three wells features.
		MainActivity restarted = startMainActivity();
		assertEquals(Arrays.asList("wells.geojson", "roads.kml"), Arrays.asList(restarted.layers.get(0).name, restarted.layers.get(1).name));
		assertEquals(3, restarted.layers.get(0).data.features.size());
	}

	/** GeoJSON with a "crs" member is refused with the reader's message, and no layer is added. */
	@Test public void customCrsIsRefused() throws Exception {
		MainActivity activity = startMainActivity();
		importFile(activity, writeFile("utm.geojson", "{\"type\":\"FeatureCollection\",\"crs\":{\"type\":\"name\",\"properties\":{\"name\":\"EPSG:32647\"}},"
				+ "\"features\":[" + well("A", "well", 5, 96.1, 16.8) + "]}"));
		// A crs member naming EPSG:32647 is rejected at import, so the Layers list stays empty.
		assertEquals("Re-export as WGS 84 GeoJSON with no custom CRS.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.layers.isEmpty());
		clickViewShowing(layers(activity), "Zoom to visible layers", 0);
		// With no layers, the zoom action only shows a toast.
		assertEquals("No visible layer has features.", ShadowToast.getTextOfLatestToast());
	}

	/** J16: a project with two layers is saved, and reopening it brings back the layers, a style, the view and its basemap as the Basemap picker shows it. */
	@Test public void projectWithTwoLayersIsSavedAndReopened() throws Exception {
		MainActivity activity = startMainActivity();
		importFile(activity, writeFile("wells.geojson", WELLS));
		importFile(activity, writeFile("roads.kml", ROADS));
		// Styles the wells by kind directly on the data rather than through the Style dialog; the
		// reopened project must keep this style.
		activity.layers.get(0).data.style("kind", false);
		chooseBasemap(activity, ObservationMap.Basemap.CUSTOM_XYZ, TEMPLATE_FIELD, "https://tile.openstreetmap.org/{z}/{x}/{y}.png");
		ObservationMap.Viewport saved = activity.map.viewport();
		AlertDialog save = clickViewShowing(layers(activity), "Save map project…", 0);
		views(decor(save), EditText.class).get(0).setText("Delta wells");
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the save to finish before the state is changed below.
		waitForWork();

		// Removes the layer in row 0, switches to the topographic basemap and zooms out by 3.
		// Reopening the project must therefore restore the layers, the basemap and the view, not
		// merely leave them as they were.
		clickViewShowing(layers(activity), "Remove", 0);
		chooseBasemap(activity, ObservationMap.Basemap.TOPOGRAPHIC, TEMPLATE_FIELD, null);
		activity.map.changeZoom(-3);
		clickViewShowing(layers(activity), "Map projects…", 0);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Project list entries start with the saved name followed by " · ".
		assertTrue(shadowOf(list).getItems()[0].toString().startsWith("Delta wells · "));
		shadowOf(list).clickOnItem(0);
		waitForWork();
		assertEquals(Arrays.asList("wells.geojson", "roads.kml"), Arrays.asList(activity.layers.get(0).name, activity.layers.get(1).name));
		assertEquals(Arrays.asList("spring", "well"), new ArrayList<>(activity.layers.get(0).data.legend().keySet()));
		// Zoom must match exactly, and x only within 1e-6, since it is a double carried through
		// saving.
		assertEquals(saved.zoom, activity.map.viewport().zoom);
		assertEquals(saved.x, activity.map.viewport().x, 1e-6);
		assertTrue(shows(decor(activity), "Custom XYZ · tile.openstreetmap.org"));
		// Reopening also rewrites the stored basemap choice, not only the picker label.
		assertEquals("CUSTOM_XYZ", RuntimeEnvironment.getApplication().getSharedPreferences("basemap", 0).getString("choice", null));
	}

	private static String well(String name, String kind, int depth, double longitude, double latitude) {
		// The coordinates enter the JSON through Java's double-to-string, as in 96.1 or 17.0.
		return "{\"type\":\"Feature\",\"properties\":{\"name\":\"" + name + "\",\"kind\":\"" + kind + "\",\"depth\":" + depth
				+ "},\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + longitude + "," + latitude + "]}}";
	}

	private static void importFile(MainActivity activity, File file) throws Exception {
		clickTool(activity, "Import");
		answerDocumentRequest(activity, file);
	}

	private static View layers(MainActivity activity) throws Exception {
		clickTool(activity, "Layers");
		return latestDialogView();
	}

	/** Clicks a button of the row-th layer in the Layers dialog (top layer first) and returns the dialog it opens. */
	private static AlertDialog layerAction(MainActivity activity, String text, int row) throws Exception {
		return clickViewShowing(layers(activity), text, row);
	}

	private static void filter(MainActivity activity, String field, String operator, String value) throws Exception {
		AlertDialog dialog = layerAction(activity, "Filter…", 1);
		List<Spinner> choices = views(decor(dialog), Spinner.class);
		// The field spinner has one entry ahead of the field names, hence the + 1. The names come
		// from the wells layer, which row 1 edits.
		choices.get(0).setSelection(activity.layers.get(0).data.fields.indexOf(field) + 1);
		// The operator spinner positions are contains 0, = 1, >= 2 and <= 3.
		choices.get(1).setSelection(Arrays.asList("contains", "=", ">=", "<=").indexOf(operator));
		views(decor(dialog), EditText.class).get(0).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
