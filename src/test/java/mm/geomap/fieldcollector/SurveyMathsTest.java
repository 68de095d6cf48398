/*
 * Robolectric tests of the coordinate conversion, traverse, forward/inverse and area tools, driven
 * through MainActivity's tool buttons and menu. Input fields and spinners are found by their
 * position in the dialog's view order, so reordering widgets changes which value each index sets.
 * The export helper clicks an export button, answers the document request with a temp file and
 * returns what was written. Each check compares either the on-screen text or that exported
 * content.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.answerDocumentRequest;
import static mm.geomap.fieldcollector.Screen.clickButton;
import static mm.geomap.fieldcollector.Screen.clickTool;
import static mm.geomap.fieldcollector.Screen.findButton;
import static mm.geomap.fieldcollector.Screen.latestDialogView;
import static mm.geomap.fieldcollector.Screen.openMenuEntry;
import static mm.geomap.fieldcollector.Screen.readFile;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.textContaining;
import static mm.geomap.fieldcollector.Screen.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** J25 coordinate conversion and J26 COGO, driven through the map screen's tools. */
@RunWith(RobolectricTestRunner.class)
public class SurveyMathsTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own freshly started
	 * activity.
	 */
	private final MainActivity activity = startMainActivity();

	/** J25: WGS 84 to Myanmar Datum 2000 UTM 47N and back lands within a metre; the CSV is exported. */
	@Test public void wgs84ToMd2000UtmAndBack() throws Exception {
		View dialog = tool("Convert");
		List<EditText> edits = views(dialog, EditText.class); List<Spinner> spinners = views(dialog, Spinner.class);
		edits.get(0).setText("16.8"); edits.get(1).setText("96.15");
		clickButton(dialog, "Convert");
		String shown = textContaining(dialog, "\nNorthing");
		assertTrue(shown, shown.startsWith("Myanmar Datum 2000 · UTM 47N\n"));
		String[] lines = shown.split("\n");
		// Stripping everything but digits and dots removes labels and units, leaving the plain
		// numbers the CSV row is expected to contain.
		String easting = lines[1].replaceAll("[^0-9.]", ""), northing = lines[2].replaceAll("[^0-9.]", "");
		String csv = export(dialog, "Export CSV");
		assertTrue(csv, csv.startsWith("source_crs,") && csv.contains("\nWGS 84 · Lat/Long,16.80000000,96.15000000,Myanmar Datum 2000 · UTM 47N," + easting + "," + northing + ","));

		// Spinners are chosen by position: the source moves to the fourth entry and the target to
		// the first, reversing the conversion so the earlier easting and northing go back to
		// latitude and longitude.
		spinners.get(0).setSelection(3); spinners.get(2).setSelection(0);
		edits.get(0).setText(easting); edits.get(1).setText(northing);
		clickButton(dialog, "Convert");
		String[] back = textContaining(dialog, "\nLongitude").split("\n");
		// Signs are stripped too, which only works because 16.8 and 96.15 are both positive.
		double latitude = Double.parseDouble(back[1].replaceAll("[^0-9.]", "")), longitude = Double.parseDouble(back[2].replaceAll("[^0-9.]", ""));
		// The round trip must land less than 1 m from the original point.
		assertTrue(SurveyGeometry.distance(new SurveyGeometry.Vertex(96.15, 16.8), new SurveyGeometry.Vertex(longitude, latitude)) < 1);
	}

	/** J25: a source zone outside 1–60 and a target zone far from the point are refused, with no export. */
	@Test public void zoneOutOfRangeIsRefused() {
		View dialog = tool("Convert");
		List<EditText> edits = views(dialog, EditText.class); List<Spinner> spinners = views(dialog, Spinner.class);
		// The second source entry takes easting, northing and zone, and zone 61 falls outside
		// 1–60.
		spinners.get(0).setSelection(1); edits.get(0).setText("500000"); edits.get(1).setText("1850000"); edits.get(2).setText("61");
		clickButton(dialog, "Convert");
		textContaining(dialog, "Use zone 1–60");
		// After a refused conversion, the export button's row is hidden.
		assertEquals(View.GONE, ((View) findButton(dialog, "Export CSV").getParent()).getVisibility());
		// The fourth field is the target zone, here 61 for a point at 96.15° E.
		spinners.get(0).setSelection(0); edits.get(0).setText("16.8"); edits.get(1).setText("96.15"); edits.get(3).setText("61");
		clickButton(dialog, "Convert");
		textContaining(dialog, "too far from the selected UTM zone");
	}

	/** J26: a closed square traverse closes; after Clear, a short last leg is reported as misclosure and adjusted; CSV and PDF (plan and table, then the boundary page). */
	@GraphicsMode(GraphicsMode.Mode.NATIVE) @Test public void traverseClosesOrReportsMisclosure() throws Exception {
		openMenuEntry(activity, "COGO traverse…");
		View dialog = latestDialogView();
		List<EditText> edits = views(dialog, EditText.class);
		// Four 100 m legs at azimuths 0, 90, 180 and 270 return to the start, so the raw closure
		// is exactly 0.
		legs(dialog, edits, "0", "100", "90", "100", "180", "100", "270", "100");
		clickButton(dialog, "Compute");
		assertTrue(textContaining(dialog, "Raw closure error").contains("Raw closure error 0.000 m\n") && textContaining(dialog, "Raw closure error").contains("Closed at calculation precision"));

		clickButton(dialog, "Clear");
		// Clear empties the leg fields and removes every Export button until the next Compute.
		assertEquals("", edits.get(2).getText().toString()); assertEquals(0, views(dialog, Button.class).stream().filter(b -> b.getText().toString().startsWith("Export")).count());
		// A 99.95 m last leg leaves a 0.05 m gap; the perimeter of 399.95 m / 0.05 gives 1:7,999,
		// and the sixth field sets a tolerance of 0.1, so the gap is within it.
		legs(dialog, edits, "0", "100", "90", "100", "180", "100", "270", "99.95");
		edits.get(5).setText("0.1");
		clickButton(dialog, "Compute");
		String summary = textContaining(dialog, "Raw closure error");
		assertTrue(summary, summary.contains("Raw closure error 0.050 m") && summary.contains("Relative closure 1:7,999") && summary.contains("within tolerance") && summary.contains("Bowditch"));
		String csv = export(dialog, "Export CSV");
		// The last row ends with misclosure 0.050, tolerance 0.100 and true, and the final
		// adjusted point returns to 0, 0.
		assertTrue(csv, csv.contains("\nP4,99.950,0.050,") && csv.endsWith(",0.000,0.000,WGS 84 · UTM 47N,Bowditch (Compass Rule),0.050,0.100,true\n"));
		String pdf = export(dialog, "Export PDF");
		// "/Count 2" means a two-page document: plan and table, then the boundary page.
		assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("/Count 2 "));
	}

	/** J26: forward and inverse between two points, and the boundary area of a 200 m by 50 m rectangle. */
	@Test public void forwardInverseAndBoundaryArea() throws Exception {
		View cogo = tool("COGO");
		List<EditText> edits = views(cogo, EditText.class);
		// From A (1000, 2000), azimuth 45° and 100 m add 100 × sin 45° ≈ 70.711 to each
		// coordinate, which gives the expected B.
		edits.get(0).setText("1000"); edits.get(1).setText("2000"); edits.get(2).setText("45"); edits.get(3).setText("100");
		clickButton(cogo, "Forward: B from A");
		assertEquals("1070.711", edits.get(4).getText().toString()); assertEquals("2070.711", edits.get(5).getText().toString());
		// B sits 100 m directly south of A, so the inverse gives azimuth 180° and distance 100 m.
		edits.get(4).setText("1000"); edits.get(5).setText("1900");
		clickButton(cogo, "Inverse: A to B");
		textContaining(cogo, "Grid azimuth 180.0000° · grid distance 100.000 m");

		View area = tool("Area");
		List<EditText> corners = views(area, EditText.class);
		// Corners are added one at a time through the same two fields; a 200 × 50 rectangle gives
		// 10,000 m², which is 1 ha.
		for (String[] corner : new String[][]{{"0", "0"}, {"200", "0"}, {"200", "50"}, {"0", "50"}}) {
			corners.get(0).setText(corner[0]); corners.get(1).setText(corner[1]); clickButton(area, "Add corner");
		}
		clickButton(area, "Compute area");
		textContaining(area, "Grid area 10000.000 m² · 1.00000 ha");
		String csv = export(area, "Export CSV");
		// A header plus one row for each of the four edges makes five lines.
		assertEquals(5, csv.split("\n").length);
		// The edge P2 to P3 runs north from (200, 0) for 50 m at azimuth 0; the row also carries
		// the area of 10,000 and the perimeter of 500.
		assertTrue(csv, csv.contains("\nP2,P3,200.000,0.000,0.0000,50.000,10000.000,500.000,WGS 84 · UTM 47N\n"));
	}

	private void legs(View dialog, List<EditText> edits, String... pairs) {
		// Fields 2 and 3 hold the next leg's azimuth and distance and are reused for every pair.
		for (int i = 0; i < pairs.length; i += 2) { edits.get(2).setText(pairs[i]); edits.get(3).setText(pairs[i + 1]); clickButton(dialog, "Add leg"); }
	}
	private View tool(String word) {
		clickTool(activity, word);
		return latestDialogView();
	}
	private String export(View dialog, String text) throws Exception {
		clickButton(dialog, text);
		// The ".csv" suffix is used for PDF exports too; only the file's content is read back.
		File file = File.createTempFile("export", ".csv");
		answerDocumentRequest(activity, file);
		return readFile(file);
	}
}
