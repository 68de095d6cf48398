package mm.geomap.fieldcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** J1: a saved observation is plotted on the map that the launcher screen shows. */
	@Test public void savedObservationIsOnTheMapAfterStart() throws Exception {
		SurveyRecord record = new SurveyRecord();
		record.site = "Well 4"; record.latitude = 16.8; record.longitude = 96.15; record.savedTime = System.currentTimeMillis();
		new SurveyStore(RuntimeEnvironment.getApplication()).save(record);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ObservationMap map = activity.map;
		map.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 800, 800);
		AtomicReference<SurveyRecord> tapped = new AtomicReference<>();
		map.setFeatureTap(tapped::set);
		map.recenter();
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 400, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 400, 400, 0));
		assertNotNull(tapped.get());
		assertEquals(record.id, tapped.get().id);
	}
}
