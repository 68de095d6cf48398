/*
 * Composes a one-page site plan as a 1240 x 1754 bitmap, which is A4 at 150 DPI, and can wrap that
 * bitmap into a single-page A4 PDF. create draws a header, the map fitted into a grey viewport, a
 * legend of the geometry types shown, and for a given site boundary its area, perimeter and, if
 * asked, its edge lengths. writePdf scales the finished sheet onto a 595 x 842 page. color,
 * edgeLabel and the type colours are package-visible. All text goes through draw, which always
 * uses the ink colour.
 */
package mm.geomap.fieldcollector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

final class SitePlanLayout {
    private static final int INK = 0xff153654;
    /**
     * Fill colours for each geometry type, plus BOUNDARY for the record drawn as the site
     * boundary; color chooses among them.
     */
    static final int POINT = 0xff74429b;
    static final int LINE = 0xff235da2;
    static final int AREA = 0xff127966;
    static final int BOUNDARY = 0xffad472d;

    /** Labels an edge with its one-based number and length in metres. */
    static String edgeLabel(
            int edge,
            SurveyGeometry.Vertex start,
            SurveyGeometry.Vertex end
    ) {
        // Edge 0 measuring 12.34 m gives "E1 · 12.3 m"; the Locale.US format keeps a dot as the
        // decimal separator.
        double meters = SurveyGeometry.distance(start, end);
        return String.format(
                Locale.US,
                "E%d · %.1f m",
                edge + 1,
                meters
        );
    }

    /**
     * The boundary flag takes priority over type. Otherwise polygons get AREA, lines get LINE, and
     * any other type gets POINT.
     */
    static int color(SurveyGeometry.Type type, boolean boundary) {
        if (boundary) {
            return BOUNDARY;
        }
        if (type == SurveyGeometry.Type.POLYGON) {
            return AREA;
        }
        return type == SurveyGeometry.Type.LINE ? LINE : POINT;
    }

    /**
     * Returns a new sheet bitmap for the caller and only reads map. siteBoundary may be null,
     * which leaves out the measurement column. It is compared by identity against drawnRecords to
     * keep it out of the type rows.
     */
    static Bitmap create(
            Bitmap map,
            String brand,
            String title,
            String scope,
            String timestamp,
            SurveyRecord siteBoundary,
            List<SurveyRecord> drawnRecords,
            boolean showDimensions
    ) {
        Bitmap sheet = Bitmap.createBitmap(1240, 1754, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet);
        TextPaint text = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG);
        canvas.drawColor(Color.WHITE);

        // A 150 DPI composition keeps names and details legible when exported.
        draw(canvas, text, brand, 60, 112, 56, true, 1120);
        // Header lines are ellipsized to the 1120-pixel content width from x 60 to 1180. A 4-pixel
        // ink rule at 241 closes the header.
        draw(canvas, text, title + "  ·  " + timestamp, 60, 165, 31, false, 1120);
        draw(canvas, text, scope, 60, 212, 30, false, 1120);
        text.setColor(INK);
        canvas.drawRect(60, 241, 1180, 245, text);

        // The viewport is filled light grey, so any part the map does not cover shows as bands.
        // The map is scaled uniformly and centred on both axes: a 1080 x 1920 capture scales by
        // min(1.037, 0.5125) = 0.5125, to about 553 x 984.
        RectF viewport = new RectF(60, 270, 1180, 1254);
        text.setColor(0xfff1f5f8);
        canvas.drawRect(viewport, text);
        float scale = Math.min(
                viewport.width() / map.getWidth(),
                viewport.height() / map.getHeight()
        );
        float width = map.getWidth() * scale;
        float height = map.getHeight() * scale;
        canvas.drawBitmap(
                map,
                null,
                new RectF(
                        viewport.centerX() - width / 2f,
                        viewport.centerY() - height / 2f,
                        viewport.centerX() + width / 2f,
                        viewport.centerY() + height / 2f
                ),
                text
        );

        // Legend and boundary facts share the footer; the legend is drawn even
        // when no site boundary is given.
        draw(canvas, text, "LEGEND", 60, 1310, 27, true, 500);
        // Counts the legend entries drawn so far and gives each the next vertical slot; a
        // boundary, when given, takes row 0.
        int rows = 0;
        if (siteBoundary != null) {
            legend(canvas, text, "Site boundary", BOUNDARY, rows++);
        }
        // A type gets a row only if some drawn record other than the boundary has that type. Rows
        // appear in the fixed order areas, lines, points, and the inner loop stops at the first
        // match.
        for (SurveyGeometry.Type type : new SurveyGeometry.Type[]{
                SurveyGeometry.Type.POLYGON,
                SurveyGeometry.Type.LINE,
                SurveyGeometry.Type.POINT
        }) {
            boolean present = false;
            for (SurveyRecord record : drawnRecords) {
                if (record != siteBoundary
                        && record.geometry().type == type) {
                    present = true;
                    break;
                }
            }
            if (present) {
                legend(
                        canvas,
                        text,
                        type == SurveyGeometry.Type.POLYGON
                                ? "Other areas"
                                : type == SurveyGeometry.Type.LINE
                                ? "Lines"
                                : "Points",
                        color(type, false),
                        rows++
                );
            }
        }

        // The measurement column starts at x 595 and is ellipsized to 585 pixels, reaching the
        // 1180 right edge.
        if (siteBoundary != null) {
            SurveyGeometry site = siteBoundary.geometry();
            draw(
                    canvas,
                    text,
                    "BOUNDARY MEASUREMENTS",
                    595,
                    1310,
                    27,
                    true,
                    585
            );
            draw(
                    canvas,
                    text,
                    siteBoundary.site,
                    595,
                    1358,
                    31,
                    true,
                    585
            );
            // %,.2f groups thousands with commas, so 12345.678 prints as "12,345.68".
            draw(
                    canvas,
                    text,
                    String.format(
                            Locale.US,
                            "Area  %,.2f m²",
                            site.areaSquareMeters()
                    ),
                    595,
                    1407,
                    29,
                    false,
                    585
            );
            draw(
                    canvas,
                    text,
                    String.format(
                            Locale.US,
                            "Perimeter  %,.2f m",
                            site.lengthMeters()
                    ),
                    595,
                    1452,
                    29,
                    false,
                    585
            );
            if (showDimensions) {
                List<SurveyGeometry.Vertex> vertices = site.vertices;
                // Lists at most eight edges and treats the vertices as a closed ring. The heading
                // says so when the list is cut short.
                int edgesToRender = Math.min(vertices.size(), 8);
                draw(
                        canvas,
                        text,
                        vertices.size() > edgesToRender
                                ? "Boundary edges · first "
                                + edgesToRender
                                + " shown below"
                                : "Boundary edge lengths",
                        595,
                        1500,
                        23,
                        false,
                        585
                );
                for (int edge = 0; edge < edgesToRender; edge++) {
                    SurveyGeometry.Vertex start = vertices.get(edge);
                    // The modulo closes the ring: with 5 vertices, edge 4 runs from vertex 4 back
                    // to vertex 0.
                    SurveyGeometry.Vertex end = vertices.get(
                            (edge + 1) % vertices.size()
                    );
                    // Edges go four per row, 280 pixels apart, with rows 42 pixels apart; edge 5
                    // lands at x 340 on baseline 1608.
                    draw(
                            canvas,
                            text,
                            edgeLabel(
                                    edge,
                                    start,
                                    end
                            ),
                            60 + (edge % 4) * 280,
                            1566 + (edge / 4) * 42,
                            24,
                            false,
                            265
                    );
                }
            }
        }

        // A thin divider at 1645 separates the body from the footer label.
        text.setColor(0xffdce6ee);
        canvas.drawRect(60, 1645, 1180, 1648, text);
        draw(canvas, text, "MyayTaing GIS  ·  Site Plan", 60, 1699, 25, true, 1120);
        return sheet;
    }

    /**
     * Draws a 25 x 24 colour swatch ending at the row's baseline, with its label beside it. Row 0
     * sits on baseline 1358, and each later row is 48 lower.
     */
    private static void legend(
            Canvas canvas,
            TextPaint text,
            String label,
            int color,
            int row
    ) {
        int y = 1358 + row * 48;
        text.setColor(color);
        canvas.drawRect(60, y - 24, 85, y, text);
        draw(canvas, text, label, 102, y, 29, false, 445);
    }

    /**
     * Draws one line in ink, which resets any colour left by swatches or rules, and ellipsizes it
     * to width pixels. Unlike the report's text helper, it does not collapse whitespace.
     */
    private static void draw(
            Canvas canvas,
            TextPaint paint,
            String value,
            int left,
            int y,
            int size,
            boolean bold,
            int width
    ) {
        paint.setColor(INK);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(size);
        canvas.drawText(
                TextUtils.ellipsize(value, paint, width, TextUtils.TruncateAt.END)
                        .toString(),
                left,
                y,
                paint
        );
    }

    /**
     * Stretches the sheet to exactly 595 x 842 points with bitmap filtering. A 1240 x 1754 sheet
     * scales by about 0.48 on each axis, so it keeps its proportions. The output stream is written
     * but not closed.
     */
    static void writePdf(Bitmap sheet, OutputStream output) throws IOException {
        PdfDocument document = new PdfDocument();
        try {
            PdfDocument.Page page = document.startPage(
                    new PdfDocument.PageInfo.Builder(595, 842, 1).create()
            );
            page.getCanvas().drawBitmap(
                    sheet,
                    null,
                    new RectF(0, 0, 595, 842),
                    new Paint(Paint.FILTER_BITMAP_FLAG)
            );
            document.finishPage(page);
            document.writeTo(output);
        } finally {
            document.close();
        }
    }
}
