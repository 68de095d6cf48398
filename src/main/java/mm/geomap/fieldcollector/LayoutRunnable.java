/*
 * Captures a layout, six text inputs, two spinners, an int paper value, a text view and a check
 * box. On run it forwards all twelve to MainActivity.applyLayoutSettings in constructor order.
 */
package mm.geomap.fieldcollector;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public final class LayoutRunnable implements Runnable {
	public final MainActivity activity;
	public final LinearLayout layout;
	public final EditText editText;
	public final Spinner spinner;
	public final Spinner secondSpinner;
	/**
	 * An int fixed at construction; any meaning it has comes from applyLayoutSettings.
	 */
	public final int paper;
	/**
	 * The six EditTexts are interleaved with the spinners, the paper value and the text view.
	 * Because all six share a type, a misplaced one compiles and is silently passed to the wrong
	 * parameter.
	 */
	public final EditText secondEditText;
	public final TextView textView;
	public final EditText thirdEditText;
	public final EditText fourthEditText;
	public final EditText fifthEditText;
	public final EditText sixthEditText;
	public final CheckBox checkBox;

	public LayoutRunnable(final MainActivity activity, final LinearLayout layout, final EditText editText, final Spinner spinner, final Spinner secondSpinner, final int paper, final EditText secondEditText, final TextView textView, final EditText thirdEditText, final EditText fourthEditText, final EditText fifthEditText, final EditText sixthEditText, final CheckBox checkBox) {
		this.activity = activity;
		this.layout = layout;
		this.editText = editText;
		this.spinner = spinner;
		this.secondSpinner = secondSpinner;
		this.paper = paper;
		this.secondEditText = secondEditText;
		this.textView = textView;
		this.thirdEditText = thirdEditText;
		this.fourthEditText = fourthEditText;
		this.fifthEditText = fifthEditText;
		this.sixthEditText = sixthEditText;
		this.checkBox = checkBox;
	}

	@Override
	public void run() {
		activity.applyLayoutSettings(layout, editText, spinner, secondSpinner, paper, secondEditText, textView, thirdEditText, fourthEditText, fifthEditText, sixthEditText, checkBox);
	}
}
