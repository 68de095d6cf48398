/*
 * Forwards a scan view, a text view, a list, a spinner and a two-dimensional value array to
 * MainActivity.updateSpinnerAndList when run.
 */
package mm.geomap.fieldcollector;

import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public final class SpinnerUpdateRunnable implements Runnable {
	public final MainActivity activity;
	public final TopoScanView topoScanView;
	public final TextView textView;
	public final List list;
	public final Spinner spinner;
	/**
	 * Stored by reference; row contents are read at run time, not copied at construction.
	 */
	public final double[][] values;

	public SpinnerUpdateRunnable(final MainActivity activity, final TopoScanView topoScanView, final TextView textView, final List list, final Spinner spinner, final double[][] values) {
		this.activity = activity;
		this.topoScanView = topoScanView;
		this.textView = textView;
		this.list = list;
		this.spinner = spinner;
		this.values = values;
	}

	@Override
	public void run() {
		activity.updateSpinnerAndList(topoScanView, textView, list, spinner, values);
	}
}
