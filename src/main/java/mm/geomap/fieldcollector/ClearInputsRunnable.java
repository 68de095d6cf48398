/*
 * Wraps a single call to MainActivity.clearInputFields with two text inputs, a text view and a
 * layout captured at construction. Each run repeats the call on those same four widgets.
 */
package mm.geomap.fieldcollector;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ClearInputsRunnable implements Runnable {
	public final MainActivity activity;
	public final EditText firstText;
	public final EditText secondText;
	public final TextView textView;
	public final LinearLayout layout;

	/**
	 * Holds strong references to the activity and its views, which stay reachable for as long as
	 * this object does.
	 */
	public ClearInputsRunnable(final MainActivity activity, final EditText firstText, final EditText secondText, final TextView textView, final LinearLayout layout) {
		this.activity = activity;
		this.firstText = firstText;
		this.secondText = secondText;
		this.textView = textView;
		this.layout = layout;
	}

	@Override
	public void run() {
		activity.clearInputFields(firstText, secondText, textView, layout);
	}
}
