/*
 * Captures two text inputs, a text view, the observation map and a DemMap.Mode. On run it hands
 * exactly those five to MainActivity.applyDemMode.
 */
package mm.geomap.fieldcollector;

import android.widget.EditText;
import android.widget.TextView;

public final class DemModeRunnable implements Runnable {
	public final MainActivity activity;
	public final EditText firstText;
	public final EditText secondText;
	public final TextView textView;
	public final ObservationMap map;
	/**
	 * The mode is fixed once, in the constructor, so applying a different mode needs a new
	 * instance.
	 */
	public final DemMap.Mode mode;

	public DemModeRunnable(final MainActivity activity, final EditText firstText, final EditText secondText, final TextView textView, final ObservationMap map, final DemMap.Mode mode) {
		this.activity = activity;
		this.firstText = firstText;
		this.secondText = secondText;
		this.textView = textView;
		this.map = map;
		this.mode = mode;
	}

	@Override
	public void run() {
		activity.applyDemMode(firstText, secondText, textView, map, mode);
	}
}
