package mm.geomap.fieldcollector;

/** One drawable GIS layer shown by the Map Visualizer. */
final class VisualizerLayer {
    /** Null for a raster layer. */
    final GeoJsonLayer data;
    /** Null for a GeoJSON layer. */
    final GeoReference.Preview raster;
    final String name;
    /**
     * A layer is drawn only while visible and its opacity is above 0.
     */
    boolean visible = true;
    float opacity = 1f;

    VisualizerLayer(GeoJsonLayer data, String name) {
        this(data, null, name);
    }

    /**
     * Pass null data for a raster layer. The inset reads raster whenever data is null.
     */
    VisualizerLayer(GeoJsonLayer data, GeoReference.Preview raster, String name) {
        this.data = data;
        this.raster = raster;
        this.name = name;
    }

    /** True when the layer is visible and not fully transparent. */
    boolean isDrawn() { return visible && opacity > 0f; }
}
