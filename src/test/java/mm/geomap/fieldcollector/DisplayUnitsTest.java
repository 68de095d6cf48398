/*
 * Stores one observation, opens the Display units dialog, changes three of its five spinners and
 * confirms. It then checks the centre-coordinate toast and the scale bar text that the map draws
 * for an export. A second MainActivity reopens the dialog to show that the spinner positions and
 * the sample line come back from storage, not from the first activity. One helper finds the sample
 * line by its "Map centre: " prefix, and another records the texts the map draws on a canvas.
 */
package mm.geomap.fieldcollector;

import static mm.geomap.fieldcollector.Screen.decor;
import static mm.geomap.fieldcollector.Screen.latestDialog;
import static mm.geomap.fieldcollector.Screen.layOut;
import static mm.geomap.fieldcollector.Screen.observation;
import static mm.geomap.fieldcollector.Screen.openMenuEntry;
import static mm.geomap.fieldcollector.Screen.startMainActivity;
import static mm.geomap.fieldcollector.Screen.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DisplayUnitsTest {
	/** J3: UTM coordinates and feet, saved; the map's scale bar and coordinate texts follow, and the choice is back after a restart. */
	@Test public void savedUnitsChangeCoordinatesAndScaleBar() throws Exception {
		// The observation is saved before startMainActivity, so it is already stored when the map
		// screen loads.
		new SurveyStore(RuntimeEnvironment.getApplication()).save(observation("Pit 2", 16.8, 96.15));
		MainActivity activity = startMainActivity();
		openMenuEntry(activity, "Display units…");
		AlertDialog dialog = latestDialog();
		List<Spinner> spinners = views(decor(dialog), Spinner.class);
		// Spinners are set and read only by index, so the dialog's spinner order decides which
		// setting each position changes.
		assertEquals(5, spinners.size());
		assertTrue(sample(dialog).endsWith("E · WGS 84"));
		spinners.get(0).setSelection(3);
		spinners.get(1).setSelection(3);
		spinners.get(2).setSelection(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The toast doubles as the failure message, so a mismatch prints what was shown; the
		// pattern requires zone 47N and an easting and northing in metres.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Map centre: WGS 84 · 47N · E [0-9.]+ m · N [0-9.]+ m"));
		assertTrue(scaleBar(activity.map).endsWith(" ft"));

		// A fresh activity over the same application storage shows that the choice was persisted,
		// not merely held by the first activity.
		MainActivity again = startMainActivity();
		openMenuEntry(again, "Display units…");
		dialog = latestDialog();
		spinners = views(decor(dialog), Spinner.class);
		assertEquals(3, spinners.get(0).getSelectedItemPosition());
		assertEquals(3, spinners.get(1).getSelectedItemPosition());
		assertEquals(1, spinners.get(2).getSelectedItemPosition());
		// The fifth spinner was never touched, so it stays at its first entry.
		assertEquals(0, spinners.get(4).getSelectedItemPosition());
		assertTrue(sample(dialog).startsWith("Map centre: WGS 84 · 47N"));
	}

	private static String sample(AlertDialog dialog) {
		List<TextView> texts = views(decor(dialog), TextView.class);
		for (TextView text : texts) if (text.getText().toString().startsWith("Map centre: ")) return text.getText().toString();
		throw new AssertionError("No sample");
	}

	/** The scale bar's text, as the map draws it on an exported image. */
	private static String scaleBar(ObservationMap map) {
		// Laying the map out at 600 × 600 first gives drawExportDecorations a size to draw
		// against.
		layOut(map, 600, 600);
		List<String> texts = new ArrayList<>();
		// The Canvas subclass only records the texts passed to this drawText overload, and the
		// last one recorded is taken as the scale bar. This relies on the scale bar text being
		// drawn last.
		map.drawExportDecorations(new Canvas() {
			@Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
		}, 0, 0);
		return texts.get(texts.size() - 1);
	}
}
