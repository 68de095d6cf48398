/*
 * Captures a list, a status text view, a spinner, a bitmap, a two-dimensional value array, a scan
 * view and a check box. On run it passes all seven, in that order, to
 * MainActivity.drawBitmapAndStatus.
 */
package mm.geomap.fieldcollector;

import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public final class BitmapRunnable implements Runnable {
	public final MainActivity activity;
	public final List list;
	public final TextView textView;
	public final Spinner spinner;
	public final Bitmap bitmap;
	/**
	 * The array is stored by reference, not copied. Rows the creator changes after construction
	 * are what the draw call reads.
	 */
	public final double[][] values;
	public final TopoScanView topoScanView;
	public final CheckBox checkBox;

	public BitmapRunnable(final MainActivity activity, final List list, final TextView textView, final Spinner spinner, final Bitmap bitmap, final double[][] values, final TopoScanView topoScanView, final CheckBox checkBox) {
		this.activity = activity;
		this.list = list;
		this.textView = textView;
		this.spinner = spinner;
		this.bitmap = bitmap;
		this.values = values;
		this.topoScanView = topoScanView;
		this.checkBox = checkBox;
	}

	@Override
	public void run() {
		activity.drawBitmapAndStatus(list, textView, spinner, bitmap, values, topoScanView, checkBox);
	}
}
