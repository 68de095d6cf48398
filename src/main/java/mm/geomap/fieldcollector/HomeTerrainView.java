/*
 * Draws a textured 3D terrain preview and lets the user rotate, tilt and zoom it by touch. The
 * constructor builds a fixed triangle list over a 29x29 vertex grid. render projects every vertex
 * of the current terrain with the shared yaw and tilt, sorts the triangles back to front, and maps
 * each one onto the bitmap by its grid position. Touch and pinch handling only change yaw, tilt
 * and zoom and then invalidate, so onDraw repaints with the new state. The view owns the texture
 * and recycles it on detach, after which render draws only the background.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class HomeTerrainView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap texture;
    private final ScaleGestureDetector scaling;
    private final List<int[]> triangles = new ArrayList<>();
    private HomeTerrain terrain;
    private double yaw = 0, tilt = 45, exaggeration = 1;
    private float zoom = 1f;
    private float lastX, lastY;
    private boolean pinching;

    HomeTerrainView(Context context, Bitmap texture) {
        super(context);
        this.texture = texture;
        paint.setShader(new BitmapShader(texture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setContentDescription("3D basemap preview. Drag to rotate and tilt. Pinch to zoom.");
        // 29x29 vertex grid, each cell split into two triangles
        for (int y = 0; y < HomeTerrain.CELLS; y++)
            for (int x = 0; x < HomeTerrain.CELLS; x++) {
                // a is the top-left vertex of cell (x, y), a + 1 is its right neighbour, a + 29 is
                // below it and a + 30 is diagonal; cell (0, 0) gives {0, 1, 29} and {1, 30, 29}.
                int a = y * 29 + x;
                triangles.add(new int[]{a, a + 1, a + 29});
                triangles.add(new int[]{a + 1, a + 30, a + 29});
            }
        scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor multiplies the current zoom, which is clamped to 0.5..3; 2.8 ×
                // 1.2 = 3.36 is held at 3.
                zoom = Math.max(0.5f, Math.min(3f, zoom * detector.getScaleFactor()));
                invalidate();
                return true;
            }
        });
    }
    void setTerrain(HomeTerrain t) { terrain = t; invalidate(); }
    void exaggerate(double factor) { exaggeration = factor; invalidate(); }
    void reset() { yaw = 0; tilt = 45; zoom = 1f; invalidate(); }

    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); render(canvas, getWidth(), getHeight()); }

    void render(Canvas canvas, int width, int height) {
        canvas.save(); canvas.clipRect(0, 0, width, height); canvas.drawColor(0xffeaf1f6);
        // With no terrain or a recycled texture only the background is drawn, and restore still
        // balances the earlier save.
        if (terrain == null || texture.isRecycled()) { canvas.restore(); return; }
        // There is one projected point per elevation sample, indexed the same way as the grid.
        double[][] projected = new double[terrain.elevations.length][];
        for (int i = 0; i < projected.length; i++)
            projected[i] = HomeTerrain.project(terrain.position(i, exaggeration), yaw, tilt);
        // Painter's algorithm: draw farthest triangles first
        triangles.sort((a, b) -> Double.compare(depth(projected, b), depth(projected, a)));
        // This converts projected units to pixels; a 1080x1920 view at zoom 1 gives 1350 px per
        // unit.
        float scale = Math.min(width, height) * 1.25f * zoom;
        float[] verts = new float[6], uv = new float[6];
        for (int[] t : triangles) {
            // A triangle is skipped entirely if any of its three corner elevations is NaN or
            // infinite, which leaves a hole.
            if (!Double.isFinite(terrain.elevations[t[0]]) || !Double.isFinite(terrain.elevations[t[1]])
                    || !Double.isFinite(terrain.elevations[t[2]])) continue;
            for (int i = 0; i < 3; i++) {
                int index = t[i];
                verts[i * 2] = width / 2f + (float) projected[index][0] * scale;
                verts[i * 2 + 1] = height / 2f + (float) projected[index][1] * scale;
                // Texture coordinates come from the grid column and row: index 30 is column 1, row
                // 1, so it maps to 1/28 of the bitmap width and height.
                uv[i * 2] = (index % 29) / 28f * texture.getWidth();
                uv[i * 2 + 1] = (index / 29) / 28f * texture.getHeight();
            }
            // The count of 6 is the number of floats in verts, which is three vertices.
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, verts, 0, uv, 0, null, 0, null, 0, 0, paint);
        }
        text.setColor(0xff203643); text.setTextSize(Math.max(12f, width / 32f));
        canvas.drawText(String.format(Locale.US, "Bearing %.0f° · Tilt %.0f° · Height ×%.0f",
                PlaneOrientation.normalize(-yaw), tilt, exaggeration), width * .03f, height * .06f, text);
        // The north arrow projects a point 0.25 along +y with the same yaw and tilt, so it turns
        // with the terrain.
        double[] north = HomeTerrain.project(new double[]{0, .25, 0}, yaw, tilt);
        text.setStrokeWidth(Math.max(2f, width / 200f));
        float cx = width * .9f, cy = height * .87f;
        canvas.drawLine(cx, cy, cx + (float) north[0] * width * .2f, cy + (float) north[1] * width * .2f, text);
        canvas.drawText("N", cx + (float) north[0] * width * .24f, cy + (float) north[1] * width * .24f, text);
        canvas.restore();
    }

    private double depth(double[][] p, int[] t) { return p[t[0]][2] + p[t[1]][2] + p[t[2]][2]; }

    @Override public boolean onTouchEvent(MotionEvent event) {
        scaling.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
            lastX = event.getX(); lastY = event.getY(); pinching = false;
        } else if (event.getPointerCount() > 1) {
            pinching = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (!pinching) {
                // Each pixel dragged turns the view 0.4 degrees; dragging 100 px down from tilt 45
                // gives 85, which is clamped to 75.
                yaw += (event.getX() - lastX) * .4;
                tilt = Math.max(0, Math.min(75, tilt + (event.getY() - lastY) * .4));
                invalidate();
            }
            lastX = event.getX(); lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // This hands touch interception back to the parent that was blocked at ACTION_DOWN.
            getParent().requestDisallowInterceptTouchEvent(false);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        }
        return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After recycling, render draws only the background, even if the view is attached again.
        if (!texture.isRecycled()) texture.recycle();
    }
}
