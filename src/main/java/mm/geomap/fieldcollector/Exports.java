/*
 * Writes survey records to a caller-supplied stream in the export format picked through Format and
 * write. CSV and GeoJSON are produced here, one row or one feature per record. The ZIP format
 * bundles both of them with every record's photo files under photos/, matching the paths
 * photoPaths puts in those files. Other formats are passed to their own writers. The text helpers
 * at the end quote CSV fields and format timestamps and numbers, and ElevationProfile also uses
 * them.
 */
package mm.geomap.fieldcollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializers for the export formats.  Derived measurements are named by
 * metric unit.  CSV text is neutralized for spreadsheet formula execution
 * before standard escaping.
 */
final class Exports {

    /**
     * extension and mimeType describe the output of each format; ZIP and SHAPEFILE share both
     * values, so those two cannot be told apart by them.
     */
    enum Format {
        CSV("csv", "text/csv"),
        GEOJSON("geojson", "application/geo+json"),
        ZIP("zip", "application/zip"),
        GEOPACKAGE("gpkg", "application/geopackage+sqlite3"),
        SHAPEFILE("zip", "application/zip"),
        KMZ("kmz", "application/vnd.google-earth.kmz");

        final String extension;
        final String mimeType;

        Format(final String extension, final String mimeType) {
            this.extension = extension;
            this.mimeType = mimeType;
        }
    }

    /**
     * Dispatches on format; directory is used only for GeoPackage and photoFile only for ZIP and
     * KMZ, so the other formats ignore them. KMZ receives an empty map as its last argument.
     */
    static void write(final Format format,
                      final List<SurveyRecord> records,
                      final Function<String, File> photoFile,
                      final File directory,
                            final OutputStream destination)
        throws IOException, JSONException {
        switch (format) {
            case CSV -> csv(records, destination);
            case GEOJSON -> geojson(records, destination);
            case ZIP -> zip(records, photoFile, destination);
            case GEOPACKAGE -> GeoPackage.write(directory, records, destination);
            case SHAPEFILE -> ShapefileExport.write(records, destination);
            case KMZ -> ObservationKmz.write(destination, records, photoFile,
                   Collections.emptyMap());
        }
    }

    /**
     * The plane and mining column groups appear only when at least one record has that data, and
     * every row then carries as many fields as the header.
     */
    private static void csv(final List<SurveyRecord> records,
                            final OutputStream destination)
        throws IOException {
        final Writer writer = new OutputStreamWriter(destination, StandardCharsets.UTF_8);
        final boolean measurements =
              records.stream().anyMatch(record -> record.plane != null);
        final boolean miningColumns =
              records.stream().anyMatch(record -> record.mining != null);
        // The leading byte order mark lets spreadsheets detect UTF-8; lines end with CRLF.
        writer.write("\uFEFFrecord_id,site_id,category,notes,longitude,latitude,accuracy_m,"
            + "gps_time_utc,saved_time_utc,photo_count,photo_paths,"
            + "geometry_type,wkt,length_m,area_m2,external_gnss"
            + (measurements
                    ? ",plane_type,strike_deg,dip_deg,dip_direction_deg,"
                    + "north_reference,measurement_source,declination_deg"
                    : "")
            + (miningColumns
                    ? ",mining_type,mining_details"
                    : "")
            + "\r\n");
        for (final SurveyRecord record : records) {
            final SurveyGeometry geometry = record.geometry();
            // Column order must match the header. User-entered text goes through spreadsheetText,
            // identifiers and generated values only through quoted, and numbers stay unquoted with
            // null written as an empty field. Length is blank for points, and area appears only
            // for polygons.
            writer.write(String.join(",",
                quoted(record.id),
                spreadsheetText(record.site),
                spreadsheetText(record.category),
                spreadsheetText(record.notes),
                number(record.longitude),
                number(record.latitude),
                number(record.accuracy),
                quoted(timestamp(record.fixTime)),
                quoted(timestamp(record.savedTime)),
                Integer.toString(record.photos.size()),
                quoted(photoPaths(record)),
                quoted(geometry.type.name),
                quoted(wkt(geometry)),
                geometry.type == SurveyGeometry.Type.POINT
                    ? ""
                    : number(geometry.lengthMeters()),
                geometry.type == SurveyGeometry.Type.POLYGON
                    ? number(geometry.areaSquareMeters())
                    : "",
                spreadsheetText(
                    record.gnss.length() == 0 ? ""
                        : record.gnss.toString())));
            if (measurements) {
                final PlaneOrientation plane = record.plane;
                // Seven commas give seven empty fields, one per plane column, when this record has
                // no plane; north_reference is always written as "true".
                writer.write(plane == null ? ",,,,,,,"
                    : "," + String.join(",",
                        quoted(record.planeType.label),
                        number(plane.strike()),
                        number(plane.dip),
                        number(plane.direction),
                        quoted("true"),
                        quoted(plane.source),
                        number(plane.declination)));
            }
            if (miningColumns) {
                // Two commas fill the two mining columns with empty fields.
                writer.write(record.mining == null ? ",,"
                    : "," + quoted(record.mining.name())
                        + "," + quoted(record.miningDetails.toString()));
            }
            writer.write("\r\n");
        }
        // Flushing rather than closing keeps the destination open, which zip relies on to add
        // further entries after this one.
        writer.flush();
    }

    /**
     * Streams a FeatureCollection one feature at a time, writing a comma before every feature but
     * the first.
     */
    private static void geojson(final List<SurveyRecord> records,
                                final OutputStream destination)
        throws IOException, JSONException {
        final Writer writer = new OutputStreamWriter(destination, StandardCharsets.UTF_8);
        writer.write("{\"type\":\"FeatureCollection\",\"features\":[");
        boolean first = true;
        for (final SurveyRecord record : records) {
            final JSONObject properties = new JSONObject();
            properties.put("record_id", record.id);
            properties.put("site_id", record.site);
            properties.put("category", record.category);
            properties.put("notes", record.notes);
            if (record.mining != null) {
                properties.put("mining_type", record.mining.name());
                properties.put("mining_details", record.miningDetails);
            }
            // JSONObject.NULL keeps the key present as a JSON null, whereas putting a Java null
            // would remove the key.
            properties.put("accuracy_m",
                record.accuracy == null ? JSONObject.NULL : record.accuracy);
            if (record.gnss.length() > 0) {
                properties.put("external_gnss", record.gnss);
            }
            properties.put("gps_time_utc", timestamp(record.fixTime));
            properties.put("saved_time_utc", timestamp(record.savedTime));
            properties.put("photo_count", record.photos.size());
            properties.put("photo_paths", photoPaths(record));
            if (record.plane != null) {
                final PlaneOrientation plane = record.plane;
                properties.put("plane_type", record.planeType.label);
                properties.put("strike_deg",
                    plane.strike() == null ? JSONObject.NULL : plane.strike());
                properties.put("dip_deg", plane.dip);
                properties.put("dip_direction_deg",
                    plane.direction == null ? JSONObject.NULL : plane.direction);
                properties.put("north_reference", "true");
                properties.put("measurement_source", plane.source);
                properties.put("declination_deg", plane.declination);
            }
            final SurveyGeometry geometry = record.geometry();
            if (geometry.type != SurveyGeometry.Type.POINT) {
                properties.put("length_m", geometry.lengthMeters());
            }
            if (geometry.type == SurveyGeometry.Type.POLYGON) {
                properties.put("area_m2", geometry.areaSquareMeters());
            }
            final JSONArray rendered = new JSONArray();
            for (final SurveyGeometry.Vertex vertex : geometry.coordinates()) {
                rendered.put(vertex.toJson());
            }
            final JSONObject renderedGeometry = new JSONObject();
            renderedGeometry.put("type", geometry.type.name);
            // A point uses only the first rendered position, a polygon wraps its positions as a
            // single ring, and any other type uses the position list as it is.
            if (geometry.type == SurveyGeometry.Type.POINT && rendered.length() > 0) {
                renderedGeometry.put("coordinates", rendered.getJSONArray(0));
            } else if (geometry.type == SurveyGeometry.Type.POLYGON) {
                renderedGeometry.put("coordinates", new JSONArray().put(rendered));
            } else {
                renderedGeometry.put("coordinates", rendered);
            }
            final JSONObject feature = new JSONObject();
            feature.put("type", "Feature");
            feature.put("id", record.id);
            feature.put("properties", properties);
            // A record with no vertices gets a null geometry, which GeoJSON allows for a feature.
            feature.put("geometry",
                geometry.vertices.isEmpty() ? JSONObject.NULL : renderedGeometry);
            if (! first) {
                writer.write(',');
            }
            first = false;
            writer.write(feature.toString());
        }
        writer.write("]}");
        writer.flush();
    }

    /**
     * Writes observations.csv and observations.geojson, then each record's photos as
     * photos/<filename> entries, copying every photo through one reused 64 KiB buffer.
     */
    private static void zip(final List<SurveyRecord> records,
                            final Function<String, File> photoFile,
                            final OutputStream destination)
        throws IOException, JSONException {
        // Closing the archive only flushes the wrapper, so the caller's stream stays open.
        try (final ZipOutputStream archive = new ZipOutputStream(
            new FilterOutputStream(destination) {
                // Overriding the array write passes whole blocks through, since FilterOutputStream
                // would otherwise write them one byte at a time.
                @Override
                public void write(final byte[] bytes, final int offset,
                                  final int length) throws IOException {
                    out.write(bytes, offset, length);
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            }, StandardCharsets.UTF_8)) {
            archive.putNextEntry(new ZipEntry("observations.csv"));
            csv(records, archive);
            archive.closeEntry();
            archive.putNextEntry(new ZipEntry("observations.geojson"));
            geojson(records, archive);
            archive.closeEntry();
            final byte[] buffer = new byte[65536];
            for (final SurveyRecord record : records) {
                for (final String filename : record.photos) {
                    archive.putNextEntry(new ZipEntry("photos/" + filename));
                    try (final FileInputStream source =
                        new FileInputStream(photoFile.apply(filename))) {
                        int count;
                        while ((count = source.read(buffer)) != -1) {
                            archive.write(buffer, 0, count);
                        }
                    }
                    archive.closeEntry();
                }
            }
        }
    }

    /**
     * Writes x before y in each pair; a geometry without vertices becomes its upper-cased type
     * name followed by EMPTY, and a polygon gets an extra pair of parentheses around its single
     * ring.
     */
    private static String wkt(final SurveyGeometry geometry) {
        if (geometry.vertices.isEmpty()) {
            return geometry.type.name.toUpperCase(Locale.ROOT) + " EMPTY";
        }
        final List<String> coordinates = new ArrayList<>();
        for (final SurveyGeometry.Vertex vertex : geometry.coordinates()) {
            coordinates.add(vertex.x + " " + vertex.y);
        }
        final String body = "(" + String.join(", ", coordinates) + ")";
        return geometry.type.name.toUpperCase(Locale.ROOT)
            + " "
                + (geometry.type == SurveyGeometry.Type.POLYGON
                    ? "(" + body + ")" : body);
    }

    /**
     * Joins each photo's archive path with a pipe, giving an empty string when there are no
     * photos.
     */
    static String photoPaths(final SurveyRecord record) {
        final List<String> paths = new ArrayList<>();
        for (final String filename : record.photos) {
            paths.add("photos/" + filename);
        }
            return String.join("|", paths);
    }

    /**
     * Zero or negative times count as unset and become an empty string; others print as ISO-8601
     * instants in UTC ending in Z.
     */
    static String timestamp(final long milliseconds) {
        return milliseconds > 0L ? Instant.ofEpochMilli(milliseconds).toString() : "";
    }

    static String number(final Number value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Prefixes an apostrophe when the first non-whitespace character is one of = + - @ or their
     * full-width forms, or when the text starts with a tab, CR or LF, so a spreadsheet shows it as
     * text. For example, "  =SUM(A1)" becomes "'  =SUM(A1)" before quoting. The text must not be
     * null.
     */
    static String spreadsheetText(final String text) {
        int start = 0;
        while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
            start += 1;
        }
        // && binds tighter than ||, so these are two independent tests.
        final boolean neutralize = start < text.length()
            && "=+-@＝＋－＠".indexOf(text.charAt(start)) >= 0
            || ! text.isEmpty() && "\t\r\n".indexOf(text.charAt(0)) >= 0;
        return quoted(neutralize ? "'" + text : text);
    }

    /**
     * Doubles each embedded quote and wraps the whole in quotes, so He said "hi" becomes "He said
     * ""hi""".
     */
    static String quoted(final String text) {
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    /**
     * Only static helpers; no instances are made.
     */
    private Exports() {
    }

}
