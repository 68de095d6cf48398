/*
 * Handles a click in a dialog by calling MainActivity.applyExplorationChoice. It passes sixteen
 * values captured at construction, then the dialog and the clicked position that the event
 * delivers.
 */
package mm.geomap.fieldcollector;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class ExplorationChoiceListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final List list;
	public final SentinelExploration exploration;
	public final ObservationMap map;
	public final TextView textView;
	public final LinearLayout layout;
	public final TextView secondTextView;
	public final LinearLayout secondLayout;
	public final Button button;
	/**
	 * The four doubles are forwarded by position. Their order in the call below must match the
	 * parameter order of applyExplorationChoice.
	 */
	public final double first;
	public final double second;
	public final double third;
	public final double fourth;
	public final int cloud;
	public final SurveyGeometry geometry;
	/**
	 * Stored by reference, so the target reads whatever the array holds when the click happens.
	 */
	public final int[] indices;
	/**
	 * Fixed at construction and separate from the onClick parameter that has the same name.
	 */
	public final int index;

	public ExplorationChoiceListener(final MainActivity activity, final List list, final SentinelExploration exploration, final ObservationMap map, final TextView textView, final LinearLayout layout, final TextView secondTextView, final LinearLayout secondLayout, final Button button, final double first, final double second, final double third, final double fourth, final int cloud, final SurveyGeometry geometry, final int[] indices, final int index) {
		this.activity = activity;
		this.list = list;
		this.exploration = exploration;
		this.map = map;
		this.textView = textView;
		this.layout = layout;
		this.secondTextView = secondTextView;
		this.secondLayout = secondLayout;
		this.button = button;
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.cloud = cloud;
		this.geometry = geometry;
		this.indices = indices;
		this.index = index;
	}

	/**
	 * The onClick parameter named index hides the field, so this.index is needed to forward the
	 * captured value. The unqualified index is the 0-based item position or a button code, sent as
	 * the final argument. For example, picking the third list item forwards this.index unchanged
	 * and 2 last.
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int index) {
		activity.applyExplorationChoice(list, exploration, map, textView, layout, secondTextView, secondLayout, button, first, second, third, fourth, cloud, geometry, indices, this.index, dialog, index);
	}
}
