/*
 * Defers MainActivity.showSentinelLayout with eleven captured values: the exploration object, two
 * text views, three text inputs, a survey geometry, an index array, two layouts and the
 * observation map. They are forwarded unchanged and in constructor order.
 */
package mm.geomap.fieldcollector;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SentinelLayoutRunnable implements Runnable {
	public final MainActivity activity;
	public final SentinelExploration exploration;
	public final TextView textView;
	public final EditText firstText;
	public final EditText secondText;
	public final SurveyGeometry geometry;
	/**
	 * Shared by reference, so the layout call sees the array's contents at run time.
	 */
	public final int[] indices;
	/**
	 * The third text input comes after the geometry and the index array rather than beside the
	 * other two. Keep that position when adding or reordering parameters.
	 */
	public final EditText thirdText;
	public final LinearLayout layout;
	public final ObservationMap map;
	public final TextView secondTextView;
	public final LinearLayout secondLayout;

	public SentinelLayoutRunnable(final MainActivity activity, final SentinelExploration exploration, final TextView textView, final EditText firstText, final EditText secondText, final SurveyGeometry geometry, final int[] indices, final EditText thirdText, final LinearLayout layout, final ObservationMap map, final TextView secondTextView, final LinearLayout secondLayout) {
		this.activity = activity;
		this.exploration = exploration;
		this.textView = textView;
		this.firstText = firstText;
		this.secondText = secondText;
		this.geometry = geometry;
		this.indices = indices;
		this.thirdText = thirdText;
		this.layout = layout;
		this.map = map;
		this.secondTextView = secondTextView;
		this.secondLayout = secondLayout;
	}

	@Override
	public void run() {
		activity.showSentinelLayout(exploration, textView, firstText, secondText, geometry, indices, thirdText, layout, map, secondTextView, secondLayout);
	}
}
