/*
 * Writes the result of a spatial analysis either as a CSV table or as a GeoPackage database. write
 * picks the path from the format and rejects any other format. The CSV path emits one line per
 * result row, or a single reference line when there are no rows. The GeoPackage path has
 * GeoPackage.write call populate, which adds the reference feature, a points table of results and
 * a one-row summary table.
 */
package mm.geomap.fieldcollector;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

final class AnalysisExports {
    static void write(Exports.Format format, SpatialAnalysis.Result result, File database,
            OutputStream out) throws IOException {
        if (format == Exports.Format.CSV) {
            writeCsv(result, out);
        } else if (format == Exports.Format.GEOPACKAGE) {
            GeoPackage.write(database, out, sql -> populate(sql, result));
        } else {
            throw new IllegalArgumentException("Unsupported analysis export format");
        }
    }

    private static void writeCsv(SpatialAnalysis.Result result, OutputStream out) throws IOException {
        // The writer is flushed but never closed, because closing it would also close the caller's
        // stream.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // The leading byte-order mark lets spreadsheet programs detect UTF-8. Every line ends with
        // CRLF.
        writer.write("\ufeffanalysis,reference_id,reference_site,point_id,point_site,category,"
                + "longitude,latitude,distance_m,buffer_m,match\r\n");
        // The buffer column is filled only for tools that use a radius and is left empty
        // otherwise.
        Double radius = result.request.tool.usesRadius() ? result.request.radius : null;
        if (result.rows.isEmpty()) {
            // With no result rows, still write one row describing the reference.
            writer.write(String.join(",", Exports.quoted(result.request.tool.title),
                    Exports.quoted(result.reference.id), Exports.spreadsheetText(result.reference.site),
                    "", "", "", "", "", "", Exports.number(radius), ""));
            writer.write("\r\n");
        }
        for (SpatialAnalysis.Row row : result.rows) {
            SurveyRecord point = row.point;
            writer.write(String.join(",", Exports.quoted(result.request.tool.title),
                    Exports.quoted(result.reference.id), Exports.spreadsheetText(result.reference.site),
                    Exports.quoted(point.id), Exports.spreadsheetText(point.site), Exports.spreadsheetText(point.category),
                    Exports.number(point.longitude), Exports.number(point.latitude),
                    Exports.number(row.distance), Exports.number(radius),
                    row.matches == null ? "" : row.matches ? "1" : "0"));
            writer.write("\r\n");
        }
        writer.flush();
    }

    static void populate(GeoPackage.Sql sql, SpatialAnalysis.Result result) {
        // The reference record is written through the shared GeoPackage population path as a
        // one-element list, before the analysis tables are created.
        GeoPackage.populate(sql, Collections.singletonList(result.reference));
        sql.execute("CREATE TABLE analysis_points (fid INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "geom POINT NOT NULL, record_id TEXT NOT NULL, site_id TEXT NOT NULL, category TEXT, "
                + "distance_m REAL, matched INTEGER)");
        // The points table is registered as a feature table in SRS 4326, which is WGS 84 longitude
        // and latitude. The geometry-column row then declares POINT with both the z and m flags
        // set to 0.
        sql.execute("INSERT INTO gpkg_contents(table_name,data_type,identifier,srs_id) VALUES "
                + "('analysis_points','features','Analysis points',4326)");
        sql.execute("INSERT INTO gpkg_geometry_columns VALUES "
                + "('analysis_points','geom','POINT',4326,0,0)");
        sql.execute("CREATE TABLE analysis_summary (id INTEGER PRIMARY KEY, tool TEXT NOT NULL, "
                + "reference_id TEXT NOT NULL, reference_site TEXT NOT NULL, buffer_m REAL, "
                + "points_checked INTEGER, points_matched INTEGER)");
        // The summary table is registered as attributes with no SRS, since it holds no geometry.
        sql.execute("INSERT INTO gpkg_contents(table_name,data_type,identifier) VALUES "
                + "('analysis_summary','attributes','Analysis summary')");
        Double radius = result.request.tool.usesRadius() ? result.request.radius : null;
        // The distance tool records no match count, so points_matched is stored as NULL for it.
        // points_checked is the number of result rows.
        Integer matched = result.request.tool == SpatialAnalysis.Tool.DISTANCE ? null : result.matched;
        sql.execute("INSERT INTO analysis_summary VALUES (1,?,?,?,?,?,?)", result.request.tool.title,
                result.reference.id, result.reference.site, radius, result.rows.size(), matched);
        for (SpatialAnalysis.Row row : result.rows) {
            SurveyRecord point = row.point;
            // The points are encoded with GeoPackage.binary, and the matched column holds 1, 0 or
            // NULL, mirroring the CSV match column.
            sql.execute("INSERT INTO analysis_points(geom,record_id,site_id,category,distance_m,matched) "
                    + "VALUES (?,?,?,?,?,?)", GeoPackage.binary(point.geometry()), point.id, point.site,
                    point.category, row.distance, row.matches == null ? null : row.matches ? 1 : 0);
        }
    }

    private AnalysisExports() {}
}
