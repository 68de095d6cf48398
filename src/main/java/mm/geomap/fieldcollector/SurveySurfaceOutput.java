/*
 * Collects the faces or contour segments produced by SurveySurface.generate and writes them as
 * GeoJSON, CSV or ASCII DXF. Vertices are kept in the surface's grid metres: GeoJSON and CSV
 * convert them to WGS 84 through the surface, while DXF writes grid coordinates directly. The
 * contours flag, fixed at construction, makes each writer treat features as lines or as triangles.
 */
package mm.geomap.fieldcollector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SurveySurfaceOutput {
    /**
     * One output item: a two-point contour segment or a triangle, with the source triangle's point
     * IDs (empty strings for contours).
     */
    static final class Feature {
        final List<SurveySurface.Point> vertices;

        final String idA;

        final String idB;

        final String idC;

        Feature(
                List<SurveySurface.Point> vertices,
                String idA, String idB,
                String idC) {
            this.vertices = vertices;
            this.idA = idA;
            this.idB = idB;
            this.idC = idC;
        }
    }

    /**
     * Kept in insertion order; the 1-based position becomes feature_id in every export.
     */
    final List<Feature> features =
            new ArrayList<>();

    private final SurveySurface surface;

    private final boolean contours;

    SurveySurfaceOutput(
            SurveySurface surface,
            boolean contours) {
        this.surface = surface;
        this.contours = contours;
    }

    /**
     * The limit is checked before adding, so the 20,001st call throws with a message chosen by
     * mode.
     */
    void add(List<SurveySurface.Point> vertices,
             String idA, String idB,
             String idC) {
        if (features.size() >= 20_000) {
            throw new IllegalArgumentException(
                    contours
                            ? "Too many contour segments. "
                            + "Increase the interval or use a "
                            + "smaller boundary."
                            : "Too many TIN triangles. Use a "
                            + "simpler boundary or a smaller "
                            + "survey.");
        }
        features.add(new Feature(vertices, idA,
                idB, idC));
    }

    /**
     * Builds a FeatureCollection whose positions are [longitude, latitude, elevation]; contour
     * features become LineStrings with elevation_m taken from their first vertex, and triangles
     * become Polygons carrying their three point IDs.
     */
    JSONObject geoJson()
            throws JSONException {
        JSONArray output = new JSONArray();
        for (
                int index = 0;
                index < features.size();
                index++) {
            Feature feature = features.get(index);
            JSONArray coordinates =
                    new JSONArray();
            for (SurveySurface.Point vertex :
                    feature.vertices) {
                // location returns a new array on each call, so the elevation can be appended to
                // it as the third coordinate.
                coordinates.put(surface.location(
                        vertex.x, vertex.y)
                        .put(vertex.z));
            }
            JSONObject properties = new JSONObject()
                    .put("feature_id",
                            index + 1);
            if (contours) {
                properties.put("elevation_m",
                        feature.vertices.get(0).z);
            } else {
                // A GeoJSON polygon ring must end with its first position, and the ring is wrapped
                // in an outer array of rings.
                coordinates.put(coordinates
                        .getJSONArray(0));
                coordinates = new JSONArray()
                        .put(coordinates);
                properties.put("point_a",
                        feature.idA)
                        .put("point_b", feature.idB)
                        .put("point_c", feature.idC);
            }
            output.put(new JSONObject()
                    .put("type", "Feature")
                    .put("properties", properties)
                    .put("geometry", new JSONObject()
                            .put("type", contours
                                    ? "LineString"
                                    : "Polygon")
                            .put("coordinates",
                                    coordinates)));
        }
        return new JSONObject()
                .put("type",
                        "FeatureCollection")
                .put("features", output);
    }

    /**
     * Writes one row per vertex, so a triangle gives three rows and a contour segment two, each
     * with grid and WGS 84 coordinates and the grid label.
     */
    String csv() {
        StringBuilder output = new StringBuilder(
                "feature_id,vertex_index,easting_m,"
                        + "northing_m,elevation_m,longitude_deg,"
                        + "latitude_deg,projected_crs\n");
        for (
                int featureIndex = 0;
                featureIndex < features.size();
                featureIndex++) {
            List<SurveySurface.Point> vertices =
                    features.get(featureIndex).vertices;
            for (
                    int index = 0;
                    index < vertices.size();
                    index++) {
                SurveySurface.Point point =
                        vertices.get(index);
                SurveyGeometry.Vertex wgs =
                        surface.toWgs(point.x,
                                point.y);
                output.append(featureIndex + 1)
                        .append(',')
                        .append(index + 1)
                        .append(',')
                        .append(point.x)
                        .append(',')
                        .append(point.y)
                        .append(',')
                        .append(point.z)
                        .append(',')
                        .append(wgs.x)
                        .append(',')
                        .append(wgs.y)
                        .append(',')
                        .append(surface.gridName())
                        .append('\n');
            }
        }
        return output.toString();
    }

    /**
     * Writes a DXF with a header giving AC1009, a single layer named for the mode, and one LINE or
     * 3DFACE entity per feature on that layer.
     */
    String dxf() {
        StringBuilder output = new StringBuilder();
        code(output, 999,
                surface.gridName()
                        + " - Easting, Northing, "
                        + "elevation in metres");
        code(output, 0, "SECTION");
        code(output, 2, "HEADER");
        code(output, 9, "$ACADVER");
        code(output, 1, "AC1009");
        code(output, 0, "ENDSEC");
        code(output, 0, "SECTION");
        code(output, 2, "TABLES");
        code(output, 0, "TABLE");
        code(output, 2, "LAYER");
        code(output, 70, 1);
        code(output, 0, "LAYER");
        code(output, 2,
                contours ? "CONTOURS" : "TIN");
        code(output, 70, 0);
        code(output, 62,
                contours ? 3 : 4);
        code(output, 6, "CONTINUOUS");
        code(output, 0, "ENDTAB");
        code(output, 0, "ENDSEC");
        code(output, 0, "SECTION");
        code(output, 2, "ENTITIES");
        for (Feature feature : features) {
            code(output, 0, contours
                    ? "LINE"
                    : "3DFACE");
            code(output, 8,
                    contours ? "CONTOURS" : "TIN");
            for (
                    int index = 0;
                    index < feature.vertices.size();
                    index++) {
                vertex(output, index,
                        feature.vertices.get(index));
            }
            // A 3DFACE takes four corners, so the triangle's third vertex is repeated as the
            // fourth.
            if (!contours) {
                vertex(output, 3,
                        feature.vertices.get(2));
            }
        }
        code(output, 0, "ENDSEC");
        code(output, 0, "EOF");
        return output.toString();
    }

    /**
     * Writes a corner with group codes 10+n, 20+n and 30+n for x, y and z, so corner 0 uses
     * 10/20/30 and corner 3 uses 13/23/33.
     */
    private static void vertex(
            StringBuilder output, int number,
            SurveySurface.Point point) {
        code(output, 10 + number, point.x);
        code(output, 20 + number, point.y);
        code(output, 30 + number, point.z);
    }

    /**
     * Each DXF group is a code line followed by a value line, both ending in CRLF.
     */
    private static void code(
            StringBuilder output, int code,
            Object value) {
        output.append(code)
                .append("\r\n")
                .append(value)
                .append("\r\n");
    }
}
