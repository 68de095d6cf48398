/*
 * Holds one planar measurement as dip and true dip direction, builds it from a device normal
 * vector, formats it with strike, and round-trips it through JSON. Every path goes through the
 * constructor, so dip is 0 to 90 and direction is either null for a horizontal plane or normalized
 * to 0 up to 360.
 */
package mm.geomap.fieldcollector;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class PlaneOrientation {
  enum Type {
    BEDDING("Bedding", 0xff1c6f96), FOLIATION("Foliation", 0xff7544a2),
    JOINT("Joint", 0xff18764d), FAULT("Fault Plane", 0xffb13630);

    final String label;
    final int color;

    Type(String label, int color) {
      this.label = label;
      this.color = color;
    }
  }

  final double dip;
  final Double direction;
  final String source;
  final double declination;

  PlaneOrientation(double dip, Double direction, String source, double declination) {
    if (!Double.isFinite(dip) || dip < 0 || dip > 90
        || !Double.isFinite(declination) || Math.abs(declination) > 180
        || (dip > 0 && (direction == null || !Double.isFinite(direction)))) {
      throw new IllegalArgumentException(
          "Enter a dip from 0° to 90° and a valid direction.");
    }
    this.dip = dip;
    this.direction = dip == 0 ? null : normalize(direction);
    this.source = source;
    this.declination = declination;
  }

  static PlaneOrientation fromNormal(double east, double north, double up,
      double declination) {
    // Flips a downward normal up, so its horizontal part points down-dip.
    if (up < 0) {
      east = -east;
      north = -north;
      up = -up;
    }
    // Dip is the angle between the normal and vertical: east 0.5, north 0, up 0.866 gives 30°.
    double dip = Math.toDegrees(Math.atan2(Math.hypot(east, north), up));
    // Tilts under half a degree count as horizontal.
    if (dip < .5) return new PlaneOrientation(0, null, "sensor", declination);
    // The down-dip azimuth shifted by declination to true north; in the example above it is 90
    // plus declination.
    double trueDirection = Math.toDegrees(Math.atan2(east, north)) + declination;
    return new PlaneOrientation(dip, trueDirection, "sensor", declination);
  }

  static double normalize(double degrees) {
    // Maps any angle into 0 up to 360: -30 becomes 330.
    return ((degrees % 360) + 360) % 360;
  }

  Double strike() {
    return direction == null ? null : Double.valueOf(normalize(direction.doubleValue() - 90));
  }

  String summary() {
    if (direction == null) return "Dip 0° · Horizontal plane";
    return String.format(Locale.US,
        "Strike %03d° · Dip %.1f° toward %03d° · True north",
        Math.round(strike()) % 360, dip, Math.round(direction) % 360);
  }

  JSONObject toJson() throws JSONException {
    // A null direction leaves no "direction" key, which read treats as null through isNull.
    return new JSONObject()
        .put("dip", dip)
        .put("direction", direction)
        .put("source", source)
        .put("declination", declination);
  }

  static PlaneOrientation read(JSONObject object) throws JSONException {
    // Missing source and declination fall back to manual and 0; out-of-range values throw from the
    // constructor.
    return new PlaneOrientation(object.getDouble("dip"),
        object.isNull("direction") ? null : Double.valueOf(object.getDouble("direction")),
        object.optString("source", "manual"),
        object.optDouble("declination", 0));
  }
}
