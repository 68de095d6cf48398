/*
 * Handles clicks by calling MainActivity.onSurfaceButtonClick. It passes ten values captured at
 * construction, then the View that was clicked.
 */
package mm.geomap.fieldcollector;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class SurfaceClickListener implements View.OnClickListener {
	public final MainActivity activity;
	/**
	 * The surfaces and columns arrays are kept by reference, so their contents when the click
	 * happens are what the target sees.
	 */
	public final SurveySurface[] surfaces;
	public final SurveyGeometry geometry;
	public final TextView textView;
	/**
	 * The two booleans are forwarded by position. Exchanging flag and secondFlag at construction
	 * compiles and swaps their roles.
	 */
	public final boolean flag;
	public final EditText editText;
	public final Button button;
	public final MainActivity.SurfaceTool tool;
	public final AssayIdw.Column[] columns;
	public final boolean secondFlag;
	public final EditText secondEditText;

	public SurfaceClickListener(final MainActivity activity, final SurveySurface[] surfaces, final SurveyGeometry geometry, final TextView textView, final boolean flag, final EditText editText, final Button button, final MainActivity.SurfaceTool tool, final AssayIdw.Column[] columns, final boolean secondFlag, final EditText secondEditText) {
		this.activity = activity;
		this.surfaces = surfaces;
		this.geometry = geometry;
		this.textView = textView;
		this.flag = flag;
		this.editText = editText;
		this.button = button;
		this.tool = tool;
		this.columns = columns;
		this.secondFlag = secondFlag;
		this.secondEditText = secondEditText;
	}

	/**
	 * Runs on every click, each time with the same captured values and the current view as the
	 * last argument.
	 */
	@Override
	public void onClick(final View view) {
		activity.onSurfaceButtonClick(surfaces, geometry, textView, flag, editText, button, tool, columns, secondFlag, secondEditText, view);
	}
}
