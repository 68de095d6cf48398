/*
 * Calls the static MainActivity.populateSpinnerState with a list, a spinner, the observation map,
 * a check box and a text view. No activity instance is kept.
 */
package mm.geomap.fieldcollector;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public final class StaticSpinnerRunnable implements Runnable {
	public final List list;
	public final Spinner spinner;
	public final ObservationMap map;
	public final CheckBox checkBox;
	public final TextView textView;

	public StaticSpinnerRunnable(final List list, final Spinner spinner, final ObservationMap map, final CheckBox checkBox, final TextView textView) {
		this.list = list;
		this.spinner = spinner;
		this.map = map;
		this.checkBox = checkBox;
		this.textView = textView;
	}

	@Override
	public void run() {
		MainActivity.populateSpinnerState(list, spinner, map, checkBox, textView);
	}
}
