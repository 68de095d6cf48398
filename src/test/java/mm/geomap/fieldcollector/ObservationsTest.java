package mm.geomap.fieldcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Capture (J6), browse/edit/delete (J7), mining and parcel records (J8), road inspection (J10), the draft. */
@RunWith(RobolectricTestRunner.class)
public class ObservationsTest {
	private final SurveyStore store = new SurveyStore(RuntimeEnvironment.getApplication());

	/** J6: a point at the GPS fix in a new project with a camera photo, then a polygon by three map taps. */
	@Test public void capturePointWithPhotoAndPolygonByTaps() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		MainActivity activity = start();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(16.8); fix.setLongitude(96.15); fix.setAccuracy(4); fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
		menu(activity, "Projects…");
		field(latest(), "New project").setText("North pit");
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		click(decor(activity), "Observe");
		AlertDialog form = latest();
		field(form, "Site").setText("Well 7");
		click(decor(form), "Camera");
		Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("mm.geomap.fieldcollector.photos", output.getAuthority());
		jpeg(new File(activity.getFilesDir(), "photos/" + output.getLastPathSegment()));
		shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, new Intent());
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SurveyRecord point = store.list().get(0);
		assertEquals("Well 7", point.site);
		assertEquals(16.8, point.latitude, 1e-9); assertEquals(96.15, point.longitude, 1e-9); assertEquals(4f, point.accuracy, 0f);
		assertEquals(Arrays.asList(output.getLastPathSegment()), point.photos);
		assertTrue(store.photo(point.photos.get(0)).length() > 0);
		assertEquals(activity.currentProject(), point.projectId);

		click(decor(activity), "Polygon");
		tap(activity.map, 300, 300); tap(activity.map, 500, 300); tap(activity.map, 400, 520);
		click(decor(activity), "Done");
		field(latest(), "Site").setText("Pond");
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SurveyRecord pond = store.list().get(0);
		assertEquals("Pond", pond.site);
		assertEquals(SurveyGeometry.Type.POLYGON, pond.sketch.type);
		assertEquals(3, pond.sketch.vertices.size());
		assertTrue(pond.sketch.areaSquareMeters() > 0);
		assertEquals(2, activity.map.savedMapRecords().size());
	}

	/** J7: a tap on the map opens the record and its photo; Edit saves the change, Delete removes record and photo. */
	@Test public void editAndDeleteFromTheMap() throws Exception {
		SurveyRecord record = new SurveyRecord();
		record.site = "Culvert 3"; record.latitude = 16.8; record.longitude = 96.15; record.savedTime = System.currentTimeMillis();
		store.preparePhotos(); String name = UUID.randomUUID() + ".jpg"; jpeg(store.photo(name)); record.photos.add(name);
		store.save(record);
		MainActivity activity = start();
		activity.map.recenter();
		tap(activity.map, 400, 400);
		AlertDialog details = latest();
		assertEquals("Culvert 3", shadowOf(details).getTitle().toString());
		views(decor(details), ObservationThumbnail.class).get(0).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://mm.geomap.fieldcollector.photos/" + name, view.getData().toString());
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		field(latest(), "Site").setText("Culvert 3A");
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Culvert 3A", store.list().get(0).site);
		assertEquals(record.id, store.list().get(0).id);
		click(decor(latest()), "Delete…");
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(store.list().isEmpty());
		assertFalse(store.photo(name).exists());
		assertTrue(activity.map.savedMapRecords().isEmpty());
	}

	/** J8: a trench log beyond or overlapping itself is refused, a good one saved; a negative parcel price is refused. */
	@Test public void badIntervalLogAndBadParcelPriceAreRefused() throws Exception {
		MainActivity activity = start();
		menu(activity, "Mining & parcel records…");
		shadowOf(latest()).clickOnItem(Mining.TRENCH.ordinal());
		tap(activity.map, 300, 400); tap(activity.map, 500, 400);
		click(decor(activity), "Done");
		AlertDialog form = latest();
		field(form, "Site").setText("TR-1");
		field(form, MainActivity.INTERVALS).setText("0 | 2 | soil\n1 | 3 | clay");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Use sorted, non-overlapping intervals within the mapped trench length.", ShadowToast.getTextOfLatestToast());
		field(form, MainActivity.INTERVALS).setText("0 | 2 | soil\n2 | 999999 | clay");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Use sorted, non-overlapping intervals within the mapped trench length.", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isShowing() && store.list().isEmpty());
		field(form, MainActivity.INTERVALS).setText("0 | 2 | soil\n2 | 3 | clay");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Mining.TRENCH, store.list().get(0).mining);

		menu(activity, "Mining & parcel records…");
		shadowOf(latest()).clickOnItem(Mining.PARCEL.ordinal());
		tap(activity.map, 300, 200); tap(activity.map, 500, 200); tap(activity.map, 400, 100);
		click(decor(activity), "Done");
		form = latest();
		field(form, "Parcel ID").setText("P-1");
		field(form, ParcelDetails.PRICE).setText("-5");
		field(form, ParcelDetails.PRICE_TYPE).setText("Asking");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Enter a positive number for Price (MMK).", ShadowToast.getTextOfLatestToast());
		assertEquals(1, store.list().size());
	}

	/** J10: a point tapped beside a saved road line gets the road's chainage, offset and side. */
	@Test public void pointBesideARoadGetsItsChainage() throws Exception {
		SurveyRecord road = new SurveyRecord();
		road.site = "Route 4"; road.savedTime = System.currentTimeMillis();
		road.sketch = new SurveyGeometry(SurveyGeometry.Type.LINE);
		road.sketch.append(new SurveyGeometry.Vertex(96.1, 16.80)); road.sketch.append(new SurveyGeometry.Vertex(96.1, 16.82));
		store.save(road);
		MainActivity activity = start();
		activity.map.recenter();
		click(decor(activity), "Point");
		tap(activity.map, 470, 400);
		click(decor(activity), "Done");
		AlertDialog form = latest();
		field(form, "Site").setText("Pothole");
		List<Spinner> spinners = views(decor(form), Spinner.class);
		spinners.get(0).setSelection(1);
		spinners.get(2).setSelection(1);
		field(form, "Damage length (m)").setText("3.5");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SurveyRecord point = store.list().get(0);
		assertEquals(road.id, point.roadId); assertEquals("Route 4", point.roadName);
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
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		click(decor(first.get()), "Observe");
		field(latest(), "Site").setText("Spring 2");
		field(latest(), "Notes").setText("Muddy");
		first.pause().stop().destroy();
		start();
		AlertDialog form = latest();
		assertEquals("Spring 2", field(form, "Site").getText().toString());
		assertEquals("Muddy", field(form, "Notes").getText().toString());
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Spring 2", store.list().get(0).site);
		assertNull(store.readDraft());
	}

	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.map.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		activity.map.layout(0, 0, 800, 800);
		return activity;
	}
	private static void jpeg(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); out.write(new byte[] {(byte) 0xFF, (byte) 0xD9}); }
	}
	private static void tap(View map, float x, float y) {
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
	private static void menu(MainActivity activity, String entry) {
		click(decor(activity), "Menu");
		ShadowAlertDialog list = shadowOf(latest());
		list.clickOnItem(Arrays.asList(list.getItems()).stream().map(CharSequence::toString).toList().indexOf(entry));
		shadowOf(Looper.getMainLooper()).idle();
	}
	private static AlertDialog latest() { shadowOf(Looper.getMainLooper()).idle(); return ShadowAlertDialog.getLatestAlertDialog(); }
	private static View decor(Activity activity) { return activity.getWindow().getDecorView(); }
	private static View decor(AlertDialog dialog) { return dialog.getWindow().getDecorView(); }
	private static void click(View root, String text) {
		for (Button button : views(root, Button.class)) if (button.getText().toString().equals(text)) { button.performClick(); return; }
		throw new AssertionError("No button " + text);
	}
	/** The edit field right after its label. */
	private static EditText field(AlertDialog dialog, String label) {
		for (TextView view : views(decor(dialog), TextView.class)) if (view.getClass() == TextView.class && view.getText().toString().equals(label)) {
			ViewGroup parent = (ViewGroup) view.getParent();
			return (EditText) parent.getChildAt(parent.indexOfChild(view) + 1);
		}
		throw new AssertionError("No field " + label);
	}
	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}
}
