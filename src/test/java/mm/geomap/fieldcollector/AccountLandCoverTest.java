package mm.geomap.fieldcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountLandCoverTest {
	private MainActivity activity;

	@Before public void start() {
		stubs.StubServer.start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** J5: register, verify by the mailed link, log in; Dynamic World draws for the verified account and identify names the drawn class. */
	@Test public void verifiedAccountSeesDynamicWorldAndIdentifiesTheClass() throws Exception {
		String email = "surveyor" + System.nanoTime() + "@example.org";
		account(email, "field-pass-1", "Register");
		assertEquals("Account created. Open the link in the verification email, then log in.", ShadowToast.getTextOfLatestToast());
		account(email, "wrong-pass-1", "Login");
		assertEquals("Check your email and password.", ShadowToast.getTextOfLatestToast());
		account(email, "field-pass-1", "Login");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Signed in. Open the link"));
		landCover(2, "100");
		assertFalse(activity.map.landCover().allowed());

		HttpURLConnection click = (HttpURLConnection) new URL(System.getProperty("stubs.mail")).openConnection();
		assertEquals(200, click.getResponseCode());
		account(email, "field-pass-1", "Login");
		assertEquals("Signed in.", ShadowToast.getTextOfLatestToast());
		landCover(2, "100");
		LandCover cover = activity.map.landCover();
		assertNotNull(cover);
		assertTrue(cover.dynamic());

		ObservationMap map = activity.map;
		map.layout(0, 0, 256, 256);
		map.setViewport(new ObservationMap.Viewport(MapCoordinates.x(96.1625, 12), MapCoordinates.y(16.8125, 12), 12));
		Bitmap frame = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		int drawn = 0;
		for (int attempt = 0; attempt < 100 && !isLandCover(cover, drawn); attempt++) {
			map.draw(new Canvas(frame));
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			drawn = frame.getPixel(128, 128);
		}
		assertTrue(isLandCover(cover, drawn));

		clickButton(openMenu("Land cover…"), "Identify land cover at a tap");
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 128, 128, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 128, 128, 0));
		idle();
		idle();
		TextView answer = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		String name = answer.getText().toString().split("\n")[0];
		int index = java.util.Arrays.asList(cover.names()).indexOf(name);
		assertTrue(name, index >= 0);
		assertEquals(cover.color(index), drawn);
	}

	private static boolean isLandCover(LandCover cover, int pixel) {
		for (int i = 0; i < cover.names().length; i++) if (cover.color(i) == pixel) return true;
		return false;
	}

	private void account(String email, String password, String action) throws Exception {
		AlertDialog dialog = openMenu("Account…");
		List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText(email);
		fields.get(1).setText(password);
		clickButton(dialog, action);
		idle();
		dialog.dismiss();
	}

	private void landCover(int layer, String opacity) throws Exception {
		AlertDialog dialog = openMenu("Land cover…");
		views(dialog.getWindow().getDecorView(), Spinner.class).get(0).setSelection(layer);
		views(dialog.getWindow().getDecorView(), EditText.class).get(1).setText(opacity);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		dialog.dismiss();
	}

	private AlertDialog openMenu(String entry) {
		for (Button tool : views(activity.getWindow().getDecorView(), Button.class)) if ("Menu".contentEquals(tool.getText())) tool.performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(menu).getItems();
		for (int i = 0; i < items.length; i++) if (entry.contentEquals(items[i])) shadowOf(menu).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void clickButton(AlertDialog dialog, String text) {
		for (Button button : views(dialog.getWindow().getDecorView(), Button.class)) if (text.contentEquals(button.getText())) { button.performClick(); return; }
		throw new AssertionError("No button " + text);
	}

	private static void idle() throws Exception {
		MainActivity.WORK.submit(() -> { }).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}
}
