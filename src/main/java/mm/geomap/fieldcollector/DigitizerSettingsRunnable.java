/*
 * Captures three text inputs, a digitizer layer, a spinner, a list, a set, an index array and a
 * follow-up Runnable. On run it passes all nine, in constructor order, to
 * MainActivity.applyDigitizerSettings.
 */
package mm.geomap.fieldcollector;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;
import java.util.Set;

public final class DigitizerSettingsRunnable implements Runnable {
	public final MainActivity activity;
	public final EditText firstText;
	public final EditText secondText;
	public final EditText thirdText;
	public final DigitizerLayer layer;
	public final Spinner spinner;
	public final List list;
	public final Set set;
	/**
	 * Stored by reference, so the settings call sees the array's contents at run time, not at
	 * construction.
	 */
	public final int[] indices;
	/**
	 * Never invoked here; it is only handed to applyDigitizerSettings.
	 */
	public final Runnable runnable;

	public DigitizerSettingsRunnable(final MainActivity activity, final EditText firstText, final EditText secondText, final EditText thirdText, final DigitizerLayer layer, final Spinner spinner, final List list, final Set set, final int[] indices, final Runnable runnable) {
		this.activity = activity;
		this.firstText = firstText;
		this.secondText = secondText;
		this.thirdText = thirdText;
		this.layer = layer;
		this.spinner = spinner;
		this.list = list;
		this.set = set;
		this.indices = indices;
		this.runnable = runnable;
	}

	@Override
	public void run() {
		activity.applyDigitizerSettings(firstText, secondText, thirdText, layer, spinner, list, set, indices, runnable);
	}
}
