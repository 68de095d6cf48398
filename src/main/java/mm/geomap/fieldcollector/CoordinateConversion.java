/*
 * Converts one coordinate pair between WGS 84 and Myanmar Datum 2000, each as latitude/longitude
 * or UTM, entirely in the constructor, and keeps labelled strings for display and CSV. The input
 * first becomes geographic coordinates in its own datum and then WGS 84, which is kept in wgs as
 * the common pivot. The target is derived from WGS 84, or straight from the source values when
 * both sides use the Myanmar datum. Projected targets are checked for hemisphere, zone and range,
 * and any failure surfaces as an IllegalArgumentException with a message for the user.
 */
package mm.geomap.fieldcollector;

import java.util.Locale;

final class CoordinateConversion {
    enum System {
        WGS_GEOGRAPHIC("WGS 84 · Lat/Long", false, false),
        WGS_UTM("WGS 84 · UTM", false, true),
        MYANMAR_GEOGRAPHIC("Myanmar Datum 2000 · Lat/Long", true, false),
        MYANMAR_UTM("Myanmar Datum 2000 · UTM", true, true);

        final String title;
        final boolean myanmar;
        final boolean utm;

        System(String title, boolean myanmar, boolean utm) {
            this.title = title;
            this.myanmar = myanmar;
            this.utm = utm;
        }
    }

    final String sourceName;
    final String targetName;
    final String sourceValues;
    final String targetValues;
    final String targetDisplay;
    /**
     * x is longitude and y is latitude, as every use below reads them.
     */
    final SurveyGeometry.Vertex wgs;

    CoordinateConversion(System source, int sourceZone, boolean sourceSouth,
            double first, double second, System target, int targetZone, boolean targetSouth) {
        SurveyGeometry.Vertex sourceGeographic;
        // sourceGeographic holds geographic coordinates in the source datum. For a Myanmar source
        // this is Myanmar geographic, not WGS 84.
        if (!source.utm) sourceGeographic = new SurveyGeometry.Vertex(second, first);
        else if (source.myanmar) sourceGeographic = MyanmarDatum.myanmarGridToGeographic(sourceZone, first, second);
        else sourceGeographic = MyanmarDatum.utmToWgs84(sourceZone, sourceSouth, first, second);
        // convert takes latitude then longitude, hence y before x.
        wgs = source.myanmar
                ? MyanmarDatum.convert(MyanmarDatum.Grid.GEOGRAPHIC, sourceGeographic.y, sourceGeographic.x) : sourceGeographic;
        // When both sides use the Myanmar datum, the source values are reused, which skips a round
        // trip through WGS 84.
        SurveyGeometry.Vertex targetGeographic = target.myanmar
                ? (source.myanmar ? sourceGeographic : MyanmarDatum.wgs84ToMyanmarGeographic(wgs)) : wgs;

        sourceName = name(source, sourceZone, sourceSouth);
        sourceValues = pair(first, second, source.utm);

        double easting;
        double northing;
        if (target.utm) {
            if (target.myanmar) {
                // Myanmar grid output accepts only the northern hemisphere.
                checkLatitude(targetGeographic.y, false);
                checkZone(targetGeographic.x, targetZone);
                double[] point = MyanmarDatum.myanmarGrid(
                        targetGeographic.y, targetGeographic.x, targetZone);
                easting = point[0];
                northing = point[1];
            } else {
                MyanmarDatum.Utm point;
                // Zone 0 lets the projection pick the zone and hemisphere, so no check is made
                // here. The picked values are copied back below so the target name shows them.
                if (targetZone == 0) point = MyanmarDatum.wgs84ToUtm(wgs.y, wgs.x);
                else {
                    checkLatitude(wgs.y, targetSouth);
                    checkZone(wgs.x, targetZone);
                    point = MyanmarDatum.wgs84ToUtm(wgs.y, wgs.x, targetZone, targetSouth);
                }
                targetZone = point.zone;
                targetSouth = point.south;
                easting = point.easting;
                northing = point.northing;
            }
            // Negated comparisons also reject NaN. For example, an easting of 950,000 fails the
            // 100,000 to 900,000 band.
            if (!(easting >= 100_000) || !(easting <= 900_000)
                    || !(northing >= 0) || !(northing <= 10_000_000))
                throw new IllegalArgumentException(
                        "The point is outside the supported range for the selected UTM zone.");
            targetValues = pair(easting, northing, true);
            targetDisplay = String.format(Locale.US, "Easting %.3f m\nNorthing %.3f m",
                    easting, northing);
        } else {
            targetValues = pair(targetGeographic.y, targetGeographic.x, false);
            targetDisplay = String.format(Locale.US, "Latitude %.8f°\nLongitude %.8f°",
                    targetGeographic.y, targetGeographic.x);
        }
        targetName = name(target, targetZone, targetSouth);
    }

    private static void checkLatitude(double latitude, boolean south) {
        // A point on the equator passes for either hemisphere. A latitude of -5° with south false
        // is rejected.
        if (latitude < -80 || latitude > 84 || (south ? latitude > 0 : latitude < 0))
            throw new IllegalArgumentException(
                    "Check the hemisphere. UTM covers 80°S to 84°N.");
    }

    private static void checkZone(double longitude, int zone) {
        // Zone z centres on 6z - 183 degrees, for example 99° for zone 47. IEEEremainder folds the
        // gap into -180..180 so that longitudes across the antimeridian compare correctly. A
        // longitude of 110° passes zone 47 (11° off), but 112° fails (13° off).
        if (Math.abs(Math.IEEEremainder(longitude - (zone * 6 - 183), 360.0)) > 12)
            throw new IllegalArgumentException(
                    "The point is too far from the selected UTM zone. Check the zone number.");
    }

    private static String name(System system, int zone, boolean south) {
        // For example, "WGS 84 · UTM 47N".
        return system.title + (system.utm ? " " + zone + (south ? "S" : "N") : "");
    }

    private static String pair(double first, double second, boolean projected) {
        return String.format(Locale.US, projected ? "%.3f,%.3f" : "%.8f,%.8f", first, second);
    }

    String csv() {
        return "source_crs,source_first,source_second,target_crs,target_first,target_second,"
                + "wgs84_latitude,wgs84_longitude\n"
                + sourceName + "," + sourceValues + "," + targetName + "," + targetValues + ","
                + pair(wgs.y, wgs.x, false) + "\n";
    }
}
