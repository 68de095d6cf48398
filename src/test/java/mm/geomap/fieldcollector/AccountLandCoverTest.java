/*
 * Drives the account and land-cover flows through the running main activity against the stub
 * server. It registers a fresh address, checks that a wrong password is refused, and checks that
 * an unverified login cannot show the Dynamic World layer. It then follows the verification link
 * and logs in again. Finally it checks that the layer draws a class colour at the map centre and
 * that identify at that spot names the class with that colour.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.clickButton;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.idleMainLooper;
import static mm.geomap.fieldcollector.Screen.latestDialog;
import static mm.geomap.fieldcollector.Screen.layOut;
import static mm.geomap.fieldcollector.Screen.openMenuEntry;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.tap;
import static mm.geomap.fieldcollector.Screen.views;
import static mm.geomap.fieldcollector.Screen.waitForWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
		activity = startMainActivity();
	}

	/** J5: register, verify by the mailed link, log in; Dynamic World draws for the verified account and identify names the drawn class. */
	@Test public void verifiedAccountSeesDynamicWorldAndIdentifiesTheClass() throws Exception {
		// The nanoTime suffix makes each run register an address the server has not seen, so
		// Register succeeds even when tests share server state.
		String email = "surveyor" + System.nanoTime() + "@example.org";
		account(email, "field-pass-1", "Register");
		assertEquals("Account created. Open the link in the verification email, then log in.", ShadowToast.getTextOfLatestToast());
		account(email, "wrong-pass-1", "Login");
		assertEquals("Check your email and password.", ShadowToast.getTextOfLatestToast());
		account(email, "field-pass-1", "Login");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Signed in. Open the link"));
		// Spinner index 2 is the layer the later assertions treat as Dynamic World; it is refused
		// here because the account is not verified yet.
		landCover(2, "100");
		assertFalse(activity.map.landCover().allowed());
		assertEquals("Log in with a verified account to show Dynamic World.", ShadowToast.getTextOfLatestToast());

		// The URL in the stubs.mail property acts as the mailed link; after a 200 reply the next
		// login reports plain "Signed in." instead of the reminder.
		HttpURLConnection click = (HttpURLConnection) new URL(System.getProperty("stubs.mail")).openConnection();
		assertEquals(200, click.getResponseCode());
		account(email, "field-pass-1", "Login");
		assertEquals("Signed in.", ShadowToast.getTextOfLatestToast());
		landCover(2, "100");
		LandCover cover = activity.map.landCover();
		assertNotNull(cover);
		assertTrue(cover.dynamic());

		ObservationMap map = activity.map;
		layOut(map, 256, 256);
		// MapCoordinates.x and y give world pixel coordinates at zoom 12, so this centres the
		// 256-pixel view on that longitude and latitude.
		map.setViewport(new ObservationMap.Viewport(MapCoordinates.x(96.1625, 12), MapCoordinates.y(16.8125, 12), 12));
		Bitmap frame = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		int drawn = 0;
		// Tiles arrive asynchronously, so the map is redrawn up to 100 times, 50 ms apart, with
		// main-looper callbacks run between draws. The pixel must equal a class colour exactly, so
		// any blending with the basemap keeps the loop waiting.
		for (int attempt = 0; attempt < 100 && !isLandCover(cover, drawn); attempt++) {
			map.draw(new Canvas(frame));
			Thread.sleep(50);
			idleMainLooper();
			drawn = frame.getPixel(128, 128);
		}
		assertTrue(isLandCover(cover, drawn));

		// Identify mode is entered from the same dialog, and the tap lands on the pixel just
		// checked.
		openMenuEntry(activity, "Land cover…");
		clickButton(decor(latestDialog()), "Identify land cover at a tap");
		tap(map, 128, 128);
		waitForWork();
		TextView answer = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		// The message's first line is taken as the class name; its colour must equal the drawn
		// pixel, so drawing and identify agree on the class.
		String name = answer.getText().toString().split("\n")[0];
		int index = java.util.Arrays.asList(cover.names()).indexOf(name);
		assertTrue(name, index >= 0);
		assertEquals(cover.color(index), drawn);
	}

	/**
	 * Linear scan over every class index; true only on an exact ARGB match.
	 */
	private static boolean isLandCover(LandCover cover, int pixel) {
		for (int i = 0; i < cover.names().length; i++) if (cover.color(i) == pixel) return true;
		return false;
	}

	private void account(String email, String password, String action) throws Exception {
		openMenuEntry(activity, "Account…");
		AlertDialog dialog = latestDialog();
		// The dialog's first EditText takes the email and the second the password.
		List<EditText> fields = views(decor(dialog), EditText.class);
		fields.get(0).setText(email);
		fields.get(1).setText(password);
		clickButton(decor(dialog), action);
		dialog.dismiss();
	}

	private void landCover(int layer, String opacity) throws Exception {
		openMenuEntry(activity, "Land cover…");
		AlertDialog dialog = latestDialog();
		views(decor(dialog), Spinner.class).get(0).setSelection(layer);
		// The second EditText in the land-cover dialog takes the opacity text.
		views(decor(dialog), EditText.class).get(1).setText(opacity);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting for background work before dismissing lets the applied layer settle before the
		// caller reads it.
		waitForWork();
		dialog.dismiss();
	}
}
