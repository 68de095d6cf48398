/*
 * Defers one call to MainActivity.showBitmapPreview. The constructor captures a bitmap, several
 * widgets, the observation map, four doubles, a flag and a date. Each run forwards all fourteen
 * values, in constructor order and unchanged, so the preview sees the same objects the creator
 * passed.
 */
package mm.geomap.fieldcollector;

import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.function.BooleanSupplier;

public final class BitmapPreviewRunnable implements Runnable {
	public final MainActivity activity;
	public final LinearLayout layout;
	public final Bitmap bitmap;
	public final Button button;
	/**
	 * The supplier is not evaluated here. It is handed on, so the preview method queries it at its
	 * own time and not at construction.
	 */
	public final BooleanSupplier supplier;
	public final ObservationMap map;
	/**
	 * The four doubles share one type and are forwarded by position. Swapping two of them where
	 * this object is built still compiles and reaches the target unnoticed.
	 */
	public final double first;
	public final double second;
	public final double third;
	public final double fourth;
	public final boolean flag;
	/**
	 * LocalDate is immutable, so the date cannot change between construction and run.
	 */
	public final LocalDate date;
	public final TextView textView;
	public final LinearLayout secondLayout;
	public final TextView secondTextView;

	public BitmapPreviewRunnable(final MainActivity activity, final LinearLayout layout, final Bitmap bitmap, final Button button, final BooleanSupplier supplier, final ObservationMap map, final double first, final double second, final double third, final double fourth, final boolean flag, final LocalDate date, final TextView textView, final LinearLayout secondLayout, final TextView secondTextView) {
		this.activity = activity;
		this.layout = layout;
		this.bitmap = bitmap;
		this.button = button;
		this.supplier = supplier;
		this.map = map;
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.flag = flag;
		this.date = date;
		this.textView = textView;
		this.secondLayout = secondLayout;
		this.secondTextView = secondTextView;
	}

	@Override
	public void run() {
		activity.showBitmapPreview(layout, bitmap, button, supplier, map, first, second, third, fourth, flag, date, textView, secondLayout, secondTextView);
	}
}
