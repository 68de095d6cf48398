/*
 * Drives the map's Grid tool in a Robolectric run and checks what the map paints. The test saves
 * one observation and starts the activity. grid() then opens the Grid dialog, sets its spinners,
 * presses OK and idles the main looper. drawnTexts() lays the map out and records every string it
 * draws. Each check therefore reads the map only after grid() has let the click's posted work run.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.clickTool;
import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.idleMainLooper;
import static mm.geomap.fieldcollector.Screen.latestDialog;
import static mm.geomap.fieldcollector.Screen.layOut;
import static mm.geomap.fieldcollector.Screen.observation;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtmGridTest {
	/** J4: the Grid tool draws a WGS 84 UTM grid in the view's zone, refuses an automatic zone for Myanmar Datum 2000, and turns off. */
	@Test public void gridIsDrawnRefusedAndTurnedOff() throws Exception {
		new SurveyStore(RuntimeEnvironment.getApplication()).save(observation("Camp", 16.8, 96.15));
		MainActivity activity = startMainActivity();
		// Datum position 1 (WGS 84 by the badge below), zone position 0 and spacing 1 (1 km). The
		// camp at longitude 96.15 lies in zone floor((96.15 + 180) / 6) + 1 = 46 + 1 = 47, which
		// is the 47N the badge must show.
		AlertDialog dialog = grid(activity, 1, 0, 1);
		// Accepted settings close the dialog; the refused settings below leave it open.
		assertFalse(dialog.isShowing());
		List<String> texts = drawnTexts(activity.map);
		assertTrue(texts.toString(), texts.contains("WGS 84 · 47N · 1,000 m"));
		// Easting labels are whole kilometres at this spacing, so at least one label must be
		// digits ending in 000 followed by " E".
		assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.matches("\\d+000 E")));

		// Datum position 2 with zone position 0 and 100 m spacing is the case the tool refuses: a
		// toast, and the dialog stays up so its zone can be corrected in place.
		dialog = grid(activity, 2, 0, 0);
		assertEquals("Invalid UTM grid settings.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// The refused dialog is reused, not reopened through grid(); zone spinner position 47
		// gives the 47N badge checked next.
		views(decor(dialog), Spinner.class).get(1).setSelection(47);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(drawnTexts(activity.map).contains("Myanmar Datum 2000 · 47N · 100 m"));

		// Datum position 0 turns the grid off, so no drawn text may still carry a " · 47N · "
		// badge.
		grid(activity, 0, 0, 0);
		assertFalse(drawnTexts(activity.map).stream().anyMatch(text -> text.contains(" · 47N · ")));
	}

	/** Chooses datum, zone and spacing (0 = 100 m, 1 = 1 km) in the dialog of the Grid tool and applies them. */
	private static AlertDialog grid(MainActivity activity, int datum, int zone, int spacing) {
		clickTool(activity, "Grid");
		AlertDialog dialog = latestDialog();
		List<Spinner> spinners = views(decor(dialog), Spinner.class);
		// Spinner order in the dialog is datum, zone, then a third spinner left untouched, then
		// spacing at index 3.
		spinners.get(0).setSelection(datum);
		spinners.get(1).setSelection(zone);
		spinners.get(3).setSelection(spacing);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the OK click run before the caller inspects the map or the
		// toast.
		idleMainLooper();
		return dialog;
	}

	/** The texts the map draws (grid badge and line labels among them). */
	private static List<String> drawnTexts(ObservationMap map) {
		// A fixed 800 × 800 layout gives every call the same area to draw.
		layOut(map, 800, 800);
		List<String> texts = new ArrayList<>();
		// Only this drawText overload is recorded; every other drawing call goes to Canvas as
		// usual and is not captured.
		map.draw(new Canvas() {
			@Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
		});
		return texts;
	}
}
