/*
 * Saves and loads a list of vector layers as one JSON array of name, visibility and GeoJSON data
 * objects in a single app-private file. AtomicFile makes a save either fully replace the previous
 * contents or leave them intact, and load reads back the same fields.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeLayers {
    static List<VisualizerLayer> load(Context context) throws Exception {
        AtomicFile file = file(context);
        List<VisualizerLayer> layers = new ArrayList<>();
        // A missing file is not an error and yields an empty list.
        if (!file.getBaseFile().exists()) return layers;
        JSONArray stored = new JSONArray(new String(file.readFully(), StandardCharsets.UTF_8));
        for (int index = 0; index < stored.length(); index++) {
            JSONObject entry = stored.getJSONObject(index);
            VisualizerLayer layer = new VisualizerLayer(new GeoJsonLayer(
                    entry.getJSONObject("data")), entry.getString("name"));
            // Entries without a visible flag load as visible.
            layer.visible = entry.optBoolean("visible", true);
            layers.add(layer);
        }
        return layers;
    }

    static void save(Context context, List<VisualizerLayer> layers) throws Exception {
        JSONArray stored = new JSONArray();
        for (VisualizerLayer layer : layers) {
            stored.put(new JSONObject().put("name", layer.name)
                    .put("visible", layer.visible).put("data", layer.data.source));
        }
        AtomicFile file = file(context);
        FileOutputStream output = file.startWrite();
        try {
            output.write(stored.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception e) {
            file.failWrite(output);
            throw e;
        }
    }

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "home-vector-layers.json"));
    }
}
