/*
 * Loads a gzip-compressed JSON asset once into Android Path objects and label lists, then paints
 * them onto a canvas for any view of the map. prepare decompresses and parses the asset and
 * publishes a single instance that current returns, so current yields null until prepare has
 * succeeded. Geometry is stored divided by 256, and draw scales each horizontal copy of the world
 * to the view, painting filled and outlined shapes, optional rivers, and then labels in screen
 * space. The shared Paint keeps drawing on one thread.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Land, region, river and place-name vectors bundled for drawing maps offline. */
final class OfflineBasemaps {
    /**
     * Volatile so a thread calling current sees an instance fully built by prepare on another
     * thread.
     */
    private static volatile OfflineBasemaps loaded;

    /**
     * A label at a projected point: the array holds the text at index 0 and the coordinate pair at
     * 1 and 2, which go through the same projection as addCoordinates.
     */
    private static final class Name {
        final String text;
        final float x;
        final float y;

        Name(JSONArray value) throws JSONException {
            text = value.getString(0);
            x = (float) (MapCoordinates.x(
                    value.getDouble(1), 0) / 256.0);
            y = (float) (MapCoordinates.y(
                    value.getDouble(2), 0) / 256.0);
        }
    }

    private final Path countries;
    private final Path myanmar;
    private final Path regions;
    private final Path rivers;
    private final List<Name> regionNames = new ArrayList<>();
    private final List<Name> townNames = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Each key must be present, or the JSONException aborts loading and nothing is published.
     */
    private OfflineBasemaps(JSONObject root) throws JSONException {
        countries = polygons(root.getJSONArray("atlas"));
        myanmar = polygons(root.getJSONArray("myanmar"));
        regions = new Path();
        regions.setFillType(Path.FillType.EVEN_ODD);
        JSONArray source = root.getJSONArray("regions");
        for (int index = 0; index < source.length(); index++) {
            // A region item is both a label and a shape: elements 0 to 2 feed Name, and element 3
            // holds its polygons.
            JSONArray item = source.getJSONArray(index);
            regionNames.add(new Name(item));
            // addPath appends the region's contours, and the combined path also uses even-odd
            // fill, so rings inside an outline stay holes.
            regions.addPath(polygons(item.getJSONArray(3)));
        }
        rivers = new Path();
        source = root.getJSONArray("rivers");
        for (int index = 0; index < source.length(); index++) {
            // Rivers are open polylines, so no contour is closed.
            addCoordinates(rivers,
                    source.getJSONArray(index), false);
        }
        source = root.getJSONArray("towns");
        for (int index = 0; index < source.length(); index++) {
            townNames.add(
                    new Name(source.getJSONArray(index)));
        }
    }

    static OfflineBasemaps current() {
        return loaded;
    }

    /**
     * Synchronized so concurrent callers parse the asset at most once; once an instance exists,
     * later calls return at once.
     */
    static synchronized void prepare(Context context)
            throws IOException, JSONException {
        if (loaded != null) {
            return;
        }
        try (InputStream stream = context.getAssets()
                .open("offline-basemaps.json.gz");
             GZIPInputStream decompressed =
                     new GZIPInputStream(stream);
             ByteArrayOutputStream uncompressed =
                     new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            // The whole decompressed text is held in memory before parsing.
            while ((count = decompressed.read(buffer)) != -1) {
                uncompressed.write(buffer, 0, count);
            }
            // loaded is assigned only after parsing succeeds, so a failed attempt leaves it null
            // and a later call tries again.
            loaded = new OfflineBasemaps(new JSONObject(
                    uncompressed.toString(
                            StandardCharsets.UTF_8.name())));
        }
    }

    private static Path polygons(JSONArray polygons)
            throws JSONException {
        Path path = new Path();
        // Even-odd filling lets the inner rings of a polygon cut holes in its outer ring.
        path.setFillType(Path.FillType.EVEN_ODD);
        for (int index = 0; index < polygons.length(); index++) {
            JSONArray polygon = polygons.getJSONArray(index);
            for (int ring = 0; ring < polygon.length(); ring++) {
                addCoordinates(path,
                        polygon.getJSONArray(ring), true);
            }
        }
        return path;
    }

    /** Coordinates are flat longitude/latitude pairs, projected to unit world space. */
    private static void addCoordinates(Path path,
                                       JSONArray coordinates,
                                       boolean ring)
            throws JSONException {
        // Steps two values at a time; the first pair of each array starts a new contour, so
        // separate arrays never join.
        for (int index = 0; index < coordinates.length(); index += 2) {
            float x = (float) (MapCoordinates.x(
                    coordinates.getDouble(index), 0) / 256.0);
            float y = (float) (MapCoordinates.y(
                    coordinates.getDouble(index + 1), 0) / 256.0);
            if (index == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        if (ring) {
            path.close();
        }
    }

    /**
     * startX, topY and worldSize are in world pixels, width and height in pixels. The
     * paint is reused, so calls must stay on one thread.
     */
    void draw(Canvas canvas, int width, int height,
              double startX, double topY, double worldSize,
              float tileScale, float drawingScale, int zoom,
              boolean regional) {
        canvas.drawColor(regional ? 0xffdceaf3 : 0xffdce8ed);
        // size is the world width in screen pixels; after canvas.scale(size, size), one unit in
        // the paths spans the whole world.
        float size = (float) (worldSize * tileScale);
        // For example, worldSize 256, startX -100, width 1080 and scale 3 give a 360-unit view,
        // firstTile floor(-0.39) = -1 and lastTile floor(260/256) = 1, so three copies are drawn.
        int firstTile = (int) Math.floor(startX / worldSize);
        int lastTile = (int) Math.floor(
                (startX + width / tileScale) / worldSize);
        // The world repeats horizontally; draw every copy in view.
        for (int tile = firstTile; tile <= lastTile; tile++) {
            // For example, tile 1 with worldSize 256, startX -100 and tileScale 3 gives (256 +
            // 100) * 3 = 1068 pixels from the left edge.
            float translateX = (float)
                    ((tile * worldSize - startX) * tileScale);
            float translateY = (float) (-topY * tileScale);
            canvas.save();
            canvas.translate(translateX, translateY);
            canvas.scale(size, size);
            // Stroke widths are divided by size so they come out at drawingScale pixels after the
            // canvas scaling; with drawingScale 3 and size 768, the width is 3/768 units.
            float localStroke = drawingScale / size;
            layer(canvas, countries,
                    regional ? 0xfff6f2e7 : 0xfff2efe1,
                    0xffa0ada8, localStroke);
            if (regional) {
                layer(canvas, regions, 0xffe7f1e7,
                        0xff688e89, 1.2f * drawingScale / size);
                // Rivers appear only on the regional map, from zoom 4 up.
                if (zoom >= 4) {
                    paint.setColor(0xff75a9cd);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.35f * drawingScale / size);
                    canvas.drawPath(rivers, paint);
                }
            } else {
                layer(canvas, myanmar, 0xffd5e8d9,
                        0xff779d8f, localStroke);
            }
            // Restoring before the labels means text is drawn unscaled in screen pixels, placed
            // using this tile's own translation.
            canvas.restore();
            if (regional && zoom >= 5) {
                drawNames(canvas, width, height,
                        translateX, translateY, size,
                        drawingScale, zoom);
            }
        }
    }

    private void layer(Canvas canvas, Path path,
                       int fill, int stroke,
                       float localStroke) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(stroke);
        paint.setStrokeWidth(localStroke);
        canvas.drawPath(path, paint);
    }

    private void drawNames(Canvas canvas, int width,
                           int height, float x0, float y0,
                           float size, float drawingScale,
                           int zoom) {
        // Rebuilt on every call, so labels in one world copy are checked only against each other.
        ArrayList<RectF> occupied = new ArrayList<>();
        // Towns go first so they claim space before region names; towns show from zoom 6, and
        // region names show up to zoom 10.
        if (zoom >= 6) {
            for (Name town : townNames) {
                drawName(canvas, width, height, town,
                        x0, y0, size, drawingScale,
                        true, occupied);
            }
        }
        if (zoom <= 10) {
            for (Name region : regionNames) {
                drawName(canvas, width, height, region,
                        x0, y0, size, drawingScale,
                        false, occupied);
            }
        }
    }

    /** Draws a label unless it falls off-screen or overlaps one already drawn. */
    private void drawName(Canvas canvas, int width,
                          int height, Name name,
                          float originX, float originY,
                          float size, float drawingScale,
                          boolean town, List<RectF> occupied) {
        float x = originX + name.x * size;
        float y = originY + name.y * size;
        // Anchors within 5 pixels of the left, right or bottom edge are skipped; the top margin of
        // 12 times drawingScale leaves room for the text above the baseline.
        if (x < 5 || x > width - 5
                || y < 12 * drawingScale
                || y > height - 5) {
            return;
        }
        paint.setTextSize((town ? 11 : 10) * drawingScale);
        float textWidth = paint.measureText(name.text);
        // Town text starts 5 scaled pixels right of the dot, and region text is centred, so x 100
        // with text 60 wide gives left 70.
        float left = town ? x + 5 * drawingScale
                : x - textWidth / 2;
        if (left < 0 || left + textWidth > width) {
            return;
        }
        // The box is padded by 4 scaled pixels at the sides and below the baseline and by 12 above
        // it; with drawingScale 2, left 70 and width 60, it spans 62 to 138 across and y-24 to y+8
        // down.
        RectF bounds = new RectF(
                left - 4 * drawingScale,
                y - 12 * drawingScale,
                left + textWidth + 4 * drawingScale,
                y + 4 * drawingScale);
        for (RectF existing : occupied) {
            if (RectF.intersects(bounds, existing)) {
                return;
            }
        }
        occupied.add(bounds);
        paint.setStyle(Paint.Style.FILL);
        if (town) {
            paint.setColor(0xff23566a);
            canvas.drawCircle(x, y - 3 * drawingScale,
                    2.4f * drawingScale, paint);
        }
        // The text is painted twice: a wide stroke makes a halo, then a fill draws the letters on
        // top.
        paint.setColor(0xfff6faf8);
        paint.setStrokeWidth(2.6f * drawingScale);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawText(name.text, left, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(town ? 0xff193f50 : 0xff385f56);
        canvas.drawText(name.text, left, y, paint);
    }
}
