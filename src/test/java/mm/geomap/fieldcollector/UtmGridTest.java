package mm.geomap.fieldcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtmGridTest {
	/** J4: the Grid tool draws a WGS 84 UTM grid in the view's zone, refuses an automatic zone for Myanmar Datum 2000, and turns off. */
	@Test public void gridIsDrawnRefusedAndTurnedOff() throws Exception {
		SurveyRecord record = new SurveyRecord();
		record.site = "Camp"; record.latitude = 16.8; record.longitude = 96.15; record.savedTime = System.currentTimeMillis();
		new SurveyStore(RuntimeEnvironment.getApplication()).save(record);
		MainActivity activity = BasemapTest.start();
		AlertDialog dialog = grid(activity, 1, 0, 1);
		assertFalse(dialog.isShowing());
		List<String> texts = texts(activity.map);
		assertTrue(texts.toString(), texts.contains("WGS 84 · 47N · 1,000 m"));
		assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.matches("\\d+000 E")));

		dialog = grid(activity, 2, 0, 0);
		assertEquals("Invalid UTM grid settings.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		BasemapTest.views(dialog, Spinner.class).get(1).setSelection(47);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(texts(activity.map).contains("Myanmar Datum 2000 · 47N · 100 m"));

		grid(activity, 0, 0, 0);
		assertFalse(texts(activity.map).stream().anyMatch(text -> text.contains(" · 47N · ")));
	}

	/** Chooses datum, zone and spacing (0 = 100 m, 1 = 1 km) in the dialog of the Grid tool and applies them. */
	private static AlertDialog grid(MainActivity activity, int datum, int zone, int spacing) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, "Grid", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<Spinner> spinners = BasemapTest.views(dialog, Spinner.class);
		spinners.get(0).setSelection(datum);
		spinners.get(1).setSelection(zone);
		spinners.get(3).setSelection(spacing);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** The texts the map draws (grid badge and line labels among them). */
	private static List<String> texts(ObservationMap map) {
		map.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 800, 800);
		List<String> texts = new ArrayList<>();
		map.draw(new Canvas() {
			@Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
		});
		return texts;
	}
}
