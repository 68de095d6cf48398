/*
 * Starts the main activity and checks two things seen from the launcher screen. A record saved
 * before start can be tapped on the map, and the My location tool reports how long it has been
 * waiting for a fix.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.clickTool;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.findButton;
import static mm.geomap.fieldcollector.Screen.grantLocationPermissions;
import static mm.geomap.fieldcollector.Screen.layOut;
import static mm.geomap.fieldcollector.Screen.observation;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** J1: a saved observation is plotted on the map that the launcher screen shows. */
	@Test public void savedObservationIsOnTheMapAfterStart() throws Exception {
		SurveyRecord record = observation("Well 4", 16.8, 96.15);
		// The record is stored before the activity exists, so it can reach the map only through
		// loading at startup.
		new SurveyStore(RuntimeEnvironment.getApplication()).save(record);
		MainActivity activity = startMainActivity();
		ObservationMap map = activity.map;
		// The map ends where the tool bar begins, so what it draws at its bottom edge shows.
		int[] mapAt = new int[2], barAt = new int[2];
		map.getLocationOnScreen(mapAt); findButton(decor(activity), "Zoom in").getLocationOnScreen(barAt);
		assertTrue(map.getHeight() > 0);
		assertEquals(barAt[1], mapAt[1] + map.getHeight());
		// A fixed 800 × 800 layout makes (400, 400) the centre. After recenter, the single saved
		// record is expected to lie under that tap.
		layOut(map, 800, 800);
		AtomicReference<SurveyRecord> tapped = new AtomicReference<>();
		// The AtomicReference stays null unless the map hands a record to the tap callback.
		map.setFeatureTap(tapped::set);
		map.recenter();
		tap(map, 400, 400);
		assertNotNull(tapped.get());
		assertEquals(record.id, tapped.get().id);
	}

	/** J1: "My location" without a fix says how long the search for one has run. */
	@Test public void myLocationWithoutAFixSaysHowLongItHasSearched() {
		grantLocationPermissions();
		LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// Location and the GPS provider are switched on, but no location is ever simulated, so no
		// fix arrives.
		shadowOf(locations).setLocationEnabled(true); shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity activity = startMainActivity();
		// Twelve seconds of main-looper time pass before the click, and the toast must report
		// exactly that as 12 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		clickTool(activity, "My location");
		assertEquals("Waiting for a location fix… 12 s", ShadowToast.getTextOfLatestToast());
	}
}
