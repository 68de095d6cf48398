/*
 * Defers a call to MainActivity.updateDigitizerFeatures. It captures a layout, a text view, a
 * list, a set, a digitizer layer, an index array and a viewport, and forwards them in that order.
 */
package mm.geomap.fieldcollector;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

public final class DigitizerRunnable implements Runnable {
	public final MainActivity activity;
	public final LinearLayout layout;
	public final TextView textView;
	public final List list;
	public final Set set;
	public final DigitizerLayer layer;
	/**
	 * Shared with the creator rather than copied. Index values written by either side before or
	 * during run are visible to the other.
	 */
	public final int[] indices;
	public final ObservationMap.Viewport viewport;

	public DigitizerRunnable(final MainActivity activity, final LinearLayout layout, final TextView textView, final List list, final Set set, final DigitizerLayer layer, final int[] indices, final ObservationMap.Viewport viewport) {
		this.activity = activity;
		this.layout = layout;
		this.textView = textView;
		this.list = list;
		this.set = set;
		this.layer = layer;
		this.indices = indices;
		this.viewport = viewport;
	}

	@Override
	public void run() {
		activity.updateDigitizerFeatures(layout, textView, list, set, layer, indices, viewport);
	}
}
