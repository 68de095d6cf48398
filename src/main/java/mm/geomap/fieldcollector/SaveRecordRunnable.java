/*
 * Defers MainActivity.saveSurveyRecord with a survey record, an array of records, a text view,
 * three buttons, a flag, a file and the observation map, forwarded in constructor order.
 */
package mm.geomap.fieldcollector;

import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public final class SaveRecordRunnable implements Runnable {
	public final MainActivity activity;
	public final SurveyRecord record;
	/**
	 * Held by reference, so records the creator places in the array after construction are what
	 * the save call receives.
	 */
	public final SurveyRecord[] records;
	public final TextView textView;
	/**
	 * The three Buttons share one type and are forwarded by position.
	 */
	public final Button button;
	public final boolean flag;
	/**
	 * Only the File object is stored; nothing here reads or creates anything on disk.
	 */
	public final File file;
	public final Button firstButton;
	public final Button secondButton;
	public final ObservationMap map;

	public SaveRecordRunnable(final MainActivity activity, final SurveyRecord record, SurveyRecord[] records, TextView textView, Button button, boolean flag, File file, Button firstButton, Button secondButton, ObservationMap map) {
		this.activity = activity;
		this.record = record;
		this.records = records;
		this.textView = textView;
		this.button = button;
		this.flag = flag;
		this.file = file;
		this.firstButton = firstButton;
		this.secondButton = secondButton;
		this.map = map;
	}

	@Override
	public void run() {
		activity.saveSurveyRecord(record, records, textView, button, flag, file, firstButton, secondButton, map);
	}
}
