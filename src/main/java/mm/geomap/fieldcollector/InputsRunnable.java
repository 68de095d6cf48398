/*
 * Passes a list, three text inputs, an index array and a follow-up Runnable to
 * MainActivity.readInputsThenRun when run.
 */
package mm.geomap.fieldcollector;

import android.widget.EditText;

import java.util.List;

public final class InputsRunnable implements Runnable {
	public final MainActivity activity;
	public final List list;
	public final EditText firstText;
	public final EditText secondText;
	public final EditText thirdText;
	/**
	 * Shared rather than copied, so its contents at run time are what the target receives.
	 */
	public final int[] indices;
	/**
	 * Handed on without being called here.
	 */
	public final Runnable runnable;

	public InputsRunnable(final MainActivity activity, final List list, final EditText firstText, final EditText secondText, final EditText thirdText, final int[] indices, final Runnable runnable) {
		this.activity = activity;
		this.list = list;
		this.firstText = firstText;
		this.secondText = secondText;
		this.thirdText = thirdText;
		this.indices = indices;
		this.runnable = runnable;
	}

	@Override
	public void run() {
		activity.readInputsThenRun(list, firstText, secondText, thirdText, indices, runnable);
	}
}
