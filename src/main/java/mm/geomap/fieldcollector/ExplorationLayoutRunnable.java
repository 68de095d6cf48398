/*
 * Defers MainActivity.showExplorationLayout with sixteen captured values: a layout, a button, an
 * index array, a cloud value, a map, two text views, the exploration object, the observation map,
 * a second layout, four doubles, an index and a survey geometry. All are forwarded unchanged and
 * in constructor order.
 */
package mm.geomap.fieldcollector;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

public final class ExplorationLayoutRunnable implements Runnable {
	public final MainActivity activity;
	public final LinearLayout layout;
	public final Button button;
	/**
	 * Shared by reference with the creator; its contents are read when run executes, not when this
	 * object is built.
	 */
	public final int[] indices;
	public final int cloud;
	/**
	 * A plain java.util.Map, separate from observationMap below. The two are distinct types and
	 * both are forwarded.
	 */
	public final Map map;
	public final TextView textView;
	public final SentinelExploration exploration;
	public final ObservationMap observationMap;
	public final TextView secondTextView;
	public final LinearLayout secondLayout;
	/**
	 * Four same-typed doubles go through by position, so their order here must match the target's
	 * parameter list.
	 */
	public final double first;
	public final double second;
	public final double third;
	public final double fourth;
	/**
	 * Both cloud and this index are ints. An exchanged pair at construction compiles and is
	 * forwarded without complaint.
	 */
	public final int index;
	public final SurveyGeometry geometry;

	public ExplorationLayoutRunnable(final MainActivity activity, final LinearLayout layout, final Button button, final int[] indices, final int cloud, final Map map, final TextView textView, final SentinelExploration exploration, final ObservationMap observationMap, final TextView secondTextView, final LinearLayout secondLayout, final double first, final double second, final double third, final double fourth, final int index, final SurveyGeometry geometry) {
		this.activity = activity;
		this.layout = layout;
		this.button = button;
		this.indices = indices;
		this.cloud = cloud;
		this.map = map;
		this.textView = textView;
		this.exploration = exploration;
		this.observationMap = observationMap;
		this.secondTextView = secondTextView;
		this.secondLayout = secondLayout;
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.index = index;
		this.geometry = geometry;
	}

	@Override
	public void run() {
		activity.showExplorationLayout(layout, button, indices, cloud, map, textView, exploration, observationMap, secondTextView, secondLayout, first, second, third, fourth, index, geometry);
	}
}
