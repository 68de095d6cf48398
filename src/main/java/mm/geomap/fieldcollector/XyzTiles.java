/*
 * Describes an XYZ raster tile source: a URL template with {z}, {x} and {y} placeholders, the
 * attribution to show, a maximum zoom of 19, and a random cache id created for each instance.
 * Instances come only from the three factories, which build templates for a user-entered URL, the
 * world imagery service with an API key, or the shared imagery endpoint. url then fills the
 * template for one tile.
 */
package mm.geomap.fieldcollector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

final class XyzTiles {
    static final String SHARED_IMAGERY = "https://fieldmaps.example/api/imagery";
    private static final String ESRI_ATTRIBUTION =
            "Powered by Esri · Esri, Vantor (Maxar), Earthstar Geographics, and the GIS User Community";
    private static final String WORLD_IMAGERY =
            "https://ibasemaps-api.arcgis.com/arcgis/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}?token=";
    final String cacheId = UUID.randomUUID().toString();
    final int maxZoom = 19;
    private final String template;
    final String attribution;

    private XyzTiles(String template, String attribution) {
        this.template = template;
        this.attribution = attribution;
    }

    private XyzTiles(String template) {
        this(template, ESRI_ATTRIBUTION);
    }

    String url(String tile) {
        // The tile key is read as z/x/y followed by four characters that are dropped. For example,
        // 4/12/6 plus four trailing characters yields z=4, x=12, y=6.
        String[] parts = tile.substring(0, tile.length() - 4).split("/");
        return expand(template, parts[0], parts[1], parts[2]);
    }

    static XyzTiles custom(String template, String attribution) {
        if (!template.contains("{z}") || !template.contains("{x}") || !template.contains("{y}"))
            throw new IllegalArgumentException("Include {z}, {x} and {y} in the tile URL.");
        try {
            // Filling in sample values gives a concrete URL to parse, because braces are not legal
            // in a URI.
            URI uri = new URI(expand(template, "4", "12", "6"));
            // Both this bare exception and any parse failure fall into the catch below and become
            // one user-facing message.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getFragment() != null) throw new IllegalArgumentException();
            String host = uri.getHost();
            // Tiles from the world imagery service always get its fixed attribution, whatever the
            // user typed. Otherwise a blank attribution falls back to the host name.
            if (host.endsWith(".arcgisonline.com") && uri.getPath().contains("/World_Imagery/"))
                attribution = ESRI_ATTRIBUTION;
            if (attribution.trim().isEmpty()) attribution = host;
            return new XyzTiles(template, attribution);
        } catch (URISyntaxException | IllegalArgumentException error) {
            throw new IllegalArgumentException("Enter a valid HTTPS tile URL.");
        }
    }

    static XyzTiles worldImagery(String token) {
        // The key must be 16 to 4096 unreserved URL characters, so it can be appended to the query
        // without encoding.
        if (!token.matches("[A-Za-z0-9._~-]{16,4096}"))
            throw new IllegalArgumentException("Paste the full Esri API key.");
        return new XyzTiles(WORLD_IMAGERY + token);
    }

    static XyzTiles sharedImagery() {
        return new XyzTiles(SHARED_IMAGERY + "/tile/{z}/{x}/{y}.jpg");
    }

    private static String expand(String template, String z, String x, String y) {
        return template.replace("{z}", z).replace("{x}", x).replace("{y}", y);
    }
}
