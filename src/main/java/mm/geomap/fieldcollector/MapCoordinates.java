/*
 * Converts between longitude/latitude and Web Mercator pixel positions, where the world at zoom z
 * is 256·2^z pixels square, and derives ground scale and a rounded scale-bar length from them.
 * Latitudes are clamped to ±85.0511°, where the square closes.
 */
package mm.geomap.fieldcollector;

final class MapCoordinates {
    static final int TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.0511287798066D;

    private MapCoordinates() {}

    static double parseMapLatitude(String text) {
        double latitude = MyanmarDatum.parseAngle(text, true);
        if (Math.abs(latitude) > MAX_LATITUDE) throw new IllegalArgumentException(
                "The map covers latitudes up to 85.0511° north and south.");
        return latitude;
    }
    static double worldSize(int zoom) { return (1 << zoom) * TILE_SIZE; }
    static double x(double longitude, int zoom) {
        return (longitude + 180) / 360 * worldSize(zoom);
    }
    static double y(double latitude, int zoom) {
        double radians = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        double mercator = Math.log((1 + Math.sin(radians)) / (1 - Math.sin(radians)));
        // At zoom 0, latitude 0 gives a mercator value of 0 and y 128, the centre row.
        return (0.5D - mercator / (4 * Math.PI)) * worldSize(zoom);
    }
    static double longitude(double x, int zoom) {
        // Wraps the result into [-180, 180]: an x of 1.25 world widths gives 270, which becomes
        // -90.
        return Math.IEEEremainder(x / worldSize(zoom) * 360 - 180, 360);
    }
    static double latitude(double y, int zoom) {
        double size = worldSize(zoom);
        double mercator = Math.PI * (1 - 2 * Math.max(0, Math.min(size, y)) / size);
        return Math.toDegrees(Math.atan(Math.sinh(mercator)));
    }
    static double groundMetersPerPixel(double latitude, int zoom) {
        return 40075016.685578488D * Math.cos(Math.toRadians(
                Math.min(MAX_LATITUDE, Math.abs(latitude)))) / worldSize(zoom);
    }
    static double scaleBarDistance(double meters) {
        double power = Math.pow(10, Math.floor(Math.log10(meters)));
        // Returns the largest of 5, 2 or 1 times a power of ten that does not exceed meters: 3700
        // gives power 1000 and returns 2000.
        for (double step : new double[] {5 * power, 2 * power, power})
            if (step <= meters) return step;
        return power;
    }
}
