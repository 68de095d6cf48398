/*
 * Writes survey records as a KMZ: a zip holding one doc.kml with a shared line and fill style.
 * Each record becomes a placemark carrying its summary rows and notes as ExtendedData and its
 * geometry as a ground-clamped polygon.
 */
package mm.geomap.fieldcollector;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ParcelKmz {
  static void write(OutputStream output, List<SurveyRecord> records, String title)
      throws IOException {
    try (ZipOutputStream zip = new ZipOutputStream(output)) {
      zip.putNextEntry(new ZipEntry("doc.kml"));
      // The writer is never closed itself, since that would close the zip; it is flushed before
      // closeEntry so buffered text lands inside the entry.
      Writer writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>");
      writer.write(xml(title));
      writer.write("</name><Style id=\"parcel\"><LineStyle><color>ff6a5710</color><width>3</width></LineStyle><PolyStyle><color>666a5710</color></PolyStyle></Style>");
      for (SurveyRecord record : records) {
        writer.write("<Placemark><name>" + xml(record.site) + "</name>");
        writer.write("<styleUrl>#parcel</styleUrl><ExtendedData>");
        for (String item : ParcelDetails.summary(record)) {
          // Splits at the first " · " into name and value; rows without it, such as "Price not
          // entered", are dropped.
          int separator = item.indexOf(" · ");
          if (separator >= 0) data(writer, item.substring(0, separator), item.substring(separator + 3));
        }
        if (!record.notes.isEmpty()) data(writer, "Notes", record.notes);
        writer.write("</ExtendedData><Polygon><altitudeMode>clampToGround</altitudeMode>"
            + "<outerBoundaryIs><LinearRing><coordinates>");
        for (SurveyGeometry.Vertex vertex : record.geometry().coordinates()) {
          // Written as x,y,0, matching KML's longitude,latitude,altitude order, with x holding
          // longitude as elsewhere in this code.
          writer.write(Double.toString(vertex.x) + "," + Double.toString(vertex.y) + ",0 ");
        }
        writer.write("</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>");
      }
      writer.write("</Document></kml>");
      writer.flush();
      zip.closeEntry();
    }
  }

  private static void data(Writer writer, String key, String value) throws IOException {
    writer.write("<Data name=\"" + xml(key) + "\"><value>" + xml(value) + "</value></Data>");
  }

  private static String xml(String value) {
    // Removes control characters and U+FFFE/U+FFFF, which XML 1.0 does not allow, then escapes
    // markup; the ampersand goes first so the entities added afterwards are not escaped again.
    return value.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]", "")
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  private ParcelKmz() {}
}
