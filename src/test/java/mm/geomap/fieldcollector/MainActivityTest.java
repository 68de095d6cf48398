package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.layOut;
import static mm.geomap.fieldcollector.Screen.observation;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** J1: a saved observation is plotted on the map that the launcher screen shows. */
	@Test public void savedObservationIsOnTheMapAfterStart() throws Exception {
		SurveyRecord record = observation("Well 4", 16.8, 96.15);
		new SurveyStore(RuntimeEnvironment.getApplication()).save(record);
		MainActivity activity = startMainActivity();
		ObservationMap map = activity.map;
		layOut(map, 800, 800);
		AtomicReference<SurveyRecord> tapped = new AtomicReference<>();
		map.setFeatureTap(tapped::set);
		map.recenter();
		tap(map, 400, 400);
		assertNotNull(tapped.get());
		assertEquals(record.id, tapped.get().id);
	}
}
