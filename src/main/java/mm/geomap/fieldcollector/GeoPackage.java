/*
 * Builds a GeoPackage SQLite database from survey records and copies its bytes to an output
 * stream. `write` creates a temporary database file and runs a populate callback inside one
 * transaction with foreign keys enforced. It then streams the finished file out and deletes it
 * whether or not anything failed. `populate` creates the core gpkg tables and adds one feature
 * table per geometry type the first time that type appears. It inserts each record with its
 * encoded geometry, then writes each layer's bounding box into gpkg_contents. `binary` builds the
 * geometry blob as a GeoPackage header followed by little-endian WKB.
 */
package mm.geomap.fieldcollector;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Writes the survey as an OGC GeoPackage file. */
final class GeoPackage {
    @FunctionalInterface
    interface Sql {
        /**
         * Receives each statement in call order with values bound to its `?` placeholders; `write`
         * supplies `db::execSQL`.
         */
        void execute(String query, Object... args);
    }

    /**
     * Writes an SQLite database to a temporary file, then streams the file in one pass.
     */
    static void write(File directory, List<SurveyRecord> records, OutputStream destination)
            throws IOException {
        write(directory, destination, sql -> populate(sql, records));
    }

    /**
     * If `populate` throws, `setTransactionSuccessful` is skipped, so `endTransaction` rolls
     * everything back. The database is closed by try-with-resources before the copy starts, so the
     * copy reads a finished file.
     */
    static void write(
            File directory, OutputStream destination, Consumer<Sql> populate) throws IOException {
        File file = File.createTempFile("observations-", ".gpkg", directory);
        try {
            try (var db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
                // With this on, the gpkg_contents and gpkg_geometry_columns rows must name an
                // existing srs_id and layer table, or the insert fails.
                db.setForeignKeyConstraintsEnabled(true);
                db.beginTransaction();
                try {
                    populate.accept(db::execSQL);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            try (var input = new FileInputStream(file)) {
                var buffer = new byte[65536];
                int bytes;
                while ((bytes = input.read(buffer)) != -1) destination.write(buffer, 0, bytes);
            }
        } finally {
            // Runs after failures too; `deleteDatabase` also removes SQLite's journal side files,
            // not just the main file.
            SQLiteDatabase.deleteDatabase(file);
        }
    }

    /** Builds the GeoPackage schema and rows through a sink. */
    static void populate(Sql sql, List<SurveyRecord> records) {
        sql.execute("PRAGMA application_id=1196444487"); // 'GPKG'
        sql.execute("PRAGMA user_version=10300");         // GeoPackage 1.3
        sql.execute("CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, "
                + "srs_id INTEGER NOT NULL PRIMARY KEY, organization TEXT NOT NULL, "
                + "organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, "
                + "description TEXT)");
        // The -1 and 0 rows are the undefined reference systems; only the 4326 row's definition
        // text is passed as a bound argument.
        sql.execute("INSERT INTO gpkg_spatial_ref_sys VALUES "
                + "('Undefined Cartesian SRS',-1,'NONE',-1,'undefined','undefined Cartesian coordinate reference system'),"
                + "('Undefined Geographic SRS',0,'NONE',0,'undefined','undefined geographic coordinate reference system'),"
                + "('WGS 84 geodetic',4326,'EPSG',4326,?, 'longitude/latitude coordinates in decimal degrees on the WGS 84 datum')",
                "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],"
                        + "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433],"
                        + "AXIS[\"Latitude\",NORTH],AXIS[\"Longitude\",EAST],"
                        + "AUTHORITY[\"EPSG\",\"4326\"]]");
        sql.execute("CREATE TABLE gpkg_contents (table_name TEXT NOT NULL PRIMARY KEY, "
                + "data_type TEXT NOT NULL, identifier TEXT UNIQUE, description TEXT DEFAULT '', "
                + "last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')), "
                + "min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, srs_id INTEGER, "
                + "FOREIGN KEY(srs_id) REFERENCES gpkg_spatial_ref_sys(srs_id))");
        sql.execute("CREATE TABLE gpkg_geometry_columns (table_name TEXT NOT NULL, "
                + "column_name TEXT NOT NULL, geometry_type_name TEXT NOT NULL, "
                + "srs_id INTEGER NOT NULL, z TINYINT NOT NULL, m TINYINT NOT NULL, "
                + "PRIMARY KEY (table_name,column_name), UNIQUE (table_name), "
                + "FOREIGN KEY (table_name) REFERENCES gpkg_contents(table_name), "
                + "FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys(srs_id))");
        // Tracks which types already have a table. Extents are indexed by ordinal as {minX, minY,
        // maxX, maxY} and stay null until a record of that type has at least one vertex.
        var layers = EnumSet.noneOf(SurveyGeometry.Type.class);
        var extents = new double[SurveyGeometry.Type.values().length][];
        for (var record : records) {
            var geometry = record.geometry();
            var type = geometry.type;
            if (layers.add(type)) createLayer(sql, type);
            var extent = extents[type.ordinal()];
            // Seeds the box from the first vertex so min/max start from real values. For vertices
            // (3,5) and (1,7), it seeds {3,5,3,5}, and the loop widens it to {1,5,3,7}. With no
            // vertices and no box, the loop body never runs, so the null extent is never touched.
            if (extent == null && !geometry.vertices.isEmpty()) {
                var vertex = geometry.vertices.get(0);
                extent = new double[]{vertex.x, vertex.y, vertex.x, vertex.y};
                extents[type.ordinal()] = extent;
            }
            for (var vertex : geometry.vertices) {
                extent[0] = Math.min(extent[0], vertex.x);
                extent[1] = Math.min(extent[1], vertex.y);
                extent[2] = Math.max(extent[2], vertex.x);
                extent[3] = Math.max(extent[3], vertex.y);
            }
            // Empty geometries store NULL geom. Points get no length, and only polygons get an
            // area.
            sql.execute("INSERT INTO " + type.layer
                    + " (geom,record_id,site_id,category,notes,accuracy_m,gps_time_utc,"
                    + "saved_time_utc,photo_count,photo_paths,length_m,area_m2) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                    geometry.vertices.isEmpty() ? null : binary(geometry), record.id, record.site,
                    record.category, record.notes, record.accuracy,
                    Exports.timestamp(record.fixTime), Exports.timestamp(record.savedTime),
                    record.photos.size(), Exports.photoPaths(record),
                    type == SurveyGeometry.Type.POINT ? null : geometry.lengthMeters(),
                    type == SurveyGeometry.Type.POLYGON ? geometry.areaSquareMeters() : null);
        }
        // A layer whose records all had no vertices keeps a null extent, so its gpkg_contents
        // bounds stay NULL.
        for (var type : layers) {
            var extent = extents[type.ordinal()];
            if (extent == null) continue;
            sql.execute("UPDATE gpkg_contents SET min_x=?,min_y=?,max_x=?,max_y=? "
                    + "WHERE table_name=?", extent[0], extent[1], extent[2], extent[3], type.layer);
        }
    }

    private static void createLayer(Sql sql, SurveyGeometry.Type type) {
        // `Locale.ROOT` keeps the upper-casing independent of the device language; the result is
        // both the column's declared type and its geometry_type_name.
        var geometry = type.name.toUpperCase(Locale.ROOT);
        sql.execute("CREATE TABLE " + type.layer
                + " (fid INTEGER PRIMARY KEY AUTOINCREMENT, geom " + geometry
                + ", record_id TEXT NOT NULL, site_id TEXT NOT NULL, category TEXT, notes TEXT, "
                + "accuracy_m REAL, gps_time_utc TEXT, saved_time_utc TEXT, photo_count INTEGER, "
                + "photo_paths TEXT, length_m REAL, area_m2 REAL)");
        sql.execute("INSERT INTO gpkg_contents(table_name,data_type,identifier,srs_id) "
                + "VALUES (?,'features',?,4326)", type.layer, type.layer);
        // Must follow the gpkg_contents insert, because the foreign key on table_name requires
        // that row to exist.
        sql.execute("INSERT INTO gpkg_geometry_columns VALUES (?,'geom',?,4326,0,0)",
                type.layer, geometry);
    }

    /**
     * Header is 8 bytes: "GP", version 0, and flags 1, meaning little-endian with no envelope,
     * followed by srs_id 4326. WKB adds a byte-order byte and a type int, a ring count for
     * polygons, a point count for non-points, then x,y doubles. A 3-vertex line takes 8+5+4+48 =
     * 65 bytes.
     */
    static byte[] binary(SurveyGeometry geometry) {
        var vertices = geometry.coordinates();
        int prefix = geometry.type == SurveyGeometry.Type.POINT ? 0
                : geometry.type == SurveyGeometry.Type.LINE ? 4 : 8;
        var buffer = ByteBuffer.allocate(8 + 5 + prefix + vertices.size() * 16)
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 'G').put((byte) 'P').put((byte) 0).put((byte) 1).putInt(4326);
        buffer.put((byte) 1).putInt(geometry.type.wkb);
        if (geometry.type == SurveyGeometry.Type.POLYGON) buffer.putInt(1);
        if (geometry.type != SurveyGeometry.Type.POINT) buffer.putInt(vertices.size());
        for (var vertex : vertices) buffer.putDouble(vertex.x).putDouble(vertex.y);
        return buffer.array();
    }

    /**
     * Only static members are used; no instances are created.
     */
    private GeoPackage() {}
}
