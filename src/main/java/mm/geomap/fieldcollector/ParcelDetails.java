/*
 * Validates and formats the land-parcel fields stored in a record's miningDetails under the label
 * strings below. validate rejects non-positive or unparsable numbers and any price type other than
 * Asking or Sold. summary builds display rows of the form "label · value", which ParcelKmz splits
 * back into name and value.
 */
package mm.geomap.fieldcollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ParcelDetails {
  private static final double SQUARE_METERS_PER_SQUARE_FOOT = 0.09290304;

  static final String PRICE = "Price (MMK)";
  static final String PRICE_TYPE = "Price type (Asking or Sold)";
  static final String DEED_AREA = "Document area (sq ft)";
  static final String FRONTAGE = "Road frontage (ft)";
  static final String ACCESS = "Road access";
  static final String CONTACT = "Contact phone";
  static final String DATE = "Date (YYYY-MM-DD)";

  /**
   * Numeric fields may be left empty, but the price type is always required, case-insensitively.
   */
  static void validate(SurveyRecord record) {
    positiveNumber(record, PRICE);
    positiveNumber(record, DEED_AREA);
    positiveNumber(record, FRONTAGE);
    String type = record.miningDetails.optString(PRICE_TYPE);
    if (!type.equalsIgnoreCase("Asking") && !type.equalsIgnoreCase("Sold")) {
      throw new IllegalArgumentException("Enter Asking or Sold for price type.");
    }
  }

  /**
   * Returns NaN for an empty field so callers can skip it; any non-empty text that does not parse
   * to a value above zero throws.
   */
  private static double positiveNumber(SurveyRecord record, String key) {
    String text = record.miningDetails.optString(key);
    if (text.isEmpty()) return Double.NaN;
    try {
      double value = MyanmarDatum.parseNumber(text);
      if (value > 0) return value;
    } catch (IllegalArgumentException ignored) {
    }
    throw new IllegalArgumentException("Enter a positive number for " + key + ".");
  }

  static List<String> summary(SurveyRecord record) {
    List<String> result = new ArrayList<>();
    // Converts the polygon area from square meters to square feet: 100 m² gives 1,076.4 sq ft.
    double mappedArea = record.geometry().areaSquareMeters() / SQUARE_METERS_PER_SQUARE_FOOT;
    result.add(String.format(Locale.US, "Mapped area · %,.1f sq ft", mappedArea));
    addNumber(result, record, DEED_AREA, "Document area", "sq ft");
    // This throws on invalid input, so summary expects a record that has passed validate.
    double price = positiveNumber(record, PRICE);
    if (Double.isFinite(price)) {
      String type = record.miningDetails.optString(PRICE_TYPE);
      // Any type other than Sold is shown as Asking.
      result.add(String.format(Locale.US, "%s price · MMK %,.0f",
          type.equalsIgnoreCase("Sold") ? "Sold" : "Asking", price));
      if (mappedArea > 0) {
        // Example: MMK 50,000,000 over 1,076.4 mapped sq ft gives MMK 46,451.52 per sq ft.
        result.add(String.format(Locale.US, "MMK %,.2f / mapped sq ft", price / mappedArea));
      }
    } else result.add("Price not entered");
    // Added even when the date is empty.
    result.add("Date · " + record.miningDetails.optString(DATE));
    addNumber(result, record, FRONTAGE, "Road frontage", "ft");
    String access = record.miningDetails.optString(ACCESS);
    if (!access.isEmpty()) result.add("Road access · " + access);
    String contact = record.miningDetails.optString(CONTACT);
    if (!contact.isEmpty()) result.add("Contact phone · " + contact);
    return result;
  }

  private static void addNumber(List<String> rows, SurveyRecord record, String key, String label,
      String unit) {
    double value = positiveNumber(record, key);
    if (Double.isFinite(value)) {
      rows.add(String.format(Locale.US, "%s · %,.1f %s", label, value, unit));
    }
  }

  private ParcelDetails() {}
}
