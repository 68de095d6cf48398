/*
 * Defers MainActivity.applyGeoJsonSelection with a GeoJSON layer, two spinners, a list, an array
 * of names, a text input and an AlertDialog, all captured at construction and passed in that
 * order.
 */
package mm.geomap.fieldcollector;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

public final class GeoJsonRunnable implements Runnable {
	public final MainActivity activity;
	public final GeoJsonLayer layer;
	public final Spinner spinner;
	public final List list;
	/**
	 * The array is kept by reference, so names changed by the creator after construction are the
	 * ones the selection call sees.
	 */
	public final String[] names;
	public final Spinner secondSpinner;
	public final EditText editText;
	public final AlertDialog dialog;

	public GeoJsonRunnable(final MainActivity activity, final GeoJsonLayer layer, final Spinner spinner, final List list, final String[] names, final Spinner secondSpinner, final EditText editText, final AlertDialog dialog) {
		this.activity = activity;
		this.layer = layer;
		this.spinner = spinner;
		this.list = list;
		this.names = names;
		this.secondSpinner = secondSpinner;
		this.editText = editText;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		activity.applyGeoJsonSelection(layer, spinner, list, names, secondSpinner, editText, dialog);
	}
}
