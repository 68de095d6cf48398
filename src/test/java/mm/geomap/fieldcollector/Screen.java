package mm.geomap.fieldcollector;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests do on the app's screens as a user would: find views, click buttons, tools and menu entries, tap, answer document pickers, wait for work. */
final class Screen {
	private Screen() { }

	/** The map screen, started and resumed. */
	static MainActivity startMainActivity() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

	/** The map screen with its map measured and laid out at this size. */
	static MainActivity startMainActivity(int mapWidth, int mapHeight) {
		MainActivity activity = startMainActivity();
		layOut(activity.map, mapWidth, mapHeight);
		return activity;
	}

	static void layOut(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	static void grantLocationPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	static void idleMainLooper() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Runs the UI thread's tasks and waits for MainActivity.WORK, twice, so that work the UI thread starts after
	 * background work is done too. The UI thread's tasks keep running while it waits, as work that waits for the
	 * map's tiles needs them. Running them also lays the window out again, which gives a map laid out by hand its
	 * size on the screen back.
	 */
	static void waitForWork() {
		for (int round = 0; round < 2; round++) {
			idleMainLooper();
			Future<?> done = MainActivity.WORK.submit(() -> { });
			long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
			while (!done.isDone()) {
				if (System.nanoTime() > end) throw new AssertionError("Work still running after 5 minutes");
				try { Thread.sleep(10); } catch (InterruptedException stopped) { throw new AssertionError(stopped); }
				idleMainLooper();
			}
			idleMainLooper();
		}
	}

	static View decor(Activity activity) { return activity.getWindow().getDecorView(); }
	static View decor(Dialog dialog) { return dialog.getWindow().getDecorView(); }

	static AlertDialog latestDialog() { idleMainLooper(); return ShadowAlertDialog.getLatestAlertDialog(); }
	static View latestDialogView() { return decor(latestDialog()); }

	/** The views of a type in a tree, in layout order. */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** The texts of the text views in a tree, in layout order. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		for (TextView view : views(root, TextView.class)) texts.add(view.getText().toString());
		return texts;
	}

	static boolean shows(View root, String part) {
		for (String text : texts(root)) if (text.contains(part)) return true;
		return false;
	}

	/** The first text in the tree that contains part. */
	static String textContaining(View root, String part) {
		for (String text : texts(root)) if (text.contains(part)) return text;
		throw new AssertionError("No text with " + part);
	}

	/** The views that show text (Android's case-insensitive search). */
	static ArrayList<View> viewsShowing(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	static View viewWithDescription(View root, String description) {
		for (View view : views(root, View.class)) if (description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
		throw new AssertionError("No view described as " + description);
	}

	/** The view right after the label (a plain text view) in its parent. */
	static View viewAfterLabel(View root, String label) {
		for (TextView view : views(root, TextView.class)) if (view.getClass() == TextView.class && view.getText().toString().equals(label)) {
			ViewGroup parent = (ViewGroup) view.getParent();
			return parent.getChildAt(parent.indexOfChild(view) + 1);
		}
		throw new AssertionError("No label " + label);
	}

	static EditText editAfterLabel(View root, String label) { return (EditText) viewAfterLabel(root, label); }

	/** The first button showing text. */
	static Button findButton(View root, String text) {
		for (Button button : views(root, Button.class)) if (text.contentEquals(button.getText())) return button;
		throw new AssertionError("No button " + text);
	}

	/** Clicks the first button showing text, then waits for the work it starts. */
	static void clickButton(View root, String text) {
		findButton(root, text).performClick();
		waitForWork();
	}

	/** Clicks the first shown view of any text-view kind showing text, then waits for the work it starts. */
	static void clickText(View root, String text) {
		for (TextView view : views(root, TextView.class)) if (view.isShown() && text.contentEquals(view.getText())) { view.performClick(); waitForWork(); return; }
		throw new AssertionError("No view showing " + text + " in " + texts(root) + " · latest toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** Clicks the index-th view that Android finds showing text, waits, and returns the latest dialog afterwards. */
	static AlertDialog clickViewShowing(View root, String text, int index) {
		viewsShowing(root, text).get(index).performClick();
		waitForWork();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks the tool-bar button of the map screen (or of the field survey screen) named by word. */
	static void clickTool(Activity activity, String word) { clickButton(decor(activity), word); }

	/** Opens an entry of the tool bar's Menu. */
	static void openMenuEntry(Activity activity, String entry) {
		clickTool(activity, "Menu");
		clickListEntry(latestDialog(), entry);
	}

	/** The Basemap dialog's inputs: the custom XYZ tile URL and the Esri key. */
	static final int TEMPLATE_FIELD = 0, ESRI_KEY_FIELD = 2;

	/** Picks a basemap in the Basemap dialog, types text into its field-th input unless text is null, presses Use and returns the dialog. */
	static AlertDialog chooseBasemap(MainActivity activity, ObservationMap.Basemap basemap, int field, String text) {
		openMenuEntry(activity, "Basemap…");
		AlertDialog dialog = latestDialog();
		views(decor(dialog), Spinner.class).get(0).setSelection(basemap.ordinal());
		if (text != null) views(decor(dialog), EditText.class).get(field).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		return dialog;
	}

	/** Clicks the entry of a list dialog showing text, then waits for the work it starts. */
	static void clickListEntry(AlertDialog list, String entry) {
		ListView items = list.getListView();
		for (int i = 0; i < items.getCount(); i++) if (entry.equals(String.valueOf(items.getItemAtPosition(i)))) { shadowOf(list).clickOnItem(i); waitForWork(); return; }
		throw new AssertionError("No entry " + entry);
	}

	/** Presses the positive button of the latest dialog, then waits for the work it starts. */
	static void confirmLatestDialog() {
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForWork();
	}

	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Answers the pending ACTION_OPEN_DOCUMENT or ACTION_CREATE_DOCUMENT with the file, waits for the reader or writer, and returns the request. */
	static Intent answerDocumentRequest(Activity activity, File file) {
		waitForWork();
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("No document request; latest toast: " + ShadowToast.getTextOfLatestToast(), next);
		shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		waitForWork();
		return next.intent;
	}

	/** A file in the cache folder holding text (UTF-8). */
	static File writeFile(String name, String text) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String readFile(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

	/** A small JPEG photo, closed by an end-of-image marker. */
	static void writeJpeg(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.write(new byte[] {(byte) 0xFF, (byte) 0xD9});
		}
	}

	/** An observation at a place, saved now (not yet stored). */
	static SurveyRecord observation(String site, double latitude, double longitude) {
		SurveyRecord record = new SurveyRecord();
		record.site = site; record.latitude = latitude; record.longitude = longitude; record.savedTime = System.currentTimeMillis();
		return record;
	}

	/** A fresh GPS fix, to give to the shadow location manager. */
	static Location gpsFix(double latitude, double longitude, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude); fix.setLongitude(longitude); fix.setAccuracy(accuracy); fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}
}
