/*
 * Holds a per-pixel class raster and the style that turns it into an image and a legend: one byte
 * code per pixel, plus a label, colour, visibility and attribute map for each code. The
 * constructor counts which codes occur in valid pixels, and those listed codes drive pixels(),
 * legend() and style(). style() and restore() round-trip the state as JSON, and draft() uses that
 * pair to make an editable copy. importAttributes() merges labels and attributes from a DBF table
 * into the same per-code arrays.
 */
package mm.geomap.fieldcollector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Classification state layered on top of a raster (values, palette, and attributes). */
final class RasterClasses {
/**
 * Pixel codes are read unsigned (0–255) and used directly as indexes into every per-class array
 * below.
 */
final byte[] values;
final BitSet valid;
final int width, height;
/**
 * Indexed by class code; the palette passed to the constructor fixes the length of this array and
 * the four below.
 */
final int[] colors;
final String[] labels;
/**
 * listed marks codes that occur in a valid pixel or were brought in by restore or
 * importAttributes; only listed codes reach style() and legend().
 */
final boolean[] visible, listed;
final int[] previewCounts;
String styleKey;
volatile int revision;
final Map<Integer, Map<String, String>> attributes = new TreeMap<>();
boolean legend = true;

/**
 * The palette must have an entry for every code in a valid pixel, or the counting loop below goes
 * out of bounds; values and valid are kept by reference, while the palette is cloned.
 */
RasterClasses(byte[] values, BitSet valid, int width, int height, int[] palette) {
	this.values = values;
	this.valid = valid;
	this.width = width;
	this.height = height;
	colors = palette.clone();
	labels = new String[palette.length];
	visible = new boolean[palette.length];
	listed = new boolean[palette.length];
	previewCounts = new int[palette.length];
	for (int i = 0; i < palette.length; i++) {
		labels[i] = "Value " + i;
		visible[i] = true;
	}
	for (int i = valid.nextSetBit(0); i >= 0; i = valid.nextSetBit(i + 1)) {
		int value = values[i] & 255;
		previewCounts[value]++;
		listed[value] = true;
	}
}

/**
 * The copy shares the pixel arrays but gets its own palette, and it takes labels, visibility,
 * attributes and the legend flag by serialising and re-reading the style; styleKey and revision
 * are not carried over.
 */
RasterClasses draft() throws Exception {
	RasterClasses copy = new RasterClasses(values, valid, width, height, colors);
	copy.restore(style());
	return copy;
}

int[] pixels() {
	return pixels(colors, visible);
}

/**
 * Returns one ARGB int per pixel with alpha forced opaque; invalid pixels and hidden classes stay
 * 0, which is fully transparent.
 */
int[] pixels(int[] colors, boolean[] visible) {
	int[] out = new int[values.length];
	for (int i = valid.nextSetBit(0); i >= 0; i = valid.nextSetBit(i + 1)) {
		int value = values[i] & 255;
		if (visible[value]) out[i] = 0xff000000 | colors[value];
	}
	return out;
}

LinkedHashMap<String, Integer> legend() {
	LinkedHashMap<String, Integer> out = new LinkedHashMap<>();
	if (!legend) return out;
	for (int i = 0; i < labels.length; i++)
		if (listed[i] && visible[i]) out.put(labels[i] + " [" + i + "]", 0xff000000 | colors[i]);
	return out;
}

/**
 * Only codes that are inside the palette and already listed are renamed, recoloured and shown; for
 * example, if no pixel holds 10, the water entry is skipped.
 */
void forestPreset() {
	int[] values = { 1, 2, 4, 5, 10 };
	int[] colors = { -15443406, -10113707, -4929159, -2574459, -13530929 };
	String[] labels = { "Closed Forest", "Open Forest", "Otherwooded Land", "Other Land", "Water" };
	for (int i = 0; i < 5; i++)
		if (values[i] < this.colors.length && listed[values[i]]) {
			this.labels[values[i]] = labels[i];
			this.colors[values[i]] = colors[i];
			visible[values[i]] = true;
		}
}

String style() throws Exception {
	JSONArray array = new JSONArray();
	// Unlisted codes are left out, so restoring this string affects only the classes that were
	// present.
	for (int i = 0; i < labels.length; i++) if (listed[i]) {
		JSONObject custom = new JSONObject();
		Map<String, String> attrs = attributes.get(i);
		if (attrs != null) for (Map.Entry<String, String> entry : attrs.entrySet()) custom.put(entry.getKey(), entry.getValue());
		array.put(new JSONObject().put("value", i).put("label", labels[i]).put("color", colors[i]).put("visible", visible[i]).put("attributes", custom));
	}
	return new JSONObject().put("version", 1).put("legend", legend).put("classes", array).toString();
}

void restore(String style) throws Exception {
	JSONObject root = new JSONObject(style);
	FieldSurveyStore.require(root.optInt("version") == 1, "Unsupported raster style.");
	JSONArray array = root.getJSONArray("classes");
	FieldSurveyStore.require(array.length() <= 256, "Too many raster classes.");
	// Changes are staged in clones and copied back only after the whole array has parsed, so a
	// JSON exception part-way through leaves the current style as it was.
	String[] nextLabels = labels.clone();
	int[] nextColors = colors.clone();
	boolean[] nextVisible = visible.clone(), nextListed = listed.clone();
	Map<Integer, Map<String, String>> nextAttributes = new TreeMap<>();
	Set<Integer> seen = new HashSet<>();
	for (int i = 0; i < array.length(); i++) {
		JSONObject object = array.getJSONObject(i);
		int value = object.getInt("value");
		// seen.add returns false on a second occurrence, which rejects repeated codes in one
		// style.
		FieldSurveyStore.require(value >= 0 && value < labels.length && seen.add(value), "Invalid or repeated class code.");
		String label = object.getString("label").trim();
		FieldSurveyStore.require(!label.isEmpty() && label.length() <= 150, "Class label must contain 1–150 characters.");
		nextLabels[value] = label;
		// Alpha is forced opaque whatever the stored colour holds.
		nextColors[value] = object.getInt("color") | 0xff000000;
		nextVisible[value] = object.optBoolean("visible", true);
		nextListed[value] = true;
		JSONObject custom = object.optJSONObject("attributes");
		Map<String, String> exported = new LinkedHashMap<>();
		if (custom != null) for (Iterator<String> keys = custom.keys(); keys.hasNext();) {
			String key = keys.next();
			exported.put(key, custom.optString(key));
		}
		// Codes missing from the style keep their label, colour and visibility, but the attribute
		// map is replaced as a whole, so their attributes are dropped.
		if (!exported.isEmpty()) nextAttributes.put(value, exported);
	}
	System.arraycopy(nextLabels, 0, labels, 0, nextLabels.length);
	System.arraycopy(nextColors, 0, colors, 0, nextColors.length);
	System.arraycopy(nextVisible, 0, visible, 0, nextVisible.length);
	System.arraycopy(nextListed, 0, listed, 0, nextListed.length);
	attributes.clear();
	attributes.putAll(nextAttributes);
	legend = root.optBoolean("legend", true);
}

void importAttributes(byte[] data) throws Exception {
	FieldSurveyStore.require(data.length >= 33 && data.length <= 2_000_000, "Choose a DBF attribute table up to 2 MB.");
	ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	// DBF header fields are little-endian: record count at byte 4, header length at byte 8 and
	// record length at byte 10.
	long rows = Integer.toUnsignedLong(buffer.getInt(4));
	int headerLength = Short.toUnsignedInt(buffer.getShort(8));
	int recordLength = Short.toUnsignedInt(buffer.getShort(10));
	// rows is a long, so the size product cannot overflow int arithmetic.
	FieldSurveyStore.require(rows <= 10_000 && headerLength >= 33 && headerLength <= data.length &&
		recordLength > 1 && recordLength * rows <= data.length - headerLength, "Invalid DBF table.");
	List<String> fieldNames = new ArrayList<>();
	List<Integer> fieldLengths = new ArrayList<>();
	// Starts at 1 for the deletion-flag byte at the front of each record; for example, fields of
	// width 10 and 50 need a record length of 61.
	int expected = 1;
	// Field descriptors are 32 bytes each from offset 32; the last header byte is excluded, so the
	// loop stops at the header terminator.
	for (int offset = 32; offset < headerLength - 1;) {
		FieldSurveyStore.require(offset + 32 <= headerLength && fieldNames.size() < 64, "Invalid DBF columns.");
		int end = offset;
		while (end < offset + 11 && data[end] != 0) end++;
		String name = new String(data, offset, end - offset, StandardCharsets.US_ASCII).trim();
		// The field width is taken from byte 16 of the descriptor.
		int length = data[offset + 16] & 255;
		FieldSurveyStore.require(!name.isEmpty() && !fieldNames.contains(name) && length > 0, "Invalid DBF field.");
		fieldNames.add(name);
		fieldLengths.add(length);
		expected += length;
		offset += 32;
	}
	FieldSurveyStore.require(expected == recordLength, "Invalid DBF record width.");
	int valueColumn = -1, nameColumn = -1;
	for (int column = 0; column < fieldNames.size(); column++) {
		// Names are matched case-insensitively; if several label-style columns exist, the last one
		// wins.
		String lowerCaseName = fieldNames.get(column).toLowerCase(Locale.ROOT);
		if (lowerCaseName.equals("value")) valueColumn = column;
		if (lowerCaseName.equals("class_name") || lowerCaseName.equals("classname") || lowerCaseName.equals("label"))
			nameColumn = column;
	}
	FieldSurveyStore.require(valueColumn >= 0 && nameColumn >= 0, "DBF needs Value and Class_Name (or Label) columns.");
	Map<Integer, Map<String, String>> imported = new TreeMap<>();
	Map<Integer, String> importedLabels = new TreeMap<>();
	for (int row = 0; row < rows; row++) {
		int offset = headerLength + row * recordLength;
		// Records flagged with '*' are deleted.
		if (data[offset] == (byte) '*') continue;
		offset++;
		Map<String, String> exported = new LinkedHashMap<>();
		List<String> values = new ArrayList<>();
		for (int column = 0; column < fieldNames.size(); column++) {
			String value = new String(data, offset, fieldLengths.get(column), StandardCharsets.UTF_8).trim();
			offset += fieldLengths.get(column);
			values.add(value);
			exported.put(fieldNames.get(column), value);
		}
		// Non-numeric text throws NumberFormatException; "3.0" is accepted as code 3, while "3.5"
		// fails the integral check below.
		double codeValue = Double.parseDouble(values.get(valueColumn));
		int code = (int) codeValue;
		String label = values.get(nameColumn);
		FieldSurveyStore.require(codeValue == code && code >= 0 && code < labels.length &&
			!imported.containsKey(code), "Unsupported or repeated class code.");
		FieldSurveyStore.require(!label.isEmpty() && label.length() <= 150, "Invalid class label.");
		imported.put(code, exported);
		importedLabels.put(code, label);
	}
	FieldSurveyStore.require(!imported.isEmpty(), "No class records in DBF.");
	// Merged only after every row has passed its checks: imported codes become listed even if no
	// pixel holds them, and codes absent from the table keep their existing attributes.
	for (int code : imported.keySet()) {
		attributes.put(code, imported.get(code));
		labels[code] = importedLabels.get(code);
		listed[code] = true;
	}
}
}
