/*
 * Reacts to a dialog being shown by calling MainActivity.onDialogShown. It passes ten values
 * captured at construction, followed by the DialogInterface that the show event supplies.
 */
package mm.geomap.fieldcollector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public final class DialogShowListener implements DialogInterface.OnShowListener {
	public final MainActivity activity;
	/**
	 * Both this captured AlertDialog and the DialogInterface given to onShow are forwarded. The
	 * event's object is always the last argument.
	 */
	public final AlertDialog dialog;
	public final DigitizerLayer layer;
	public final List list;
	public final boolean flag;
	public final SurveyGeometry geometry;
	/**
	 * The index and feature are fixed at construction, so every showing of the dialog forwards the
	 * same pair.
	 */
	public final int index;
	public final DigitizerLayer.Feature feature;
	public final Map map;
	public final TextView textView;
	public final ObservationMap.Viewport viewport;

	public DialogShowListener(final MainActivity activity, final AlertDialog dialog, final DigitizerLayer layer, final List list, final boolean flag, final SurveyGeometry geometry, final int index, final DigitizerLayer.Feature feature, final Map map, final TextView textView, final ObservationMap.Viewport viewport) {
		this.activity = activity;
		this.dialog = dialog;
		this.layer = layer;
		this.list = list;
		this.flag = flag;
		this.geometry = geometry;
		this.index = index;
		this.feature = feature;
		this.map = map;
		this.textView = textView;
		this.viewport = viewport;
	}

	/**
	 * Android calls this each time the dialog is shown, so showing the same dialog again repeats
	 * the whole call.
	 */
	@Override
	public void onShow(final DialogInterface dialogInterface) {
		activity.onDialogShown(dialog, layer, list, flag, geometry, index, feature, map, textView, viewport, dialogInterface);
	}
}
