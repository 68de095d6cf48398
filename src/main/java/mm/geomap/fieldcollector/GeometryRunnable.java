/*
 * Captures a text view, a layout, a survey geometry, a follow-up Runnable and the observation map.
 * On run it forwards them to MainActivity.updateSurveyGeometry.
 */
package mm.geomap.fieldcollector;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class GeometryRunnable implements Runnable {
	public final MainActivity activity;
	public final TextView textView;
	public final LinearLayout layout;
	public final SurveyGeometry geometry;
	/**
	 * Not executed here; it is only passed to updateSurveyGeometry, which decides whether and when
	 * to run it.
	 */
	public final Runnable runnable;
	public final ObservationMap map;

	public GeometryRunnable(final MainActivity activity, final TextView textView, final LinearLayout layout, final SurveyGeometry geometry, final Runnable runnable, final ObservationMap map) {
		this.activity = activity;
		this.textView = textView;
		this.layout = layout;
		this.geometry = geometry;
		this.runnable = runnable;
		this.map = map;
	}

	@Override
	public void run() {
		activity.updateSurveyGeometry(textView, layout, geometry, runnable, map);
	}
}
