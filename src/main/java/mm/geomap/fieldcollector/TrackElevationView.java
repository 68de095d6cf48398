/*
 * Draws an elevation profile of GPS altitude samples, either live in this view or onto a canvas
 * the caller supplies at its own pixel size. onDraw scales the canvas by screen density and calls
 * render in live mode, so only the on-screen drawing uses the dark palette; export rendering fills
 * white first. render skips non-finite heights and joins a sample to the previous one only when it
 * is flagged connected. A tap maps its x position back to along-track distance and highlights the
 * nearest finite sample. It then redraws and passes that sample's index to the Selection callback.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/** Field-visible elevation profile for recorded GPS altitude samples. */
final class TrackElevationView extends View {
  interface Selection { void select(int index); }

  TrackElevation data; boolean dark; Selection selection;
  int selected = -1;
  private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
  TrackElevationView(Context context) {
    super(context);
    setContentDescription("GPS elevation profile. Tap to locate a recorded point on the map.");
  }
  /**
   * Clearing selected stops an index taken from the old data from highlighting an unrelated point
   * in the new profile.
   */
  void setData(TrackElevation value) { data = value; selected = -1; invalidate(); }
  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float scale = getResources().getDisplayMetrics().density;
    // The view draws in dp units. Width and height are divided by density and the canvas is scaled
    // back up, so the fixed margins in render keep the same physical size on every screen.
    canvas.save(); canvas.scale(scale, scale);
    render(canvas, (int)(getWidth() / scale), (int)(getHeight() / scale), true);
    canvas.restore();
  }
  /**
   * Export rendering always gets the light palette on a white background, whatever dark is set to.
   */
  void render(Canvas canvas, int width, int height) { render(canvas, width, height, false); }

  private void render(Canvas canvas, int width, int height, boolean live) {
    if (!live) canvas.drawColor(Color.WHITE);
    boolean night = live && dark;
    int line = night ? 0xFF6AD7DD : 0xFF147B87;
    float left = 70, right = width - 20, top = 45, bottom = height - 45;
    pen.setTextSize(22); pen.setColor(night ? 0xFFEDF5FF : 0xFF203643);
    canvas.drawText("GPS elevation (m)", left, 28, pen);
    if (data == null || data.valid == 0) {
      canvas.drawText("No recorded altitude", left, height / 2f, pen); return;
    }
    // Range and total distance are clamped to at least 1 to avoid dividing by zero. For example, a
    // flat track at 120 m gets range 1, so every point sits on the bottom axis.
    double minimum = data.minimum, range = Math.max(1, data.maximum - minimum);
    double distance = Math.max(1, data.distance[data.distance.length - 1]);
    pen.setColor(night ? 0xFFB4C6D8 : 0xFF596D78); pen.setStrokeWidth(1);
    canvas.drawLine(left, top, left, bottom, pen); canvas.drawLine(left, bottom, right, bottom, pen);
    // The top label is minimum + range, so it differs from data.maximum only when the span was
    // clamped up to 1.
    pen.setTextSize(18); canvas.drawText(String.format(Locale.US, "%.0f", minimum + range), 2, top + 6, pen);
    canvas.drawText(String.format(Locale.US, "%.0f", minimum), 2, bottom, pen);
    canvas.drawText("0", left, height - 15, pen);
    canvas.drawText(String.format(Locale.US, "%.2f km", distance / 1000), Math.max(left, right - 75),
        height - 15, pen);
    pen.setStrokeWidth(3); pen.setColor(line); float lastX = 0, lastY = 0; boolean hasLast = false;
    for (int index = 0; index < data.height.length; index++) {
      // A non-finite height breaks the line. The next finite sample is then drawn as a 3-unit dot
      // instead of a segment.
      if (!Double.isFinite(data.height[index])) { hasLast = false; continue; }
      // Example: with width 400 the plot spans 70 to 380, so a sample at 500 m of a 1000 m track
      // lands at x = 225.
      float x = left + (float)(data.distance[index] / distance) * (right - left);
      float y = bottom - (float)((data.height[index] - minimum) / range) * (bottom - top);
      if (hasLast && data.connected[index]) canvas.drawLine(lastX, lastY, x, y, pen);
      else canvas.drawCircle(x, y, 3, pen);
      if (index == selected) { pen.setColor(0xFFDA6D22); canvas.drawCircle(x, y, 7, pen); pen.setColor(line); }
      lastX = x; lastY = y; hasLast = true;
    }
  }

  @Override public boolean onTouchEvent(MotionEvent motion) {
    // Returning true on ACTION_DOWN claims the gesture, so the matching ACTION_UP is delivered
    // here.
    if (motion.getAction() == MotionEvent.ACTION_DOWN) return true;
    if (motion.getAction() != MotionEvent.ACTION_UP || data == null || data.valid <= 0) return true;
    // Touch position converted to dp so it matches the scaled drawing coordinates.
    float scale = getResources().getDisplayMetrics().density, left = 70;
    // 90 is render's left margin of 70 plus its right margin of 20, so the touch mapping matches
    // the drawn plot width.
    float plotWidth = Math.max(1, getWidth() / scale - 90);
    // The fraction is clamped to 0..1, so a tap in a margin selects the first or the last finite
    // point.
    double fraction = Math.max(0, Math.min(1, (motion.getX() / scale - left) / plotWidth));
    double target = fraction * data.distance[data.distance.length - 1];
    int best = -1; double distance = Double.POSITIVE_INFINITY;
    for (int index = 0; index < data.height.length; index++) {
      if (Double.isFinite(data.height[index]) &&
          Math.abs(data.distance[index] - target) < distance) {
        distance = Math.abs(data.distance[index] - target); best = index;
      }
    }
    selected = best; invalidate();
    if (best >= 0 && selection != null) selection.select(best);
    performClick(); return true;
  }

  @Override public boolean performClick() { super.performClick(); return true; }
}
