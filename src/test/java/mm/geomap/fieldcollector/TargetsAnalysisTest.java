/*
 * Robolectric tests of target, sample and structure imports and of the spatial analysis tools,
 * driven through MainActivity's menu and tool buttons. The tests share one application and
 * SurveyStore, so records saved before startMainActivity appear on the map, and imports can be
 * checked by reading the store back. analyse opens an analysis tool, picks a reference by its
 * label, optionally enters a radius, and returns the lines of the result dialog's message. sketch
 * saves a geometry record that analyse can later select as a reference.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.answerDocumentRequest;
import static mm.geomap.fieldcollector.Screen.clickListEntry;
import static mm.geomap.fieldcollector.Screen.clickTool;
import static mm.geomap.fieldcollector.Screen.confirmLatestDialog;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.gpsFix;
import static mm.geomap.fieldcollector.Screen.idleMainLooper;
import static mm.geomap.fieldcollector.Screen.latestDialog;
import static mm.geomap.fieldcollector.Screen.observation;
import static mm.geomap.fieldcollector.Screen.openMenuEntry;
import static mm.geomap.fieldcollector.Screen.readFile;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.views;
import static mm.geomap.fieldcollector.Screen.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/** J13 targets, sample and structural imports, and J14 spatial analysis, driven through the map screen. */
@RunWith(RobolectricTestRunner.class)
public class TargetsAnalysisTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SurveyStore store = new SurveyStore(app);
	private MainActivity activity;

	/** J13: targets imported and navigated to from the fix; samples and an exported structure CSV land in the current project; a duplicate sample id is refused. */
	@Test public void targetsSamplesAndStructuresFromCsv() throws Exception {
		// Project "p1" is made current before start, so imported samples and structures are
		// expected to carry that project id.
		app.getSharedPreferences("projects", Context.MODE_PRIVATE).edit().putString("current", "p1").commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = app.getSystemService(LocationManager.class);
		shadowOf(locations).setLocationEnabled(true); shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		activity = startMainActivity();
		// Idling the main looper delivers the simulated fix before any navigation needs it.
		shadowOf(locations).simulateLocation(gpsFix(16.8, 96.15, 5)); idleMainLooper();

		openMenuEntry(activity, "Navigation targets…");
		confirmLatestDialog();
		// CRLF line endings are accepted by the target import.
		answerDocumentRequest(activity, writeFile("import.csv", "point_id,latitude,longitude\r\nT1,16.81,96.15\r\nT2,16.9,96.2\r\n"));
		assertEquals("Imported 2 targets.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, store.surveyTargets().size());
		// A second activity reads the same store and lists both targets as map records.
		assertEquals(2, startMainActivity().map.savedMapRecords().size());
		openMenuEntry(activity, "Navigation targets…"); clickListEntry(latestDialog(), "T2");
		// The expected distance is computed with the same geometry and formatted by DisplayUnits;
		// T2 lies north-east of the fix, so the bearing has the form 0xx°.
		double metres = SurveyGeometry.distance(new SurveyGeometry.Vertex(96.15, 16.8), new SurveyGeometry.Vertex(96.2, 16.9));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("T2: " + DisplayUnits.current.length(metres) + " · 0[0-9]{2}° Magnetic North"));

		openMenuEntry(activity, "Import samples…"); answerDocumentRequest(activity, writeFile("import.csv", "sample_id,latitude,longitude\nS-1,16.8,96.15\nS-2,16.81,96.16\n"));
		assertEquals("Imported 2 samples.", ShadowToast.getTextOfLatestToast());
		// s-1 differs from the saved S-1 only in case and is refused; the later count of 2 shows
		// S-3 from the same file was not saved either.
		openMenuEntry(activity, "Import samples…"); answerDocumentRequest(activity, writeFile("import.csv", "sample_id,latitude,longitude\nS-3,16.8,96.15\ns-1,16.81,96.16\n"));
		assertEquals("Sample ID already exists: s-1", ShadowToast.getTextOfLatestToast());

		SurveyRecord joint = new SurveyRecord();
		joint.site = "J-7"; joint.latitude = 16.82; joint.longitude = 96.17; joint.planeType = PlaneOrientation.Type.JOINT; joint.plane = new PlaneOrientation(35, 120.0, "manual", 0);
		File exported = File.createTempFile("structures", ".csv");
		// The structure file is written by the app's own CSV export, so the import is checked on
		// the format the app produces.
		try (OutputStream out = new FileOutputStream(exported)) { Exports.write(Exports.Format.CSV, Collections.singletonList(joint), name -> null, app.getCacheDir(), out); }
		openMenuEntry(activity, "Import structures…"); answerDocumentRequest(activity, exported);
		assertEquals("Imported 1 structural measurements.", ShadowToast.getTextOfLatestToast());
		int samples = 0; SurveyRecord structure = null;
		// Samples are counted only in p1; the last record with a plane is kept as the imported
		// structure.
		for (SurveyRecord record : store.list()) { if (record.mining == Mining.SAMPLE && "p1".equals(record.projectId)) samples++; if (record.plane != null) structure = record; }
		assertEquals(2, samples);
		assertEquals("J-7", structure.site); assertEquals("p1", structure.projectId); assertEquals(PlaneOrientation.Type.JOINT, structure.planeType);
		// Dip 35, direction 120 and the latitude survive the export and import round trip.
		assertEquals(35, structure.plane.dip, 1e-9); assertEquals(120, structure.plane.direction, 1e-9); assertEquals(16.82, structure.latitude, 1e-9);
	}

	/** J14: each tool on a borehole, two samples, a survey area and a fault line; a radius over 100 km is refused. */
	@Test public void eachToolOnAFewPoints() throws Exception {
		// S1 lies 0.0009° of latitude, roughly 100 m, north of BH1; S2 lies 0.05° east of BH1.
		store.save(observation("BH1", 16.8, 96.15)); store.save(observation("S1", 16.8009, 96.15)); store.save(observation("S2", 16.8, 96.2));
		// The polygon spans ±0.001° around BH1, so it contains BH1 and S1 (16.8009 < 16.801) but
		// not S2.
		sketch("Area", SurveyGeometry.Type.POLYGON, 96.149, 16.799, 96.151, 16.799, 96.151, 16.801, 96.149, 16.801);
		// The fault runs north–south at 96.16°, east of BH1 and S1 and west of S2.
		sketch("Fault", SurveyGeometry.Type.LINE, 96.16, 16.79, 96.16, 16.81);
		activity = startMainActivity();

		// Of the two points other than BH1, only S1 at about 100 m lies within 250 m.
		assertEquals("1 of 2 points match", analyse("Buffer from Point", "BH1 · Point", "250")[0]);
		String[] distances = analyse("Distance to Feature", "Fault · LineString", null);
		assertEquals("3 points measured", distances[0]); assertTrue(distances[1], distances[1].matches("(BH1|S1) · 1\\.06 km"));
		// BH1 and S1 at about 1.06 km fall within 2000 m of the fault; S2 is farther away.
		assertEquals("2 of 3 points match", analyse("Buffer and Select", "Fault · LineString", "2000")[0]);
		String[] inside = analyse("Points in Polygon", "Area · Polygon", null);
		assertEquals("2 of 3 points match", inside[0]); assertEquals("S2 · no match", inside[3]);
		// Confirming the result dialog leads to the CSV export request answered below.
		confirmLatestDialog();
		File analysis = File.createTempFile("analysis", ".csv");
		answerDocumentRequest(activity, analysis);
		String csv = readFile(analysis);
		// The rows are CRLF-separated: a header plus one row per point gives 4.
		assertTrue(csv, csv.contains("\r\n\"Points in Polygon\",") && csv.split("\r\n").length == 4);

		// 100001 is just above the 100,000 m limit; the dialog must stay open after the refusal.
		analyse("Buffer from Point", "BH1 · Point", "100001");
		assertEquals("Enter a buffer distance above 0 and up to 100,000 meters.", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private String[] analyse(String tool, String reference, String radius) {
		clickTool(activity, "Analysis"); clickListEntry(latestDialog(), tool);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner spinner = views(decor(dialog), Spinner.class).get(0);
		// The reference is matched by its label text; if labels repeat, the last match is
		// selected.
		for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).equals(reference)) spinner.setSelection(i);
		List<EditText> edits = views(decor(dialog), EditText.class);
		// Tools without a radius show no text field, and radius tools show exactly one.
		assertEquals(radius == null ? 0 : 1, edits.size());
		if (radius != null) edits.get(0).setText(radius);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idleMainLooper();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().split("\n");
	}
	private void sketch(String site, SurveyGeometry.Type type, double... xy) throws Exception {
		// Vertices are given as longitude, latitude pairs, that is x then y.
		SurveyRecord record = new SurveyRecord(); record.site = site; record.savedTime = System.currentTimeMillis(); record.sketch = new SurveyGeometry(type);
		for (int i = 0; i < xy.length; i += 2) record.sketch.append(new SurveyGeometry.Vertex(xy[i], xy[i + 1]));
		store.save(record);
	}
}
