/*
 * Draws an interactive Android map from stacked layers and turns touches into pans, stepped zooms,
 * vertex taps, land-cover identification and feature picks. The layers are an offline basemap,
 * online or imported raster tiles, land cover tiles, a raster overlay, GeoJSON and raster layers,
 * survey geometries, labels and the device location. The view keeps its position as world-pixel
 * coordinates at an integer zoom; tileScale converts world pixels to screen pixels. Raster tiles
 * are fetched on a shared pool of three threads and posted back to the main thread into a cache
 * shared by all instances. The queued and failed key sets throttle and suppress requests, and
 * every setter ends by invalidating so onDraw repaints from the current state.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.net.http.HttpResponseCache;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;

final class ObservationMap extends View {
    private static final String NASA_WMTS = "https://gibs.earthdata.nasa.gov/wmts/epsg3857/";
    private static final String NASA = NASA_WMTS + "best/";
    /**
     * Edge length of one tile in world pixels; span, tile indices and the raster tile grid are all
     * computed in multiples of it.
     */
    private static final int SIZE = 256;
    private static final String BASE_URL = "https://tile.openstreetmap.org/";
    /**
     * Sent as the User-Agent header on every tile connection opened in requestTile, whatever the
     * source.
     */
    private static final String USER_AGENT =
            "MyayTaingGIS/0.53.0 (mm.geomap.fieldcollector.field)";

    /**
     * Selectable background sources. title appears in the "Loading …" status text, and the
     * predicates below choose which drawing and request path onDraw and requestTile take.
     */
    enum Basemap {
        STREETS("OpenStreetMap · Streets"),
        ATLAS("Offline world atlas"),
        MYANMAR("Offline Myanmar"),
        IMPORTED("Imported MBTiles"),
        SATELLITE("Satellite · NASA"),
        TOPOGRAPHIC("OpenTopoMap · Terrain"),
        VIIRS("Satellite · Recent NASA VIIRS"),
        LANDSAT_WELD("Satellite · Landsat WELD v3"),
        MODIS_TERRA("Satellite · NASA Terra MODIS"),
        SENTINEL_CLOUDLESS("Satellite · Sentinel-2 Cloudless (2016–17)"),
        ESRI_IMAGERY("Satellite · Esri World Imagery"),
        CUSTOM_XYZ("Custom XYZ"),
        GEOTIFF("Imported GeoTIFF");

        final String title;

        Basemap(String title) {
            this.title = title;
        }

        /**
         * True for STREETS, TOPOGRAPHIC, CUSTOM_XYZ and the six satellite entries. ATLAS, MYANMAR,
         * IMPORTED and GEOTIFF return false, so onDraw never sends them through the online tile
         * path.
         */
        boolean isOnline() {
            return this == STREETS || this == TOPOGRAPHIC || this == CUSTOM_XYZ || isSatellite();
        }

        boolean isSatellite() {
            return this == SATELLITE || this == VIIRS || this == LANDSAT_WELD
                    || this == MODIS_TERRA || this == SENTINEL_CLOUDLESS
                    || this == ESRI_IMAGERY;
        }

        /**
         * These two sources take their URL from the XyzTiles object and their deepest level from
         * xyzTiles.maxZoom. When no XyzTiles is set, requestTile returns without requesting
         * anything.
         */
        boolean usesXyzSource() {
            return this == ESRI_IMAGERY || this == CUSTOM_XYZ;
        }

        /** Deepest zoom level requested from the source; closer views enlarge these tiles. */
        int sourceZoom(int view) {
            // Example: TOPOGRAPHIC viewed at zoom 18 returns 17. drawRasterTiles then uses level
            // min(18, 17) = 17, and each tile covers 256 << 1 = 512 world pixels, so one source
            // tile is stretched over a 2×2 tile area. Unlisted sources follow the view zoom.
            switch (this) {
                case SATELLITE: return 12;
                case LANDSAT_WELD: return 12;
                case TOPOGRAPHIC: return 17;
                case VIIRS: case MODIS_TERRA: return 9;
                case SENTINEL_CLOUDLESS: return 14;
                default: return view;
            }
        }
    }

    /**
     * Cache entry. expiresAt is in epoch milliseconds. Tiles read from an imported archive use
     * Long.MAX_VALUE and so are never refetched; network tiles get an expiry between 5 seconds and
     * their TTL.
     */
    private static final class Tile {
        final Bitmap bitmap;
        final long expiresAt;

        Tile(Bitmap bitmap, long expiresAt) {
            this.bitmap = bitmap;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Static, so every map view shares it. Entries are weighed by bitmap allocation bytes against
     * a 20 MiB budget. Keys start with a per-source prefix, which keeps basemaps, imported
     * archives and land cover layers from colliding.
     */
    private static final LruCache<String, Tile> TILES =
            new LruCache<String, Tile>(20 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Tile value) {
                    return value.bitmap.getAllocationByteCount();
                }
            };
    /**
     * Three shared worker threads. The constructor also uses them to prepare the offline basemaps,
     * so that work queues behind tile downloads.
     */
    private static final ExecutorService NETWORK = Executors.newFixedThreadPool(3);

    /**
     * geometries and mapRecords are parallel lists: index i of one belongs to index i of the
     * other. Only records with at least one vertex are added. onDraw and identifyFeature index
     * both lists with the same counter.
     */
    private final List<SurveyGeometry> geometries = new ArrayList<>();
    private final List<SurveyRecord> mapRecords = new ArrayList<>();
    /**
     * Keys with a request in flight. requestTile caps this at 12, and the main-thread callback
     * removes each key. Both run on the main thread, so the plain HashSet is not shared across
     * threads.
     */
    private final Set<String> queued = new HashSet<>();
    /**
     * Tile keys that failed while still on screen, so they are not requested again, plus the
     * "cache-unavailable" marker written by the constructor. Retry paths clear every entry except
     * that marker.
     */
    private final Set<String> failed = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float density;
    private final float touchSlop;
    /**
     * Keys the last frame wanted. It is volatile because worker threads read it to skip tiles that
     * have scrolled away. Each frame replaces it with a new set and never mutates it in place.
     */
    private volatile Set<String> visible = Collections.emptySet();
    /**
     * Kept within 2..19 by changeZoom. setViewport and fitPoints assign it directly.
     */
    private int zoom = 16;
    /**
     * View centre in world pixels at the current zoom. Screen x is width/2 + (worldX - centerX) *
     * tileScale(). After a pan, centerX is wrapped into ±half a world width.
     */
    private double centerX;
    private double centerY;
    /**
     * Last pointer position. Pan deltas are measured from it, and ACTION_POINTER_UP re-anchors it
     * to the finger that stays down.
     */
    private float lastX;
    private float lastY;
    private boolean gestureMoved;
    private final ScaleGestureDetector pinch;

    /**
     * UTC date two days before construction. It is fixed for the life of the view and becomes part
     * of both the VIIRS tile URL and the cache key prefix.
     */
    private final String viirsDate = LocalDate.now(ZoneOffset.UTC).minusDays(2).toString();
    private Basemap basemap = Basemap.STREETS;
    private RasterBasemap imported;
    private XyzTiles xyzTiles;
    /**
     * Limits the tile-error toast to one per XyzTiles source. setXyzTiles resets it only when a
     * different source object is passed.
     */
    private boolean xyzTileErrorShown;
    // --- Land Cover layer, drawn between basemap and tracks ---
    private LandCover landCover;
    /**
     * Land cover keys wanted by the last frame. It is volatile for the same reason as visible, and
     * the land cover requests on worker threads check it.
     */
    private volatile Set<String> visibleLandCover = Collections.emptySet();
    /**
     * Fraction from 0 to 1; drawRasterTiles converts it to the alpha of landCoverPaint each frame.
     */
    private float landCoverOpacity = 0.65f;
    private final android.graphics.Paint landCoverPaint = new android.graphics.Paint();
    /**
     * While true, each new location fix recentres the map. Panning, pinching, tapping, setViewport
     * and replacePlotPoints turn it off; followCurrentLocation turns it back on.
     */
    private boolean followLocation = true;
    /**
     * Product of the pinch scale factors since the last zoom step.
     */
    private float pinchScale = 1f;
    private Consumer<SurveyGeometry.Vertex> tap;
    private Consumer<SurveyRecord> featureTap;
    private SurveyGeometry sketch;
    private final List<SurveyGeometry.Vertex> weatherLocations = new ArrayList<>();
    private final List<String> weatherLabels = new ArrayList<>();
    /**
     * Recorded GPS track segments. They are drawn above the analysis features and included by
     * fitPoints.
     */
    private List<SurveyGeometry> recordedTrack = Collections.emptyList();

    // Swipe-compare divider, 0..1 across the map; only the chosen layer is
    // clipped to it. Null = no clipping.
    VisualizerLayer swipeLayer;
    /**
     * Share of the view width, from the left, in which swipeLayer stays visible; onDraw clips only
     * that layer to it.
     */
    float swipeFraction = 0.5f;
    private List<VisualizerLayer> geoJsonLayers = Collections.emptyList();
    /**
     * Site plan mode colours features by SitePlanLayout, hides symbols, plane markers and photo
     * badges, and adds boundary edge labels. Nothing in this class sets it back to false.
     */
    private boolean sitePlan;
    private SurveyRecord sitePlanBoundary;
    private boolean sitePlanDimensions = true;

    private Bitmap rasterOverlay;
    /**
     * Overlay bounds. Drawing multiplies them by 1 << zoom and compares the result with the
     * world-pixel top and centerX.
     */
    private double rasterWest, rasterNorth, rasterEast, rasterSouth;
    private final android.graphics.Paint rasterPaint =
            new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
    // Side-by-side divider position 0..1 (negative = off); only the area left
    // of the divider shows the raster. Lets the user compare before/after.
    private float rasterReveal = -1f;
    // UTM grid drawn above the raster overlay (null = off).
    private UtmGridOverlay utmGrid;

    // Extra outlines drawn in the pan/zoom canvas with the other vector features.
    private List<SurveyGeometry> previewGrid = Collections.emptyList();


    private GeoReference.Preview geoTiffBasemap;

    // Analysis reference feature + optional buffer outline; both are included
    // when fitting the view.
    private SurveyGeometry analysisReference;
    private SurveyGeometry pointBuffer;
    private SurveyGeometry navigationLine;
    private double analysisRadius;

    /**
     * Keeps only records with at least one vertex, in both parallel lists, so indices stay
     * aligned. It installs a 32 MiB process-wide HTTP response cache only if none exists; if
     * installing fails, the "cache-unavailable" marker later stops plain online basemap requests.
     * fitPoints does not use the view size, so it already works here before layout.
     */
    ObservationMap(Context context, List<SurveyRecord> records) {
        super(context);
        for (SurveyRecord record : records) {
            SurveyGeometry geometry = record.geometry();
            if (!geometry.vertices.isEmpty()) {
                geometries.add(geometry);
                mapRecords.add(record);
            }
        }
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        if (HttpResponseCache.getInstalled() == null) {
            try {
                HttpResponseCache.install(
                        new File(context.getCacheDir(), "osm-tiles"), 32L * 1024 * 1024);
            } catch (IOException exception) {
                failed.add("cache-unavailable");
            }
        }
        fitPoints();
        // Offline basemaps are prepared once on a worker. A failure is ignored and leaves the
        // plain background colour that onDraw paints while current() is null.
        if (OfflineBasemaps.current() == null) {
            Context appContext = context.getApplicationContext();
            NETWORK.execute(() -> {
                try {
                    OfflineBasemaps.prepare(appContext);
                    main.post(this::invalidate);
                } catch (IOException | JSONException ignored) {
                }
            });
        }
        setContentDescription("Interactive map. Drag to pan. Pinch or use the zoom buttons to zoom.");
        setClickable(true);
        // Pinches change zoom in whole levels. Example: factors 1.2 and then 1.25 accumulate to
        // 1.5, which is above 1.45, so zoom goes up by one and the product resets to 1. Shrinking
        // below 0.69, about 1/1.45, zooms out instead.
        pinch = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        pinchScale = 1;
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        pinchScale *= detector.getScaleFactor();
                        // Step one zoom level each time the accumulated pinch
                        // passes a threshold, then start accumulating again.
                        if (pinchScale > 1.45f || pinchScale < 0.69f) {
                            changeZoom(pinchScale > 1f ? 1 : -1);
                            pinchScale = 1f;
                        }
                        return true;
                    }
                });
    }


    String viirsDate() { return viirsDate; }

    /**
     * Changes no drawing state and does not invalidate. The new source is picked up by the next
     * frame.
     */
    void setXyzTiles(XyzTiles tiles) {
        if (xyzTiles != tiles) xyzTileErrorShown = false;
        xyzTiles = tiles;
    }


    /**
     * Besides swapping the layer, it cancels any pending identify tap and empties the wanted land
     * cover keys. It also bumps landCoverRevision, which starts new cache keys for dynamic land
     * cover, and clears land failures so tiles are retried.
     */
    void setLandCover(LandCover cover) {
        landCover = cover;
        landCoverIdentify = null;
        visibleLandCover = Collections.emptySet();
        landCoverRevision++;
        failed.removeIf(key -> key.startsWith("land:"));
        invalidate();
    }

    /** Passes the account to the active land cover layer and retries its failed tiles. */
    void refreshLandCoverAccess(AccountService.Account account) {
        if (landCover == null) return;
        landCover.refreshAccess(account);
        failed.removeIf(key -> key.startsWith("land:"));
        invalidate();
    }

    /**
     * Read-only view over the live list, so a later replacePlotPoints shows through it.
     */
    List<SurveyRecord> savedMapRecords() {
        return Collections.unmodifiableList(mapRecords);
    }

    /** Currently active land cover layer, null when absent. */

    LandCover landCover() { return landCover; }

    float landCoverOpacity() { return landCoverOpacity; }

    void setLandCoverOpacity(float opacity) {
        landCoverOpacity = opacity;
        invalidate();
    }

    /**
     * Screen pixels per world pixel, exposed for export code that renders outside onDraw.
     */
    float exportTileScale() { return tileScale(); }

    /**
     * Snapshot of centre and zoom. Passing it back to setViewport restores the view and stops
     * following the location.
     */
    Viewport viewport() { return new Viewport(centerX, centerY, zoom); }

    Basemap basemap() { return basemap; }

    /** World-pixel map centre and zoom level. */
    static final class Viewport {
        final double x, y;
        final int zoom;
        Viewport(double x, double y, int zoom) { this.x = x; this.y = y; this.zoom = zoom; }
    }

    /**
     * Assigns the values without clamping zoom. A null viewport is ignored.
     */
    void setViewport(Viewport v) {
        if (v == null) return;
        centerX = v.x; centerY = v.y; zoom = v.zoom; followLocation = false;
        invalidate();
    }

    /** Replaces the plotted records and refits the view to them. */
    void replacePlotPoints(List<SurveyRecord> records) {
        // Both lists are rebuilt together with the same filter as the constructor, so indices stay
        // paired.
        mapRecords.clear(); geometries.clear();
        for (SurveyRecord record : records) {
            SurveyGeometry geometry = record.geometry();
            if (!geometry.vertices.isEmpty()) { mapRecords.add(record); geometries.add(geometry); }
        }
        followLocation = false; fitPoints(); invalidate();
    }

    /**
     * Returns early when neither the basemap nor the raster object changed. Emptying visible makes
     * workers drop requests for the previous source, and clearing the failures lets the new source
     * retry keys that failed before.
     */
    void setBasemap(Basemap selected, RasterBasemap rasterBasemap) {
        if (basemap == selected && imported == rasterBasemap) return;
        basemap = selected;
        imported = rasterBasemap;
        visible = Collections.emptySet();
        // Retry every failed tile; only the cache failure marker is kept.
        failed.removeIf(key -> !key.equals("cache-unavailable"));
        invalidate();
    }

    /**
     * The zoom is at least minZoom because onDraw draws imported tiles only from that level up.
     */
    void showImportedCoverage() {
        if (imported == null) return;
        int target = Math.max(imported.minZoom, imported.centerZoom);
        setViewport(new Viewport(MapCoordinates.x(imported.longitude, target),
                MapCoordinates.y(imported.latitude, target), target));
    }

    /**
     * The new zoom is clamped to 2..19, and a clamped no-op returns early. The centre is
     * multiplied by the ratio of the two world sizes, which keeps the same geographic point at the
     * centre of the view.
     */
    void changeZoom(int delta) {
        int next = Math.max(2, Math.min(19, zoom + delta));
        if (next == zoom) return;
        double ratio = MapCoordinates.worldSize(next) / MapCoordinates.worldSize(zoom);
        centerX *= ratio;
        centerY *= ratio;
        zoom = next;
        invalidate();
    }

    /**
     * Fits the data extent and retries every failed tile; only the cache marker survives.
     */
    void recenter() {
        fitPoints();
        failed.removeIf(key -> !key.equals("cache-unavailable"));
        invalidate();
    }

    private Location location;

    /**
     * Compares by reference, so passing the same Location object again does nothing. On the first
     * fix while following, zoom is 16 when accuracy is absent or at most 300 m; for example, a 450
     * m fix gives 12. Later fixes keep the user's zoom and only recentre.
     */
    void setCurrentLocation(Location next) {
        if (location == next) return;
        boolean first = location == null;
        location = next;
        if (location != null && followLocation) {
            if (first) {
                zoom = (!location.hasAccuracy() || location.getAccuracy() <= 300) ? 16 : 12;
            }
            centerOnLocation();
        }
        invalidate();
    }

    void followCurrentLocation() {
        followLocation = true;
        if (location != null) centerOnLocation();
        failed.removeIf(key -> !key.equals("cache-unavailable"));
        invalidate();
    }

    /**
     * Requires location to be non-null; both callers check this first.
     */
    private void centerOnLocation() {
        centerX = MapCoordinates.x(location.getLongitude(), zoom);
        centerY = MapCoordinates.y(location.getLatitude(), zoom);
    }

    void setMapTap(Consumer<SurveyGeometry.Vertex> listener) {
        tap = listener;
    }

    /**
     * Keeps the newest 20 samples. The oldest entry is removed from both lists at once so each
     * label stays with its vertex.
     */
    void addWeatherSample(SurveyGeometry.Vertex vertex, String label) {
        if (weatherLocations.size() >= 20) {
            weatherLocations.remove(0); weatherLabels.remove(0);
        }
        weatherLocations.add(vertex);
        weatherLabels.add(label);
        invalidate();
    }

    void clearWeatherSamples() {
        weatherLocations.clear(); weatherLabels.clear(); invalidate();
    }

    /**
     * Clearing tap as well means later taps no longer produce vertices; onTouchEvent then treats
     * them as clicks or feature picks.
     */
    void clearSketch() {
        sketch = null; tap = null; invalidate();
    }

    /**
     * geometry must be non-null because its vertices are read at once. An empty sketch leaves the
     * view where it is; one with vertices stops following and fits to all data.
     */
    void setSketch(SurveyGeometry geometry, Consumer<SurveyGeometry.Vertex> listener) {
        sketch = geometry;
        tap = listener;
        if (!sketch.vertices.isEmpty()) {
            followLocation = false;
            fitPoints();
        }
        invalidate();
    }

    boolean hasSketchTap() {
        return tap != null;
    }

    /**
     * A null start point removes the line. Otherwise the same geometry is reused with its vertices
     * replaced, and the view fits only when the line is first created and the map is not following
     * the location.
     */
    void setNavigationLine(SurveyGeometry.Vertex from, SurveyGeometry.Vertex to) {
        boolean created = navigationLine == null;
        if (from == null) { navigationLine = null; }
        else {
            if (created) {
                navigationLine = new SurveyGeometry(SurveyGeometry.Type.LINE);
            }
            navigationLine.vertices.clear();
            navigationLine.append(from); navigationLine.append(to);
            if (created && !followLocation) fitPoints();
        }
        invalidate();
    }

    /**
     * Leaves follow mode first so the fitted view is not overwritten by the next location fix.
     */
    void showNavigationExtent() { followLocation = false; recenter(); }

    /**
     * A point with a positive radius gets a buffer polygon, and analysisRadius becomes 0. Any
     * other geometry keeps the radius and is later drawn as a stroke that many pixels wide. Then
     * the view zooms out while the radius at scale 1 exceeds 95 px, which keeps the buffer on
     * screen. A positive radius needs at least one vertex.
     */
    void setAnalysisReference(SurveyGeometry geometry, double bufferRadiusMeters) {
        analysisReference = geometry;
        pointBuffer = bufferRadiusMeters > 0
                        && geometry.type == SurveyGeometry.Type.POINT
                ? SurveyGeometry.pointBuffer(geometry.vertices.get(0), bufferRadiusMeters)
                : null;
        analysisRadius = pointBuffer == null ? bufferRadiusMeters : 0;
        fitPoints();
        if (analysisRadius > 0) {
            double lat = geometry.vertices.get(0).y;
            while (zoom > 2 && bufferPixels(bufferRadiusMeters, lat, 1f) > 95) {
                changeZoom(-1);
            }
        }
        invalidate();
    }

    /**
     * Fits every drawn vector source. With nothing to show, it falls back to zoom 6 centred on
     * 96.2° E, 21.1° N. Otherwise it starts at zoom 16 and steps down to no lower than 2 until the
     * bounding box is at most 210 world pixels in each direction, then centres on the box.
     */
    private void fitPoints() {
        List<SurveyGeometry.Vertex> points = new ArrayList<>();
        for (SurveyGeometry geometry : geometries) points.addAll(geometry.vertices);
        for (SurveyGeometry geometry : recordedTrack) points.addAll(geometry.vertices);
        if (sketch != null) points.addAll(sketch.vertices);
        if (analysisReference != null) points.addAll(analysisReference.vertices);
        if (navigationLine != null) points.addAll(navigationLine.vertices);
        if (pointBuffer != null) points.addAll(pointBuffer.vertices);
        if (points.isEmpty()) {
            zoom = 6;
            centerX = MapCoordinates.x(96.2, zoom);
            centerY = MapCoordinates.y(21.1, zoom);
            return;
        }
        double referenceX = points.get(0).x;
        double minimumY = points.get(0).y;
        double maximumY = minimumY;
        double minimumX = referenceX;
        double maximumX = minimumX;
        for (SurveyGeometry.Vertex point : points) {
            // Unwrap longitudes around the first vertex so an extent that
            // crosses the dateline stays compact instead of spanning the world.
            double x = referenceX + Math.IEEEremainder(point.x - referenceX, 360);
            minimumX = Math.min(minimumX, x);
            maximumX = Math.max(maximumX, x);
            minimumY = Math.min(minimumY, point.y);
            maximumY = Math.max(maximumY, point.y);
        }
        zoom = 16;
        while (zoom > 2
                && (MapCoordinates.x(maximumX, zoom) - MapCoordinates.x(minimumX, zoom) > 210
                || MapCoordinates.y(minimumY, zoom) - MapCoordinates.y(maximumY, zoom) > 210)) {
            zoom--;
        }
        centerX = (MapCoordinates.x(minimumX, zoom) + MapCoordinates.x(maximumX, zoom)) / 2;
        centerY = (MapCoordinates.y(minimumY, zoom) + MapCoordinates.y(maximumY, zoom)) / 2;
    }

    /**
     * Fits only when asked and when the track has segments, so live track updates do not move the
     * map.
     */
    void setRecordedTrack(List<SurveyGeometry> track, boolean recenter) {
        recordedTrack = track;
        if (recenter && !track.isEmpty()) fitPoints();
        invalidate();
    }

    /** Draw multiple uploaded layers with their independent visibility. */
    void setGeoJsonLayers(List<VisualizerLayer> layers) {
        // Copies the list so later changes by the caller do not reach drawing. Visibility and
        // opacity are still read from each layer at draw time.
        geoJsonLayers = new ArrayList<>(layers);
        invalidate();
    }

    List<VisualizerLayer> geoJsonLayers() { return Collections.unmodifiableList(geoJsonLayers); }

    /** Fit a layer's extent to the view. */
    void fitGeoJson(GeoJsonLayer layer) {
        setViewport(layer.viewport(getWidth(), getHeight(), tileScale()));
    }

    /** Zoom to the combined visible GeoJSON layer extents. */
    boolean fitVisibleGeoJson() {
        // Null means no visible layer gave an extent; the view then stays put and false is
        // returned.
        Viewport view = GeoJsonLayer.visibleViewport(
                geoJsonLayers, getWidth(), getHeight(), tileScale());
        if (view == null) return false;
        setViewport(view);
        return true;
    }

    /** Presentation layout without discarding normally collected survey points. */
    void setSitePlan(SurveyRecord boundary, boolean showDimensions) {
        sitePlan = true;
        sitePlanBoundary = boundary;
        sitePlanDimensions = showDimensions;
        invalidate();
    }

    /**
     * Treats the boundary as a closed ring, so the modulo makes the last edge end at the first
     * vertex. shift carries the start vertex's x offset from the centre, unwrapped against the
     * previous one, so edges crossing the dateline measure short. Each label sits at the screen
     * midpoint of its edge.
     */
    private void addSitePlanDimensions(List<FeatureLabel> labels, double topY, float scale) {
        if (sitePlanBoundary == null || !sitePlanDimensions) return;
        List<SurveyGeometry.Vertex> ring = sitePlanBoundary.geometry().vertices;
        double totalWorld = MapCoordinates.worldSize(zoom), shift = 0;
        for (int index = 0; index < ring.size(); index++) {
            SurveyGeometry.Vertex start = ring.get(index),
                    end = ring.get((index + 1) % ring.size());
            shift += Math.IEEEremainder(MapCoordinates.x(start.x, zoom) - centerX - shift, totalWorld);
            double endX = shift + Math.IEEEremainder(MapCoordinates.x(end.x, zoom) - centerX - shift, totalWorld);
            float y1 = (float) ((MapCoordinates.y(start.y, zoom) - topY) * scale);
            float y2 = (float) ((MapCoordinates.y(end.y, zoom) - topY) * scale);
            // Skip edges too short on screen to carry a label.
            if (Math.hypot((endX - shift) * scale, y2 - y1) < 12 * density) continue;
            labels.add(new FeatureLabel(SitePlanLayout.edgeLabel(index, start, end),
                    getWidth() / 2f + (float) ((shift + endX) / 2 * scale),
                    (y1 + y2) / 2, false));
        }
    }


    /** Draw a DEM as a georeferenced raster overlay. */
    void setDemOverlay(DemMap dem, android.graphics.Bitmap bitmap) {
        setRasterOverlay(dem.west, dem.north, dem.east, dem.south, bitmap);
    }

    void clearRasterOverlay() {
        rasterOverlay = null;
        invalidate();
    }

    /**
     * Draw {@code bitmap} inside the geographic bounds
     * [west..east] × [north..south], given in normalised world coordinates,
     * above the basemap and below the vector features, and fit the view to it.
     */
    void setRasterOverlay(double west, double north, double east, double south,
                          android.graphics.Bitmap bitmap) {
        // Alpha 210 leaves the basemap faintly visible until setRasterReveal switches to fully
        // opaque. The fit runs in post because the view may not be laid out yet, and getWidth()
        // would be 0.
        rasterWest = west; rasterNorth = north; rasterEast = east; rasterSouth = south;
        rasterOverlay = bitmap;
        rasterPaint.setAlpha(210);
        post(() -> {
            // Fit once the view has been laid out, unless the overlay changed meanwhile.
            if (isAttachedToWindow() && rasterOverlay == bitmap) {
                // Picks the deepest level at which the raster fills at most about 84% of the view.
                // Example: if the larger extent-to-view ratio is 0.001, -log2(0.001) ≈ 9.97, which
                // floors to zoom 9, then is clamped to 2..19.
                int fitted = Math.max(2, Math.min(19, (int) Math.floor(-Math.log(Math.max(
                        (east - west) * tileScale() / Math.max(1, getWidth() * .84),
                        (south - north) * tileScale() / Math.max(1, getHeight() * .84)))
                        / Math.log(2))));
                double n = 1 << fitted;
                setViewport(new Viewport((west + east) * n / 2, (north + south) * n / 2, fitted));
            }
        });
        invalidate();
    }

    void setUtmGrid(UtmGridOverlay grid) {
        utmGrid = grid;
        invalidate();
    }

    /** Clamped to 0..1; the share left of the divider shows the raster. */
    void setRasterReveal(float fraction) {
        // A value of 0 hides the overlay entirely because drawRasterOverlay returns early, 1 shows
        // all of it, and the white divider is drawn only strictly between them.
        rasterReveal = Math.max(0f, Math.min(1f, fraction));
        rasterPaint.setAlpha(255);
        invalidate();
    }

    void setPreviewGrid(List<SurveyGeometry> overlays) {
        previewGrid = overlays;
        invalidate();
    }

    void setGeoTiffBasemap(GeoReference.Preview preview) {
        geoTiffBasemap = preview;
        invalidate();
    }

    /** Zoom and centre the view on a raster's geographic bounds. */
    void fitRaster(GeoReference.Preview preview) {
        fitRaster(preview, 0);
    }

    /** As fitRaster, into the part of the view below its top {@code topInset} pixels. */
    void fitRaster(GeoReference.Preview preview, int topInset) {
        // Same fit as setRasterOverlay, but the available height excludes topInset. Max(1, …)
        // keeps the division finite before layout.
        int fitted = Math.max(2, Math.min(19, (int) Math.floor(-Math.log(Math.max(
                (preview.east - preview.west) * tileScale() / Math.max(1, getWidth() * .84),
                (preview.south - preview.north) * tileScale() / Math.max(1, (getHeight() - topInset) * .84)))
                / Math.log(2))));
        double n = 1 << fitted;
        // The centre moves up by half the inset, so the raster is centred in the part below it.
        setViewport(new Viewport((preview.west + preview.east) * n / 2,
                (preview.north + preview.south) * n / 2 - topInset / 2.0 / tileScale(), fitted));
    }

    /**
     * Uses per-tile drawing when the original pixels and the class table are both present.
     * Otherwise it stretches the whole preview bitmap over its bounds, with the horizontal centre
     * wrapped to the world copy nearest the view. rasterPaint is shared with the overlay, so its
     * alpha and filter flag are restored afterwards.
     */
    private void drawImportedRaster(Canvas canvas, GeoReference.Preview preview,
                                    double top, double total, float scale, float opacity) {
        if (preview == null) return;
        if (preview.original != null && preview.classes != null) {
            drawOriginalRaster(canvas, preview, top, scale, opacity); return;
        }
        int n = 1 << zoom;
        float width = (float) ((preview.east - preview.west) * n * scale);
        float left = getWidth() / 2f + (float) (Math.IEEEremainder(
                (preview.west + preview.east) * n / 2 - centerX, total) * scale) - width / 2;
        float topPx = (float) ((preview.north * n - top) * scale);
        float bottomPx = (float) ((preview.south * n - top) * scale);
        int old = rasterPaint.getAlpha();
        // Categorical rasters are drawn unfiltered so class colours do not
        // blend; continuous imagery keeps bitmap filtering.
        boolean filter = rasterPaint.isFilterBitmap();
        rasterPaint.setFilterBitmap(!preview.categorical);
        rasterPaint.setAlpha(Math.round(255 * opacity));
        canvas.drawBitmap(preview.bitmap, null,
                new RectF(left, topPx, left + width, bottomPx), rasterPaint);
        rasterPaint.setAlpha(old);
        rasterPaint.setFilterBitmap(filter);
    }

    /**
     * Walks the 256-pixel tile grid of the current zoom that covers the screen, wraps x with
     * floorMod and clamps y to the world. Tiles outside the raster bounds are skipped. A null tile
     * means the pixels are not ready yet: the frame draws what it has, clears originalPixelsReady
     * and shows a status box.
     */
    private void drawOriginalRaster(Canvas canvas, GeoReference.Preview preview,
                                    double top, float scale, float opacity) {
        double left = centerX - getWidth() / (2.0 * scale);
        int size = 1 << zoom;
        int startX = (int) Math.floor(left / SIZE);
        // The -.001 stops a screen edge that falls exactly on a tile boundary from pulling in one
        // more column. For example, left 0 and 512 world pixels wide gives columns 0..1, not 0..2.
        int endX = (int) Math.floor((left + getWidth() / scale - .001) / SIZE);
        int startY = Math.max(0, (int) Math.floor(top / SIZE));
        int endY = Math.min(size - 1,
                (int) Math.floor((top + getHeight() / scale - .001) / SIZE));
        Paint tilePaint = new Paint();
        tilePaint.setFilterBitmap(false);
        tilePaint.setAlpha(Math.round(255 * opacity));
        boolean ready = true;
        double scaleAtZoom = 1 << zoom;
        for (int y = startY; y <= endY; y++)
                for (int x = startX; x <= endX; x++) {
                    int realX = Math.floorMod(x, size);
                    if ((realX + 1) * (double) SIZE < preview.west * scaleAtZoom
                            || realX * (double) SIZE > preview.east * scaleAtZoom
                            || (y + 1) * (double) SIZE < preview.north * scaleAtZoom
                            || y * (double) SIZE > preview.south * scaleAtZoom) continue;
                    android.graphics.Bitmap bitmap = preview.original.tile(
                            zoom, realX, y, preview.classes, this);
                    if (bitmap == null) { ready = false; continue; }
                    float destinationX = (float) ((x * (double) SIZE - left) * scale);
                    float destinationY = (float) ((y * (double) SIZE - top) * scale);
                    canvas.drawBitmap(bitmap, null, new RectF(destinationX, destinationY,
                            destinationX + SIZE * scale, destinationY + SIZE * scale), tilePaint);
                }
        if (!ready) {
            originalPixelsReady = false;
            // An empty error string means the pixels are still loading. Otherwise the error text
            // is shown with a hint to reimport.
            String text = preview.original.error.isEmpty()
                    ? "Loading original raster pixels…"
                    : "Raster: " + preview.original.error + " · reimport to retry";
            android.graphics.Paint status = new android.graphics.Paint(
                    android.graphics.Paint.ANTI_ALIAS_FLAG);
            status.setTextSize(12 * density);
            float boxWidth = Math.min(getWidth() - 16 * density, 320 * density),
                    boxLeft = (getWidth() - boxWidth) / 2, boxTop = getHeight() / 2f;
            status.setColor(0xEEFFFFFF);
            canvas.drawRoundRect(boxLeft, boxTop - 20 * density,
                    boxLeft + boxWidth, boxTop + 10 * density,
                    6 * density, 6 * density, status);
            status.setColor(0xff203643);
            canvas.drawText(TextUtils.ellipsize(text, new TextPaint(status),
                    boxWidth - 16 * density, TextUtils.TruncateAt.END).toString(),
                    boxLeft + 8 * density, boxTop, status);
        }
    }

    /**
     * Draws the overlay at the world copy nearest the view and at its neighbours on either side,
     * skipping any copy fully off screen, so an overlay near the dateline stays whole while
     * panning. The clip and the draws share one save/restore.
     */
    private void drawRasterOverlay(Canvas canvas, double top, double total, float scale) {
        if (rasterOverlay == null || rasterReveal == 0f) return;
        double n = 1 << zoom;
        double rasterCenter = Math.IEEEremainder((rasterWest + rasterEast) * n / 2 - centerX, total);
        float widthPx = (float) ((rasterEast - rasterWest) * n * scale);
        float leftPx = getWidth() / 2f + (float) (rasterCenter * scale) - widthPx / 2;
        float topPx = (float) ((rasterNorth * n - top) * scale);
        float bottomPx = (float) ((rasterSouth * n - top) * scale);
        canvas.save();
        // A non-negative reveal shows the raster only left of the divider.
        if (rasterReveal >= 0F) {
            canvas.clipRect(0, 0, getWidth() * rasterReveal, getHeight());
        }
        // Draw the neighbouring world copies so the overlay wraps across the dateline.
        for (int copy = -1; copy <= 1; copy++) {
            float drawLeft = leftPx + (float) (copy * total * scale);
            if (drawLeft >= getWidth() || drawLeft + widthPx <= 0) continue;
            canvas.drawBitmap(rasterOverlay, null,
                    new RectF(drawLeft, topPx, drawLeft + widthPx, bottomPx), rasterPaint);
        }
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reset for this frame; original raster tiles still loading clear it.
        originalPixelsReady = true;
        super.onDraw(canvas);
        // left and top are the world-pixel coordinates of the view's top-left corner. Every layer
        // below places its content relative to them.
        float scale = tileScale();
        double total = MapCoordinates.worldSize(zoom);
        double left = centerX - getWidth() / (2.0 * scale);
        double top = centerY - getHeight() / (2.0 * scale);
        OfflineBasemaps offline = OfflineBasemaps.current();
        if (offline == null) {
            // Plain background until the offline basemaps are ready.
            canvas.drawColor(0xffdce8ed);
        } else offline.draw(canvas, getWidth(), getHeight(), left, top, total,
                scale, density, zoom, basemap != Basemap.ATLAS);
        // Online tiles are drawn over the offline map, and imported tiles only from their minimum
        // zoom. Any other case empties visible so pending basemap requests are dropped.
        if (basemap.isOnline()) drawRasterTiles(canvas, left, top, scale, null, null);
        else if (basemap == Basemap.IMPORTED && imported != null && zoom >= imported.minZoom) {
            drawRasterTiles(canvas, left, top, scale, imported, null);
        } else visible = Collections.emptySet();
        if (basemap == Basemap.GEOTIFF) {
            drawImportedRaster(canvas, geoTiffBasemap, top, total, scale, 1f);
        }
        // Land cover is drawn when a layer is set and allowed() is true. Otherwise its wanted set
        // is emptied, as for the basemap.
        if (landCover != null && landCover.allowed()) {
            drawRasterTiles(canvas, left, top, scale, null, landCover);
        } else visibleLandCover = Collections.emptySet();
        drawRasterOverlay(canvas, top, total, scale);
        if (utmGrid != null) utmGrid.draw(canvas, getWidth(), getHeight(),
                centerX, centerY, zoom, scale, density);
        for (SurveyGeometry grid : previewGrid) {
            drawGeometry(canvas, grid, top, scale, false, "", null, 0xff0084a8);
        }
        if (rasterReveal > 0f && rasterReveal < 1f) {
            float dividerX = getWidth() * rasterReveal;
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(3 * density);
            canvas.drawLine(dividerX, 0, dividerX, getHeight(), paint);
        }
        // Layers draw in list order, so later layers cover earlier ones. Each gets its own
        // save/restore so the swipe clip applies only to swipeLayer.
        for (VisualizerLayer overlay : geoJsonLayers) {
            if (!overlay.isDrawn()) continue;
            canvas.save();
            boolean draggable = overlay == swipeLayer;
            if (draggable) canvas.clipRect(0, 0, getWidth() * swipeFraction, getHeight());
            if (overlay.raster != null) {
                drawImportedRaster(canvas, overlay.raster, top, total, scale, overlay.opacity);
            }
            else overlay.data.draw(canvas, centerX, top, getWidth(), zoom, scale, density,
                    overlay.opacity);
            canvas.restore();
        }
        if (navigationLine != null) drawGeometry(canvas, navigationLine, top, scale, true);
        if (pointBuffer != null) drawGeometry(canvas, pointBuffer, top, scale, true);
        if (analysisReference != null) {
            drawGeometry(canvas, analysisReference, top, scale, true);
        }
        // A one-vertex track is redrawn as a point, because a path made of a single moveTo draws
        // nothing.
        for (SurveyGeometry track : recordedTrack) {
            if (track.vertices.size() == 1) {
                SurveyGeometry point = new SurveyGeometry(SurveyGeometry.Type.POINT);
                point.append(track.vertices.get(0));
                drawGeometry(canvas, point, top, scale, false, "", null, 0xff087ba8);
            } else drawGeometry(canvas, track, top, scale, false, "", null, 0xff087ba8);
        }
        // Labels from every feature are gathered first and drawn after all geometry, so they sit
        // on top and drawFeatureLabels can drop overlapping ones.
        List<FeatureLabel> labels = new ArrayList<>();
        if (sitePlan) addSitePlanDimensions(labels, top, scale);
        for (int i = 0; i < geometries.size(); i++) {
            SurveyRecord record = mapRecords.get(i);
            // Point records with a plane orientation get a strike/dip marker unless in site plan
            // mode. Unsaved records (savedTime 0) get no label. The colour comes from the site
            // plan palette, then displayColor if non-zero, then the inspection status, then the
            // default green.
            if (!sitePlan
                    && record.plane != null
                    && geometries.get(i).type == SurveyGeometry.Type.POINT) {
                drawPlane(canvas, record, top, scale, labels);
            } else {
                drawGeometry(
                        canvas,
                        geometries.get(i),
                        top,
                        scale,
                        false,
                        record.savedTime > 0 ? record.site : "",
                        labels,
                        sitePlan
                                ? SitePlanLayout.color(
                                        geometries.get(i).type,
                                        record == sitePlanBoundary)
                                : record.displayColor != 0
                                        ? record.displayColor
                                        : record.inspectionStatus == null
                                        ? 0xff006a59 : record.inspectionStatus.color,
                        sitePlan ? "" : record.displaySymbol);
            }
        }
        for (int i = 0; i < weatherLocations.size(); i++) {
            SurveyGeometry.Vertex vertex = weatherLocations.get(i);
            float x = getWidth() / 2f + (float) (Math.IEEEremainder(
                    MapCoordinates.x(vertex.x, zoom) - centerX, total) * scale);
            float y = (float) ((MapCoordinates.y(vertex.y, zoom) - top) * scale);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, 6 * density, paint);
            paint.setColor(0xff14638f);
            canvas.drawCircle(x, y, 4 * density, paint);
            labels.add(new FeatureLabel(weatherLabels.get(i), x, y, true));
        }
        drawFeatureLabels(canvas, labels);
        // Photo badges come after the labels so they stay visible over them, and they are left out
        // of site plans.
        if (!sitePlan)
        for (int i = 0; i < geometries.size(); i++) {
            SurveyRecord record = mapRecords.get(i);
            SurveyGeometry geometry = geometries.get(i);
            if (record.photos.isEmpty() || geometry.vertices.isEmpty()) continue;
            SurveyGeometry.Vertex vertex = geometry.vertices.get(0);
            float x = getWidth() / 2f + (float) (Math.IEEEremainder(
                    MapCoordinates.x(vertex.x, zoom) - centerX, total) * scale);
            float y = (float) ((MapCoordinates.y(vertex.y, zoom) - top) * scale);
            drawPhotoBadge(canvas, x - 10 * density, y - 10 * density);
        }
        // The sketch is drawn above the records so the vertices being edited are not hidden.
        if (sketch != null) drawGeometry(canvas, sketch, top, scale, true);
        if (location != null) {
            double latitude = location.getLatitude();
            double dx = Math.IEEEremainder(
                    MapCoordinates.x(location.getLongitude(), zoom) - centerX, total);
            float screenX = getWidth() / 2f + (float) dx * scale;
            float screenY = (float) (MapCoordinates.y(latitude, zoom) - top) * scale;
            // Converts the accuracy in metres to screen pixels and caps it at four times the
            // larger view side. Example: 50 m with 2.4 m per world pixel and scale 1.1 gives about
            // 22.9 px.
            if (location.hasAccuracy()) {
                double metersPerPixel = MapCoordinates.groundMetersPerPixel(latitude, zoom);
                float accuracyRadius = (float)
                        Math.min(Math.max(getWidth(), getHeight()) * 4.0,
                                location.getAccuracy() * scale / metersPerPixel);
                paint.setColor(0x331d67cc);
                canvas.drawCircle(screenX, screenY, accuracyRadius, paint);
            }
            paint.setColor(Color.WHITE);
            canvas.drawCircle(screenX, screenY, 10 * density, paint);
            paint.setColor(0xff1d67cc);
            canvas.drawCircle(screenX, screenY, 7 * density, paint);
        }
        drawRasterLegend(canvas);
    }

    /** Raster class legend toggle; on by default. */
    boolean rasterLegendEnabled = true;

    /** Class legend for categorical imported rasters. */
    private void drawRasterLegend(Canvas canvas) {
        if (!rasterLegendEnabled) return;
        RasterClasses classes =
                basemap == Basemap.GEOTIFF && geoTiffBasemap != null
                        ? geoTiffBasemap.classes : null;

        for (int i = geoJsonLayers.size() - 1; i >= 0; i--) {
            VisualizerLayer layer = geoJsonLayers.get(i);
            if (layer.isDrawn() && layer.raster != null
                    && layer.raster.classes != null) {
                classes = layer.raster.classes;
                break;
            }
        }
        if (classes == null || !classes.legend) return;
        Map<String, Integer> legend = classes.legend();
        if (legend.isEmpty()) return;
        float d = density;
        float width = Math.min(220 * d, getWidth() * .55f);
        // Rows are 19 dp high and fit in half the height minus a 30 dp header, between 1 and 10
        // and no more than there are entries. Example: height 1600 px at density 2 gives (400 -
        // 30) / 19 = 19, capped at 10; a 14-entry legend then shows 10 rows and "+4 more".
        int visibleRows = Math.max(1, (int) ((getHeight() * .5f / d - 30) / 19));
        visibleRows = Math.min(10, visibleRows);
        visibleRows = Math.min(visibleRows, legend.size());
        float height = (28 + visibleRows * 19 + (legend.size() > visibleRows ? 16 : 0)) * d;
        float left = 10 * d, top = getHeight() - 50 * d - height;
        // The legend is skipped when its box would start within 8 dp of the top.
        if (top < 8 * d) return;
        Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
        box.setColor(0xf5ffffff); canvas.drawRoundRect(left, top, left + width,
                top + height, 6 * d, 6 * d, box);
        box.setTextSize(12 * d); box.setTypeface(Typeface.DEFAULT_BOLD);
        box.setColor(0xff203643); canvas.drawText("Raster classes",
                left + 8 * d, top + 18 * d, box);
        box.setTypeface(Typeface.DEFAULT);
        int row = 0;
        for (Map.Entry<String, Integer> entry : legend.entrySet()) {
            if (row >= visibleRows) break;
            float y = top + (28 + row++ * 19) * d;
            box.setColor(entry.getValue());
            canvas.drawRect(left + 8 * d, y, left + 20 * d, y + 12 * d, box);
            box.setColor(0xff203643);
            canvas.drawText(TextUtils.ellipsize(entry.getKey(),
                    new TextPaint(box),
                    Math.max(1, width - 37 * d),
                    TextUtils.TruncateAt.END).toString(),
                    left + 27 * d, y + 11 * d, box);
        }

        if (legend.size() > visibleRows) {
            canvas.drawText("+" + (legend.size() - visibleRows)
                            + " more · see Symbology", left + 8 * d,
                    top + height - 5 * d, box);
        }
    }

    /**
     * 18 dp expressed in world pixels, for snapping that is done in world coordinates.
     */
    double snapTolerancePixels() {
        return 18 * density / tileScale();
    }

    /**
     * Screen pixels per world pixel, never below 1. Example: density 2.9 gives 2.0, and density
     * 1.0 gives 1.
     */
    private float tileScale() {
        return Math.max(1f, density / 1.45f);
    }

    /**
     * Set true at the start of each onDraw and cleared by drawOriginalRaster when a tile is
     * missing, so after a draw a caller can tell whether the output is complete.
     */
    boolean originalPixelsReady = true;

    void drawExportDecorations(Canvas canvas, int widgetPadding, int bottomInset) {
        // d shrinks the density for small canvases, so the decorations fit in 144 d each way.
        // Example: a 288×600 px canvas at density 3 gives d = min(3, 2, 4.17) = 2.
        float d = Math.min(density, Math.min(getWidth() / 144f, getHeight() / 144f)), m = 10 * d;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(12 * d);
        float right = getWidth() - m, compassX = right - 16 * d, top = m;
        // North arrow in the top-right corner.
        p.setColor(0xf5ffffff); canvas.drawRoundRect(compassX - 16 * d, top,
                compassX + 16 * d, top + 48 * d, 5 * d, 5 * d, p);
        p.setColor(0xff102538); p.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("N", compassX, top + 14 * d, p);
        Path arrow = new Path();
        arrow.moveTo(compassX, top + 19 * d); arrow.lineTo(compassX + 8 * d, top + 41 * d);
        arrow.lineTo(compassX, top + 35 * d); arrow.lineTo(compassX - 8 * d, top + 41 * d);
        arrow.close(); canvas.drawPath(arrow, p);
        // The scale bar sits beside the widget when there is room, otherwise above the inset.
        float besideWidth = getWidth() - widgetPadding - 10 * d;
        boolean beside = besideWidth >= 82 * d;
        float scaleBottom = getHeight() - 5 * d - (beside ? 0 : bottomInset);
        if (scaleBottom < 40 * d) return;
        float barY = scaleBottom - 9 * d;
        // Ground metres per screen pixel at the latitude of the bar's own row, not of the map
        // centre. After DisplayUnits picks a scale length, the bar is resized so its pixel length
        // matches that distance exactly.
        double metresPerPixel = MapCoordinates.groundMetersPerPixel(
                MapCoordinates.latitude(centerY + (barY - getHeight() / 2.) / tileScale(), zoom),
                zoom) / tileScale();
        float lengthPx = Math.min(120 * d, (beside ? besideWidth : getWidth() - 10 * d) - 16 * d);
        double metres = DisplayUnits.current.scaleBarMetres(lengthPx * metresPerPixel);
        lengthPx = (float) (metres / metresPerPixel);
        String scaleText = DisplayUnits.current.length(metres);
        float textLeft = 5 * d + 8 * d;
        p.setTextAlign(Paint.Align.LEFT); float width = Math.max(lengthPx, p.measureText(scaleText));
        p.setColor(0xf5ffffff); canvas.drawRoundRect(5 * d, scaleBottom - 33 * d,
                width + textLeft + 8 * d, scaleBottom, 5 * d, 5 * d, p);
        p.setColor(0xff102538);
        canvas.drawText(scaleText, textLeft, barY - 8 * d, p);
        p.setStrokeWidth(2 * d);
        float barRight = textLeft + lengthPx;
        canvas.drawLine(textLeft, barY, barRight, barY, p);
        canvas.drawLine(textLeft, barY - 4 * d, textLeft, barY, p);
        canvas.drawLine(barRight, barY - 4 * d, barRight, barY, p);
    }

    /**
     * Drops only STREETS failures; other sources keep their suppression.
     */
    void retryStreetTiles() {
        failed.removeIf(key -> key.startsWith("STREETS:"));
        invalidate();
    }

    /**
     * Only for the STREETS basemap. It draws cached tiles and never requests any, optionally
     * through a zero-saturation colour matrix for greyscale, and returns the result of the
     * custom-paint path of drawRasterTiles.
     */
    boolean drawStreetPoster(Canvas canvas, boolean grayscale, boolean displayOnly) {
        if (basemap != Basemap.STREETS) return false;
        float scale = tileScale();
        Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (grayscale) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0f);
            tilePaint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        double left = centerX - getWidth() / (2.0 * scale);
        double top = centerY - getHeight() / (2.0 * scale);
        return drawRasterTiles(canvas, left, top, scale, null, null, tilePaint, displayOnly);
    }

    private void drawRasterTiles(Canvas canvas, double left, double top, float scale,
                                 RasterBasemap importedBasemap, LandCover cover) {
        drawRasterTiles(canvas, left, top, scale, importedBasemap, cover, null, false);
    }

    /** With a custom paint, only draws cached tiles and returns whether any were
     *  drawn and the view was complete (or {@code displayOnly}); otherwise also
     *  requests missing tiles and returns whether any were drawn. */
    private boolean drawRasterTiles(Canvas canvas, double left, double top, float scale,
                                 RasterBasemap importedBasemap, LandCover cover,
                                 Paint tilePaint, boolean displayOnly) {
        // Land cover is fetched at level 15 at most, an XYZ source at its own maxZoom, and other
        // basemaps per sourceZoom.
        int source;
        if (cover != null) source = 15;
        else if (basemap.usesXyzSource() && xyzTiles != null) source = xyzTiles.maxZoom;
        else source = basemap.sourceZoom(zoom);
        int actual = Math.min(zoom, source);
        // Dynamic land cover is only requested from zoom 7 on.
        if (cover != null && cover.dynamic() && zoom < 7) {
            visibleLandCover = Collections.emptySet();
            drawLandCoverStatus(canvas, "Zoom in to see Dynamic World");
            return false;
        }
        // World pixels covered by one source tile at the view zoom. Example: VIIRS at zoom 14 uses
        // level min(14, 9) = 9, so span = 256 << 5 = 8192.
        int span = (SIZE << (zoom - actual));
        int startX = (int) Math.floor(left / span);
        int startY = (int) Math.floor(top / span);
        int endX = (int) Math.floor((left + getWidth() / scale - .001) / span);
        int endY = (int) Math.floor((top + getHeight() / scale - .001) / span);
        int tileCount = 1 << actual;
        // Prefixes keep cache keys apart by source. Dynamic land cover adds this view's identity
        // hash and landCoverRevision, so those tiles are not shared with other views and
        // setLandCover starts fresh keys. VIIRS adds its date, XYZ sources their cacheId, and
        // imported archives their cacheKey.
        String prefix = cover != null
                ? "land:" + cover.title() + ":"
                        + (cover.dynamic()
                                ? System.identityHashCode(this) + ":" + landCoverRevision + ":"
                                : "")
                : importedBasemap == null
                ? basemap.name() + ":" + (basemap == Basemap.VIIRS ? viirsDate + ":" : "")
                + (basemap.usesXyzSource() && xyzTiles != null
                        ? xyzTiles.cacheId + ":" : "") : importedBasemap.cacheKey + ":";
        long now = System.currentTimeMillis();
        Set<String> wanted = new HashSet<>();
        // The view counts as complete only if it stays within the world vertically and every tile
        // in range is drawn.
        boolean complete = startY >= 0 && endY < tileCount;
        Paint activePaint = tilePaint != null ? tilePaint : cover == null ? paint : landCoverPaint;
        if (cover != null) landCoverPaint.setAlpha(Math.round(landCoverOpacity * 255));
        // The shared paint keeps the alpha of its last colour (a label box's 0xeb); tiles are opaque.
        else if (activePaint == paint) paint.setAlpha(255);
        boolean drewAny = false;
        for (int y = Math.max(0, startY); y <= Math.min(endY, tileCount - 1); y++) {
            for (int x = startX; x <= endX; x++) {
                // x is wrapped with floorMod so every horizontal world copy shares one cache
                // entry. The text after the prefix, "z/x/y.png", is the path handed to
                // requestTile.
                String key = prefix + actual + "/" + Math.floorMod(x, tileCount) + "/" + y + ".png";
                wanted.add(key);
                Tile tile = TILES.get(key);
                // Without a custom paint, an expired tile is neither drawn nor counted as present
                // until it is refreshed. Posters draw expired tiles anyway.
                if (tile == null || (tilePaint == null && tile.expiresAt < now)) {
                    complete = false;
                } else {
                    float screenX = (float) ((x * span - left) * scale);
                    float screenY = (float) ((y * span - top) * scale);
                    canvas.drawBitmap(tile.bitmap, null,
                            new RectF(screenX, screenY, screenX + span * scale,
                                    screenY + span * scale), activePaint);
                    drewAny = true;
                }
            }
        }
        // The custom-paint path stops here, so posters never publish wanted keys or start
        // requests.
        if (tilePaint != null) return drewAny && (complete || displayOnly);
        // Publishing the wanted keys lets workers already queued skip tiles no longer on screen.
        if (cover == null) visible = wanted;
        else visibleLandCover = wanted;
        // Requests every wanted key that is absent or expired; requestTile then filters out
        // failed, queued and over-limit keys.
        for (String key : wanted) {
            Tile tile = TILES.get(key);
            if (tile != null && tile.expiresAt >= now) continue;
            requestTile(key, key.substring(prefix.length()), importedBasemap, cover, basemap);
        }
        if (!drewAny && cover != null) {
            // "Unavailable" is shown only when every wanted land cover key has already failed;
            // otherwise loading is assumed.
            drawLandCoverStatus(canvas, failed.containsAll(wanted)
                    ? "Land Cover unavailable here · try reselecting the layer"
                    : "Loading Land Cover…");
        } else if (!drewAny && importedBasemap == null) {
            paint.setColor(0xff264c52);
            paint.setTextSize(11 * density);
            paint.setStyle(Paint.Style.FILL);
            // With no request in flight, the offline map is what remains on screen, so the text
            // says so instead of "Loading".
            canvas.drawText(queued.isEmpty() ? "Showing offline map"
                    : "Loading " + basemap.title + "…", 10 * density, getHeight() - 9 * density, paint);
        }
        return drewAny;
    }

    private void drawLandCoverStatus(Canvas canvas, String text) {
        paint.setTextSize(11 * density);
        paint.setColor(0xeeffffff);
        float top = getHeight() / 2f - 18 * density;
        canvas.drawRect(0, top, Math.min(getWidth(),
                        paint.measureText(text) + 14 * density), top + 20 * density, paint);
        paint.setColor(0xff264c52);
        canvas.drawText(text, 7 * density, top + 14 * density, paint);
    }

    /**
     * Skips records more than 20 dp outside the view. With a known direction it rotates by the
     * strike and draws a long line with a short tick; without one it draws a circled cross. Each
     * shape is stroked twice, first as a wide white halo and then in the plane type's colour, and
     * the dip is added as a label.
     */
    private void drawPlane(
            Canvas canvas, SurveyRecord record, double top, float scale, List<FeatureLabel> labels) {
        float originX = getWidth() / 2f;
        double delta = Math.IEEEremainder(
                MapCoordinates.x(record.longitude, zoom) - centerX, MapCoordinates.worldSize(zoom));
        float screenX = originX + (float) (delta * scale);
        float screenY = (float) ((MapCoordinates.y(record.latitude, zoom) - top) * scale);
        if (screenX < -20 * density
                || screenX > getWidth() + 20 * density
                || screenY < -20 * density
                || screenY > getHeight() + 20 * density) {
            return;
        }
        PlaneOrientation orientation = record.plane;
        canvas.save();
        canvas.translate(screenX, screenY);
        if (orientation.direction != null) {
            canvas.rotate(orientation.strike().floatValue());
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int pass = 0; pass < 2; pass++) {
            paint.setColor(pass == 0 ? Color.WHITE : record.planeType.color);
            paint.setStrokeWidth((pass == 0 ? 5f : 2.5f) * density);
            if (orientation.direction == null) {
                canvas.drawCircle(0, 0, 7 * density, paint);
                canvas.drawLine(-4 * density, 0, 4 * density, 0, paint);
                canvas.drawLine(0, -4 * density, 0, 4 * density, paint);
            } else {
                canvas.drawLine(0, -12 * density, 0, 12 * density, paint);
                canvas.drawLine(0, 0, 8 * density, 0, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
        labels.add(new FeatureLabel(
                String.format(Locale.US, "%.0f°", orientation.dip), screenX, screenY, true));
    }

    /**
     * Unlabelled geometry in the accent or default colour, used for sketches, analysis features
     * and navigation lines.
     */
    private void drawGeometry(
            Canvas canvas,
            SurveyGeometry geometry,
            double top,
            float scale,
            boolean accent) {
        drawGeometry(canvas, geometry, top, scale, accent, "", null,
                accent ? 0xffb14e0c : 0xff006a59);
    }

    private void drawGeometry(Canvas canvas, SurveyGeometry geometry, double top, float scale,
                              boolean accent, String label, List<FeatureLabel> labels, int color) {
        drawGeometry(canvas, geometry, top, scale, accent, label, labels, color, "");
    }

    /**
     * Builds one screen path from the vertices, draws symbols for points and for accented
     * vertices, queues a label when one is given, fills polygons of three or more vertices, and
     * strokes lines and polygons. A non-blank label needs a non-null labels list.
     */
    private void drawGeometry(Canvas canvas, SurveyGeometry geometry, double top, float scale,
                              boolean accent, String label, List<FeatureLabel> labels, int color,
                              String symbol) {
        double total = MapCoordinates.worldSize(zoom);
        Path pathBuilder = new Path();
        float labelX = 0, labelY = 0;
        boolean pointLabel = true;
        boolean first = true;
        double shift = 0;
        for (SurveyGeometry.Vertex vertex : geometry.vertices) {
            // shift holds the unwrapped offset from the centre: each vertex moves at most half a
            // world from the previous one. Example with a world of 1024: shift 500 and a raw
            // offset of -510 give -1010, whose remainder is 14, so shift becomes 514 and no line
            // jumps across the screen.
            shift += Math.IEEEremainder(
                    MapCoordinates.x(vertex.x, zoom) - centerX - shift, total);
            float screenX = getWidth() / 2f + (float) shift * scale;
            float screenY = (float) ((MapCoordinates.y(vertex.y, zoom) - top) * scale);
            // Vertex markers: always for points, and for accented lines and
            // polygons other than the analysis and navigation outlines.
            boolean markVertices = accent && geometry != analysisReference
                    && geometry != pointBuffer && geometry != navigationLine;
            if (geometry.type == SurveyGeometry.Type.POINT || markVertices) {
                paint.setColor(Color.WHITE);
                drawPointSymbol(canvas, screenX, screenY, (accent ? 6 : 10) * density, symbol);
                paint.setColor(color);
                drawPointSymbol(canvas, screenX, screenY, (accent ? 4 : 7) * density, symbol);
            }
            if (first) {
                pathBuilder.moveTo(screenX, screenY);
                labelX = screenX;
                labelY = screenY;
            } else {
                pathBuilder.lineTo(screenX, screenY);
            }
            first = false;
        }
        if (!label.trim().isEmpty()) {
            pointLabel = geometry.type == SurveyGeometry.Type.POINT;
            // A polygon's label goes at the centre of the part of its bounds that is on screen,
            // and a line's at the midpoint of its length. A point keeps its first vertex, and so
            // does any geometry whose placement fails.
            if (geometry.type == SurveyGeometry.Type.POLYGON) {
                RectF bounds = new RectF();
                pathBuilder.computeBounds(bounds, true);
                if (bounds.intersect(0, 0, getWidth(), getHeight())) {
                    labelX = bounds.centerX();
                    labelY = bounds.centerY();
                }
            } else if (geometry.type == SurveyGeometry.Type.LINE) {
                PathMeasure measure = new PathMeasure(pathBuilder, false);
                float[] position = new float[2];
                if (measure.getPosTan(measure.getLength() / 2, position, null)) {
                    labelX = position[0];
                    labelY = position[1];
                }
            }
            labels.add(new FeatureLabel(
                    label, labelX, labelY, pointLabel));
        }
        if (geometry.type == SurveyGeometry.Type.POINT) return;
        if (geometry.type == SurveyGeometry.Type.POLYGON && geometry.vertices.size() >= 3) {
            pathBuilder.close();
            // Fill uses the stroke colour at alpha 0x33, roughly 20% opacity.
            paint.setColor((color & 0x00ffffff) | 0x33000000);
            canvas.drawPath(pathBuilder, paint);
        }
        // A non-point analysis feature shows its buffer as a translucent stroke whose width is the
        // buffer diameter, which widens the outline by the radius on each side.
        if (geometry == analysisReference && analysisRadius > 0) {
            paint.setColor(0x33e5a541);
            // Stroke width is the buffer diameter in screen pixels.
            paint.setStrokeWidth(
                    2 * bufferPixels(analysisRadius, geometry.vertices.get(0).y, scale));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(pathBuilder, paint);
        }
        paint.setColor(color);
        paint.setStrokeWidth(3 * density);
        paint.setStyle(Paint.Style.STROKE);
        // paint is shared with every other drawing step, so the dash effect and the stroke cap set
        // for line symbols are undone after the stroke.
        Paint.Cap savedCap = paint.getStrokeCap();
        if (geometry.type == SurveyGeometry.Type.LINE) applyLineSymbol(symbol);
        canvas.drawPath(pathBuilder, paint);
        paint.setPathEffect(null); paint.setStrokeCap(savedCap);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Badges whose centre is more than 12 dp outside the view are not drawn.
     */
    private void drawPhotoBadge(Canvas canvas, float x, float y) {
        if (x < -12 * density || y < -12 * density
                || x > getWidth() + 12 * density || y > getHeight() + 12 * density) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE); canvas.drawCircle(x, y, 10 * density, p);
        p.setColor(0xff14638f); canvas.drawCircle(x, y, 8.5f * density, p);
        p.setColor(Color.WHITE);
        canvas.drawRoundRect(x - 6 * density, y - 3 * density,
                x + 6 * density, y + 4 * density, 1.5f * density, 1.5f * density, p);
        canvas.drawRoundRect(x - 3 * density, y - 5 * density,
                x + 2 * density, y - 2 * density, density, density, p);
        p.setColor(0xff14638f); canvas.drawCircle(x, y + .5f * density, 2.5f * density, p);
        p.setColor(Color.WHITE); canvas.drawCircle(x, y + .5f * density, 1.3f * density, p);
    }

    /**
     * Any symbol name other than square, triangle or diamond, including the empty string, draws a
     * circle.
     */
    private void drawPointSymbol(Canvas canvas, float x, float y, float size, String symbol) {
        switch (symbol) {
            case "square":
                canvas.drawRect(x - size, y - size, x + size, y + size, paint); break;
            case "triangle":
                Path triangle = new Path();
                triangle.moveTo(x, y - size); triangle.lineTo(x + size, y + .7f * size);
                triangle.lineTo(x - size, y + .7f * size); triangle.close();
                canvas.drawPath(triangle, paint); break;
            case "diamond":
                Path diamond = new Path();
                diamond.moveTo(x, y - size); diamond.lineTo(x + size, y);
                diamond.lineTo(x, y + size); diamond.lineTo(x - size, y); diamond.close();
                canvas.drawPath(diamond, paint); break;
            default: canvas.drawCircle(x, y, size, paint);
        }
    }

    /**
     * Dash lengths are given in dp and scaled to pixels. An unknown name returns before touching
     * paint, leaving a solid stroke.
     */
    private void applyLineSymbol(String symbol) {
        float[] intervals;
        switch (symbol) {
            case "dashed": intervals = new float[] { 12, 7 }; break;
            case "dotted": intervals = new float[] { 1, 7 }; break;
            case "dash_dot": intervals = new float[] { 12, 6, 1, 6 }; break;
            default: return;
        }
        for (int i = 0; i < intervals.length; i++) intervals[i] *= density;
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new DashPathEffect(intervals, 0));
    }

    /**
     * Places labels first come, first served: each tries above its anchor, then below, and is
     * dropped if both boxes overlap an accepted label or leave the view. Text is flattened to one
     * line, ellipsized to 160 dp or less, and each box is clamped horizontally inside the view.
     */
    private void drawFeatureLabels(Canvas canvas, List<FeatureLabel> labels) {
        if (labels.isEmpty()) return;
        TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(12 * density);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setColor(Color.WHITE);
        List<RectF> accepted = new ArrayList<>();
        float padding = 4 * density,
                maximum = Math.min(160 * density, getWidth() - 2 * padding - 12 * density),
                height = 21 * density;
        if (maximum <= 0) return;
        for (FeatureLabel label : labels) {
            if (label.x < 0 || label.x > getWidth()
                    || label.y < 0 || label.y > getHeight()) continue;
            String value = TextUtils.ellipsize(label.text.replace('\n', ' ')
                            .replace('\r', ' '),
                    text, maximum,
                    TextUtils.TruncateAt.END).toString();
            float width = text.measureText(value) + 12 * density;
            float left = Math.max(padding, Math.min(
                    getWidth() - padding - width, label.x - width / 2));
            float offset = (label.point ? 12 : 4) * density;
            // Try above the anchor first, then below; skip labels that would overlap.
            for (int side = 0; side < 2; side++) {
                float top = side == 0 ? label.y - offset - height : label.y + offset;
                if (top < padding || top + height > getHeight() - padding) continue;
                RectF box = new RectF(left, top, left + width, top + height);
                boolean overlaps = false;
                for (RectF existing : accepted) {
                    if (RectF.intersects(existing, box)) { overlaps = true; break; }
                }
                if (overlaps) continue;
                accepted.add(box);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xeb153654);
                canvas.drawRoundRect(box, 5 * density, 5 * density, paint);
                canvas.drawText(value, left + 6 * density,
                        box.centerY() - (text.ascent() + text.descent()) / 2, text);
                break;
            }
        }
    }

    /**
     * The constant times the cosine of the latitude gives metres per world width at that latitude.
     * At 60° the cosine is 0.5, so the same radius covers twice as many pixels as at the equator.
     * The result is capped at a million pixels.
     */
    private float bufferPixels(double meters, double latitude, float scale) {
        // Uses the feature's own latitude, clamped near the poles so the
        // radius stays finite.
        double referenceLatitude = Math.min(85.0, Math.abs(latitude));
        double metersAround = Math.cos(Math.toRadians(referenceLatitude)) * 4.0030229E07;
        return (float) Math.min(1_000_000, meters * MapCoordinates.worldSize(zoom) * scale / metersAround);
    }

    /**
     * point chooses the gap from the anchor: 12 dp for markers, 4 dp for lines, polygons and edge
     * labels.
     */
    private static final class FeatureLabel {
        final String text;
        final float x;
        final float y;
        final boolean point;

        FeatureLabel(String text, float x, float y, boolean point) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.point = point;
        }
    }

    /**
     * Drops the 4-character ".png", uses one product up to zoom 8 and another above it, and
     * reorders the path to z/y/x. Example: "10/812/450.png" becomes ".../10/450/812.jpeg".
     */
    static String satelliteUrl(String path) {
        String[] parts = path.substring(0, path.length() - 4).split("/");
        boolean blueMarble = Integer.parseInt(parts[0]) <= 8;
        String product = blueMarble
                ? "BlueMarble_NextGeneration/default/GoogleMapsCompatible_Level8/"
                : "Landsat_WELD_CorrectedReflectance_TrueColor_Global_Annual/"
                        + "default/2000-12-01/GoogleMapsCompatible_Level12/";
        return NASA + product + parts[0] + "/" + parts[2] + "/" + parts[1] + ".jpeg";
    }

    /** XYZ path {@code z/x/y.png} -> {@code <base><z>/<y>/<x><extension>}. */
    private static String gibsTile(String base, String path, String extension) {
        String[] parts = path.substring(0, path.length() - 4).split("/");
        return base + parts[0] + "/" + parts[2] + "/" + parts[1] + extension;
    }

    /** Maps a {@code z/x/y.png} tile path to the online basemap's tile URL. */
    static String onlineTileUrl(Basemap target, String path, String viirsDate) {
        switch (target) {
            case SATELLITE: return satelliteUrl(path);
            case TOPOGRAPHIC: return "https://a.tile.opentopomap.org/" + path;
            case VIIRS: return gibsTile("https://gibs.earthdata.nasa.gov/wmts/epsg3857/best/"
                            + "VIIRS_NOAA20_CorrectedReflectance_TrueColor/default/"
                            + viirsDate + "/GoogleMapsCompatible_Level9/",
                    path, ".jpeg");
            case LANDSAT_WELD: return gibsTile(
                    "https://gibs.earthdata.nasa.gov/wmts/epsg3857/all/"
                            + "Landsat_WELD_CorrectedReflectance_TrueColor_Global_Annual_"
                            + "v3_STD/default/GoogleMapsCompatible_Level12/", path, ".jpeg");
            case MODIS_TERRA: return gibsTile(
                    "https://gibs.earthdata.nasa.gov/wmts/epsg3857/best/"
                            + "MODIS_Terra_CorrectedReflectance_TrueColor/default/"
                            + "GoogleMapsCompatible_Level9/", path, ".jpg");
            case SENTINEL_CLOUDLESS: return gibsTile(
                    "https://tiles.maps.eox.at/wmts/1.0.0/s2cloudless_3857/default/g/",
                    path, ".jpg");
            default: return BASE_URL + path;
        }
    }

    /**
     * Returns without a request when an XYZ source has no XyzTiles, when the HTTP cache could not
     * be installed (for plain online basemaps only), when the key already failed, when 12 requests
     * are in flight, or when the key is already queued. The worker loads the tile and posts the
     * result back to the main thread, which updates the cache and the bookkeeping sets.
     */
    private void requestTile(String key, String path, RasterBasemap currentImported,
                             LandCover cover,
                             Basemap targetBasemap) {
        boolean provider = cover == null && currentImported == null
                && targetBasemap.usesXyzSource();
        XyzTiles currentXyz = provider ? xyzTiles : null;
        if (provider && currentXyz == null) return;
        if (((!provider && cover == null && currentImported == null)
                && failed.contains("cache-unavailable"))
                || failed.contains(key) || queued.size() >= 12 || !queued.add(key)) return;
        NETWORK.execute(() -> {
            // Checked on the worker because the user may have panned since the key was queued; a
            // stale key skips all loading.
            boolean stillWanted = (cover == null ? visible : visibleLandCover).contains(key);
            int code = 0;
            Tile tile = null;
            // Archive tiles are decoded from the path's z/x/y and cached with no expiry.
            if (stillWanted && currentImported != null) {
                String[] parts = path.substring(0, path.length() - 4).split("/");
                android.graphics.Bitmap bitmap = currentImported.tile(
                        Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]));
                if (bitmap != null) tile = new Tile(bitmap, Long.MAX_VALUE);
            } else if (stillWanted) {
                HttpURLConnection connection = null;
                try {
                    connection = provider
                            ? (HttpURLConnection) new URL(
                            currentXyz.url(path)).openConnection()
                            : cover == null
                            ? (HttpURLConnection) new URL(
                                    onlineTileUrl(targetBasemap, path, viirsDate)).openConnection()
                            : cover.tile(path);
                    // Redirects are not followed, so a redirect status counts as a failure.
                    connection.setInstanceFollowRedirects(false);
                    if (provider) {
                        connection.setUseCaches(false);
                    }
                    if (cover == null) {
                        // Basemap tiles get short timeouts.
                        connection.setConnectTimeout(4500);
                        connection.setReadTimeout(6000);
                    }
                    connection.setRequestProperty("User-Agent", USER_AGENT);
                    code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = connection.getInputStream()) {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            byte[] drain = new byte[2048];
                            // Reads the rest of the body after decoding so the connection finishes
                            // the full response.
                            while (in.read(drain) != -1) {
                                // Read the rest of the response body.
                            }
                            if (bitmap != null) {
                                long date = System.currentTimeMillis();
                                // Expiry is the server's expiration clamped between 5 seconds and
                                // the TTL (60 s for basemaps, 300 s for land cover). Example: a
                                // basemap tile the server marks valid for 10 minutes expires after
                                // 60 s; one marked for 2 s gets 5 s.
                                long ttl = cover == null ? 60_000 : 300_000;
                                long expires = connection.getExpiration();
                                if (expires <= 0) expires = date + ttl;
                                tile = new Tile(bitmap, Math.max(
                                        date + 5_000, Math.min(expires, date + ttl)));
                            }
                        } catch (IOException | RuntimeException ignored) {
                        }
                    }
                } catch (IOException | RuntimeException ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            final Tile result = tile;
            final int statusCode = code;
            main.post(() -> {
                // Runs on the main thread, the only place queued, failed and TILES are changed
                // after a request.
                queued.remove(key);
                if (result != null) TILES.put(key, result);
                else if (stillWanted && (cover == null ? visible : visibleLandCover).contains(key)) {
                    if (failed.size() > 2048) {
                        failed.removeIf(failedKey -> !failedKey.equals("cache-unavailable"));
                    }
                    failed.add(key);
                }
                // For XYZ sources only, the first failure on screen raises a toast that reports
                // the HTTP status when there was one.
                if (provider && result == null && stillWanted && visible.contains(key)
                        && isAttachedToWindow() && !xyzTileErrorShown) {
                    xyzTileErrorShown = true;
                    String message = statusCode != 0 && statusCode != HttpURLConnection.HTTP_OK
                            ? "Tile server returned HTTP " + statusCode + "."
                            : "Could not read an image tile.";
                    Toast.makeText(getContext(), message,
                            Toast.LENGTH_LONG).show();
                }
                if (isAttachedToWindow()) invalidate();
            });
        });
    }

    /**
     * Emptying both wanted sets makes workers still queued skip their downloads once the view
     * leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        visible = Collections.emptySet();
        visibleLandCover = Collections.emptySet();
        super.onDetachedFromWindow();
    }

    /**
     * One-shot listener for land cover identification; onTouchEvent clears it before calling it.
     */
    private Consumer<SurveyGeometry.Vertex> landCoverIdentify;
    /**
     * Bumped by setLandCover so dynamic land cover cache keys change.
     */
    private int landCoverRevision;

    void setFeatureTap(Consumer<SurveyRecord> listener) { featureTap = listener; }

    void identifyLandCover(
            Consumer<SurveyGeometry.Vertex> listener) {
        landCoverIdentify = listener;
    }

    /**
     * Only saved records can be picked, and they are tested from last to first, so on a tie the
     * feature drawn on top wins. The nearest outline within 22 dp is chosen. A tap inside a
     * polygon counts as just under that limit, so a nearer outline still beats it. Must only be
     * called with featureTap set.
     */
    private void identifyFeature(float screenX, float screenY) {
        float scale = tileScale();
        double total = MapCoordinates.worldSize(zoom);
        SurveyRecord nearest = null;
        double best = 22 * density;
        for (int index = geometries.size() - 1; index >= 0; index--) {
            if (mapRecords.get(index).savedTime == 0) continue;
            SurveyGeometry geometry = geometries.get(index);
            List<SurveyGeometry.Vertex> points = geometry.vertices;
            MapFeatureHit hit = new MapFeatureHit(screenX, screenY);
            double shift = 0;
            float previousX = 0, previousY = 0, startX = 0, startY = 0;
            for (int i = 0; i < points.size(); i++) {
                SurveyGeometry.Vertex point = points.get(i);
                shift += Math.IEEEremainder(MapCoordinates.x(point.x, zoom) - centerX - shift, total);
                float pointX = (float) shift * scale + getWidth() / 2f;
                float pointY = getHeight() / 2f
                        + (float) (MapCoordinates.y(point.y, zoom) - centerY) * scale;
                if (i == 0) { hit.segment(pointX, pointY, pointX, pointY); startX = pointX; startY = pointY; }
                else { hit.segment(previousX, previousY, pointX, pointY); }
                previousX = pointX; previousY = pointY;
            }
            boolean closed = geometry.type == SurveyGeometry.Type.POLYGON;
            if (closed) hit.segment(previousX, previousY, startX, startY);
            double distance = hit.distance;
            // A tap inside a polygon counts as a hit even when it is far
            // from the outline.
            if (closed && hit.inside && distance >= best) distance = 22 * density - .01;
            if (distance < best) { best = distance; nearest = mapRecords.get(index); }
        }
        if (nearest != null) featureTap.accept(nearest);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keep parents from intercepting the pan gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = event.getX();
                lastY = event.getY();
                gestureMoved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getPointerCount() == 1 && !pinch.isInProgress()) {
                    // Movement below the touch slop keeps the gesture a tap.
                    if (!gestureMoved && Math.hypot(event.getX() - lastX, event.getY() - lastY) < touchSlop) return true;
                    gestureMoved = true;
                    followLocation = false;
                    float scale = tileScale();
                    double total = MapCoordinates.worldSize(zoom);
                    // Wrap horizontally so panning continues across the dateline.
                    centerX = Math.IEEEremainder(centerX - (event.getX() - lastX) / scale, total);
                    // Vertical position is clamped to the world edges, while horizontal position
                    // wraps.
                    centerY = Math.max(0, Math.min(total, centerY - (event.getY() - lastY) / scale));
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // A drag, or a tap with no vertex or identify listener, is handled as a click; a
                // still tap first tries a feature pick.
                if (gestureMoved || (tap == null && landCoverIdentify == null)) {
                    if (!gestureMoved && featureTap != null) {
                        identifyFeature(event.getX(), event.getY());
                    }
                    performClick(); return true;
                }
                followLocation = false;
                float scale = tileScale();
                // The screen position is converted back to world pixels and then to longitude and
                // latitude at the current zoom.
                double worldX = centerX + (event.getX() - getWidth() / 2.)
                        / scale;
                double worldY = centerY + (event.getY() - getHeight() / 2.)
                        / scale;
                SurveyGeometry.Vertex vertex = new SurveyGeometry.Vertex(
                        MapCoordinates.longitude(worldX, zoom),
                        MapCoordinates.latitude(worldY, zoom));
                if (landCoverIdentify != null) {
                    // Land cover identification is a one-shot request.
                    Consumer<SurveyGeometry.Vertex> listener =
                            landCoverIdentify;
                    landCoverIdentify = null;
                    listener.accept(vertex);
                } else tap.accept(vertex);
                performClick(); return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger marks the gesture as moved, so lifting after a pinch is never
                // taken as a tap.
                gestureMoved = true;
                followLocation = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                int liftedIndex = event.getActionIndex();
                // Re-anchors the pan to a finger that stays down, so the view does not jump when
                // one finger lifts.
                int activeIndex = liftedIndex == 0 ? 1 : 0;
                lastX = event.getX(activeIndex);
                lastY = event.getY(activeIndex);
                return true;
            default: return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
