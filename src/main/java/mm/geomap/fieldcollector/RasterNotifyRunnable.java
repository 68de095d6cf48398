/*
 * Calls the static MainActivity.computeRasterStatusAndNotify with a flag array, a survey geometry,
 * the observation map, a consumer and a text view. No activity instance is captured.
 */
package mm.geomap.fieldcollector;

import android.widget.TextView;

import java.util.function.Consumer;

public final class RasterNotifyRunnable implements Runnable {
	/**
	 * Shared by reference, so flags set by the creator or the static method are visible to both.
	 */
	public final boolean[] flags;
	public final SurveyGeometry geometry;
	public final ObservationMap map;
	/**
	 * The consumer is not called here; it is only passed to the static method.
	 */
	public final Consumer consumer;
	public final TextView textView;

	public RasterNotifyRunnable(final boolean[] flags, final SurveyGeometry geometry, final ObservationMap map, final Consumer consumer, final TextView textView) {
		this.flags = flags;
		this.geometry = geometry;
		this.map = map;
		this.consumer = consumer;
		this.textView = textView;
	}

	@Override
	public void run() {
		MainActivity.computeRasterStatusAndNotify(flags, geometry, map, consumer, textView);
	}
}
