/*
 * Packs survey records into a single KMZ zip: one doc.kml entry followed by one entry per distinct
 * photo file. write groups records by project into KML folders, and writePlacemark turns each
 * record into a placemark while collecting the photos it references into a shared map keyed by
 * archive entry name. The collected files are copied into the archive only after doc.kml is
 * closed, so the map must be complete before that loop starts. escape and detail prepare XML and
 * HTML text, and writeGeometry emits the point, line or polygon element.
 */
package mm.geomap.fieldcollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Build one KMZ archive containing vector KML geometries and actual photos. */
final class ObservationKmz {
    /** Write each observation as a project-scoped feature with its real geometry. Photos are referenced relative to a single doc.kml. */
    static void write(OutputStream outputStream, List<SurveyRecord> records,
                      Function<String, File> photoFile,
                      Map<String, String> projectNames) throws IOException {
        // LinkedHashMap keeps projects in the order their first record appears, and each list
        // keeps the records' input order; all records with a null projectId share one group.
        Map<String, List<SurveyRecord>> byProject =
                new LinkedHashMap<>();
        for (SurveyRecord record : records) {
            byProject.computeIfAbsent(record.projectId,
                    project -> new ArrayList<>()).add(record);
        }
        // writePlacemark fills this map, and the copy loop reads it afterwards; keys are
        // "photos/<name>", so a photo used by several records is stored once.
        Map<String, File> photos = new LinkedHashMap<>();
        // Closing the archive must leave the caller's stream open.
        FilterOutputStream nonClosing = new FilterOutputStream(outputStream) {
            // FilterOutputStream's inherited array write sends one byte at a time, so forwarding
            // the whole range avoids that per-byte path.
            @Override public void write(
                    byte[] bytes, int offset, int length)
                    throws IOException {
                out.write(bytes, offset, length);
            }

            // Closing the zip finishes the archive and then closes this stream, which only
            // flushes.
            @Override public void close() throws IOException { flush(); }
        };
        try (ZipOutputStream zip = new ZipOutputStream(
                nonClosing, StandardCharsets.UTF_8)) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            // The writer is flushed but never closed, since closing it would close the zip before
            // the photo entries are written.
            Writer writer = new OutputStreamWriter(
                    zip, StandardCharsets.UTF_8);
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">"
                    + "<Document><name>MyayTaing GIS observations</name>"
                    + "<Style id=\"observation\"><LineStyle><color>"
                    + "ff6a5710</color><width>3</width></LineStyle>"
                    + "<PolyStyle><color>556a5710</color></PolyStyle>"
                    + "</Style>");
            for (Map.Entry<String, List<SurveyRecord>> project
                    : byProject.entrySet()) {
                String projectId = project.getKey();
                // A null id gives "No project"; an id with no name or an empty name, say "p7",
                // falls back to "Project p7".
                String name = projectId == null
                        ? "No project"
                        : projectNames.get(projectId);
                if (name == null || name.isEmpty()) {
                    name = "Project " + projectId;
                }
                writer.write("<Folder><name>"
                        + escape(name) + "</name>");
                for (SurveyRecord record : project.getValue()) {
                    writePlacemark(writer, record, photoFile, photos);
                }
                writer.write("</Folder>");
            }
            writer.write("</Document></kml>");
            // Buffered characters must reach the zip before closeEntry, or the tail of doc.kml
            // would land in the first photo entry or be lost.
            writer.flush();
            zip.closeEntry();

            // Photos are copied in the order they were first referenced, each through this one
            // reused buffer.
            byte[] buffer = new byte[64 * 1024];
            for (Map.Entry<String, File> item
                    : photos.entrySet()) {
                zip.putNextEntry(new ZipEntry(item.getKey()));
                try (FileInputStream input = new FileInputStream(
                        item.getValue())) {
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        zip.write(buffer, 0, count);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    private static void writePlacemark(Writer writer,
                                       SurveyRecord record,
                                       Function<String, File>
                                               photoFile,
                                       Map<String, File> photos)
            throws IOException {
        SurveyGeometry geometry = record.geometry();
        // An empty site gives the placemark the title "Observation".
        String title = record.site.isEmpty()
                ? "Observation" : record.site;
        StringBuilder description = new StringBuilder();
        detail(description, "Category", record.category);
        detail(description, "Notes", record.notes);
        detail(description, "Saved (UTC)",
                Exports.timestamp(record.savedTime));
        // Records without vertices still get a placemark, but writeGeometry writes no geometry for
        // them, so this note explains why nothing shows on the map.
        if (geometry.vertices.isEmpty()) {
            description.append("<p>No saved map location.</p>");
        }
        // Counts names that are invalid, that photoFile cannot resolve, or that point to absent or
        // empty files; only the count is reported, not which ones.
        int missingPhotos = 0;
        for (String photo : record.photos) {
            // Names rejected here are never passed to photoFile, so they never become entry names
            // or files read from disk.
            if (!PhotoNames.isValid(photo)) {
                missingPhotos++;
                continue;
            }
            String entryName = "photos/" + photo;
            // Reuses a file already resolved for an earlier record instead of calling photoFile
            // again.
            File image = photos.get(entryName);
            if (image == null) {
                image = photoFile.apply(photo);
            }
            // A zero-length file counts as missing and is left out of the archive.
            if (image == null || !image.isFile() || image.length() == 0) {
                missingPhotos++;
                continue;
            }
            photos.put(entryName, image);
            // The src is relative to doc.kml and matches the entry name the photo gets in the
            // archive.
            description.append("<p><img src=\"")
                    .append(entryName)
                    .append("\" width=\"420\" alt=\"Observation photo\"></p>");
        }
        if (missingPhotos > 0) {
            description.append("<p>Photos unavailable: ")
                    .append(missingPhotos).append("</p>");
        }
        // The HTML description is escaped again as a whole so the KML stays well-formed. Field
        // text is therefore escaped twice: "a<b" becomes "a&lt;b" in the HTML and "a&amp;lt;b" in
        // the KML.
        writer.write("<Placemark><name>" + escape(title)
                + "</name><description>"
                + escape(description.toString())
                + "</description><styleUrl>#observation</styleUrl>");
        writeGeometry(writer, geometry);
        writer.write("</Placemark>");
    }

    /**
     * The opening and closing switches must cover the same types; a geometry without vertices
     * writes nothing at all.
     */
    private static void writeGeometry(Writer writer,
                                      SurveyGeometry geometry)
            throws IOException {
        if (geometry.vertices.isEmpty()) {
            return;
        }
        switch (geometry.type) {
            case POINT:
                writer.write("<Point>");
                break;
            case LINE:
                writer.write(
                        "<LineString><tessellate>1</tessellate>");
                break;
            case POLYGON:
                writer.write(
                        "<Polygon><outerBoundaryIs>"
                                + "<LinearRing>");
                break;
        }
        writer.write("<coordinates>");
        for (SurveyGeometry.Vertex vertex
                : geometry.coordinates()) {
            // Each vertex becomes "x,y,0" with a zero altitude, separated by spaces, in the order
            // coordinates() returns them.
            writer.write(vertex.x + "," + vertex.y + ",0 ");
        }
        writer.write("</coordinates>");
        switch (geometry.type) {
            case POINT:
                writer.write("</Point>");
                break;
            case LINE:
                writer.write("</LineString>");
                break;
            case POLYGON:
                writer.write(
                        "</LinearRing></outerBoundaryIs></Polygon>");
                break;
        }
    }

    /**
     * Empty values add nothing. The value is escaped before line breaks become <br>, so those tags
     * survive; "a\r\nb" and "a\rb" both give "a<br>b".
     */
    private static void detail(StringBuilder html, String label,
                               String value) {
        if (!value.isEmpty()) {
            html.append("<p><b>").append(label).append(":</b> ")
                    .append(escape(value)
                            .replace("\r\n", "\n")
                            .replace("\r", "\n")
                            .replace("\n", "<br>"))
                    .append("</p>");
        }
    }

    /**
     * Removes the control characters XML 1.0 does not allow, keeping tab, line feed and carriage
     * return, and also U+FFFE and U+FFFF, then replaces the five markup characters. The ampersand
     * goes first so the entities added afterwards are not escaped again.
     */
    private static String escape(String value) {
        return value
                .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F"
                        + "\\uFFFE\\uFFFF]", "")
                .replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private ObservationKmz() { }
}
