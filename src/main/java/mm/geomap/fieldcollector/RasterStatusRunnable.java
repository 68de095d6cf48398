/*
 * Calls the static MainActivity.computeRasterStatus with a column array, a survey geometry, a flag
 * array, the observation map and a text view. No activity reference is held.
 */
package mm.geomap.fieldcollector;

import android.widget.TextView;

public final class RasterStatusRunnable implements Runnable {
	/**
	 * Both arrays here are stored by reference and read by the static method at run time.
	 */
	public final AssayIdw.Column[] columns;
	public final SurveyGeometry geometry;
	public final boolean[] flags;
	public final ObservationMap map;
	public final TextView textView;

	public RasterStatusRunnable(final AssayIdw.Column[] columns, final SurveyGeometry geometry, final boolean[] flags, final ObservationMap map, final TextView textView) {
		this.columns = columns;
		this.geometry = geometry;
		this.flags = flags;
		this.map = map;
		this.textView = textView;
	}

	@Override
	public void run() {
		MainActivity.computeRasterStatus(columns, geometry, flags, map, textView);
	}
}
