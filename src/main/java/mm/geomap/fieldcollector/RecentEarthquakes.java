/*
 * Builds a list of recent earthquake events from one of two GeoJSON feeds and sorts it newest
 * first. fetch() chooses the request from the tmd and seismicWeek flags and passes the parsed JSON
 * to the constructor. The constructor skips malformed features and keeps the rest as Event values.
 * The time and magnitude filters apply only to tmd data. Each Event formats its own magnitude
 * label and report link.
 */
package mm.geomap.fieldcollector;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RecentEarthquakes {
static final String TMD_REPORTS = "https://earthquake.tmd.go.th/";
final List<Event> events = new ArrayList<>();
final long generated;

RecentEarthquakes(JSONObject data, boolean tmd, boolean seismicWeek) throws JSONException {
	// The tmd response has no metadata block, so generated stays 0 for it.
	generated = tmd ? 0 : data.getJSONObject("metadata").optLong("generated");
	// A 1-day or 7-day window in milliseconds; for example, the week window is 7·86,400,000 =
	// 604,800,000 ms.
	long cutoff = System.currentTimeMillis() - (seismicWeek ? 7 : 1) * 86_400_000L;
	JSONArray features = data.getJSONArray("features");
	for (int i = 0; i < features.length(); i++) {
		JSONObject feature = features.optJSONObject(i);
		if (feature == null) continue;
		JSONObject properties = feature.optJSONObject("properties");
		if (properties == null) continue;
		// tmd features without event_uid fall back to an id built from their index in the array.
		String id = tmd ? properties.optString("event_uid", "tmd-" + i) : feature.optString("id");
		JSONObject geometry = feature.optJSONObject("geometry");
		// Non-tmd ids must be 1–80 characters of letters, digits, underscore or hyphen, because
		// url() appends them to a path; non-tmd features must also have the type earthquake.
		if (!(tmd || id.matches("[A-Za-z0-9_-]{1,80}")) || geometry == null ||
			!(tmd || "earthquake".equals(properties.optString("type"))) ||
			!"Point".equals(geometry.optString("type"))) continue;
		JSONArray coordinates = geometry.optJSONArray("coordinates");
		if (coordinates == null) continue;
		double longitude = coordinates.optDouble(0);
		double latitude = coordinates.optDouble(1);
		long time = properties.optLong(tmd ? "origin_time_utc" : "time");
		// Missing coordinates read as NaN and fail these negated comparisons, while a missing time
		// reads as 0 and is dropped.
		if (!(Math.abs(longitude) <= 180) || !(Math.abs(latitude) <= 90) || time <= 0) continue;
		double magnitude = properties.optDouble(tmd ? "magnitude" : "mag");
		// In week mode a tmd event with no magnitude is dropped, because NaN fails the comparison
		// with 2.5.
		if (tmd && (time < cutoff || seismicWeek && !(magnitude >= 2.5))) continue;
		String place = properties.optString(tmd ? "region" : "place", "Location unavailable");
		// A JSON null region falls back to the title.
		if (tmd && properties.isNull("region")) place = properties.optString("title", "Location unavailable");
		// Depth is a tmd property, but for the other feed it is the third coordinate.
		double depth = tmd ? properties.optDouble("depth_km") : coordinates.optDouble(2);
		events.add(new Event(id, place, time, longitude, latitude, depth, magnitude, tmd));
	}
	events.sort(Comparator.comparingLong((Event event) -> event.time).reversed());
}

/**
 * The tmd request asks for up to 1,500 rows sorted by origin time, and it filters by time in the
 * constructor; the other request chooses a week or day summary file.
 */
static RecentEarthquakes fetch(boolean seismicWeek, boolean tmd) throws IOException, JSONException {
	if (tmd) {
		URL url = new URL("https://pherportal.moph.go.th/arcgis/rest/services/DISASTER/" +
			"TMD_Earthquake_Events/MapServer/0/query?where=1%3D1&outFields=event_uid%2C" +
			"title%2Cregion%2Corigin_time_utc%2Cmagnitude%2Cdepth_km&orderByFields=" +
			"origin_time_utc%20DESC&resultRecordCount=1500&outSR=4326&f=geojson");
		return new RecentEarthquakes(ClimateNormals.fetchJson(url, 4_000_000), true, seismicWeek);
	}
	String file = seismicWeek ? "2.5_week.geojson" : "all_day.geojson";
	URL url = new URL("https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/" + file);
	return new RecentEarthquakes(ClimateNormals.fetchJson(url, 4_000_000), false, seismicWeek);
}

static final class Event {
	final String id, place;
	final long time;
	final double longitude, latitude, depth, magnitude;
	final boolean tmd;

	Event(String id, String place, long time, double longitude, double latitude, double depth, double magnitude, boolean tmd) {
		this.id = id;
		this.place = place;
		this.time = time;
		this.longitude = longitude;
		this.latitude = latitude;
		this.depth = depth;
		this.magnitude = magnitude;
		this.tmd = tmd;
	}

	String magnitudeLabel() {
		// For example, 4.56 becomes "M 4.6"; NaN from a missing magnitude gives a dash.
		return Double.isFinite(magnitude) ? String.format(Locale.US, "M %.1f", magnitude) : "M —";
	}

	String url() {
		// tmd events all link to the same reports page, while other events get a page built from
		// their id.
		return tmd ? TMD_REPORTS : "https://earthquake.usgs.gov/earthquakes/eventpage/" + id;
	}
}
}
