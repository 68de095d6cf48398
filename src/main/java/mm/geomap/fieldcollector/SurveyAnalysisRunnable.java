/*
 * Defers MainActivity.runSurveyAnalysis with sixteen captured values: the exploration object, four
 * doubles, a date, a flag, a cloud value, a survey geometry, two layouts, a button, a boolean
 * supplier, the observation map and two text views. All are forwarded in constructor order.
 */
package mm.geomap.fieldcollector;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.function.BooleanSupplier;

public final class SurveyAnalysisRunnable implements Runnable {
	public final MainActivity activity;
	public final SentinelExploration exploration;
	/**
	 * The four doubles are passed by position. Their order here must match runSurveyAnalysis,
	 * because a swap compiles silently.
	 */
	public final double first;
	public final double second;
	public final double third;
	public final double fourth;
	/**
	 * LocalDate is immutable, so the date stays as captured.
	 */
	public final LocalDate date;
	public final boolean flag;
	public final int cloud;
	public final SurveyGeometry geometry;
	public final LinearLayout layout;
	public final Button button;
	/**
	 * The supplier is not evaluated here; the analysis queries it whenever it chooses.
	 */
	public final BooleanSupplier supplier;
	public final ObservationMap map;
	public final TextView textView;
	public final LinearLayout secondLayout;
	public final TextView secondTextView;

	public SurveyAnalysisRunnable(final MainActivity activity, final SentinelExploration exploration, final double first, final double second, final double third, final double fourth, final LocalDate date, final boolean flag, final int cloud, final SurveyGeometry geometry, final LinearLayout layout, final Button button, final BooleanSupplier supplier, final ObservationMap map, final TextView textView, final LinearLayout secondLayout, final TextView secondTextView) {
		this.activity = activity;
		this.exploration = exploration;
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.date = date;
		this.flag = flag;
		this.cloud = cloud;
		this.geometry = geometry;
		this.layout = layout;
		this.button = button;
		this.supplier = supplier;
		this.map = map;
		this.textView = textView;
		this.secondLayout = secondLayout;
		this.secondTextView = secondTextView;
	}

	/**
	 * Each call repeats the analysis request with the same captured values.
	 */
	@Override
	public void run() {
		activity.runSurveyAnalysis(exploration, first, second, third, fourth, date, flag, cloud, geometry, layout, button, supplier, map, textView, secondLayout, secondTextView);
	}
}
