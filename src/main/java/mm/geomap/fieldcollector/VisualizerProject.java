/*
 * Saves and restores map projects made of vector and raster layers as a folder holding
 * project.json and copies of the raster files. snapshot turns the live layers and viewport into a
 * JSON manifest in which rasters still point at their own files. save copies those files into a
 * new randomly named project folder and rewrites each raster reference to a local file name. read
 * loads a manifest from disk, and load rebuilds layers from it, resolving raster names against the
 * manifest's folder.
 */
package mm.geomap.fieldcollector;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VisualizerProject {
    /**
     * Vector layers embed their GeoJSON source and saved style under "geojson" and "style". A
     * layer without data is treated as a raster and must have a source file, because save needs a
     * path to copy; otherwise the whole snapshot fails.
     */
    static JSONObject snapshot(List<VisualizerLayer> layers, ObservationMap.Viewport viewport, String name, String basemap)
            throws Exception {
        JSONObject result = new JSONObject().put("version", 1).put("name", name).put("basemap", basemap)
                .put("x", viewport.x).put("y", viewport.y).put("zoom", viewport.zoom);
        JSONArray out = new JSONArray();
        for (VisualizerLayer layer : layers) {
            JSONObject item = new JSONObject().put("name", layer.name).put("visible", layer.visible)
                    .put("opacity", layer.opacity);
            if (layer.data != null) {
                item.put("geojson", layer.data.source).put("style", layer.data.savedStyle());
            } else {
                if (layer.raster.sourceFile == null)
                    throw new JSONException("Reimport raster before saving this project.");
                // The absolute path only lasts until save, which replaces this key with a file
                // name inside the project folder.
                item.put("source", layer.raster.sourceFile.getAbsolutePath());
                // Rasters without classes store no style, so load keeps the preview bitmap exactly
                // as read from the file.
                if (layer.raster.classes != null) item.put("rasterStyle", layer.raster.classes.style());
            }
            out.put(item);
        }
        return result.put("layers", out);
    }

    static void save(File folder, JSONObject manifest) throws Exception {
        // This uses the same 16,000,000-byte limit that read applies to a manifest file.
        if (manifest.toString().getBytes("UTF-8").length > 16_000_000)
            throw new IOException("Map project metadata exceeds 16 MB. Use fewer vector layers.");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create project folder.");
        // A fresh random name gives each save its own folder rather than reusing an existing
        // project folder.
        File project = new File(folder, UUID.randomUUID().toString());
        if (!project.mkdir()) throw new IOException("Cannot create project.");
        try {
            JSONArray layers = manifest.getJSONArray("layers");
            for (int i = 0; i < layers.length(); ++i) {
                JSONObject layer = layers.getJSONObject(i);
                // Only raster entries carry "source"; vector entries are already complete.
                if (!layer.has("source")) continue;
                File source = new File(layer.getString("source"));
                // Files are named by layer index, so the third layer becomes raster-2.tif, which
                // is the form load's raster-[0-7] pattern accepts.
                String file = "raster-" + i + ".tif";
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = new FileOutputStream(new File(project, file))) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                }
                // This edits the caller's manifest object in place, so after the copy its raster
                // entries hold "file" instead of "source".
                layer.remove("source");
                layer.put("file", file);
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(project, "project.json")), "UTF-8")) {
                writer.write(manifest.toString());
            }
        } catch (Throwable error) {
            File[] files = project.listFiles();
            if (files != null) for (File file : files) file.delete();
            project.delete();
            throw error;
        }
    }

    static JSONObject read(File file) throws Exception {
        // The file length is checked before reading, so an oversized file is rejected without
        // being buffered.
        if (file.length() > 16_000_000) throw new IOException("Project manifest too large.");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /**
     * manifestFile is needed because the raster copies sit beside it in the same folder.
     */
    static List<VisualizerLayer> load(File manifestFile, JSONObject manifest) throws Exception {
        JSONArray array = manifest.getJSONArray("layers");
        // The cap of eight layers matches the raster names the check below allows, raster-0 to
        // raster-7.
        if (array.length() > 8) throw new IOException("Too many layers.");
        List<VisualizerLayer> layers = new ArrayList<>();
        int vertices = 0;
        for (int i = 0; i < array.length(); ++i) {
            JSONObject source = array.getJSONObject(i);
            VisualizerLayer layer;
            if (source.has("geojson")) {
                GeoJsonLayer data = new GeoJsonLayer(source.getJSONObject("geojson"));
                // The vertex total is cumulative, so the 350,000 cap covers all vector layers
                // together. For example, three layers of 150,000 vertices fail on the third layer,
                // before its style is restored.
                vertices += data.vertexCount();
                if (vertices > 350_000) throw new IOException("Too many project coordinates.");
                data.restoreStyle(source.getJSONObject("style"));
                layer = new VisualizerLayer(data, source.getString("name"));
            } else {
                String fileName = source.getString("file");
                // Only the names save writes pass this check, so the raster is always resolved
                // directly inside the manifest's folder.
                if (!fileName.matches("raster-[0-7]\\.tif")) throw new IOException("Invalid raster reference.");
                File raster = new File(manifestFile.getParentFile(), fileName);
                GeoReference.Preview preview = ImportedGeoTiff.read(raster);
                // Pointing sourceFile at the copy lets a later snapshot and save of this project
                // find the raster again.
                preview.sourceFile = raster;
                if (preview.classes != null) {
                    preview.original = new OriginalRasterSource(raster);
                    if (source.has("rasterStyle")) {
                        preview.classes.restore(source.getString("rasterStyle"));
                        // After the stored class style is restored, the bitmap is rebuilt from the
                        // class pixels and replaces the preview read from the file.
                        preview.bitmap = Bitmap.createBitmap(preview.classes.pixels(), preview.classes.width,
                                preview.classes.height, Bitmap.Config.ARGB_8888);
                    }
                }
                layer = new VisualizerLayer(null, preview, source.getString("name"));
            }
            layer.visible = source.optBoolean("visible", true);
            // Missing values default to visible and fully opaque. Opacity is clamped to 0..1, so
            // 1.7 becomes 1.
            layer.opacity = (float) Math.max(0, Math.min(1, source.optDouble("opacity", 1)));
            layers.add(layer);
        }
        return layers;
    }
}
