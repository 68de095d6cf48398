/*
 * Holds one mutable survey entry and converts it to and from JSON. toJson writes the optional
 * parts (mining, plane, status, road inspection, sketch) only when they are set. fromJson reads
 * them back leniently, leaving an unknown enum name as null, but it rejects a non-canonical ID and
 * any photo name that PhotoNames refuses. geometry() gives map code a single shape for the record:
 * the drawn sketch if there is one, else a point built from valid coordinates.
 */
package mm.geomap.fieldcollector;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SurveyRecord {
    /**
     * Each new record gets a random UUID, which fromJson replaces with the stored ID.
     */
    String id = UUID.randomUUID().toString();
    String site = "", category = "", notes = ""; Mining mining; PlaneOrientation.Type planeType; PlaneOrientation plane; JSONObject miningDetails = new JSONObject();
    /**
     * roadSideOverride starts as Auto, the same default that fromJson uses when the key is absent.
     */
    String projectId; int displayColor; String displaySymbol = ""; String roadId, roadName, roadSide, roadSideOverride = "Auto";
    Double roadChainage, roadOffset, damageLength; InspectionStatus inspectionStatus;
    Double latitude, longitude; Float accuracy; JSONObject gnss = new JSONObject(); long fixTime, savedTime; SurveyGeometry sketch;
    final ArrayList<String> photos = new ArrayList<>();

    enum InspectionStatus {
        OPEN("Needs attention", 0xffb52b29), IN_PROGRESS("In progress", 0xffab5800), RESOLVED("Resolved", 0xff14704d);
        final String label; final int color; InspectionStatus(String label, int color) { this.label = label; this.color = color; }
    }

    /**
     * Returns an empty string unless both the road ID and the chainage are set. Chainage is
     * rounded to whole meters and split into kilometers and a zero-padded remainder, so 12345.6
     * becomes 12+346.
     */
    String roadSummary() { return roadId == null || roadChainage == null ? "" : String.format(Locale.US, "Chainage %d+%03d · %s · Offset %.1f m", Math.round(roadChainage) / 1000, Math.round(roadChainage) % 1000, roadSide, roadOffset); }

    /**
     * JSONObject.put drops a null boxed value, such as an unset latitude or road offset, instead
     * of storing it, so fromJson has to test those keys with has or isNull.
     */
    JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject(); j.put("id", id).put("projectId", projectId);
        if (displayColor != 0) j.put("displayColor", displayColor);
        if (!displaySymbol.isEmpty()) j.put("displaySymbol", displaySymbol);
        j.put("site", site).put("category", category).put("notes", notes);
        if (mining != null) j.put("mining", mining.name()).put("miningDetails", miningDetails);
        if (planeType != null) j.put("planeType", planeType.name());
        if (plane != null) j.put("plane", plane.toJson());
        if (inspectionStatus != null) j.put("inspectionStatus", inspectionStatus.name());
        if (roadId != null) j.put("roadInspection", new JSONObject().put("id", roadId).put("name", roadName).put("side", roadSide).put("sideOverride", roadSideOverride).put("chainage", roadChainage).put("offset", roadOffset).put("damageLength", damageLength));
        j.put("latitude", latitude).put("longitude", longitude).put("accuracy", accuracy).put("external_gnss", gnss).put("fixTime", fixTime).put("savedTime", savedTime);
        if (sketch != null) j.put("sketchType", sketch.type.name()).put("vertices", sketch.toJson());
        j.put("photos", new JSONArray(photos));
        return j;
    }

    static SurveyRecord fromJson(JSONObject j) throws JSONException {
        SurveyRecord r = new SurveyRecord();
        // The ID must equal its own canonical UUID form, so an upper-case or otherwise reformatted
        // ID is rejected even when it parses.
        r.id = j.getString("id"); if (!r.id.equals(UUID.fromString(r.id).toString())) throw new JSONException("Invalid survey ID");
        r.projectId = j.optString("projectId", null); r.displayColor = j.optInt("displayColor", 0); r.displaySymbol = j.optString("displaySymbol", "");
        r.site = j.getString("site"); r.category = j.getString("category"); r.notes = j.getString("notes");
        // A missing or unknown mining name leaves mining null, and the status and plane type below
        // follow the same pattern.
        for (Mining m : Mining.values()) if (m.name().equals(j.optString("mining"))) r.mining = m;
        JSONObject md = j.optJSONObject("miningDetails"); if (md != null) r.miningDetails = md;
        String status = j.optString("inspectionStatus", "");
        for (InspectionStatus s : InspectionStatus.values()) if (s.name().equals(status)) r.inspectionStatus = s;
        String plane = j.optString("planeType");
        for (PlaneOrientation.Type t : PlaneOrientation.Type.values()) if (t.name().equals(plane)) r.planeType = t;
        // The plane is read only when its type was recognised, so a plane stored without a known
        // type is dropped.
        JSONObject pl = j.optJSONObject("plane"); if (r.planeType != null && pl != null) r.plane = PlaneOrientation.read(pl);
        JSONObject road = j.optJSONObject("roadInspection");
        // isNull is true both for an absent key and for JSON null, so each of these numbers comes
        // back as null in either case.
        if (road != null) { r.roadId = road.optString("id", null); r.roadName = road.optString("name", ""); r.roadSide = road.optString("side", "Unspecified"); r.roadSideOverride = road.optString("sideOverride", "Auto"); r.roadChainage = road.isNull("chainage") ? null : road.getDouble("chainage"); r.roadOffset = road.isNull("offset") ? null : road.getDouble("offset"); r.damageLength = road.isNull("damageLength") ? null : road.getDouble("damageLength"); }
        r.latitude = j.has("latitude") ? j.getDouble("latitude") : null; r.longitude = j.has("longitude") ? j.getDouble("longitude") : null;
        r.accuracy = j.has("accuracy") ? (float) j.getDouble("accuracy") : null;
        // Without an external_gnss object the record keeps its empty default, while fixTime and
        // savedTime are required and throw when missing.
        if (j.optJSONObject("external_gnss") != null) r.gnss = j.getJSONObject("external_gnss"); r.fixTime = j.getLong("fixTime"); r.savedTime = j.getLong("savedTime");
        if (j.has("sketchType")) r.sketch = SurveyGeometry.fromJson(SurveyGeometry.Type.valueOf(j.getString("sketchType")), j.getJSONArray("vertices"));
        JSONArray p = j.getJSONArray("photos");
        // A single invalid photo name fails the whole record instead of being skipped.
        for (int i = 0; i < p.length(); i++) { String name = p.getString(i); if (!PhotoNames.isValid(name)) throw new JSONException("Invalid photo filename"); r.photos.add(name); }
        return r;
    }

    /**
     * When coordinates are missing or out of range, the fallback is a POINT with no vertex.
     * Vertices take longitude first, as x.
     */
    SurveyGeometry geometry() { if (sketch != null) return sketch; SurveyGeometry g = new SurveyGeometry(SurveyGeometry.Type.POINT); if (hasCoordinates()) g.append(new SurveyGeometry.Vertex(longitude, latitude)); return g; }
    boolean hasCoordinates() { return latitude != null && longitude != null && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180; }
}
