/*
 * Shows a scanned map bitmap that can be pinch-zoomed, panned and tapped to pick an image pixel.
 * Numbered GCPs, the selection and an optional grid are drawn over it. Positions are kept in image
 * pixels and mapped to the screen as left or top plus pixel times scale(). scale() combines the
 * user zoom with the factor that fits the whole bitmap in the view. Touch events drive two
 * detectors whose callbacks change zoom, left, top and selection. updateFrame re-clamps the
 * offsets before each draw, and selectionChanged runs whenever the selection changes.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.List;

final class TopoScanView extends View {
    private final Bitmap image;
    /**
     * GCPs as image pixel {x, y}, read afresh on every draw.
     */
    private final List<double[]> points;
    private final Runnable selectionChanged;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF frame = new RectF();
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;
    /**
     * zoom is 1 when the bitmap just fits; left and top are the screen position of its top-left
     * corner.
     */
    private float zoom = 1, left, top;
    /**
     * Set once a gesture has had two pointers, so a pinch cannot also end as a pan or tap.
     */
    private boolean multiTouch;
    /**
     * Selected image pixel as {x, y}, or null when nothing is selected.
     */
    private double[] selection;
    private double[] grid;

    TopoScanView(Context context, Bitmap bitmap, List<double[]> gcps, Runnable onChanged) {
        super(context);
        image = bitmap;
        points = gcps;
        selectionChanged = onChanged;
        setContentDescription("Topo map. Pinch to zoom, drag to pan, tap to select a GCP.");
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent second, float distanceX, float distanceY) {
                // Panning is off at zoom 1, where the image fits and is centered anyway. The
                // distances are previous minus current position, hence the subtraction.
                if (multiTouch || zoom <= 1) {
                    return true;
                }
                left -= distanceX;
                top -= distanceY;
                updateFrame();
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (multiTouch || !frame.contains(event.getX(), event.getY())) {
                    return false;
                }
                // Inverts the screen mapping to get image pixel coordinates, which may be
                // fractional.
                selection = new double[]{(event.getX() - left) / scale(), (event.getY() - top) / scale()};
                selectionChanged.run();
                invalidate();
                performClick();
                return true;
            }
        });
        pinch = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        // Disabled so a double tap followed by a drag does not zoom.
        pinch.setQuickScaleEnabled(false);
    }

    void setGrid(double[] params) {
        grid = params;
        invalidate();
    }

    void zoomToPixels() {
        if (scale() <= 0) {
            return;
        }
        // Chosen so scale() becomes 8 screen pixels per image pixel, within zoomBy's limits; at
        // scale 0.5 the factor is 16. The guard above avoids dividing by zero before layout.
        float requested = 8f / scale();
        float focusX = selection == null ? getWidth() / 2f : left + (float) selection[0] * scale();
        float focusY = selection == null ? getHeight() / 2f
                : top + (float) selection[1] * scale();
        zoomBy(requested, focusX, focusY);
    }

    double[] selection() {
        return selection;
    }

    private void drawGrid(Canvas canvas) {
        if (grid == null) {
            return;
        }
        // Indices 0 and 2 bound one axis and 1 and 3 the other; lines are stepped 1000 units
        // apart, starting from the first line GeoReference picks.
        double[] bounds = GeoReference.gridBounds(grid, image.getWidth(), image.getHeight());
        if (!GeoReference.gridFits(bounds)) {
            return;
        }
        canvas.save();
        // Keeps grid lines off the empty area around a letterboxed bitmap.
        canvas.clipRect(frame);
        ink.setColor(0xcc00aacc);
        ink.setStrokeWidth(1.5f);
        for (double meter = GeoReference.firstGridLine(bounds[0]); meter <= bounds[2];
             meter += GeoReference.GRID_METERS) {
            gridLine(canvas, meter, bounds[1], meter, bounds[3]);
        }
        for (double meter = GeoReference.firstGridLine(bounds[1]); meter <= bounds[3];
             meter += GeoReference.GRID_METERS) {
            gridLine(canvas, bounds[0], meter, bounds[2], meter);
        }
        canvas.restore();
    }

    private void gridLine(Canvas canvas, double x1, double y1, double x2, double y2) {
        double[] start = GeoReference.pixel(grid, x1, y1);
        double[] end = GeoReference.pixel(grid, x2, y2);
        canvas.drawLine(left + (float) start[0] * scale(), top + (float) start[1] * scale(),
                left + (float) end[0] * scale(), top + (float) end[1] * scale(), ink);
    }

    void clearSelection() {
        selection = null;
        selectionChanged.run();
        invalidate();
    }

    void fit() {
        zoom = 1;
        updateFrame();
        invalidate();
    }

    void zoomBy(float factor) {
        zoomBy(factor, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Zooms about a screen point that stays fixed. With focus 500, left 0 and factor 2, left
     * becomes -500, and the image point that was at 500 is still at 500. Zoom stays between 1 and
     * the larger of 32 and the zoom at which scale() reaches 16; a fit factor of 0.25 allows zoom
     * 64.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        // Before layout, scale() is zero and the limits would be meaningless.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float maximum = Math.max(32, zoom * 16 / scale());
        float next = Math.max(1, Math.min(maximum, zoom * factor));
        float ratio = next / zoom;
        left = focusX - (focusX - left) * ratio;
        top = focusY - (focusY - top) * ratio;
        zoom = next;
        updateFrame();
        invalidate();
    }

    private float scale() {
        return zoom * Math.min((float) getWidth() / image.getWidth(),
                (float) getHeight() / image.getHeight());
    }

    private void updateFrame() {
        float width = image.getWidth() * scale();
        float height = image.getHeight() * scale();
        left = constrain(left, width, getWidth());
        top = constrain(top, height, getHeight());
        frame.set(left, top, left + width, top + height);
    }

    /**
     * Centers an axis that fits the viewport; otherwise stops the image edge from moving inside
     * the view. Viewport 1000 with size 1500 clamps offset 100 to 0 and -800 to -500.
     */
    private static float constrain(float offset, float size, int viewport) {
        return size <= viewport ? (viewport - size) / 2f : Math.max(viewport - size,
                Math.min(0, offset));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Re-clamps first because the view size may have changed since the last gesture.
        updateFrame();
        // Filtering only when shrinking keeps enlarged pixels hard-edged, so a single pixel can be
        // picked.
        ink.setFilterBitmap(scale() < 1);
        canvas.drawBitmap(image, null, frame, ink);
        drawGrid(canvas);
        float density = getResources().getDisplayMetrics().density;
        ink.setTextSize(14 * density);
        for (int index = 0; index < points.size(); index++) {
            double[] gcp = points.get(index);
            float cx = left + (float) gcp[0] * scale();
            float cy = top + (float) gcp[1] * scale();
            ink.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, 6 * density, ink);
            ink.setColor(0xffb74300);
            canvas.drawCircle(cx, cy, 4 * density, ink);
            // Labels are 1-based, while list indices are 0-based.
            canvas.drawText(Integer.toString(index + 1), cx + 8 * density, cy - 5 * density, ink);
        }
        if (selection == null) {
            return;
        }
        float cx = left + (float) selection[0] * scale();
        float cy = top + (float) selection[1] * scale();
        float arm = 10 * density;
        // Drawn thick white, then thin blue, so the crosshair shows on both dark and light areas.
        ink.setColor(Color.WHITE);
        ink.setStrokeWidth(4 * density);
        canvas.drawLine(cx - arm, cy, cx + arm, cy, ink);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, ink);
        ink.setColor(0xff1565c0);
        ink.setStrokeWidth(2 * density);
        canvas.drawLine(cx - arm, cy, cx + arm, cy, ink);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, ink);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts without the multi-touch flag, so the next single tap or drag
            // works again.
            multiTouch = false;
        }
        if (event.getPointerCount() > 1) {
            multiTouch = true;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // Stops a scrolling parent from taking the gesture until it ends or is cancelled.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Claiming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
