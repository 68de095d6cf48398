/*
 * Static helpers that paint layout decorations onto a canvas for a given viewport. grid draws
 * three evenly spaced vertical and horizontal lines labelled with the longitude and latitude under
 * them. inset draws a square overview four zoom levels out, showing vector layers, raster extent
 * outlines and the current view's footprint. Both use tileScale as screen pixels per map pixel at
 * view.zoom.
 */
package mm.geomap.fieldcollector;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;
import java.util.Locale;

final class VisualizerLayoutExtras {
    /** Draws a coordinate grid with longitude and latitude labels for orientation on the layout. */
    static void grid(Canvas canvas, ObservationMap.Viewport view,
            int width, int height, float tileScale) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1f);
        paint.setColor(0x9961727B);
        paint.setTextSize(Math.max(12f, width / 60f));
        // Indices 1–3 place lines at quarter, half and three-quarter width and height. For
        // example, a width of 800 gives x at 200, 400 and 600.
        for (int index = 1; index < 4; index++) {
            float x = width * index / 4f;
            float y = height * index / 4f;
            canvas.drawLine(x, 0, x, height, paint);
            canvas.drawLine(0, y, width, y, paint);
            // Screen offset from the centre divided by tileScale gives map pixels at view.zoom.
            double lon = MapCoordinates.longitude(
                    view.x + (x - width / 2.0) / tileScale, view.zoom);
            double lat = MapCoordinates.latitude(
                    view.y + (y - height / 2.0) / tileScale, view.zoom);
            // Longitude labels run along the top edge and latitude labels along the left edge,
            // just above each line.
            canvas.drawText(String.format(Locale.US, "%.4f°", lon), x + 3, 18, paint);
            canvas.drawText(String.format(Locale.US, "%.4f°", lat), 3, y - 3, paint);
        }
    }

    /** Draws a zoomed-out inset map with layer data, raster extent outlines and the current view rectangle. */
    static void inset(Canvas canvas, ObservationMap.Viewport view,
            List<VisualizerLayer> layers, int width, int height, float tileScale) {
        // The inset is a third of the smaller dimension and is skipped when that is under 70 px.
        int mapSize = Math.min(width / 3, height / 3);
        if (mapSize < 70) return;
        canvas.save();
        // The inset sits 12 px from the right edge, centred vertically. save and restore undo this
        // translate and clip.
        canvas.translate(width - mapSize - 12, (height - mapSize) / 2f);
        canvas.clipRect(0, 0, mapSize, mapSize);
        canvas.drawColor(0xFFE8EFF1);
        // The inset is four zoom levels out, but never below zoom 0. For example, zoom 15 gives 11
        // and a ratio of 1/16, while zoom 2 gives 0 and a ratio of 1/4.
        int smallZoom = Math.max(0, view.zoom - 4);
        double ratio = Math.pow(2, smallZoom - view.zoom);
        double smallX = view.x * ratio;
        // smallX stays the view centre in small-zoom pixels, while smallY is moved up by half the
        // inset to its top edge. This is why the raster outline below adds mapSize/2 only to x.
        double smallY = view.y * ratio - mapSize / 2.0;

        Paint layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (VisualizerLayer layer : layers) {
            if (!layer.isDrawn()) continue;
            if (layer.data != null) {
                layer.data.draw(canvas, smallX, smallY, mapSize, smallZoom, 1f, 0.6f,
                        layer.opacity);
                continue;
            }
            // Raster bounds are multiplied by 2^smallZoom, so they are scaled as fractions of the
            // world size.
            double pixels = 1 << smallZoom;
            GeoReference.Preview ref = layer.raster;
            layerPaint.setStyle(Paint.Style.STROKE);
            layerPaint.setColor(0xFF809B91);
            layerPaint.setStrokeWidth(1f);
            canvas.drawRect((float) (ref.west * pixels - smallX + mapSize / 2),
                    (float) (ref.north * pixels - smallY),
                    (float) (ref.east * pixels - smallX + mapSize / 2),
                    (float) (ref.south * pixels - smallY), layerPaint);
        }

        layerPaint.setStyle(Paint.Style.STROKE);
        layerPaint.setColor(0xFFD24F38);
        layerPaint.setStrokeWidth(2f);
        // The view spans width/tileScale map pixels at view.zoom, scaled by ratio. For example,
        // width 1200, tileScale 2 and ratio 1/16 give a half-width of 18.75.
        float halfWidth = (float) (width / (2.0 * tileScale) * ratio);
        float halfHeight = (float) (height / (2.0 * tileScale) * ratio);
        canvas.drawRect(mapSize / 2f - halfWidth, mapSize / 2f - halfHeight,
                mapSize / 2f + halfWidth, mapSize / 2f + halfHeight, layerPaint);
        layerPaint.setColor(0xFF294650);
        canvas.drawRect(1, 1, mapSize - 1, mapSize - 1, layerPaint);
        layerPaint.setStyle(Paint.Style.FILL);
        layerPaint.setTextSize(Math.max(10f, mapSize / 14f));
        canvas.drawText("Layer extent inset", 5, mapSize - 7, layerPaint);
        canvas.restore();
    }
}
