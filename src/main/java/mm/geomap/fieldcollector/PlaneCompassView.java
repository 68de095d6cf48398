/*
 * Draws a compass dial for a measured plane, with ticks every 5°, a strike line with an arrow
 * toward the dip direction, a center dot whose color shows whether the reading is stable, cardinal
 * letters and the dip value. update stores the plane and requests a redraw.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

final class PlaneCompassView extends View {
  private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
  private PlaneOrientation plane;
  private boolean stable;

  PlaneCompassView(Context context) {
    super(context);
    // Decorative only, so it is hidden from accessibility services.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  void update(PlaneOrientation plane, boolean stable) {
    this.plane = plane;
    this.stable = stable;
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float size = Math.min(getWidth(), getHeight());
    float centerX = getWidth() / 2f;
    float centerY = getHeight() / 2f;
    // Everything scales with the shorter side: a 400 px view gets a 144 px dial radius and 14.4 px
    // long ticks.
    float radius = size * .36f;
    ink.setStyle(Paint.Style.FILL);
    ink.setColor(0xfff0f5f8);
    canvas.drawCircle(centerX, centerY, radius, ink);
    canvas.save();
    // All later drawing is relative to the center with north up; the final restore undoes this
    // translation.
    canvas.translate(centerX, centerY);
    for (int degree = 0; degree < 360; degree += 5) {
      canvas.save();
      canvas.rotate(degree);
      ink.setColor(degree % 30 == 0 ? 0xff3f6074 : 0xff9bafbc);
      ink.setStrokeWidth(size * .007f);
      // Long ticks every 30°, short ones otherwise.
      canvas.drawLine(0, -radius, 0, -radius + size * (degree % 30 == 0 ? .036f : .015f), ink);
      canvas.restore();
    }
    if (plane != null && plane.direction != null) {
      canvas.save();
      // Canvas rotation is clockwise, so the vertical line lies along the strike and the +x arm
      // points to strike + 90, the dip direction: direction 120 gives strike 30 and an arrow at
      // 120.
      canvas.rotate((float) plane.strike().doubleValue());
      ink.setColor(0xff14638f);
      ink.setStrokeWidth(size * .023f);
      ink.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawLine(0, -radius * .76f, 0, radius * .76f, ink);
      ink.setColor(0xffad472d);
      canvas.drawLine(0, 0, radius * .64f, 0, ink);
      canvas.drawLine(radius * .64f, 0, radius * .49f, -radius * .12f, ink);
      canvas.drawLine(radius * .64f, 0, radius * .49f, radius * .12f, ink);
      canvas.restore();
    }
    ink.setColor(stable ? 0xff14704d : 0xff153654);
    canvas.drawCircle(0, 0, size * .023f, ink);
    ink.setTypeface(Typeface.DEFAULT_BOLD);
    ink.setTextAlign(Paint.Align.CENTER);
    ink.setTextSize(size * .065f);
    float labelOffset = radius + size * .064f;
    // The small downward offset roughly centers each letter on its compass point.
    canvas.drawText("N", 0, -labelOffset + size * .022f, ink);
    canvas.drawText("E", labelOffset, size * .022f, ink);
    canvas.drawText("S", 0, labelOffset + size * .022f, ink);
    canvas.drawText("W", -labelOffset, size * .022f, ink);
    if (plane != null) {
      ink.setTextSize(size * .081f);
      // Shown below the center whenever a plane exists, including horizontal planes without a
      // direction.
      canvas.drawText(String.format(Locale.US, "%.1f°", plane.dip), 0, radius * .48f, ink);
    }
    canvas.restore();
  }
}
