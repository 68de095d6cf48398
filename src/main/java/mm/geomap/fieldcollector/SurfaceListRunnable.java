/*
 * Defers MainActivity.updateSurfaceList with a record array, a text view, a layout, a button and a
 * surface array, captured at construction.
 */
package mm.geomap.fieldcollector;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SurfaceListRunnable implements Runnable {
	public final MainActivity activity;
	/**
	 * Both arrays are shared with the creator, not copied, and are read when run executes.
	 */
	public final SurveyRecord[] records;
	public final TextView textView;
	public final LinearLayout layout;
	public final Button button;
	public final SurveySurface[] surfaces;

	public SurfaceListRunnable(final MainActivity activity, final SurveyRecord[] records, final TextView textView, final LinearLayout layout, final Button button, final SurveySurface[] surfaces) {
		this.activity = activity;
		this.records = records;
		this.textView = textView;
		this.layout = layout;
		this.button = button;
		this.surfaces = surfaces;
	}

	@Override
	public void run() {
		activity.updateSurfaceList(records, textView, layout, button, surfaces);
	}
}
