/*
 * Defers MainActivity.applyReferencePreview with an AlertDialog, a GeoReference preview, a
 * RasterClasses object and an index. All four are fixed at construction.
 */
package mm.geomap.fieldcollector;

import android.app.AlertDialog;

public final class ReferencePreviewRunnable implements Runnable {
	public final MainActivity activity;
	public final AlertDialog dialog;
	public final GeoReference.Preview preview;
	public final RasterClasses classes;
	/**
	 * An int fixed when this object is built; every run forwards the same value.
	 */
	public final int index;

	public ReferencePreviewRunnable(final MainActivity activity, final AlertDialog dialog, final GeoReference.Preview preview, final RasterClasses classes, final int index) {
		this.activity = activity;
		this.dialog = dialog;
		this.preview = preview;
		this.classes = classes;
		this.index = index;
	}

	@Override
	public void run() {
		activity.applyReferencePreview(dialog, preview, classes, index);
	}
}
