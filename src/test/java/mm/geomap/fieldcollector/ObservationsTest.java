/*
 * Drives the record workflows through the real activity, its dialogs and map taps, then checks the
 * result in a SurveyStore on the same application. Capture covers a GPS point with a camera photo
 * and a tapped polygon. Browsing covers opening, editing and deleting from the map. The mining and
 * parcel forms are checked for refused input, a point near a saved road for its linear
 * referencing, and an unsaved form for surviving an activity restart. Several checks rely on
 * list() returning the newest record first.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.clickButton;
import static mm.geomap.fieldcollector.Screen.clickTool;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.editAfterLabel;
import static mm.geomap.fieldcollector.Screen.gpsFix;
import static mm.geomap.fieldcollector.Screen.idleMainLooper;
import static mm.geomap.fieldcollector.Screen.latestDialog;
import static mm.geomap.fieldcollector.Screen.layOut;
import static mm.geomap.fieldcollector.Screen.observation;
import static mm.geomap.fieldcollector.Screen.openMenuEntry;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.tap;
import static mm.geomap.fieldcollector.Screen.views;
import static mm.geomap.fieldcollector.Screen.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Capture (J6), browse/edit/delete (J7), mining and parcel records (J8), road inspection (J10), the draft. */
@RunWith(RobolectricTestRunner.class)
public class ObservationsTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own store.
	 */
	private final SurveyStore store = new SurveyStore(RuntimeEnvironment.getApplication());

	/** J6: a point at the GPS fix in a new project with a camera photo, then a polygon by three map taps. */
	@Test public void capturePointWithPhotoAndPolygonByTaps() throws Exception {
		// Both location permissions are granted before start, so the activity can receive the
		// simulated fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		MainActivity activity = startMainActivity(800, 800);
		// A fix at 16.8 N, 96.15 E with 4 m accuracy; the saved point must carry exactly these
		// values.
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(gpsFix(16.8, 96.15, 4));
		openMenuEntry(activity, "Projects…");
		editAfterLabel(decor(latestDialog()), "New project").setText("North pit");
		// Confirming the new-project dialog makes "North pit" current, and the point saved below
		// must belong to it.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		clickTool(activity, "Observe");
		AlertDialog form = latestDialog();
		editAfterLabel(decor(form), "Site").setText("Well 7");
		clickButton(decor(form), "Camera");
		// The Camera button must start an image-capture intent for a result, with a content URI
		// from the app's photos provider as output.
		Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("mm.geomap.fieldcollector.photos", output.getAuthority());
		// The test plays the camera's part by writing a JPEG to the file the URI names, under
		// photos/ in the files directory, before reporting success.
		writeJpeg(new File(activity.getFilesDir(), "photos/" + output.getLastPathSegment()));
		shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, new Intent());
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SurveyRecord point = store.list().get(0);
		assertEquals("Well 7", point.site);
		assertEquals(16.8, point.latitude, 1e-9); assertEquals(96.15, point.longitude, 1e-9); assertEquals(4f, point.accuracy, 0f);
		// The photo list holds only the file name, the URI's last segment, not the full URI.
		assertEquals(Arrays.asList(output.getLastPathSegment()), point.photos);
		assertTrue(store.photo(point.photos.get(0)).length() > 0);
		assertEquals(activity.currentProject(), point.projectId);

		clickTool(activity, "Polygon");
		// Three taps make a triangle on the 800 × 800 map, so the polygon has three vertices and a
		// positive area.
		tap(activity.map, 300, 300); tap(activity.map, 500, 300); tap(activity.map, 400, 520);
		clickButton(decor(activity), "Done");
		editAfterLabel(decor(latestDialog()), "Site").setText("Pond");
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The newest record comes first in list(), so index 0 is now the polygon and not the
		// earlier point.
		SurveyRecord pond = store.list().get(0);
		assertEquals("Pond", pond.site);
		assertEquals(SurveyGeometry.Type.POLYGON, pond.sketch.type);
		assertEquals(3, pond.sketch.vertices.size());
		assertTrue(pond.sketch.areaSquareMeters() > 0);
		// Both the point and the polygon must be on the map after the two saves.
		assertEquals(2, activity.map.savedMapRecords().size());
	}

	/** J7: a tap on the map opens the record and its photo; Edit saves the change, Delete removes record and photo. */
	@Test public void editAndDeleteFromTheMap() throws Exception {
		SurveyRecord record = observation("Culvert 3", 16.8, 96.15);
		// preparePhotos is called before writing the JPEG into the store's photo file, and the
		// record lists that file by name.
		store.preparePhotos(); String name = UUID.randomUUID() + ".jpg"; writeJpeg(store.photo(name)); record.photos.add(name);
		store.save(record);
		MainActivity activity = startMainActivity(800, 800);
		activity.map.recenter();
		// After recenter the single record is expected at the map centre, so the centre tap opens
		// its details dialog.
		tap(activity.map, 400, 400);
		AlertDialog details = latestDialog();
		assertEquals("Culvert 3", shadowOf(details).getTitle().toString());
		views(decor(details), ObservationThumbnail.class).get(0).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The photo opens through the app's content provider, at the provider's root followed by
		// the file name.
		assertEquals("content://mm.geomap.fieldcollector.photos/" + name, view.getData().toString());
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		editAfterLabel(decor(latestDialog()), "Site").setText("Culvert 3A");
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Culvert 3A", store.list().get(0).site);
		// The edit keeps the record's id, so it updates the record rather than adding a second
		// one.
		assertEquals(record.id, store.list().get(0).id);
		clickButton(decor(latestDialog()), "Delete…");
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Delete may finish on a later main-looper turn, so the looper is drained before the
		// store, photo file and map are checked.
		idleMainLooper();
		assertTrue(store.list().isEmpty());
		assertFalse(store.photo(name).exists());
		assertTrue(activity.map.savedMapRecords().isEmpty());
	}

	/** J8: a trench log beyond or overlapping itself is refused, a good one saved; a negative parcel price is refused. */
	@Test public void badIntervalLogAndBadParcelPriceAreRefused() throws Exception {
		MainActivity activity = startMainActivity(800, 800);
		openMenuEntry(activity, "Mining & parcel records…");
		// Choice items follow the order of the Mining constants, so the ordinal picks the trench
		// entry.
		shadowOf(latestDialog()).clickOnItem(Mining.TRENCH.ordinal());
		// Two taps 200 px apart at the same height map out the trench line that the intervals must
		// fit.
		tap(activity.map, 300, 400); tap(activity.map, 500, 400);
		clickButton(decor(activity), "Done");
		AlertDialog form = latestDialog();
		editAfterLabel(decor(form), "Site").setText("TR-1");
		// Intervals are "from | to | label" lines; 0–2 and 1–3 overlap, so the save is refused.
		editAfterLabel(decor(form), MainActivity.INTERVALS).setText("0 | 2 | soil\n1 | 3 | clay");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Use sorted, non-overlapping intervals within the mapped trench length.", ShadowToast.getTextOfLatestToast());
		// The intervals no longer overlap, but 999999 runs beyond the mapped trench length.
		editAfterLabel(decor(form), MainActivity.INTERVALS).setText("0 | 2 | soil\n2 | 999999 | clay");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Use sorted, non-overlapping intervals within the mapped trench length.", ShadowToast.getTextOfLatestToast());
		// A refused save leaves the form open and writes nothing.
		assertTrue(form.isShowing() && store.list().isEmpty());
		editAfterLabel(decor(form), MainActivity.INTERVALS).setText("0 | 2 | soil\n2 | 3 | clay");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Mining.TRENCH, store.list().get(0).mining);

		openMenuEntry(activity, "Mining & parcel records…");
		shadowOf(latestDialog()).clickOnItem(Mining.PARCEL.ordinal());
		// Three taps map out the parcel polygon.
		tap(activity.map, 300, 200); tap(activity.map, 500, 200); tap(activity.map, 400, 100);
		clickButton(decor(activity), "Done");
		form = latestDialog();
		editAfterLabel(decor(form), "Parcel ID").setText("P-1");
		editAfterLabel(decor(form), ParcelDetails.PRICE).setText("-5");
		editAfterLabel(decor(form), ParcelDetails.PRICE_TYPE).setText("Asking");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Enter a positive number for Price (MMK).", ShadowToast.getTextOfLatestToast());
		// The refused parcel adds nothing, so the earlier trench is still the only record.
		assertEquals(1, store.list().size());
	}

	/** J10: a point tapped beside a saved road line gets the road's chainage, offset and side. */
	@Test public void pointBesideARoadGetsItsChainage() throws Exception {
		SurveyRecord road = new SurveyRecord();
		road.site = "Route 4"; road.savedTime = System.currentTimeMillis();
		road.sketch = new SurveyGeometry(SurveyGeometry.Type.LINE);
		// The road runs due north along 96.1 E from 16.80 N to 16.82 N.
		road.sketch.append(new SurveyGeometry.Vertex(96.1, 16.80)); road.sketch.append(new SurveyGeometry.Vertex(96.1, 16.82));
		store.save(road);
		MainActivity activity = startMainActivity(800, 800);
		activity.map.recenter();
		clickTool(activity, "Point");
		// The click's wait lays the window out again: the tap is on the 800 × 800 map.
		layOut(activity.map, 800, 800);
		// The tap 70 px right of centre falls east of the road, which is the right-hand side when
		// facing along the line's direction.
		tap(activity.map, 470, 400);
		clickButton(decor(activity), "Done");
		AlertDialog form = latestDialog();
		editAfterLabel(decor(form), "Site").setText("Pothole");
		List<Spinner> spinners = views(decor(form), Spinner.class);
		spinners.get(0).setSelection(1);
		spinners.get(2).setSelection(1);
		editAfterLabel(decor(form), "Damage length (m)").setText("3.5");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SurveyRecord point = store.list().get(0);
		assertEquals(road.id, point.roadId); assertEquals("Route 4", point.roadName);
		// Because the road runs north–south, the foot of the perpendicular shares the point's
		// latitude. Chainage is the distance from the first vertex to that foot, and offset is the
		// distance from the foot to the point, each within 0.5 m.
		SurveyGeometry.Vertex foot = new SurveyGeometry.Vertex(96.1, point.latitude);
		assertEquals(SurveyGeometry.distance(road.sketch.vertices.get(0), foot), point.roadChainage, 0.5);
		assertEquals(SurveyGeometry.distance(foot, new SurveyGeometry.Vertex(point.longitude, point.latitude)), point.roadOffset, 0.5);
		assertEquals("Right", point.roadSide);
		assertEquals(3.5, point.damageLength, 0);
		assertEquals(SurveyRecord.InspectionStatus.OPEN, point.inspectionStatus);
		assertTrue(point.roadSummary().startsWith("Chainage 1+"));
	}

	/** The unsaved form comes back after the activity is destroyed and started again; saving drops the draft. */
	@Test public void unsavedFormSurvivesARestart() throws Exception {
		// setup runs the first activity through create, start and resume, so its Observe form can
		// be opened and filled.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		clickTool(first.get(), "Observe");
		editAfterLabel(decor(latestDialog()), "Site").setText("Spring 2");
		editAfterLabel(decor(latestDialog()), "Notes").setText("Muddy");
		// The first activity is torn down without saving; only the draft can carry the typed text
		// into the next activity.
		first.pause().stop().destroy();
		startMainActivity(800, 800);
		AlertDialog form = latestDialog();
		assertEquals("Spring 2", editAfterLabel(decor(form), "Site").getText().toString());
		assertEquals("Muddy", editAfterLabel(decor(form), "Notes").getText().toString());
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Spring 2", store.list().get(0).site);
		// Saving the restored form must clear the draft, so it does not come back on a later
		// start.
		assertNull(store.readDraft());
	}
}
