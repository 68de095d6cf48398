/*
 * Stores thirteen values: four spinners, four text inputs, a text view, arrays of coordinate
 * systems and conversions, a layout and a further Runnable. On run it forwards them unchanged and
 * in constructor order to MainActivity.applyCoordinateConversion.
 */
package mm.geomap.fieldcollector;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public final class CoordinateRunnable implements Runnable {
	public final MainActivity activity;
	/**
	 * Not run here; whether and when it executes is decided by applyCoordinateConversion.
	 */
	public final Runnable runnable;
	public final Spinner spinner;
	public final TextView textView;
	/**
	 * Both arrays are kept by reference, so an entry the creator replaces after construction is
	 * what the conversion call receives.
	 */
	public final CoordinateConversion.System[] systems;
	public final Spinner secondSpinner;
	/**
	 * The four EditTexts and the four Spinners each share one type. A swapped argument at
	 * construction compiles and is forwarded to the wrong parameter.
	 */
	public final EditText editText;
	public final EditText secondEditText;
	public final EditText thirdEditText;
	public final EditText fourthEditText;
	public final Spinner thirdSpinner;
	public final Spinner fourthSpinner;
	public final CoordinateConversion[] conversions;
	public final LinearLayout layout;

	public CoordinateRunnable(final MainActivity activity, final Runnable runnable, final Spinner spinner, final TextView textView, final CoordinateConversion.System[] systems, final Spinner secondSpinner, final EditText editText, final EditText secondEditText, final EditText thirdEditText, final EditText fourthEditText, final Spinner thirdSpinner, final Spinner fourthSpinner, final CoordinateConversion[] conversions, final LinearLayout layout) {
		this.activity = activity;
		this.runnable = runnable;
		this.spinner = spinner;
		this.textView = textView;
		this.systems = systems;
		this.secondSpinner = secondSpinner;
		this.editText = editText;
		this.secondEditText = secondEditText;
		this.thirdEditText = thirdEditText;
		this.fourthEditText = fourthEditText;
		this.thirdSpinner = thirdSpinner;
		this.fourthSpinner = fourthSpinner;
		this.conversions = conversions;
		this.layout = layout;
	}

	@Override
	public void run() {
		activity.applyCoordinateConversion(runnable, spinner, textView, systems, secondSpinner, editText, secondEditText, thirdEditText, fourthEditText, thirdSpinner, fourthSpinner, conversions, layout);
	}
}
