/*
 * Wraps one call to MainActivity.addEntriesFromInputs. It uses two text inputs, a string fixed at
 * construction, an ArrayList and a text view.
 */
package mm.geomap.fieldcollector;

import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public final class EntriesRunnable implements Runnable {
	public final MainActivity activity;
	public final EditText firstText;
	public final EditText secondText;
	public final String text;
	/**
	 * Typed as ArrayList rather than List, so the creator must supply that class or a subclass of
	 * it.
	 */
	public final ArrayList list;
	public final TextView textView;

	public EntriesRunnable(final MainActivity activity, final EditText firstText, final EditText secondText, final String text, final ArrayList list, final TextView textView) {
		this.activity = activity;
		this.firstText = firstText;
		this.secondText = secondText;
		this.text = text;
		this.list = list;
		this.textView = textView;
	}

	@Override
	public void run() {
		activity.addEntriesFromInputs(firstText, secondText, text, list, textView);
	}
}
