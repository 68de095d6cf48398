/*
 * Robolectric tests that drive the map screen's IDW and Surface tools from end to end. Each test
 * saves any samples it needs, starts MainActivity with location permission, and opens a tool
 * dialog. It then answers the dialog's document request with a CSV and checks the status text or
 * toast that results. The helpers share the activity field, so start() must run before tool,
 * openCsv or tapSurveyPoint. tapSurveyPoint turns metre offsets from a UTM 47N origin into screen
 * pixels, so boundary and section taps land on chosen ground positions.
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
import static mm.geomap.fieldcollector.Screen.tap;
import static mm.geomap.fieldcollector.Screen.texts;
import static mm.geomap.fieldcollector.Screen.views;
import static mm.geomap.fieldcollector.Screen.waitForWork;
import static mm.geomap.fieldcollector.Screen.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTest {
	/**
	 * Set only by start(); the helpers dereference it, so it is null until a test calls start().
	 */
	MainActivity activity;

	MainActivity start() {
		// Permission is granted before launch, and the fixed 800 by 800 window gives the map a
		// known size for the pixel arithmetic in tapSurveyPoint.
		grantLocationPermissions();
		return activity = startMainActivity(800, 800);
	}

	/** The text of the first shown view whose text starts with prefix. */
	static String status(View root, String prefix) {
		// Only visible TextViews are considered, so a hidden view with the same prefix is skipped;
		// the first match in the order views returns wins.
		for (TextView view : views(root, TextView.class)) if (view.isShown() && view.getText().toString().startsWith(prefix)) return view.getText().toString();
		// The failure lists every text under root and the latest toast, so a wrong screen shows
		// what appeared instead.
		throw new AssertionError(prefix + " not in " + texts(root) + " / " + ShadowToast.getTextOfLatestToast());
	}

	/** Clicks the tool and returns its dialog's view. */
	View tool(String word) {
		clickTool(activity, word);
		// The dialog is taken as the latest one, so the tool must open it synchronously on click.
		return latestDialogView();
	}

	/** Clicks the dialog's button that opens a CSV and answers it with a file holding text. */
	void openCsv(View dialog, String button, String name, String text) throws Exception {
		clickText(dialog, button);
		// answerDocumentRequest feeds the file to the pending request and returns its intent;
		// checking ACTION_OPEN_DOCUMENT confirms the button asked to open a document, not create
		// one.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerDocumentRequest(activity, writeFile(name, text)).getAction());
	}

	/** Taps the map where a point easting/northing metres from the survey origin (UTM 47N) is shown. */
	void tapSurveyPoint(double east, double north) {
		// Offsets are added to easting 500000 and northing 1850000, so tapSurveyPoint(-50, -50)
		// targets grid 499950, 1849950.
		SurveyGeometry.Vertex at = MyanmarDatum.utmGridToWgs84(47, false, 500000 + east, 1850000 + north);
		ObservationMap.Viewport view = activity.map.viewport();
		float scale = activity.map.exportTileScale();
		// The pixel is the view centre plus the point's map coordinate minus the viewport centre,
		// at the viewport zoom and times the tile scale; a point at the viewport centre is tapped
		// at width/2, height/2.
		tap(activity.map, (float) (activity.map.getWidth() / 2.0 + (MapCoordinates.x(at.x, view.zoom) - view.x) * scale), (float) (activity.map.getHeight() / 2.0 + (MapCoordinates.y(at.y, view.zoom) - view.y) * scale));
	}

	static SurveyRecord sample(String id, double lon, double lat) {
		// observation takes latitude before longitude, while sample takes longitude first, so the
		// order is swapped here.
		SurveyRecord record = observation(id, lat, lon);
		record.mining = Mining.SAMPLE;
		return record;
	}

	/** J23: an IDW CSV column and an assay group joined to saved samples each become an overlay with its range. */
	@Test public void idwCsvAndAssaysGiveOverlaysWithTheirRange() throws Exception {
		SurveyStore store = new SurveyStore(RuntimeEnvironment.getApplication());
		store.save(sample("A1", 96.10, 16.80));
		store.save(sample("A2", 96.11, 16.80));
		store.save(sample("A3", 96.105, 16.81));
		start();
		View idw = tool("IDW");
		// S5's value "<0.5" is not a plain number, so the legend counts it as 1 omitted, leaving 4
		// samples with min 1 and max 9.
		openCsv(idw, "Open IDW CSV…", "idw.csv", "sample_id,latitude,longitude,au_ppm\nS1,16.80,96.10,1\nS2,16.80,96.11,5\nS3,16.81,96.10,3\nS4,16.81,96.11,9\nS5,16.805,96.105,<0.5\n");
		assertEquals("1 result columns.", status(idw, "1 result"));
		clickText(idw, "Generate");
		String legend = status(idw, "au_ppm\n");
		assertTrue(legend, legend.endsWith("Min 1.00 · max 9.00 · 4 samples · 1 omitted"));
		// A first class of 1.00 – 2.33 matches a 1 to 9 range cut into equal widths of 8 / 6 ≈
		// 1.33.
		assertTrue(legend, legend.contains("■ 1.00 – 2.33\n"));

		openCsv(idw, "Open assay CSV…", "assays.csv", "sample_id,element,value,unit\nA1,Au,0.5,ppm\nA2,Au,1.5,ppm\nA3,Au,2.5,ppm\nA1,Cu,120,ppm\n");
		// Four rows form two element groups (Au, Cu) over three distinct sample ids, each saved
		// before start.
		assertEquals("4 assays in 2 groups, 3 project samples.", status(idw, "4 assays"));
		clickText(idw, "Generate");
		// The Au group spans A1 to A3, so min 0.5, max 2.5 and 3 samples; nothing is omitted.
		assertTrue(status(idw, "AU (ppm)\n").endsWith("Min 0.50 · max 2.50 · 3 samples · 0 omitted"));
	}

	/** An assay of a sample that is not saved in the project, and a survey CSV without northing, are refused with their reasons. */
	@Test public void unknownSampleAndIncompleteSurveyAreRefused() throws Exception {
		// Only A1 is saved, so the Z9 row has no matching project sample.
		new SurveyStore(RuntimeEnvironment.getApplication()).save(sample("A1", 96.10, 16.80));
		start();
		openCsv(tool("IDW"), "Open assay CSV…", "assays.csv", "sample_id,element,value,unit\nA1,Au,0.5,ppm\nZ9,Au,1.5,ppm\n");
		assertEquals("Sample Z9 is not a saved sample of this project.", ShadowToast.getTextOfLatestToast());

		// The header has neither northing nor latitude/longitude, so it matches neither accepted
		// layout.
		openCsv(tool("Surface"), "Open survey CSV…", "survey.csv", "point_id,easting,elevation\nP1,500000,100\n");
		assertEquals("Use point_id,easting,northing,elevation or point_id,latitude,longitude,elevation.", ShadowToast.getTextOfLatestToast());
	}

	/** J24: a latitude/longitude survey on Myanmar Datum 2000 lists its points where they are; a five-point survey on a plane rising 1 m per 10 m east gives its TIN, contours, cut volume and a section. */
	@Test public void surveyGivesTinContoursCutFillAndSections() throws Exception {
		start();
		View myanmar = tool("Surface");
		// The checkbox is picked by position; per the test's summary, ticking the second one reads
		// the points on Myanmar Datum 2000.
		views(myanmar, CheckBox.class).get(1).setChecked(true);
		openCsv(myanmar, "Open survey CSV…", "survey-wgs.csv", "point_id,latitude,longitude,elevation\nP1,16.8,96.1,100\nP2,16.8,96.11,120\nP3,16.81,96.105,110\n");
		// The expected location goes through DisplayUnits.current, so the check follows the active
		// display format while confirming P1 sits at its CSV position.
		assertEquals("P1 · " + DisplayUnits.current.location(16.8, 96.1) + " · 100.00 m", status(myanmar, "P1 ·"));
		View loader = tool("Surface");
		// The corners form a 200 m square and elevation = 100 + 0.1 × (easting − 500000): the
		// corners give 100 and 120, and the centre P5 gives 110.
		openCsv(loader, "Open survey CSV…", "survey.csv", "point_id,easting,northing,elevation\nP1,500000,1850000,100\nP2,500200,1850000,120\nP3,500200,1850200,120\nP4,500000,1850200,100\nP5,500100,1850100,110\n");
		assertEquals("5 survey points · WGS 84 / UTM 47N · elevation 100.00 – 120.00 m", status(loader, "5 survey"));
		clickText(loader, "Surface tools…");
		clickText(latestDialogView(), "Draw boundary");
		SurveyGeometry.Vertex middle = MyanmarDatum.utmGridToWgs84(47, false, 500100, 1850100);
		// Centring on P5 at zoom 18 keeps every boundary and section tap on screen.
		activity.map.setViewport(new ObservationMap.Viewport(MapCoordinates.x(middle.x, 18), MapCoordinates.y(middle.y, 18), 18));
		// The boundary is a 300 m square extending 50 m past every survey point, so the whole TIN
		// falls inside it.
		tapSurveyPoint(-50, -50); tapSurveyPoint(250, -50); tapSurveyPoint(250, 250); tapSurveyPoint(-50, 250);
		clickText(decor(activity), "Done");
		View tools = latestDialogView();
		clickText(tools, "TIN");
		// Four corners and the centre point triangulate into four triangles that meet at P5.
		assertEquals("4 TIN triangles in the boundary.", status(tools, "4 TIN"));
		List<EditText> fields = views(tools, EditText.class);
		// With a 3 m interval, the levels strictly between 100 and 120 are 102 to 117, six
		// vertical lines. Each line crosses three of the four triangles, which agrees with the 18
		// segments expected.
		fields.get(0).setText("3");
		clickText(tools, "Contours");
		assertEquals("18 contour segments in the boundary.", status(tools, "18 contour"));
		// With a design elevation of 100, the mean height above design over 200 m × 200 m is 10 m,
		// so 40,000 m² × 10 m = 400,000 m³ of cut and no fill.
		fields.get(1).setText("100");
		clickText(tools, "Cut/fill");
		assertTrue(status(tools, "Design elevation:").contains("Cut: 400,000.00 m³ · Fill: 0.00 m³"));

		clickText(tools, "Sections");
		// The section runs east–west along northing +100 for 185 m, passing through P5 at (100,
		// 100).
		tapSurveyPoint(10, 100); tapSurveyPoint(195, 100);
		clickText(decor(activity), "Done");
		AlertDialog sections = ShadowAlertDialog.getLatestAlertDialog();
		// The section runs as background work after the dialog is confirmed, so waitForWork must
		// come before the result is read.
		sections.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForWork();
		// Only P5 lies close enough to the section line to be counted.
		assertEquals("20 profile stations · 1 survey points within the offset at 1 stations.", status(tools, "20 profile"));
	}
}
