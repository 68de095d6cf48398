/*
 * Shows a camera placeholder and swaps in a decoded photo only while the view is visible on
 * screen. onPreDraw checks visibility before each frame, takes the bitmap from a shared
 * size-limited cache or starts a decode on a shared two-thread pool, and posts the result back to
 * the UI thread. A generation counter bumped on detach lets stale results be dropped, and going
 * off-screen swaps back to the placeholder.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.LruCache;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Load a capped photo bitmap on demand and release the preview while it is off-screen. */
final class ObservationThumbnail extends ImageView
        implements ViewTreeObserver.OnPreDrawListener {
    private static final ExecutorService DECODERS =
            Executors.newFixedThreadPool(2);
    /**
     * Shared by all thumbnails and keyed by absolute path; sizeOf returns bytes, so the cap is 4
     * MiB of bitmap memory, and the least recently used previews are evicted first.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                @Override protected int sizeOf(
                        String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };

    private final File file;
    private final String key;
    private final Rect visible = new Rect();
    private boolean displayed;
    private boolean loading;
    /**
     * Once set, failed is never cleared, not even on detach, so a photo that could not be decoded
     * is not retried while this view exists.
     */
    private boolean failed;
    private int generation;

    ObservationThumbnail(Context context, File photo) {
        super(context);
        file = photo;
        key = photo.getAbsolutePath();
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setImageResource(android.R.drawable.ic_menu_camera);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override protected void onDetachedFromWindow() {
        // Invalidates any decode still running so its posted result is ignored, and clears loading
        // so a later attach can start a fresh load.
        generation++;
        loading = false;
        displayed = false;
        setImageResource(android.R.drawable.ic_menu_camera);
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver()
                    .removeOnPreDrawListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override public boolean onPreDraw() {
        boolean visibleNow = isShown()
                && getGlobalVisibleRect(visible)
                && visible.width() > 0
                && visible.height() > 0;
        if (!visibleNow) {
            // Only this view's reference is released; the cache may still hold the bitmap for a
            // quick return.
            if (displayed) {
                setImageResource(
                        android.R.drawable.ic_menu_camera);
                displayed = false;
            }
            return true;
        }
        if (displayed || loading || failed) {
            return true;
        }
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            setImageBitmap(cached);
            displayed = true;
            return true;
        }
        loading = true;
        // Captured so the posted callback can tell whether a detach happened since this load
        // began.
        int token = generation;
        DECODERS.execute(() -> {
            Bitmap decoded = null;
            try {
                decoded = MainActivity
                        .photoBitmap(file, 192);
                if (decoded != null) {
                    CACHE.put(key, decoded);
                }
            } catch (Exception | OutOfMemoryError ignored) {
            }
            Bitmap result = decoded;
            post(() -> {
                // Drop results from a load started before the view was detached.
                if (token != generation
                        || !isAttachedToWindow()) {
                    return;
                }
                loading = false;
                if (result == null) {
                    failed = true;
                    setContentDescription(
                            "Photo preview unavailable; open observation to view attachments");
                } else {
                    // A result that arrives after scrolling away is not shown; displayed stays
                    // false, and the next visible pre-draw takes it from the cache if it has not
                    // been evicted.
                    if (isShown()
                            && getGlobalVisibleRect(visible)) {
                        setImageBitmap(result);
                        displayed = true;
                    }
                }
            });
        });
        // Returning true lets the frame draw in every branch.
        return true;
    }
}
