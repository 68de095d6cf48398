/*
 * Measures how far a surveyed surface lies above or below a flat design elevation inside a
 * boundary, as cut and fill volumes and areas. calculate is the only caller of the private
 * constructor. It records the boundary's grid area, asks the survey for its surface faces, and
 * passes each face to addFace. addFace sorts a face into at-grade, cut or fill, and clips a face
 * that straddles the plane into one part for each side. addZone turns each part into area and
 * volume totals and records it as a zone. summary, csv and geoJson only read these totals and
 * zones afterwards.
 */
package mm.geomap.fieldcollector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CutFillVolume {
    /** Cut zone colour in packed ARGB format. */
    static final int CUT_COLOR = 0xFFB54724;
    /** Fill zone colour in packed ARGB format. */
    static final int FILL_COLOR = 0xFF1D6FC0;
    /** At-grade zone colour in packed ARGB format. */
    static final int LEVEL_COLOR = 0xFF418D61;

    /** Tolerance for comparing elevations and areas against the design plane. */
    private static final double EPSILON = 1.0e-9;

    /**
     * One output polygon in grid coordinates with its class label, "Cut", "Fill" or "At grade",
     * which becomes the GeoJSON Class property.
     */
    private static final class Zone {
        final String name;
        final List<SurveySurface.Point> vertices;

        Zone(String name, List<SurveySurface.Point> vertices) {
            this.name = name;
            this.vertices = vertices;
        }
    }

    final SurveySurface survey;
    final double boundaryArea;
    final double design;
    /**
     * Running totals added to by addFace during calculate; the reports label them m³ and m².
     */
    double cutVolume;
    double fillVolume;
    double cutArea;
    double fillArea;
    double levelArea;
    private final List<Zone> zones = new ArrayList<>();

    private CutFillVolume(SurveySurface survey, double boundaryArea, double design) {
        this.survey = survey;
        this.boundaryArea = boundaryArea;
        this.design = design;
    }

    static CutFillVolume calculate(SurveySurface survey, SurveyGeometry geometry, double design) {
        // Rejects NaN and infinity as well as magnitudes above 12,000.
        if (!Double.isFinite(design) || Math.abs(design) > 12_000)
            throw new IllegalArgumentException(
                    "Enter a design elevation in metres between -12,000 and 12,000.");
        List<SurveySurface.Point> bounds = new ArrayList<>();
        for (SurveyGeometry.Vertex vertex : geometry.vertices) {
            double[] grid = survey.toGrid(vertex);
            // Boundary corners are moved into the survey's grid with z set to 0. Only their plan
            // area is used, as boundaryArea.
            bounds.add(new SurveySurface.Point("", grid[0], grid[1], 0.0));
        }
        CutFillVolume result = new CutFillVolume(survey, area(bounds), design);
        for (SurveySurfaceOutput.Feature feature : survey.generate(false, 0.0, geometry).features)
            result.addFace(feature.vertices);
        return result;
    }

    private void addFace(List<SurveySurface.Point> face) {
        boolean above = false;
        boolean below = false;
        for (SurveySurface.Point point : face) {
            // A point within EPSILON of the design counts as neither side, so a face touching the
            // plane at one vertex is still wholly cut or fill.
            above |= point.z - design > EPSILON;
            below |= design - point.z > EPSILON;
        }
        if (!above && !below) {
            // A face lying on the design plane has no cut or fill volume.
            levelArea += area(face);
            zones.add(new Zone("At grade", face));
            return;
        }
        // A face crossing the design plane is clipped into separate cut and fill parts.
        if (above)
            addZone(below ? clip(face, true) : face, true);
        if (below)
            addZone(above ? clip(face, false) : face, false);
    }

    /**
     * Clips a face to one side of the design plane, walking each edge from the previous vertex and
     * starting with the closing edge from the last vertex. Points exactly on the plane count as
     * inside for both sides, so the two parts share the crossing line.
     */
    private List<SurveySurface.Point> clip(List<SurveySurface.Point> face,
            boolean positiveSide) {
        List<SurveySurface.Point> output = new ArrayList<>();
        SurveySurface.Point previous = face.get(face.size() - 1);
        double previousOffset = previous.z - design;
        for (SurveySurface.Point point : face) {
            double offset = point.z - design;
            boolean inside = positiveSide ? offset >= 0 : offset <= 0;
            boolean previousInside = positiveSide ? previousOffset >= 0 : previousOffset <= 0;
            if (inside != previousInside) {
                // This is the fraction along the edge where the offset reaches zero. For example,
                // offsets of 2 then -1 give 2/3, and the new point is placed at the design
                // elevation.
                double weight = previousOffset / (previousOffset - offset);
                // An end that already lies on the plane is itself the crossing point and is kept
                // on its own, so no duplicate vertex is added.
                if (previousOffset != 0 && offset != 0) output.add(new SurveySurface.Point("",
                        previous.x + weight * (point.x - previous.x),
                        previous.y + weight * (point.y - previous.y), design));
            }
            if (inside) output.add(point);
            previous = point;
            previousOffset = offset;
        }
        return output;
    }

    private void addZone(List<SurveySurface.Point> face, boolean cut) {
        if (face.size() < 3) return;
        double zoneArea = 0.0;
        double volume = 0.0;
        SurveySurface.Point first = face.get(0);
        // Fan triangles from the first vertex. Each triangle's volume is its plan area times the
        // mean depth of its corners, which is exact for a flat triangle over a level plane. Each
        // part lies on one side of the plane, so the absolute mean serves as the depth.
        for (int index = 1; index < face.size() - 1; index++) {
            SurveySurface.Point second = face.get(index);
            SurveySurface.Point third = face.get(index + 1);
            double triangleArea = Math.abs(twiceArea(first, second, third)) / 2.0;
            double averageDepth = Math.abs((first.z - design + (second.z - design)
                    + (third.z - design)) / 3.0);
            zoneArea += triangleArea;
            volume += triangleArea * averageDepth;
        }
        // Parts with no measurable area, for instance a clip reduced to a line, add nothing and
        // are not recorded as zones.
        if (zoneArea <= EPSILON) return;
        if (cut) {
            cutArea += zoneArea;
            cutVolume += volume;
        } else {
            fillArea += zoneArea;
            fillVolume += volume;
        }
        zones.add(new Zone(cut ? "Cut" : "Fill", face));
    }

    double coveredArea() {
        return cutArea + fillArea + levelArea;
    }

    double uncoveredArea() {
        // Clamped at zero, so faces that sum slightly above the boundary area report no gap rather
        // than a negative one.
        return Math.max(0.0, boundaryArea - coveredArea());
    }

    double net() {
        return cutVolume - fillVolume;
    }

    String[] summary() {
        return new String[]{
                String.format(Locale.US, "Design elevation: %,.3f m", design),
                String.format(Locale.US, "Cut: %,.2f m³ · Fill: %,.2f m³", cutVolume, fillVolume),
                String.format(Locale.US, "Net (cut minus fill): %,.2f m³", net()),
                String.format(Locale.US, "Covered: %,.2f m² · No data: %,.2f m²",
                        coveredArea(), uncoveredArea()),
                String.format(Locale.US,
                        "Cut: %,.2f m² · Fill: %,.2f m² · At grade: %,.2f m²",
                        cutArea, fillArea, levelArea)
        };
    }

    String csv() {
        StringBuilder text = new StringBuilder("projected_crs,design_elevation_m,boundary_area_m2,"
                + "covered_area_m2,no_data_area_m2,cut_area_m2,fill_area_m2,at_grade_area_m2,"
                + "cut_m3,fill_m3,net_cut_minus_fill_m3\n");
        text.append(String.format(Locale.US, "%s,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,"
                        + "%.6f,%.6f,%.6f%n",
                survey.gridName(), design, boundaryArea, coveredArea(), uncoveredArea(),
                cutArea, fillArea, levelArea, cutVolume, fillVolume, net()));
        return text.toString();
    }

    JSONObject geoJson() throws JSONException {
        // Zone rings are grouped into one MultiPolygon feature per class.
        Map<String, JSONArray> grouped = new LinkedHashMap<>();
        JSONArray features = new JSONArray();
        for (Zone zone : zones) {
            JSONArray ring = new JSONArray();
            for (SurveySurface.Point point : zone.vertices) ring.put(survey.location(point.x, point.y));
            // GeoJSON rings must close, so the first position is repeated at the end.
            ring.put(ring.getJSONArray(0));
            // Each zone becomes one single-ring polygon in its class's MultiPolygon. LinkedHashMap
            // keeps the classes in order of first appearance.
            grouped.computeIfAbsent(zone.name, unused -> new JSONArray())
                    .put(new JSONArray().put(ring));
        }
        for (Map.Entry<String, JSONArray> group : grouped.entrySet())
            features.put(new JSONObject()
                    .put("type", "Feature")
                    .put("properties", new JSONObject().put("Class", group.getKey()))
                    .put("geometry", new JSONObject().put("type", "MultiPolygon")
                            .put("coordinates", group.getValue())));
        return new JSONObject().put("type", "FeatureCollection").put("features", features);
    }

    private static double area(List<SurveySurface.Point> polygon) {
        // Fan shoelace from the first vertex; it holds for any simple polygon, whichever way it
        // winds.
        double twice = 0.0;
        for (int index = 1; index < polygon.size() - 1; index++)
            twice += twiceArea(polygon.get(0), polygon.get(index), polygon.get(index + 1));
        return Math.abs(twice) / 2.0;
    }

    private static double twiceArea(SurveySurface.Point c, SurveySurface.Point a,
            SurveySurface.Point b) {
        return (a.x - c.x) * (b.y - c.y) - (a.y - c.y) * (b.x - c.x);
    }
}
