/*
 * Captures a string, three lists and a map. On run it passes them, in constructor order, to
 * MainActivity.refreshLists.
 */
package mm.geomap.fieldcollector;

import java.util.List;
import java.util.Map;

public final class RefreshListsRunnable implements Runnable {
	public final MainActivity activity;
	public final String text;
	public final List list;
	public final Map map;
	/**
	 * The three lists share one type, so their positions at construction must match refreshLists'
	 * parameters.
	 */
	public final List secondList;
	public final List thirdList;

	public RefreshListsRunnable(final MainActivity activity, final String text, final List list, final Map map, final List secondList, final List thirdList) {
		this.activity = activity;
		this.text = text;
		this.list = list;
		this.map = map;
		this.secondList = secondList;
		this.thirdList = thirdList;
	}

	@Override
	public void run() {
		activity.refreshLists(text, list, map, secondList, thirdList);
	}
}
