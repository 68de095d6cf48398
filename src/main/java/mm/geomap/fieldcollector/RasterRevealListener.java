package mm.geomap.fieldcollector;

import android.widget.SeekBar;

/** Applies the seek bar progress (0-100) as the map's raster reveal fraction. */
class RasterRevealListener implements SeekBar.OnSeekBarChangeListener {

	final MainActivity activity;

	private final ObservationMap map;

	RasterRevealListener( MainActivity activity, ObservationMap map ) {
		this.activity = activity;
		this.map = map;
	}

	@Override public void onStartTrackingTouch( SeekBar seekBar ) {
		// no reaction required
	}

	@Override public void onStopTrackingTouch( SeekBar seekBar ) {
		// no reaction required
	}

	@Override public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
		// Float division maps progress 0 to 100 onto 0.0 to 1.0; for example, 37 gives 0.37.
		// Integer division would give 0 for every value below 100.
		map.setRasterReveal( progress / 100.0f );
	}

}
