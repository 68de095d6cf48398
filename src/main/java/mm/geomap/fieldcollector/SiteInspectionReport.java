/*
 * Renders inspection data as multi-page A4 PDFs through the platform PdfDocument API and writes
 * them to the caller's stream. Both entry points start a first page with begin and draw a summary
 * and map preview on it. writeParcel then adds one record's photo pages. write instead adds a
 * status legend, and for each record a details page, notes pages and photo pages. Every page goes
 * through begin, and each page must be finished before the next one starts. text and image do all
 * drawing with one shared TextPaint, whose colour, typeface and size each text call resets.
 */
package mm.geomap.fieldcollector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

/** Builds the site inspection PDF from saved inspections and their photos. */
final class SiteInspectionReport {
    /**
     * Colours are packed ARGB ints: INK for body text, MUTED for secondary text and RULE for the
     * header and footer dividers.
     */
    private static final int INK = 0xff153654;
    private static final int MUTED = 0xff4d5d72;
    private static final int RULE = 0xffdce6ee;
    /**
     * Page size in PDF points, 595 by 842, which is A4. All coordinates below use these units, y
     * grows downward, and a text y is its baseline.
     */
    private static final int WIDTH = 595;
    private static final int HEIGHT = 842;
    /**
     * Content is fitted between MARGIN and WIDTH - MARGIN, a width of 519 points.
     */
    private static final int MARGIN = 38;
    /**
     * Formats instants in the Asia/Yangon zone with English month names, so exported times do not
     * depend on the device's zone or locale.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern(
                    "dd MMM yyyy, HH:mm 'MMT'",
                    Locale.ENGLISH
            ).withZone(ZoneId.of("Asia/Yangon"));

    /**
     * Writes a one-parcel report: page 1 holds the site name, the summary lines and the map
     * preview, and the parcel's photo pages follow. The stream is written but not closed here.
     */
    static void writeParcel(
            OutputStream stream,
            Bitmap mapPreview,
            SurveyRecord parcel,
            SurveyStore photoStore,
            String scope
    ) throws IOException {
        TextPaint text = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG);
        PdfDocument document = new PdfDocument();
        try {
            PdfDocument.Page map = begin(
                    document,
                    text,
                    1,
                    "Parcel Report",
                    scope
            );
            Canvas canvas = map.getCanvas();
            text(canvas, text, parcel.site, MARGIN, 135, 16, INK, true);
            // Summary baselines start at 159 and step 17 points. The map box begins 10 below where
            // the next line would go, so three lines give a map top of 220, and the map shrinks to
            // fit above 769.
            int summaryY = 159;
            for (String line : ParcelDetails.summary(parcel)) {
                text(canvas, text, line, MARGIN, summaryY, 11, INK, false);
                summaryY += 17;
            }
            image(canvas, text, mapPreview, new RectF(MARGIN, summaryY + 10, WIDTH - MARGIN, 769));
            document.finishPage(map);
            // Passes 1 because appendPhotos pre-increments, so the first photo page is numbered 2.
            appendPhotos(document, text, parcel, photoStore, 1, "Parcel photos");
            document.writeTo(stream);
        } finally {
            document.close();
        }
    }

    /**
     * Writes the multi-record report. An overview page holds the time, record count, map and
     * per-status legend. Each record then gets a details page, as many notes pages as its text
     * needs, and its photo pages, all numbered consecutively.
     */
    static void write(
            OutputStream stream,
            Bitmap mapPreview,
            List<SurveyRecord> records,
            SurveyStore photoStore,
            String scope
    ) throws IOException {
        TextPaint text = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG);
        PdfDocument document = new PdfDocument();
        try {
            PdfDocument.Page map = begin(
                    document,
                    text,
                    1,
                    "Site Inspection Report",
                    scope
            );
            Canvas canvas = map.getCanvas();
            text(
                    canvas,
                    text,
                    "Prepared " + TIME.format(Instant.now()),
                    MARGIN,
                    129,
                    11,
                    MUTED,
                    false
            );
            text(
                    canvas,
                    text,
                    records.size() + " saved inspections",
                    MARGIN,
                    148,
                    12,
                    INK,
                    true
            );
            image(
                    canvas,
                    text,
                    mapPreview,
                    new RectF(MARGIN, 164, WIDTH - MARGIN, 683)
            );
            // merge stores 1 the first time a status is seen and adds to it after that, so a
            // status with no records stays absent and reads as 0 in the legend.
            EnumMap<SurveyRecord.InspectionStatus, Integer> counts = new EnumMap<>(
                    SurveyRecord.InspectionStatus.class
            );
            for (SurveyRecord record : records) {
                counts.merge(record.inspectionStatus, 1, Integer::sum);
            }
            int legendY = 706;
            // Every status value gets a legend row, even with a zero count, 20 points apart from
            // baseline 706. The dot's centre is 3 points above the baseline so it sits beside the
            // text.
            for (SurveyRecord.InspectionStatus status
                    : SurveyRecord.InspectionStatus.values()) {
                text.setColor(status.color);
                canvas.drawCircle(43, legendY - 3, 4, text);
                text(
                        canvas,
                        text,
                        status.label + " · "
                                + counts.getOrDefault(status, 0),
                        53,
                        legendY,
                        12,
                        INK,
                        false
                );
                legendY += 20;
            }
            document.finishPage(map);
            // Holds the last page number used. The overview is page 1, and every begin call below
            // pre-increments this counter.
            int pageNumber = 1;
            for (SurveyRecord record : records) {
                PdfDocument.Page page = begin(
                        document,
                        text,
                        ++pageNumber,
                        record.site,
                        "Site inspection"
                );
                Canvas pageCanvas = page.getCanvas();
                text(
                        pageCanvas,
                        text,
                        record.inspectionStatus.label,
                        MARGIN,
                        128,
                        13,
                        record.inspectionStatus.color,
                        true
                );
                text(
                        pageCanvas,
                        text,
                        record.category.isEmpty()
                                ? "Asset or defect type not specified"
                                : record.category,
                        MARGIN,
                        149,
                        12,
                        INK,
                        false
                );
                // The first vertex stands for the site position.
                SurveyGeometry geometry = record.geometry();
                // Coordinates print only when the geometry has vertices: latitude from y,
                // longitude from x, to seven decimals. Locale.US makes the decimal separator a
                // dot.
                if (!geometry.vertices.isEmpty()) {
                    SurveyGeometry.Vertex position =
                            geometry.vertices.get(0);
                    text(
                            pageCanvas,
                            text,
                            String.format(
                                    Locale.US,
                                    "WGS 84 · Latitude %.7f° · "
                                            + "Longitude %.7f°",
                                    position.y,
                                    position.x
                            ),
                            MARGIN,
                            170,
                            11,
                            MUTED,
                            false
                    );
                }
                text(
                        pageCanvas,
                        text,
                        "Last saved "
                                + TIME.format(Instant.ofEpochMilli(
                                record.savedTime
                        ))
                                + " · "
                                + record.photos.size() + " photos",
                        MARGIN,
                        189,
                        11,
                        MUTED,
                        false
                );
                // The notes heading goes at 219 unless the road block is shown. That block uses
                // baselines 212, 230 and, if there is a damage length, 248, so the heading moves
                // down to 276.
                int notesY = 219;
                if (!record.roadSummary().isEmpty()) {
                    text(
                            pageCanvas,
                            text, "Road · " + record.roadName,
                            MARGIN, 212, 12, INK, true
                    );
                    text(
                            pageCanvas,
                            text, record.roadSummary(),
                            MARGIN, 230, 11, INK, false
                    );
                    if (record.damageLength != null) {
                        text(
                                pageCanvas, text,
                                String.format(
                                        Locale.US,
                                        "Damage length · %.1f m",
                                        record.damageLength
                                ), MARGIN, 248, 11, INK, false
                        );
                    }
                    notesY = 276;
                }
                text(
                        pageCanvas,
                        text,
                        "Field notes",
                        MARGIN,
                        notesY,
                        13,
                        INK,
                        true
                );
                // The wrapped notes use their own paint, because text() keeps rewriting the shared
                // paint's colour, typeface and size.
                TextPaint wrapped = new TextPaint(
                        TextPaint.ANTI_ALIAS_FLAG
                );
                wrapped.setColor(INK);
                wrapped.setTextSize(12);
                // The placeholder keeps the notes non-empty, so the layout has lines and the loop
                // below runs at least once; that loop is what finishes the record's page.
                String notes = record.notes.isEmpty()
                        ? "No field notes."
                        : record.notes;
                // Wraps the notes to the 519-point content width with 3 extra points between
                // lines. The layout is built once and then drawn in page-sized slices.
                StaticLayout layout =
                        StaticLayout.Builder.obtain(
                                notes,
                                0,
                                notes.length(),
                                wrapped,
                                WIDTH - 2 * MARGIN
                        )
                                .setAlignment(
                                        Layout.Alignment
                                                .ALIGN_NORMAL
                                )
                                .setLineSpacing(3, 1)
                                .build();
                // Notes may reach 774, which stays above the footer rule at 793.
                int pageBottom = HEIGHT - 68;
                int lineStart = 0;
                // Notes start 11 points below the heading baseline. With no road block that is
                // 230, leaving 544 points on the first page; continuation pages start at 120 and
                // leave 654.
                int topY = notesY + 11;
                // Notes flow over as many continuation pages as they need.
                while (lineStart < layout.getLineCount()) {
                    int anchor = layout.getLineTop(lineStart);
                    int next = lineStart + 1;
                    // Adds lines while the bottom of line next, measured from this slice's first
                    // line, still fits. next starts at lineStart + 1, so each page takes at least
                    // one line even if that line is taller than the space, and the loop advances.
                    while (
                            next < layout.getLineCount()
                                    && layout.getLineTop(next + 1) - anchor
                                    <= pageBottom - topY
                    ) {
                        next++;
                    }
                    int end = next;
                    // Clips to the slice's height and shifts the layout so the line at anchor
                    // lands at topY. Drawing the whole layout then shows only lines lineStart to
                    // end - 1.
                    pageCanvas.save();
                    pageCanvas.clipRect(
                            MARGIN,
                            topY,
                            WIDTH - MARGIN,
                            topY + layout.getLineTop(end) - anchor
                    );
                    pageCanvas.translate(MARGIN, topY - anchor);
                    layout.draw(pageCanvas);
                    pageCanvas.restore();
                    // Each page is finished here before begin opens the next, because PdfDocument
                    // keeps only one page open at a time.
                    document.finishPage(page);
                    lineStart = end;
                    if (lineStart < layout.getLineCount()) {
                        page = begin(
                                document,
                                text,
                                ++pageNumber,
                                record.site,
                                "Field notes continued"
                        );
                        pageCanvas = page.getCanvas();
                        topY = 120;
                    }
                }
                // Photo pages follow the last notes page, and the returned number carries the
                // count on to the next record.
                pageNumber = appendPhotos(
                        document,
                        text,
                        record,
                        photoStore,
                        pageNumber,
                        "Inspection photos"
                );
            }
            document.writeTo(stream);
        } finally {
            document.close();
        }
    }

    /**
     * Adds photo pages for a record, two photos per page, and returns the last page number used. A
     * record without photos adds no pages and returns pageNumber unchanged. Five photos, for
     * example, make three pages, the last holding only Photo 5.
     */
    private static int appendPhotos(
            PdfDocument document,
            TextPaint text,
            SurveyRecord record,
            SurveyStore photoStore,
            int pageNumber,
            String subtitle
    ) {
        for (int batch = 0; batch < record.photos.size(); batch += 2) {
            PdfDocument.Page page = begin(
                    document,
                    text,
                    ++pageNumber,
                    record.site,
                    subtitle
            );
            // Keeps the loaded bitmaps so the finally block can recycle them; slots left unused
            // stay null.
            Bitmap[] photos = new Bitmap[2];
            try {
                for (int slot = 0; slot < 2; slot++) {
                    int ordinal = batch + slot;
                    if (ordinal >= record.photos.size()) {
                        break;
                    }
                    // Slot 0 has its heading baseline at 140 and slot 1 at 450. Each image gets a
                    // 282-point-high box starting 10 below its heading.
                    int top = 140 + slot * 310;
                    Bitmap photo = MainActivity.photoBitmap(
                            photoStore.photo(
                                    record.photos.get(ordinal)
                            ),
                            1050
                    );
                    photos[slot] = photo;
                    text(
                            page.getCanvas(),
                            text,
                            "Photo " + (ordinal + 1),
                            MARGIN,
                            top,
                            12,
                            INK,
                            true
                    );
                    // A null bitmap is shown as unavailable instead of stopping the export.
                    if (photo != null) {
                        image(
                                page.getCanvas(),
                                text,
                                photo,
                                new RectF(
                                        MARGIN,
                                        top + 10,
                                        WIDTH - MARGIN,
                                        top + 292
                                )
                        );
                    } else {
                        text(
                                page.getCanvas(),
                                text,
                                "Photo unavailable",
                                MARGIN,
                                top + 26,
                                12,
                                MUTED,
                                false
                        );
                    }
                }
            } finally {
                // Runs even if loading or drawing throws, so this page is finished before the
                // exception reaches the caller.
                document.finishPage(page);
                // Recycle this page's photos before the next page to bound memory.
                for (Bitmap photo : photos) {
                    if (photo != null) {
                        photo.recycle();
                    }
                }
            }
        }
        return pageNumber;
    }

    /**
     * Starts a page with the given number and draws the shared frame: a white background, brand
     * line, title and subtitle, rules at 106 and 793, and the numbered footer at 813. Callers draw
     * content between about 120 and 774 and must finish the returned page.
     */
    private static PdfDocument.Page begin(
            PdfDocument document,
            TextPaint text,
            int pageNumber,
            String title,
            String subtitle
    ) {
        PdfDocument.PageInfo info = new PdfDocument.PageInfo
                .Builder(WIDTH, HEIGHT, pageNumber)
                .create();
        PdfDocument.Page page = document.startPage(info);
        Canvas canvas = page.getCanvas();
        canvas.drawColor(Color.WHITE);
        text(canvas, text, "MYAYTAING GIS", MARGIN, 42, 10, MUTED, true);
        text(canvas, text, title, MARGIN, 73, 23, INK, true);
        text(canvas, text, subtitle, MARGIN, 95, 12, MUTED, false);
        // The colour is set directly because these rules are drawn with drawRect, not text().
        text.setColor(RULE);
        canvas.drawRect(MARGIN, 106, WIDTH - MARGIN, 107, text);
        canvas.drawRect(
                MARGIN,
                HEIGHT - 49,
                WIDTH - MARGIN,
                HEIGHT - 48,
                text
        );
        text(
                canvas,
                text,
                "MyayTaing GIS  ·  Page " + pageNumber,
                MARGIN,
                HEIGHT - 29,
                10,
                MUTED,
                false
        );
        return page;
    }

    /**
     * Draws one line at baseline y. Each run of whitespace, newlines included, becomes one space,
     * and the end is ellipsized to fit between left and the right margin. It overwrites the
     * paint's colour, typeface and size, which later callers set again.
     */
    private static void text(
            Canvas canvas,
            TextPaint paint,
            String value,
            int left,
            int y,
            int size,
            int color,
            boolean bold
    ) {
        paint.setColor(color);
        paint.setTypeface(
                bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT
        );
        paint.setTextSize(size);
        String clean = value.replaceAll("\\s+", " ");
        canvas.drawText(
                TextUtils.ellipsize(
                        clean,
                        paint,
                        WIDTH - MARGIN - left,
                        TextUtils.TruncateAt.END
                ).toString(),
                left,
                y,
                paint
        );
    }

    /**
     * Scales a bitmap uniformly to fit in area, centres it horizontally and aligns it to the top.
     * A 1050 x 700 bitmap in a 519 x 282 box scales by min(0.494, 0.403) = 0.403, giving about 423
     * x 282 starting at x 86.
     */
    private static void image(
            Canvas canvas,
            Paint paint,
            Bitmap bitmap,
            RectF area
    ) {
        float scale = Math.min(
                area.width() / bitmap.getWidth(),
                area.height() / bitmap.getHeight()
        );
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = area.centerX() - width / 2f;
        canvas.drawBitmap(
                bitmap,
                null,
                new RectF(left, area.top, left + width, area.top + height),
                paint
        );
    }

    private SiteInspectionReport() {
    }
}
