/*
 * Tracks the best current position for the foreground screen. It uses the platform
 * LocationManager, or delegates to ExternalGnssService when that service's selected flag is set.
 * start subscribes to the allowed providers at 2 s intervals and seeds from their last known
 * locations. Each candidate passes through consider, which keeps it only if it is valid and
 * FixQuality.prefer favours it; a listener update that is kept then runs onChange. fix returns the
 * kept fix only while it is young enough. stop unsubscribes and clears it, so start must run again
 * before fixes reappear.
 */
package mm.geomap.fieldcollector;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Locale;

final class ForegroundLocation {
    /**
     * Every call for a provider in this list catches IllegalArgumentException, so a provider the
     * device rejects is skipped.
     */
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"
    };

    private final Context context;
    private final LocationManager manager;
    private final Runnable onChange;
    private LocationListener listener;
    private Location best;
    /**
     * Set together with best, fromCache records whether best came from getLastKnownLocation rather
     * than a live update.
     */
    private boolean fromCache;
    private boolean subscribed;
    private boolean gpsOnly;
    private long searchStarted;

    ForegroundLocation(Context context, Runnable onChange) {
        this.context = context;
        this.manager = context.getSystemService(LocationManager.class);
        this.onChange = onChange;
    }

    boolean precise() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    boolean permitted() {
        return precise() || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    boolean enabled() {
        if (ExternalGnssService.selected) return true;
        if (manager == null) return false;
        // Android P and later report the global location switch. Older versions treat location as
        // on if any listed provider is enabled.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? manager.isLocationEnabled()
                : providerEnabled(LocationManager.GPS_PROVIDER)
                || providerEnabled(LocationManager.NETWORK_PROVIDER)
                || providerEnabled("fused");
    }

    boolean subscribed() { return ExternalGnssService.selected ? ExternalGnssService.connected : subscribed; }

    void start(boolean gpsOnly) {
        // In external mode, stop first clears any earlier subscription. onChange is then
        // registered with the service in place of a platform listener.
        if (ExternalGnssService.selected) {
            stop();
            this.gpsOnly = gpsOnly;
            subscribed = ExternalGnssService.connected;
            searchStarted = SystemClock.elapsedRealtime();
            ExternalGnssService.listeners.addIfAbsent(onChange);
            return;
        }
        // Switching between GPS-only and all providers needs a fresh subscription, so the old one
        // is dropped first.
        if (listener != null && this.gpsOnly != gpsOnly) stop();
        // A live subscription, missing permission, disabled location, or GPS-only mode without
        // fine permission each leave the state unchanged.
        if (listener != null || !permitted() || !enabled() || (gpsOnly && !precise())) return;
        this.gpsOnly = gpsOnly;
        subscribed = false;
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The identity check drops callbacks still queued for a listener that stop or a
                // restart has replaced.
                if (listener == this && consider(location, false)) onChange.run();
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }
            @Override
            public void onProviderEnabled(String provider) { }
            @Override
            public void onProviderDisabled(String provider) { }
        };
        for (String provider : PROVIDERS) {
            // Skips non-GPS providers in GPS-only mode, disabled providers, and GPS when fine
            // permission is missing.
            if ((gpsOnly && !LocationManager.GPS_PROVIDER.equals(provider)) || !providerEnabled(provider)
                    || (LocationManager.GPS_PROVIDER.equals(provider) && !precise())) continue;
            try {
                // Updates arrive every 2000 ms with no minimum distance, delivered on the main
                // looper.
                manager.requestLocationUpdates(provider, 2_000, 0f, listener, Looper.getMainLooper());
                subscribed = true;
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
            try {
                // The last known location is offered as a cached candidate even when the update
                // request failed.
                consider(manager.getLastKnownLocation(provider), true);
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        // If no request succeeded, the listener is discarded so a later start can try again;
        // searchStarted is set only on success.
        if (!subscribed) listener = null;
        else searchStarted = SystemClock.elapsedRealtime();
    }

    long searchTimeMillis() {
        return subscribed ? SystemClock.elapsedRealtime() - searchStarted : 0L;
    }

    private boolean providerEnabled(String provider) {
        try {
            return manager.isProviderEnabled(provider);
        } catch (SecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }

    void stop() {
        ExternalGnssService.listeners.remove(onChange);
        LocationListener old = listener;
        listener = null;
        subscribed = false;
        // Clearing best makes fix return null until a new fix is accepted.
        best = null;
        fromCache = false;
        if (old != null) {
            try {
                manager.removeUpdates(old);
            } catch (SecurityException ignored) {
            }
        }
    }

    Location fix(long maxAge) {
        if (ExternalGnssService.selected) return ExternalGnssService.fix(maxAge);
        return best != null && FixQuality.usable(age(best), maxAge) ? best : null;
    }

    /**
     * A fix counts as recent rather than live if it came from the cache or is over 10 s old.
     */
    boolean recentOnly(Location location) { return fromCache || age(location) > FixQuality.LIVE_AGE_MS; }

    String description(Location location) {
        String method;
        // External fixes show accuracy to centimetres along with the service's accuracy source.
        // Platform fixes round accuracy to whole metres.
        if ("external-gnss".equals(location.getProvider())) {
            Bundle extras = location.getExtras();
            String source = extras == null ? "" : extras.getString("accuracy_source", "");
            return DisplayUnits.current.location(location.getLatitude(), location.getLongitude()) + "\n"
                    + ExternalGnssService.status + " · "
                    + (location.hasAccuracy() ? String.format(Locale.US, "±%.2f m", location.getAccuracy()) : "accuracy unavailable")
                    + " · " + source + " · " + age(location) / 1_000 + " s ago";
        }
        method = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? "GPS"
                : LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) ? "Network" : "Device";
        String timing = recentOnly(location) ? "recent fix" : "live fix";
        String accuracy = location.hasAccuracy() ? String.format(Locale.US, "±%.0f m", location.getAccuracy()) : "accuracy unknown";
        return DisplayUnits.current.location(location.getLatitude(), location.getLongitude()) + "\n"
                + method + " " + timing + " · " + accuracy + " · " + age(location) / 1_000 + " s ago";
    }

    private boolean consider(Location location, boolean cached) {
        // Rejects null fixes, fixes with no elapsed-realtime stamp, coordinates that are
        // non-finite or beyond ±90/±180, and accuracy that is negative or non-finite. A fix with
        // no accuracy at all passes.
        if (location == null || location.getElapsedRealtimeNanos() <= 0 || !Double.isFinite(location.getLatitude())
                || !Double.isFinite(location.getLongitude()) || Math.abs(location.getLatitude()) > 90
                || Math.abs(location.getLongitude()) > 180 || location.hasAccuracy()
                && (!Float.isFinite(location.getAccuracy()) || location.getAccuracy() < 0)) return false;
        long age = age(location);
        // Fixes older than 120 s, or stamped in the future, are dropped.
        if (!FixQuality.usable(age, FixQuality.PREVIEW_AGE_MS)) return false;
        // A live fix with the same timestamp as the cached one replaces it without comparison.
        if (best != null && (!fromCache || cached
                || location.getElapsedRealtimeNanos() != best.getElapsedRealtimeNanos())
                && !FixQuality.prefer(age, accuracy(location), age(best), accuracy(best))) {
            return false;
        }
        best = location;
        fromCache = cached;
        return true;
    }

    private static float accuracy(Location location) {
        // A missing accuracy counts as infinitely poor, so that fix loses any accuracy comparison
        // in prefer.
        return location.hasAccuracy() ? location.getAccuracy() : Float.POSITIVE_INFINITY;
    }

    static long age(Location location) {
        // Age uses the monotonic elapsed-realtime clock, so wall-clock changes do not affect it. A
        // stamp 3,500,000,000 ns old gives 3500 ms, and a future stamp gives -1, which usable
        // rejects.
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        return age < 0 ? -1 : age / 1_000_000;
    }
}
