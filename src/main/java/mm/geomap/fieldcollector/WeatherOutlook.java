/*
 * Parses a daily weather response into seven past days and seven days starting today, and fetches
 * such a response for a coordinate. fetch builds the request and passes the parsed JSON to the
 * constructor. The constructor checks the arrays and dates and throws JSONException for any shape
 * it does not expect. Day holds one date's low, high and precipitation, with NaN where a value is
 * missing.
 */
package mm.geomap.fieldcollector;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WeatherOutlook {
    final List<Day> recent = new ArrayList<>();
    final List<Day> forecast = new ArrayList<>();
    final String timezone;

    WeatherOutlook(JSONObject response) throws JSONException {
        timezone = response.getString("timezone");
        JSONObject daily = response.getJSONObject("daily");
        JSONArray time = daily.getJSONArray("time");
        JSONArray low = daily.getJSONArray("temperature_2m_min");
        JSONArray high = daily.getJSONArray("temperature_2m_max");
        JSONArray rain = daily.getJSONArray("precipitation_sum");
        int count = time.length();
        // All four arrays must have the same length, from 1 to 14 entries, before any index is
        // read.
        if (count < 1 || count > 14 || low.length() != count || high.length() != count
                || rain.length() != count) throw new JSONException("Unexpected daily weather data");
        try {
            // Today is the local date of the response's current time, not the device clock, and it
            // decides which days count as recent.
            LocalDate localToday = LocalDateTime.parse(response.getJSONObject("current")
                    .getString("time")).toLocalDate();
            LocalDate previous = null;
            for (int i = 0; i < count; ++i) {
                LocalDate date = LocalDate.parse(time.getString(i));
                // Dates must run in steps of exactly one day, so a gap, a repeat or a reversal is
                // rejected.
                if (previous != null && !date.equals(previous.plusDays(1)))
                    throw new JSONException("Unexpected dates");
                previous = date;
                // optDouble yields NaN for null or missing values, which the chart treats as gaps.
                Day day = new Day(date, low.optDouble(i), high.optDouble(i), rain.optDouble(i));
                (date.isBefore(localToday) ? recent : forecast).add(day);
            }
            // Exactly 14 days are accepted: seven before today and seven starting on today.
            if (recent.size() != 7 || forecast.size() != 7 || !forecast.get(0).date.equals(localToday))
                throw new JSONException("Incomplete weather date range");
        } catch (DateTimeParseException error) {
            // Date parse failures are rethrown as JSONException so that callers handle a single
            // error type.
            throw new JSONException("Invalid weather date");
        }
    }

    static WeatherOutlook fetch(double latitude, double longitude) throws IOException, JSONException {
        // Locale.ROOT keeps a dot as the decimal separator. The request asks for seven past and
        // seven forecast days in the location's own time zone, which matches the constructor's
        // checks.
        URL url = new URL(String.format(Locale.ROOT,
                "https://api.open-meteo.com/v1/forecast?latitude=%.5f&longitude=%.5f&daily=temperature_2m_max,temperature_2m_min,precipitation_sum&timezone=auto&past_days=7&forecast_days=7&current=temperature_2m",
                latitude, longitude));
        return new WeatherOutlook(ClimateNormals.fetchJson(url));
    }

    static final class Day {
        final LocalDate date;
        final double low;
        final double high;
        final double precipitation;

        Day(LocalDate date, double low, double high, double precipitation) {
            this.date = date;
            this.low = low;
            this.high = high;
            this.precipitation = precipitation;
        }
    }
}
