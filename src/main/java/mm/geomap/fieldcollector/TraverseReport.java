/*
 * Produces a text summary, a CSV table and a multi-page A4 PDF for a coordinate traverse, with an
 * optional Bowditch adjustment and boundary area pages. The constructor makes the two decisions
 * everything else reads. The adjusted points exist only when Bowditch is requested, a tolerance is
 * given and the raw closure is within it. A boundary is built from the adjusted points, or from
 * the raw points when they close within 1e-7 m. writePdf puts the summary and plan on page one,
 * spreads the point table over as many pages as needed, then continues page numbering into the
 * boundary pages.
 */
package mm.geomap.fieldcollector;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** PDF, CSV, and traverse-plan drawing for a professional coordinate readout. */
final class TraverseReport {
  private static final int INK = 0xFF17344F;
  private static final int ADJUSTED = 0xFF007C71;
  private static final int RAW = 0xFF64788A;
  private final Cogo.Traverse traverse;
  private final String crs;
  private final Double tolerance;
  final List<Cogo.Point> adjusted;
  final CogoBoundary boundary;

  TraverseReport(Cogo.Traverse value, String name, Double maximumClosure, boolean bowditch) {
    traverse = value; crs = name; tolerance = maximumClosure;
    // Example: closure 0.04 m with tolerance 0.05 m gets adjusted points, while closure 0.06 m
    // does not. A null tolerance never gets adjusted points, even when bowditch is true.
    adjusted = bowditch && maximumClosure != null && value.closure <= maximumClosure ?
        value.bowditch() : null;
    CogoBoundary candidate = null;
    if (adjusted != null || value.closure < 1e-7) {
      // If CogoBoundary rejects the points with IllegalArgumentException, the report simply has no
      // boundary pages.
      try { candidate = new CogoBoundary(adjusted == null ? value.raw : adjusted); }
      catch (IllegalArgumentException ignored) { candidate = null; }
    }
    boundary = candidate;
  }

  private String toleranceLine() {
    if (tolerance == null) return "Closure tolerance: not specified";
    boolean within = traverse.closure <= tolerance;
    // The comparison uses <=, so a closure exactly equal to the tolerance counts as within.
    return String.format(Locale.US, "Closure tolerance %.3f m · %s", tolerance,
        within ? "within tolerance" : "outside tolerance");
  }

  private String method() { return adjusted == null ? "None" : "Bowditch (Compass Rule)"; }

  String summary() {
    Cogo.Point end = traverse.raw.get(traverse.raw.size() - 1);
    // The ratio is total length over closure; for example, 1250 m with 0.05 m closure prints
    // "1:25,000". Below 1e-7 the ratio is skipped to avoid an enormous or infinite value.
    String relative = traverse.closure < 1e-7 ? "Closed at calculation precision" :
        String.format(Locale.US, "Relative closure 1:%,.0f", traverse.total / traverse.closure);
    return String.format(Locale.US,
        "Raw end E %.3f m · N %.3f m\nTotal grid length %.3f m\nRaw closure error %.3f m\nEnd minus start: ΔE %+.3f m · ΔN %+.3f m\n%s\n%s\nAdjustment: %s",
        end.east, end.north, traverse.total, traverse.closure, traverse.deltaEast,
        traverse.deltaNorth, relative, toleranceLine(), method());
  }

  String csv() {
    // The CSV has one row per raw point. The adjusted columns are empty without an adjustment, and
    // closure and tolerance are repeated on every row.
    StringBuilder output = new StringBuilder("point,leg_length_m,raw_easting_m," +
        "raw_northing_m,adjusted_easting_m,adjusted_northing_m,crs,adjustment," +
        "raw_closure_m,tolerance_m,within_tolerance\n");
    for (int index = 0; index < traverse.raw.size(); index++) {
      Cogo.Point raw = traverse.raw.get(index);
      // Indexing adjusted by the raw index relies on the adjusted list having the same length as
      // the raw list.
      Cogo.Point fixed = adjusted == null ? null : adjusted.get(index);
      output.append(pointId(index)).append(',')
          .append(index == 0 ? "" : decimal(traverse.lengths.get(index - 1))).append(',')
          .append(decimal(raw.east)).append(',').append(decimal(raw.north)).append(',')
          .append(fixed == null ? "" : decimal(fixed.east)).append(',')
          .append(fixed == null ? "" : decimal(fixed.north)).append(',').append(crs).append(',')
          .append(method()).append(',').append(decimal(traverse.closure)).append(',')
          .append(tolerance == null ? "" : decimal(tolerance)).append(',')
          .append(tolerance == null ? "" : String.valueOf(traverse.closure <= tolerance))
          .append('\n');
    }
    return output.toString();
  }

  void writePdf(OutputStream output) throws IOException {
    PdfDocument document = new PdfDocument(); int pageNumber = 1;
    try {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      // The loop has no increment of start; the inner row loop advances it, and pageNumber steps
      // once per page. After the loop, pageNumber is the next unused page number, which the
      // boundary pages continue from.
      for (int start = 0; start < traverse.raw.size(); pageNumber++) {
        PdfDocument.Page page = document.startPage(
            new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create());
        Canvas canvas = page.getCanvas(); int y = 54; float tableX = 40;
        text(canvas, paint, "MyayTaing GIS | Traverse Survey Report", tableX, y, 21, INK, true); y += 25;
        text(canvas, paint, crs + " · UTM grid metres", tableX, y, 12, RAW, false); y += 31;
        if (pageNumber == 1) {
          for (String line : summary().split("\\n")) {
            text(canvas, paint, line, tableX, y, 12, INK, false); y += 18;
          }
          // Fixed y positions reserve the area from 255 to about 500 for the plan, and the table
          // starts at 526 on the first page.
          y = 255;
          text(canvas, paint, adjusted == null ? "Traverse plan · raw" :
              "Traverse plan · gray: raw / teal: adjusted", tableX, y, 12, INK, true);
          drawPlan(canvas, paint); y = 526;
        }
        String[] headers = {"Point", "Leg (m)", "Raw E (m)", "Raw N (m)", "Adj. E (m)", "Adj. N (m)"};
        int[] columns = {40, 101, 181, 278, 375, 471};
        for (int column = 0; column < headers.length; column++) {
          text(canvas, paint, headers[column], columns[column], y, 10, INK, true);
        }
        y += 6; paint.setColor(0xFFBCCAD3); canvas.drawLine(40, y, 555, y, paint); y += 16;
        // Rows stop once y passes 784, which leaves room for the footer at 818. That gives 14 rows
        // on page one (y from 548) and 39 rows on later pages (y from 132).
        for (; start < traverse.raw.size() && y <= 784; start++, y += 17) {
          Cogo.Point raw = traverse.raw.get(start);
          Cogo.Point fixed = adjusted == null ? null : adjusted.get(start);
          String[] values = {pointId(start), start == 0 ? "—" : decimal(traverse.lengths.get(start - 1)),
              decimal(raw.east), decimal(raw.north), fixed == null ? "—" : decimal(fixed.east),
              fixed == null ? "—" : decimal(fixed.north)};
          for (int column = 0; column < values.length; column++) {
            text(canvas, paint, values[column], columns[column], y, 10, INK, false);
          }
        }
        text(canvas, paint, "MyayTaing GIS  |  Page " + pageNumber, tableX, 818, 10, RAW, false);
        document.finishPage(page);
      }
      if (boundary != null) writeBoundaryPages(document, paint, pageNumber);
      document.writeTo(output);
    } finally { document.close(); }
  }

  private void writeBoundaryPages(PdfDocument document, Paint paint, int firstPage) {
    int pageNumber = firstPage; float tableX = 40;
    // The sides are paged the same way: the list starts at y 185, so each boundary page holds 36
    // sides.
    for (int side = 0; side < boundary.corners.size(); pageNumber++) {
      PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(
          595, 842, pageNumber).create());
      Canvas canvas = page.getCanvas(); int y = 54;
      text(canvas, paint, "Boundary Area & Perimeter", tableX, y, 21, INK, true); y += 25;
      text(canvas, paint, crs + (adjusted == null ? " · Raw closed traverse" : " · Bowditch adjusted"),
          tableX, y, 12, RAW, false); y += 30;
      for (String line : boundary.summary().split("\\n")) {
        text(canvas, paint, line, tableX, y, 12, INK, false); y += 18;
      }
      y = 162;
      text(canvas, paint, "Side     Grid azimuth     Grid distance", tableX, y, 12, INK, true); y += 23;
      for (; side < boundary.corners.size() && y <= 784; side++, y += 17) {
        text(canvas, paint, boundary.side(side), tableX, y, 11, INK, false);
      }
      text(canvas, paint, "MyayTaing GIS  |  Page " + pageNumber, tableX, 818, 10, RAW, false);
      document.finishPage(page);
    }
  }

  private void drawPlan(Canvas canvas, Paint paint) {
    List<Cogo.Point> points = adjusted == null ? traverse.raw : adjusted;
    double minimumEast = Double.POSITIVE_INFINITY, maximumEast = Double.NEGATIVE_INFINITY;
    double minimumNorth = Double.POSITIVE_INFINITY, maximumNorth = Double.NEGATIVE_INFINITY;
    // Bounds cover both the raw and the plotted series, so the adjusted path never falls outside
    // the frame.
    for (List<Cogo.Point> series : Arrays.asList(traverse.raw, points)) {
      for (Cogo.Point point : series) {
        minimumEast = Math.min(minimumEast, point.east); maximumEast = Math.max(maximumEast, point.east);
        minimumNorth = Math.min(minimumNorth, point.north); maximumNorth = Math.max(maximumNorth, point.north);
      }
    }
    // The scale is the smaller of the two fits into 455 by 184 units, inside a 515 by 233 box. The
    // 0.001 floor stops a zero extent from dividing by zero. Example: extents of 910 m east and 92
    // m north give min(0.5, 2.0) = 0.5 units per metre.
    double scale = Math.min(455 / Math.max(.001, maximumEast - minimumEast),
        184 / Math.max(.001, maximumNorth - minimumNorth));
    double centerEast = (minimumEast + maximumEast) / 2, centerNorth = (minimumNorth + maximumNorth) / 2;
    paint.setColor(0xFFF1F6F8); canvas.drawRect(40, 267, 555, 500, paint);
    drawPath(canvas, paint, traverse.raw, centerEast, centerNorth, scale, RAW);
    if (adjusted != null) drawPath(canvas, paint, adjusted, centerEast, centerNorth, scale, ADJUSTED);
    Cogo.Point start = traverse.raw.get(0);
    // 297.5 and 383.5 are the centre of the plan box. North is subtracted because canvas y grows
    // downward.
    float startX = (float)(297.5 + (start.east - centerEast) * scale);
    float startY = (float)(383.5 - (start.north - centerNorth) * scale);
    text(canvas, paint, "Start", startX + 6, startY - 6, 9, INK, true);
    text(canvas, paint, "↑ Grid N", 49, 286, 10, INK, true);
  }

  private static void drawPath(Canvas canvas, Paint paint, List<Cogo.Point> points,
      double centerEast, double centerNorth, double scale, int color) {
    // The paint is shared with the text helper, so the color and stroke are set again on every
    // call.
    paint.setColor(color); paint.setStrokeWidth(1.4f); float lastX = 0, lastY = 0;
    for (int index = 0; index < points.size(); index++) {
      Cogo.Point point = points.get(index);
      float x = (float)(297.5 + (point.east - centerEast) * scale);
      float y = (float)(383.5 - (point.north - centerNorth) * scale);
      if (index > 0) canvas.drawLine(lastX, lastY, x, y, paint);
      canvas.drawCircle(x, y, 2.4f, paint); lastX = x; lastY = y;
    }
  }

  private static String pointId(int index) { return index == 0 ? "Start" : "P" + index; }
  private static String decimal(double value) {
    return String.format(Locale.US, "%.3f", value);
  }
  private static void text(Canvas canvas, Paint paint, String value, float x, float y,
      int size, int color, boolean bold) {
    // text changes the typeface, size and color of the shared paint, so any later drawing must set
    // its own color first.
    paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    paint.setTextSize(size); paint.setColor(color); canvas.drawText(value, x, y, paint);
  }
}
