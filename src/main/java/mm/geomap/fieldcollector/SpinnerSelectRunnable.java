/*
 * Passes five spinners and a text view to MainActivity.setSpinnerSelections when run.
 */
package mm.geomap.fieldcollector;

import android.widget.Spinner;
import android.widget.TextView;

public final class SpinnerSelectRunnable implements Runnable {
	public final MainActivity activity;
	/**
	 * All five spinners share one type and are forwarded purely by position. Mixing up two where
	 * this object is built compiles and changes which spinner the target receives in each slot.
	 */
	public final Spinner firstSpinner;
	public final Spinner secondSpinner;
	public final Spinner thirdSpinner;
	public final Spinner fourthSpinner;
	public final Spinner fifthSpinner;
	public final TextView textView;

	public SpinnerSelectRunnable(final MainActivity activity, final Spinner firstSpinner, final Spinner secondSpinner, final Spinner thirdSpinner, final Spinner fourthSpinner, final Spinner fifthSpinner, final TextView textView) {
		this.activity = activity;
		this.firstSpinner = firstSpinner;
		this.secondSpinner = secondSpinner;
		this.thirdSpinner = thirdSpinner;
		this.fourthSpinner = fourthSpinner;
		this.fifthSpinner = fifthSpinner;
		this.textView = textView;
	}

	@Override
	public void run() {
		activity.setSpinnerSelections(firstSpinner, secondSpinner, thirdSpinner, fourthSpinner, fifthSpinner, textView);
	}
}
