/*
 * Defers MainActivity.updateOptionsFromInputs with the observation map, a text view, three text
 * inputs, a fixed string, two lists, a spinner and a check box. All ten go through in constructor
 * order.
 */
package mm.geomap.fieldcollector;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public final class OptionsRunnable implements Runnable {
	public final MainActivity activity;
	public final ObservationMap map;
	public final TextView textView;
	public final EditText editText;
	/**
	 * Strings are immutable, so this value stays exactly as captured.
	 */
	public final String text;
	public final EditText secondEditText;
	public final EditText thirdEditText;
	/**
	 * This and secondList share a declared type. Exchanging them where this object is built
	 * compiles and reaches the target unnoticed.
	 */
	public final List list;
	public final Spinner spinner;
	public final List secondList;
	public final CheckBox checkBox;

	public OptionsRunnable(final MainActivity activity, final ObservationMap map, final TextView textView, final EditText editText, final String text, final EditText secondEditText, final EditText thirdEditText, final List list, final Spinner spinner, final List secondList, final CheckBox checkBox) {
		this.activity = activity;
		this.map = map;
		this.textView = textView;
		this.editText = editText;
		this.text = text;
		this.secondEditText = secondEditText;
		this.thirdEditText = thirdEditText;
		this.list = list;
		this.spinner = spinner;
		this.secondList = secondList;
		this.checkBox = checkBox;
	}

	@Override
	public void run() {
		activity.updateOptionsFromInputs(map, textView, editText, text, secondEditText, thirdEditText, list, spinner, secondList, checkBox);
	}
}
