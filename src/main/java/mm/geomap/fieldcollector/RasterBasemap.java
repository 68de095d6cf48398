/*
 * Brings a raster MBTiles file (an SQLite database) into app storage, checks it, and serves
 * decoded map tiles from it. importFile streams the chosen content into a temporary file in the
 * same directory, caps its size, and has inspect check the tile format, zoom range and start view.
 * Only after that does it move the copy over the single stored file. Each tile call opens the
 * database read-only, flips the requested row to the stored numbering, and crops a parent tile for
 * zooms past maxZoom.
 */
package mm.geomap.fieldcollector;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.UUID;

final class RasterBasemap {
    /**
     * Limit of 512 MiB on the copied bytes, checked while streaming.
     */
    private static final long MAX_BYTES = 512L * 1024L * 1024L;
    /**
     * Larger tile blobs are filtered out in SQL, so such rows behave as if no tile were stored.
     */
    private static final int MAX_TILE_BLOB = 1_500_000;
    private static final int MAX_TILE_DIMENSION = 1024;
    /**
     * A new random key for every instance, even when two instances read the same file.
     */
    final String cacheKey = UUID.randomUUID().toString();
    final String name;
    final String attribution;
    final int minZoom;
    final int maxZoom;
    final int centerZoom;
    final double longitude;
    final double latitude;
    private final File file;

    private RasterBasemap(File file, String name, String attribution, int minZoom,
                          int maxZoom, int centerZoom, double longitude, double latitude) {
        this.file = file;
        this.name = name;
        this.attribution = attribution;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.centerZoom = centerZoom;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    static File storage(File filesDir) {
        return new File(filesDir, "offline-basemap.mbtiles");
    }

    static RasterBasemap importFile(ContentResolver resolver, Uri uri, File filesDir) throws IOException {
        File target = storage(filesDir);
        // The temporary file sits in the target directory, so the atomic move below stays on one
        // file system.
        File temporary = File.createTempFile("basemap-", ".mbtiles", filesDir);
        try {
            try (InputStream input = resolver.openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                if (input == null) throw new IOException("Android could not open this map file.");
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    // The check runs before the write, so the chunk that crosses the limit is
                    // never written.
                    if (total > MAX_BYTES) throw new IOException("Choose an MBTiles file up to 512 MB.");
                    output.write(buffer, 0, count);
                }
                // Forces the copy to disk before the database is opened and the file is moved into
                // place.
                output.getFD().sync();
            }
            // Inspecting first means an invalid file never replaces the basemap already stored.
            // The returned object points at the temporary path, so it is rebuilt for the target.
            RasterBasemap imported = inspect(temporary);
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            return new RasterBasemap(target, imported.name, imported.attribution,
                    imported.minZoom, imported.maxZoom, imported.centerZoom,
                    imported.longitude, imported.latitude);
        } finally {
            // After a successful move the temporary path no longer exists and this delete does
            // nothing. On failure it removes the partial copy.
            temporary.delete();
        }
    }

    static RasterBasemap inspect(File file) throws IOException {
        try (SQLiteDatabase db = open(file)) {
            String format = metadata(db, "format", "").toLowerCase(Locale.ROOT);
            if (!format.equals("png") && !format.equals("jpg") && !format.equals("jpeg")
                    && !format.equals("webp")) {
                throw new IOException("Choose raster MBTiles with PNG, JPEG, or WebP tiles.");
            }
            // Only one tile is sampled. Any row under the blob limit serves to prove the tiles are
            // readable and to derive a fallback view.
            try (Cursor cursor = db.rawQuery("SELECT zoom_level,tile_column,tile_row,tile_data "
                    + "FROM tiles WHERE length(tile_data) <= " + MAX_TILE_BLOB + " LIMIT 1", null)) {
                if (!cursor.moveToFirst() || !isImage(cursor.getBlob(3))) {
                    throw new IOException("This file has no readable raster tiles.");
                }
                int zoom = cursor.getInt(0);
                if (zoom < 0 || zoom > 22) {
                    throw new IOException("Invalid zoom range in this MBTiles file.");
                }
                int min = metadataInt(db, "minzoom", -1);
                int max = metadataInt(db, "maxzoom", -1);
                // The metadata range is trusted only if it is ordered and contains the sampled
                // zoom. For example, minzoom 5 with maxzoom 3 falls back to the range actually
                // stored in tiles.
                if (min < 0 || max < min || zoom < min || zoom > max) {
                    try (Cursor range = db.rawQuery("SELECT MIN(zoom_level),MAX(zoom_level) "
                            + "FROM tiles", null)) {
                        // At least one row was already found, so MIN and MAX are not null here.
                        range.moveToFirst();
                        min = range.getInt(0);
                        max = range.getInt(1);
                    }
                }
                // Requires a minimum zoom of 19 or less, so the clamped center zoom range of 2 to
                // 19 stays reachable.
                if (min < 0 || max < min || max > 22 || min > 19) {
                    throw new IOException("This MBTiles zoom range is outside the app's supported range.");
                }
                int tmsRow = cursor.getInt(2);
                // The fallback center is the middle of the sampled tile. At zoom 1, TMS row 0
                // becomes XYZ row 1, the southern half.
                int xyzRow = xyzRow(zoom, tmsRow);
                double longitude = MapCoordinates.longitude(
                        (cursor.getInt(1) + .5) * MapCoordinates.TILE_SIZE, zoom);
                double latitude = MapCoordinates.latitude(
                        (xyzRow + .5) * MapCoordinates.TILE_SIZE, zoom);
                // Clamped to 2..19: a sampled zoom of 0 gives 2, and 21 gives 19.
                int centerZoom = Math.max(2, Math.min(19, zoom));
                // Expected form is "longitude,latitude[,zoom]".
                String[] center = metadata(db, "center", "").split(",");
                try {
                    if (center.length >= 2) {
                        double parsedLongitude = Double.parseDouble(center[0]);
                        double parsedLatitude = Double.parseDouble(center[1]);
                        if (Double.isFinite(parsedLongitude) && Double.isFinite(parsedLatitude)
                                && Math.abs(parsedLongitude) <= 180
                                && Math.abs(parsedLatitude) <= 85.0) {
                            longitude = parsedLongitude;
                            latitude = parsedLatitude;
                            // The center zoom is only honoured together with a valid center point.
                            if (center.length >= 3) {
                                centerZoom = Math.max(2, Math.min(19, Integer.parseInt(center[2].trim())));
                            }
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
                // Attribution may hold HTML. It is reduced to plain text.
                return new RasterBasemap(file, metadata(db, "name", "Imported map"),
                        Html.fromHtml(metadata(db, "attribution", ""), Html.FROM_HTML_MODE_LEGACY)
                                .toString().trim(), min, max, centerZoom, longitude, latitude);
            }
        } catch (RuntimeException error) {
            // SQLite failures surface as runtime exceptions and are turned into one IOException
            // for callers.
            throw new IOException("Android could not read this MBTiles file.", error);
        }
    }

    Bitmap tile(int zoom, int column, int row) {
        // Null means no tile for this position. Callers get null for missing, oversized,
        // undecodable or unreadable tiles alike.
        if (zoom < minZoom) return null;
        // Beyond the stored max zoom, a parent tile is cropped to the requested quadrant.
        int dataZoom = Math.min(zoom, maxZoom);
        int levels = zoom - dataZoom;
        // Overzooming is limited to 8 levels, where a parent pixel would cover 256 output pixels.
        if (levels > 8) return null;
        int scale = 1 << levels;
        // Example: zoom 16 with maxZoom 14 gives scale 4. Column 4001 reads parent column 1000 and
        // takes quadrant 4001 % 4 = 1. The row is divided the same way and then flipped to TMS at
        // the data zoom.
        try (SQLiteDatabase db = open(file);
             Cursor cursor = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level=? "
                     + "AND tile_column=? AND tile_row=? AND length(tile_data) <= "
                     + MAX_TILE_BLOB + " LIMIT 1", new String[]{
                     Integer.toString(dataZoom),
                     Integer.toString(column / scale),
                     Integer.toString(xyzRow(dataZoom, row / scale))})) {
            if (!cursor.moveToFirst()) return null;
            byte[] data = cursor.getBlob(0);
            if (!isImage(data)) return null;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null || scale == 1) return bitmap;
            // A 256-pixel parent at scale 4 yields 64-pixel slices. The crop is returned without
            // upscaling.
            int width = bitmap.getWidth() / scale;
            int height = bitmap.getHeight() / scale;
            if (width == 0 || height == 0) return null;
            // Offsets pick the child's slice inside the parent, measured from the top-left corner.
            return Bitmap.createBitmap(bitmap, column % scale * width,
                    row % scale * height, width, height);
        } catch (RuntimeException error) {
            return null;
        }
    }

    // Converts between TMS and XYZ row numbering (the flip is its own inverse).
    static int xyzRow(int zoom, int tmsRow) {
        return (1 << zoom) - 1 - tmsRow;
    }

    /**
     * Decodes only the header bounds, so size limits are checked without allocating pixels.
     */
    private static boolean isImage(byte[] data) {
        if (data == null || data.length == 0) return false;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        return bounds.outWidth > 0 && bounds.outHeight > 0
                && bounds.outWidth <= MAX_TILE_DIMENSION
                && bounds.outHeight <= MAX_TILE_DIMENSION;
    }

    private static SQLiteDatabase open(File file) {
        // Opened read-only, without localized collators, so the imported file is never written.
        return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    private static String metadata(SQLiteDatabase db, String key, String fallback) {
        try (Cursor cursor = db.rawQuery("SELECT value FROM metadata WHERE name=? LIMIT 1",
                new String[]{key})) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) return fallback;
            String value = cursor.getString(0).trim();
            // Values are trimmed. An empty value yields the fallback, and longer values are cut to
            // 200 characters.
            return value.isEmpty() ? fallback : value.substring(0, Math.min(value.length(), 200));
        }
    }

    private static int metadataInt(SQLiteDatabase db, String key, int fallback) {
        try {
            // A missing, empty or non-numeric value parses as invalid and yields the fallback.
            return Integer.parseInt(metadata(db, key, ""));
        } catch (NumberFormatException error) {
            return fallback;
        }
    }
}
