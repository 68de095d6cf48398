/*
 * Renders 256-pixel map tiles from a classified raster file as colored bitmaps without blocking
 * drawing. tile is called with a view. On a cache miss it returns null and queues a background
 * read on a shared two-thread pool. The read's outcome is posted back to the main looper, where it
 * is cached, recorded as failed, or discarded, and every tracked view is invalidated so its next
 * draw picks the tile up. The bitmap cache is shared by all instances, while pending, failed,
 * error and the view list belong to one instance and are changed inside main-looper callbacks.
 */
package mm.geomap.fieldcollector;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class OriginalRasterSource {
  /**
   * Two worker threads with a queue of 64; when both are busy and the queue is full, execute
   * throws RejectedExecutionException and tile schedules a repaint instead.
   */
  private static final ThreadPoolExecutor TILE_READERS = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(64));
  private static final LruCache<String, Entry> CACHE = new LruCache<String, Entry>(
      48 * 1024 * 1024) {
    // Charges each entry roughly its real memory: one byte per value, one bit per validity flag,
    // plus the bitmap. For a 256x256 ARGB_8888 tile that is 65,536 + 8,192 + 262,144 = 335,872
    // bytes, so the 48 MiB budget holds about 149 tiles.
    @Override protected int sizeOf(String key, Entry value) {
      return value.tile.values.length + (value.tile.values.length + 7) / 8
          + value.bitmap.getAllocationByteCount();
    }
  };
  private static final AtomicLong IDS = new AtomicLong();
  /**
   * Part of every cache key, so two sources opened on the same file never share or overwrite each
   * other's entries.
   */
  private final long instance = IDS.incrementAndGet();
  private final Set<String> pending = new HashSet<>();
  private final Set<String> failed = new HashSet<>();
  private final List<WeakReference<View>> views = new ArrayList<>();
  private final Handler main = new Handler(Looper.getMainLooper());
  private boolean retryScheduled;
  String error = "";
  final File file;

  OriginalRasterSource(File file) { this.file = file; }

  Bitmap tile(int zoom, int x, int y, RasterClasses classes, View parent) {
    boolean tracked = false;
    // Prunes collected views and registers parent only once, so the completion callback knows
    // which views to repaint.
    Iterator<WeakReference<View>> trackedViews = views.iterator();
    while (trackedViews.hasNext()) {
      View view = trackedViews.next().get();
      if (view == null) trackedViews.remove();
      else if (view == parent) tracked = true;
    }
    if (!tracked) views.add(new WeakReference<>(parent));
    String key = file.getAbsolutePath() + ":" + instance + ":" + zoom + "/" + x + "/" + y;
    Entry cached = CACHE.get(key);
    // A cached bitmap is returned only while its class revision matches; after a color or
    // visibility change the tile is rebuilt.
    if (cached != null && cached.revision == classes.revision) return cached.bitmap;
    // Keys that failed are never retried by this instance, and a key already queued is not queued
    // twice.
    if (failed.contains(key) || pending.contains(key)) return null;
    int revision = classes.revision;
    // Copies taken now so the worker colors with the settings of this request even if classes
    // changes meanwhile.
    int[] classColors = classes.colors.clone();
    boolean[] visible = classes.visible.clone();
    pending.add(key);
    try {
      TILE_READERS.execute(() -> {
      OriginalRasterTile read = null;
      Bitmap bitmap = null;
      String problem = null;
      try {
        // On a revision mismatch the stored values are recolored instead of reading the file
        // again.
        read = cached == null ? OriginalRasterTile.read(file, zoom, x, y) : cached.tile;
        bitmap = Bitmap.createBitmap(read.colors(classColors, visible),
            OriginalRasterTile.SIZE, OriginalRasterTile.SIZE, Bitmap.Config.ARGB_8888);
      } catch (Exception e) {
        problem = e.getMessage() == null ? "Could not read original raster" : e.getMessage();
      } catch (OutOfMemoryError ignored) {
        // Dropping every cached entry lets their bitmaps be reclaimed so later tiles can still be
        // built.
        CACHE.evictAll();
        problem = "Not enough memory · hide other raster layers";
      }
      OriginalRasterTile tile = read;
      Bitmap result = bitmap;
      String failure = problem;
      main.post(() -> {
        pending.remove(key);
        if (failure != null) { error = failure; failed.add(key); }
        else if (revision == classes.revision) {
          CACHE.put(key, new Entry(tile, result, revision));
          error = "";
          // Marks every class code that appears in a valid pixel as listed.
          for (int index = tile.valid.nextSetBit(0); index >= 0;
              index = tile.valid.nextSetBit(index + 1)) {
            classes.listed[tile.values[index] & 0xff] = true;
          }
        } else if (result != null) result.recycle();
        Iterator<WeakReference<View>> repaint = views.iterator();
        while (repaint.hasNext()) {
          View view = repaint.next().get();
          if (view == null) repaint.remove();
          else if (view.isAttachedToWindow()) view.invalidate();
        }
      });
      });
    } catch (RejectedExecutionException busy) {
      // Clearing pending lets the same tile be queued again; one delayed repaint, 200 ms later,
      // makes the views ask for it when the queue may have room.
      pending.remove(key);
      if (!retryScheduled) {
        retryScheduled = true;
        main.postDelayed(() -> {
          retryScheduled = false;
          for (WeakReference<View> reference : views) {
            View view = reference.get();
            if (view != null && view.isAttachedToWindow()) view.invalidate();
          }
        }, 200L);
      }
    }
    // Null means not ready yet; nothing is drawn for this tile until a later repaint.
    return null;
  }

  /**
   * Cached tile: raw values for recoloring, the rendered bitmap, and the class revision it was
   * colored with.
   */
  static final class Entry {
    final OriginalRasterTile tile;
    final Bitmap bitmap;
    final int revision;
    Entry(OriginalRasterTile tile, Bitmap bitmap, int revision) {
      this.tile = tile;
      this.bitmap = bitmap;
      this.revision = revision;
    }
  }
}
