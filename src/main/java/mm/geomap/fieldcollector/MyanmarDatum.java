/*
 * Converts survey coordinates between a grid on the Everest ellipsoid and WGS 84, and between
 * geographic angles and UTM eastings and northings. convert takes latitude/longitude or a zone
 * 46/47 easting and northing on the Everest ellipsoid, builds geocentric X/Y/Z, applies a fixed
 * translation and recovers WGS 84 latitude iteratively. wgs84ToMyanmarGeographic inverts that by
 * calling convert repeatedly. forwardUtm and inverseUtm are series expansions that take an
 * ellipsoid's semi-major axis and eccentricity squared, so they serve both ellipsoids; inverseUtm
 * adds zone checks when given the Everest axis. parseAngle and parseNumber turn typed text,
 * including non-ASCII decimal digits, into degrees.
 */
package mm.geomap.fieldcollector;

import java.util.Locale;
import java.util.regex.Pattern;

import mm.geomap.fieldcollector.SurveyGeometry.Vertex;

/**
 * Static helpers only; the private constructor prevents instances.
 */
final class MyanmarDatum {
    private static final double EVEREST_A = 6_377_276.345;
    private static final double EVEREST_E2 = eccentricitySquared(300.8017);
    private static final double WGS_A = 6_378_137;
    private static final double WGS_E2 = eccentricitySquared(298.257223563);
    /**
     * Central-meridian scale factor k0, applied in both the forward and the inverse series.
     */
    private static final double UTM_SCALE = .9996;
    /**
     * Accepts an optional sign and digits with at most one dot, such as "12", "-3." or ".5". It
     * rejects exponents, commas and a bare dot, so Double.parseDouble never sees forms like "1e3"
     * or "NaN".
     */
    private static final Pattern DECIMAL =
            Pattern.compile("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)");

    /**
     * Projected result; when south is true the northing already includes the 10,000,000 m false
     * northing.
     */
    static final class Utm {
        final int zone;
        final boolean south;
        final double easting;
        final double northing;

        Utm(int zone, boolean south, double easting, double northing) {
            this.zone = zone;
            this.south = south;
            this.easting = easting;
            this.northing = northing;
        }
    }

    /**
     * Input grids for convert; the zone of GEOGRAPHIC is never read because convert branches on
     * the grid first.
     */
    enum Grid {
        GEOGRAPHIC("Latitude / longitude", 0),
        UTM_46("UTM zone 46N", 46),
        UTM_47("UTM zone 47N", 47);

        final String label;
        final int zone;

        Grid(String label, int zone) {
            this.label = label;
            this.zone = zone;
        }
    }

    /**
     * For GEOGRAPHIC, first is latitude and second longitude in degrees; for the UTM grids they
     * are easting and northing in meters on the Everest ellipsoid, northern hemisphere only.
     * Returns x = WGS 84 longitude and y = latitude in degrees. Ellipsoidal height is taken as
     * zero, so X/Y/Z lie on the ellipsoid surface before the shift.
     */
    static Vertex convert(Grid grid, double first, double second) {
        if (!Double.isFinite(first) || !Double.isFinite(second)) {
            throw new IllegalArgumentException("Enter finite coordinates.");
        }
        double latitude;
        double longitude;
        if (grid == Grid.GEOGRAPHIC) {
            if (Math.abs(first) > 90 || Math.abs(second) > 180) {
                throw new IllegalArgumentException("Latitude must be within ±90° and longitude within ±180°.");
            }
            latitude = Math.toRadians(first);
            longitude = Math.toRadians(second);
        } else {
            double[] geographic = inverseUtm(first, second, grid.zone, EVEREST_A, EVEREST_E2);
            latitude = geographic[0];
            longitude = geographic[1];
        }
        double sin = Math.sin(latitude);
        // nu is the prime vertical radius of curvature on the Everest ellipsoid at this latitude.
        double nu = EVEREST_A / Math.sqrt(1 - EVEREST_E2 * sin * sin);
        // Geocentric coordinates on the Everest ellipsoid, shifted to WGS 84
        double x = nu * Math.cos(latitude) * Math.cos(longitude) + 246.632;
        double y = nu * Math.cos(latitude) * Math.sin(longitude) + 784.833;
        double z = nu * (1 - EVEREST_E2) * sin + 276.923;
        double p = Math.hypot(x, y);
        // Starting latitude from the height-free formula. The loop then refines phi = atan2(z +
        // e2·N·sin phi, p) until successive values differ by less than 1e-14 rad, or stops after
        // ten passes.
        latitude = Math.atan2(z, p * (1 - WGS_E2));
        for (int i = 0; i < 10; i++) {
            sin = Math.sin(latitude);
            double n = WGS_A / Math.sqrt(1 - WGS_E2 * sin * sin);
            double next = Math.atan2(z + WGS_E2 * n * sin, p);
            if (Math.abs(next - latitude) < 1e-14) {
                latitude = next;
                break;
            }
            latitude = next;
        }
        // Longitude comes straight from atan2(y, x), so it lies in (−180, 180].
        return new Vertex(Math.toDegrees(Math.atan2(y, x)), Math.toDegrees(latitude));
    }

    /**
     * Accepts decimal degrees or degrees/minutes/seconds with an optional trailing compass letter.
     * For example, "16°47′30″N" splits into [16, 47, 30], giving 16 + 47/60 + 30/3600 ≈ 16.7917.
     */
    static double parseAngle(String value, boolean latitude) {
        String text = asciiDigits(value).trim().toUpperCase(Locale.ROOT);
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Enter a coordinate.");
        }
        int direction = 0;
        char last = text.charAt(text.length() - 1);
        // A trailing letter must match the axis: N/S only for latitude, E/W only for longitude.
        if ("NSEW".indexOf(last) >= 0) {
            boolean northSouth = last == 'N' || last == 'S';
            if (northSouth != latitude) {
                throw new IllegalArgumentException(
                        latitude ? "Use N or S for latitude." : "Use E or W for longitude."
                );
            }
            direction = last == 'S' || last == 'W' ? -1 : 1;
            text = text.substring(0, text.length() - 1).trim();
        }
        // Degree, minute and second marks, colons and whitespace all collapse to single spaces, so
        // "16:47:30" and "16 47 30" split the same way.
        String[] parts = text
                .replaceAll("[°º′’'″\"”:\\s]+", " ")
                .trim()
                .split(" ");
        double first = parseNumber(parts[0]);
        boolean negative = parts[0].startsWith("-");
        // A sign and a compass letter may appear together only when they agree, so "-16 S" passes
        // and "+16 S" fails.
        if (direction != 0 && (negative && direction > 0 || parts[0].startsWith("+")
                && direction < 0)) {
            throw new IllegalArgumentException("The sign and compass direction disagree.");
        }
        double magnitude = Math.abs(first);
        if (parts.length > 1) {
            // With minutes present, degrees must be whole and at most three parts are allowed.
            // Minutes may be fractional only when seconds are absent, as in "16 47.5".
            if (parts.length > 3 || first != Math.rint(first)) {
                throw new IllegalArgumentException("Use decimal degrees or degrees, minutes and seconds.");
            }
            double minutes = parseNumber(parts[1]);
            double seconds = parts.length == 3 ? parseNumber(parts[2]) : 0;
            if (minutes < 0 || minutes >= 60 || seconds < 0 || seconds >= 60
                    || parts.length == 3 && minutes != Math.rint(minutes)) {
                throw new IllegalArgumentException("Minutes and seconds must be between 0 and less than 60.");
            }
            magnitude += minutes / 60 + seconds / 3_600;
        }
        // The range is checked after minutes and seconds are added, so "90 0 1" fails.
        if (magnitude > (latitude ? 90 : 180)) {
            throw new IllegalArgumentException("The coordinate is out of range.");
        }
        // The sign comes from the compass letter if one is given, otherwise from a leading minus
        // in the text. Because negativity is read from the text, "-0 30" still yields −0.5.
        return magnitude * (direction != 0 ? direction : negative ? -1 : 1);
    }

    /**
     * Digits are normalized first, so DECIMAL only has to match ASCII. The finiteness check
     * catches digit strings too long for a double, which parse to infinity.
     */
    static double parseNumber(String value) {
        String text = asciiDigits(value).trim();
        if (!DECIMAL.matcher(text).matches()) {
            throw new IllegalArgumentException("Use a number with a decimal point and no thousands separator.");
        }
        double number = Double.parseDouble(text);
        if (!Double.isFinite(number)) {
            throw new IllegalArgumentException("The coordinate is out of range.");
        }
        return number;
    }

    /**
     * Maps every Unicode decimal digit to its ASCII form and the typographic minus to '-'. Other
     * characters are kept, so the length is unchanged.
     */
    private static String asciiDigits(String value) {
        StringBuilder normalized = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            int digit = Character.digit(character, 10);
            if (digit >= 0) {
                character = (char) ('0' + digit);
            } else if (character == '−') {
                character = '-';
            }
            normalized.append(character);
        }
        return normalized.toString();
    }

    /**
     * Validates typed WGS 84 UTM input. Southern northings are reduced by 10,000,000 m, so
     * inverseUtm sees a signed distance from the equator.
     */
    static Vertex utmToWgs84(int zone, boolean south, double easting, double northing) {
        if (zone < 1 || zone > 60 || !Double.isFinite(easting) || !Double.isFinite(northing)
                || northing < 0 || northing > 10_000_000) {
            throw new IllegalArgumentException(
                    "Use zone 1–60 and enter valid easting and northing in meters."
            );
        }
        double[] result = inverseUtm(
                easting,
                northing - (south ? 10_000_000 : 0),
                zone,
                WGS_A,
                WGS_E2
        );
        double latitude = Math.toDegrees(result[0]);
        // The latitude must fall on the chosen hemisphere's side of the equator and within
        // 80°S–84°N, with small tolerances for rounding.
        if (south && (latitude > 1e-8 || latitude < -80 - 1e-7)
                || !south && (latitude < -1e-8 || latitude > 84 + 1e-7)) {
            throw new IllegalArgumentException("Check the hemisphere. UTM covers 80°S to 84°N.");
        }
        // Longitude is wrapped into [−180, 180], because points east of zone 60's central meridian
        // (177°) can exceed 180.
        return new Vertex(Math.IEEEremainder(Math.toDegrees(result[1]), 360), latitude);
    }

    /**
     * Same conversion as utmToWgs84, but without its zone, northing and hemisphere checks; only
     * inverseUtm's easting and ±9,330,000 m limits apply.
     */
    static Vertex utmGridToWgs84(int zone, boolean south, double easting, double northing) {
        double[] result = inverseUtm(
                easting,
                northing - (south ? 10_000_000 : 0),
                zone,
                WGS_A,
                WGS_E2
        );
        return new Vertex(
                Math.IEEEremainder(Math.toDegrees(result[1]), 360),
                Math.toDegrees(result[0])
        );
    }

    /**
     * Seeds with the standard inverse, using the widened easting band of −1,000,000 to 2,000,000
     * m. Newton steps then adjust latitude and longitude until RasterUtmProjection.Row's forward
     * projection reproduces the given easting and northing.
     */
    static Vertex utmRasterToWgs84(int zone, boolean south, double easting, double northing) {
        double[] seed = inverseUtm(
                easting,
                northing - (south ? 10_000_000 : 0),
                zone,
                WGS_A,
                WGS_E2,
                true
        );
        double latitude = Math.toDegrees(seed[0]);
        double longitude = Math.toDegrees(seed[1]);
        // Newton refinement against the raster row projection
        for (int i = 0; i < 4; i++) {
            // The Jacobian comes from forward differences of 1e-5° in latitude and in longitude.
            // Row takes the latitude in its constructor, so the northward probe needs its own Row.
            RasterUtmProjection.Row row = new RasterUtmProjection.Row(
                    latitude,
                    zone,
                    south
            );
            Utm origin = row.forward(longitude);
            Utm northward = new RasterUtmProjection.Row(
                    latitude + 1e-5,
                    zone,
                    south
            ).forward(longitude);
            Utm eastward = new RasterUtmProjection.Row(
                    latitude,
                    zone,
                    south
            ).forward(longitude + 1e-5);
            double deltaEasting = easting - origin.easting;
            double deltaNorthing = northing - origin.northing;
            // Stops once the forward result is within 1 µm of the target; at most four corrections
            // are applied.
            if (Math.hypot(deltaEasting, deltaNorthing) < 1e-6) {
                break;
            }
            double eastToLatitude = (northward.easting - origin.easting) / 1e-5;
            double northingToLatitude = (northward.northing - origin.northing) / 1e-5;
            double eastToLongitude = (eastward.easting - origin.easting) / 1e-5;
            double northingToLongitude = (eastward.northing - origin.northing) / 1e-5;
            double determinant = eastToLatitude * northingToLongitude
                    - eastToLongitude * northingToLatitude;
            // A determinant below 1 m²/deg² means the two partial-derivative columns are nearly
            // parallel, which would make the step unbounded, so the transform is rejected.
            if (!Double.isFinite(determinant) || Math.abs(determinant) < 1) {
                throw new IllegalArgumentException("Invalid raster UTM transform");
            }
            // Cramer's rule on [dE/dlat dE/dlon; dN/dlat dN/dlon]·[Δlat Δlon] = [ΔE ΔN].
            latitude += (deltaEasting * northingToLongitude
                    - deltaNorthing * eastToLongitude) / determinant;
            longitude += (eastToLatitude * deltaNorthing
                    - northingToLatitude * deltaEasting) / determinant;
        }
        // The central meridian of zone z is 6z − 183 degrees, so zone 47 gives 99°.
        int centralMeridian = zone * 6 - 183;
        double zoneDistance = Math.abs(
                Math.IEEEremainder((longitude - centralMeridian), 360)
        );
        // Up to 9° from the central meridian is accepted here, wider than a zone's 3° half-width.
        if (zoneDistance > 9 || latitude < -80 || latitude > 84) {
            throw new IllegalArgumentException(
                    "Raster extends too far outside its UTM zone."
            );
        }
        return new Vertex(Math.IEEEremainder(longitude, 360), latitude);
    }

    /**
     * The standard zone comes from longitude: 96.2° gives floor(276.2/6) + 1 = 47. Math.min keeps
     * longitude 180 in zone 60. The UTM exceptions at 56–64°N and 72–84°N then override it.
     */
    static Utm wgs84ToUtm(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || latitude < -80
                || latitude > 84 || Math.abs(longitude) > 180) {
            throw new IllegalArgumentException("UTM covers 80°S to 84°N and longitude ±180°.");
        }
        int zone = Math.min(60, (int) Math.floor((longitude + 180) / 6) + 1);
        if (latitude >= 72 && latitude < 84 && longitude >= 0 && longitude < 42) {
            zone = longitude < 9 ? 31 : longitude < 21 ? 33 : longitude < 33 ? 35 : 37;
        } else if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12) {
            zone = 32;
        }
        // A negative latitude selects the southern false northing.
        return wgs84ToUtm(latitude, longitude, zone, latitude < 0);
    }

    /**
     * Forward projection with no datum shift. Latitude and longitude are taken on the Everest
     * ellipsoid, and the northern form is always used, with no false northing. Returns {easting,
     * northing}.
     */
    static double[] myanmarGrid(double latitude, double longitude, int zone) {
        Utm projected = forwardUtm(latitude, longitude, zone, false, EVEREST_A, EVEREST_E2);
        return new double[]{projected.easting, projected.northing};
    }

    /**
     * Inverse of myanmarGrid; returns x = longitude and y = latitude in degrees on the Everest
     * ellipsoid.
     */
    static Vertex myanmarGridToGeographic(int zone, double easting, double northing) {
        double[] result = inverseUtm(easting, northing, zone, EVEREST_A, EVEREST_E2);
        return new Vertex(Math.toDegrees(result[1]), Math.toDegrees(result[0]));
    }

    /**
     * Starts with the WGS 84 position as the guess. Each pass adds the remaining WGS 84 error back
     * onto the guess, and the loop gives up after 12 passes without a 1e-10° match.
     */
    static Vertex wgs84ToMyanmarGeographic(Vertex wgs84) {
        double latitude = wgs84.y;
        double longitude = wgs84.x;
        // Invert convert() by fixed-point iteration
        for (int i = 0; i < 12; i++) {
            Vertex reprojected = convert(Grid.GEOGRAPHIC, latitude, longitude);
            double latitudeError = wgs84.y - reprojected.y;
            double longitudeError =
                    Math.IEEEremainder(wgs84.x - reprojected.x, 360);
            if (Math.abs(latitudeError) < 1e-10 && Math.abs(longitudeError) < 1e-10) {
                return new Vertex(longitude, latitude);
            }
            // Latitude is clamped and longitude wrapped so that convert's ±90°/±180° check never
            // throws mid-iteration.
            latitude = Math.max(-90, Math.min(90, latitude + latitudeError));
            longitude = Math.IEEEremainder(longitude + longitudeError, 360);
        }
        throw new IllegalArgumentException(
                "The point could not be transformed to Myanmar Datum 2000."
        );
    }

    static Utm wgs84ToUtm(double latitude, double longitude, int zone, boolean south) {
        return forwardUtm(latitude, longitude, zone, south, WGS_A, WGS_E2);
    }

    /**
     * Transverse Mercator series, built from the meridian arc m and terms up to the sixth power of
     * a2 = Δλ·cos φ, for any ellipsoid given by a and e2. Δλ is wrapped so a point across ±180° is
     * measured the short way.
     */
    private static Utm forwardUtm(
            double latitude,
            double longitude,
            int zone,
            boolean south,
            double a,
            double e2
    ) {
        double phi = Math.toRadians(latitude);
        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double tanPhi = Math.tan(phi);
        // Second eccentricity squared, e′² = e²/(1 − e²).
        double e2Primed = e2 / (1 - e2);
        double n = a / Math.sqrt(1 - e2 * sinPhi * sinPhi);
        double t2 = tanPhi * tanPhi;
        double c = e2Primed * cosPhi * cosPhi;
        double deltaLongitude = Math.toRadians(
                Math.IEEEremainder(longitude - (zone * 6 - 183), 360)
        );
        double a2 = deltaLongitude * cosPhi;
        double a3 = a2 * a2 * a2;
        double a5 = a3 * a2 * a2;
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        double m = a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1_024)
                * Math.sin(2 * phi) + (15 * e4 / 256 + 45 * e6 / 1_024)
                * Math.sin(4 * phi) - 35 * e6 / 3_072 * Math.sin(6 * phi));
        // The false easting of 500,000 m places the central meridian mid-zone; south adds
        // 10,000,000 m to the northing.
        double easting = 500_000 + UTM_SCALE * n * a2 * (1 + (1 - t2 + c) * a2 * a2 / 6
                + (5 - 18 * t2 + t2 * t2 + 72 * c - 58 * e2Primed) * a2 * a3 / 120);
        double northing = UTM_SCALE * (m + n * tanPhi * (a2 * a2 / 2
                + (5 - t2 + 9 * c + 4 * c * c) * a2 * a3 / 24
                + (61 - 58 * t2 + t2 * t2 + 600 * c - 330 * e2Primed) * a5 * a2 / 720))
                + (south ? 10_000_000 : 0);
        return new Utm(zone, south, easting, northing);
    }

    /**
     * Uses the standard easting band of 100,000–900,000 m.
     */
    private static double[] inverseUtm(
            double easting,
            double northing,
            int zone,
            double a,
            double e2
    ) {
        return inverseUtm(easting, northing, zone, a, e2, false);
    }

    /**
     * Footpoint method: mu comes from the northing, phi1 from a series in e1, and corrections
     * follow in powers of d = (E − 500,000)/(N·k0). Returns {latitude, longitude} in radians.
     */
    private static double[] inverseUtm(
            double easting,
            double northing,
            int zone,
            double a,
            double e2,
            boolean allowExpandedRaster
    ) {
        // Northings beyond ±9,330,000 m are refused. Passing the Everest axis as a also forbids
        // negative northings; the Everest checks here and below are selected by comparing a with
        // EVEREST_A.
        if (easting < (allowExpandedRaster ? -1_000_000 : 100_000)
                || easting > (allowExpandedRaster ? 2_000_000 : 900_000)
                || Math.abs(northing) > 9_330_000
                || a == EVEREST_A && northing < 0) {
            throw new IllegalArgumentException("Check the UTM easting and northing in meters.");
        }
        double e2b = e2 / (1 - e2);
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
        double e12 = e1 * e1;
        double e13 = e12 * e1;
        double e14 = e13 * e1;
        double mu = northing / (a * UTM_SCALE * (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
        double phi1 = mu + (3 * e1 / 2 - 27 * e13 / 32) * Math.sin(2 * mu)
                + (21 * e12 / 16 - 55 * e14 / 32) * Math.sin(4 * mu)
                + 151 * e13 / 96 * Math.sin(6 * mu)
                + 1_097 * e14 / 512 * Math.sin(8 * mu);
        double sinPhi = Math.sin(phi1);
        double cosPhi = Math.cos(phi1);
        double tanPhi = Math.tan(phi1);
        double c1 = e2b * cosPhi * cosPhi;
        double t1 = tanPhi * tanPhi;
        double oneMinus = 1 - e2 * sinPhi * sinPhi;
        double n = a / Math.sqrt(oneMinus);
        double r = (1 - e2) * n / oneMinus;
        double d = (easting - 500_000) / (n * UTM_SCALE);
        double d2 = d * d;
        double d3 = d2 * d;
        double d5 = d3 * d2;
        double latitude = phi1 - (n * tanPhi / r) * (d2 / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * e2b) * d2 * d2 / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * e2b
                - 3 * c1 * c1) * d5 * d / 720);
        double longitude = (d - (1 + 2 * t1 + c1) * d3 / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * e2b
                + 24 * t1 * t1) * d5 / 120) / cosPhi
                + Math.toRadians(zone * 6 - 183);
        // On the Everest ellipsoid the result must lie at 0–84° latitude and within 4° of the
        // central meridian; for zone 46 (centred on 93°) that is 89°–97°.
        if (a == EVEREST_A && (latitude < 0 || Math.toDegrees(latitude) > 84
                || Math.abs(Math.toDegrees(longitude - Math.toRadians(zone * 6 - 183))) > 4)) {
            throw new IllegalArgumentException(
                    "The coordinates fall outside the selected UTM zone. "
                            + "Check the map grid and zone."
            );
        }
        return new double[]{latitude, longitude};
    }

    /**
     * e² = f(2 − f). For inverse flattening 298.257223563, f ≈ 0.0033528 and e² ≈ 0.00669438.
     */
    private static double eccentricitySquared(double inverseFlattening) {
        double f = 1 / inverseFlattening;
        return f * (2 - f);
    }

    private MyanmarDatum() {
    }
}
