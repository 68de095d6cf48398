/*
 * Records a walk or run track as a foreground location service. A start command creates a session,
 * or after a system restart resumes the saved one, opens its journal for appending and stores its
 * file name as the active track. It then listens to either the external GNSS receiver or phone
 * GPS. Each fix passes accuracy, age, range and movement filters before the session appends it. A
 * STOP action or any failure calls finish(), which writes the stop record and releases everything.
 * The static recording, current and error fields share state with other classes in the process.
 */
package mm.geomap.fieldcollector;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/** Foreground service that records a GPS track to a journal file. */
public final class GpsTrackService extends Service implements LocationListener {
    static final String OPEN = "gpsTrack.open", STOP = "gpsTrack.stop";
    private static final String CHANNEL = "offline_gps_track";
    private static final int NOTIFICATION = 3214;
    /**
     * An empty error means no failure has been reported since the last start.
     */
    static boolean recording; static GpsTrackSession current; static String error = "";
    private LocationManager manager; private DataOutputStream journal; private long lastNotice;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // STOP finalizes only if recording; a repeated start while recording is ignored and keeps
        // the service sticky.
        if (intent != null && STOP.equals(intent.getAction())) { if (recording) finish(); else stopSelf(); return START_NOT_STICKY; } if (recording) return START_STICKY; error = ""; lastNotice = 0;
        try {
            // The channel must exist before the service enters the foreground with a notification
            // built on it.
            NotificationManager notifications = getSystemService(NotificationManager.class); notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Offline GPS recording", NotificationManager.IMPORTANCE_LOW));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION, notification("Starting GPS track"), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION); else startForeground(NOTIFICATION, notification("Starting GPS track"));
            if (intent == null) { // restarted by the system: resume the saved track only if it is still open
                final String active = getSharedPreferences(CHANNEL, MODE_PRIVATE).getString("active", "");
                if (active.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
                current = GpsTrackSession.read(new File(new File(getFilesDir(), "gps-tracks"), active));
                // Resume is refused if the saved session already has a stop time, or if
                // elapsedRealtime is now below its start, since that clock restarts from zero on
                // boot.
                if (current.stoppedElapsed != 0 || SystemClock.elapsedRealtime() < current.startedElapsed) { stopSelf(); return START_NOT_STICKY; }
            } else current = GpsTrackSession.create(this, "Run".equals(intent.getStringExtra("mode")) ? "Run" : "Walk", intent.getStringExtra("project"), System.currentTimeMillis(), SystemClock.elapsedRealtime());
            // Append mode keeps the earlier records of a resumed track.
            journal = new DataOutputStream(new FileOutputStream(current.file(this), true));
            // Kept until finish() clears it, so a system restart after the process is killed can
            // find the open track.
            getSharedPreferences(CHANNEL, MODE_PRIVATE).edit().putString("active", current.file(this).getName()).apply();
            manager = getSystemService(LocationManager.class); ExternalGnssService.restore(this);
            // With an external receiver selected, phone GPS is never requested; addIfAbsent avoids
            // registering the listener twice.
            if (ExternalGnssService.selected) ExternalGnssService.listeners.addIfAbsent(externalFix);
            else { if (manager == null) throw new IOException("GPS provider is unavailable."); manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0, this, Looper.getMainLooper()); }
            // recording turns true only after every step succeeded; any exception goes through
            // finish(), which also clears the active entry.
            current.status = "Waiting for a usable GPS fix…"; recording = true; notifications.notify(NOTIFICATION, notification(current.status)); return START_STICKY;
        } catch (IOException | RuntimeException unavailable) { error = "GPS recording could not start. Check precise location and enable GPS."; finish(); return START_NOT_STICKY; }
    }

    /**
     * A null from ExternalGnssService.fix leaves the track unchanged and only updates the status
     * text.
     */
    private final Runnable externalFix = () -> { final Location location = ExternalGnssService.fix(FixQuality.LIVE_AGE_MS); if (location != null) onLocationChanged(location); else if (recording && current != null) current.status = "Waiting for external GNSS; phone GPS is not substituted."; };

    @Override public void onLocationChanged(Location location) {
        if (ExternalGnssService.selected && !"external-gnss".equals(location.getProvider())) return; // with an external receiver selected, only its fixes are recorded
        // Fix times are taken in milliseconds of elapsedRealtime. A fix is kept only if its
        // accuracy is between 0 and 25 m, it is not older than the session start, and its
        // ForegroundLocation.age is between 0 and 10 s.
        if (!recording || current == null || !location.hasAccuracy()) return; final float accuracy = location.getAccuracy(); final long elapsed = location.getElapsedRealtimeNanos() / 1_000_000L; if (!Float.isFinite(accuracy) || accuracy < 0 || accuracy > 25f || elapsed < current.startedElapsed || ForegroundLocation.age(location) < 0 || ForegroundLocation.age(location) > FixQuality.LIVE_AGE_MS) return;
        if (!Double.isFinite(location.getLongitude()) || !Double.isFinite(location.getLatitude()) || Math.abs(location.getLongitude()) > 180 || Math.abs(location.getLatitude()) > 85.05112878) return;
        final SurveyGeometry.Vertex point = new SurveyGeometry.Vertex(location.getLongitude(), location.getLatitude()); final GpsTrackSession.Sample previous = current.last(); boolean continuous = false;
        // Movement below max(3, (previous + current accuracy)/4) metres is skipped; for accuracies
        // of 8 and 12 m that is 5 m. Gaps up to 45 s count as continuous, and a continuous step
        // faster than 15 m/s is dropped, for example 200 m in 10 s.
        if (previous != null) { final long ms = elapsed - previous.elapsed; final double metres = SurveyGeometry.distance(previous.point, point); if (ms <= 0 || metres < Math.max(3f, (previous.accuracy + accuracy) / 4f)) return; continuous = ms <= 45_000; if (continuous && metres * 1_000 / ms > 15) return; }
         try {
             // Altitude is kept only when there is no vertical accuracy or it is within 30 m;
             // otherwise NaN is stored.
             current.writeFix(journal, new GpsTrackSession.Sample(point, elapsed, accuracy, continuous, location.hasAltitude() && (!location.hasVerticalAccuracy() || location.getVerticalAccuracyMeters() <= 30f) ? location.getAltitude() : Double.NaN)); current.status = String.format(Locale.US, "Recording · GPS ±%.0f m", accuracy);
            // The notification updates at most once per 15 s of fix time. lastNotice starts at 0,
            // so the first accepted fix updates it.
            if (elapsed - lastNotice >= 15_000) { lastNotice = elapsed; getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(String.format(Locale.US, "%s · %.2f km · GPS ±%.0f m", current.mode, current.distance / 1_000d, accuracy))); }
         } catch (IOException unavailable) { error = "Recording stopped because the GPS track could not be written."; finish(); }
    }
    /**
     * Only the status text changes; the location listener stays registered, so fixes resume on
     * their own.
     */
    @Override public void onProviderDisabled(String provider) { if (recording) current.status = "GPS is off. Recording will resume when GPS is on."; }
    @Override public void onProviderEnabled(String provider) { if (recording) current.status = "Waiting for a usable GPS fix…"; }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }

    private Notification notification(String text) {
        // A tap brings MainActivity forward with the OPEN action; the Stop button sends STOP back
        // to this service.
        Intent app = new Intent(this, MainActivity.class).setAction(OPEN).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION, app, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, NOTIFICATION, new Intent(this, GpsTrackService.class).setAction(STOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_tool_walk).setContentTitle("MyayTaing GIS GPS Track").setContentText(text).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).addAction(new Notification.Action.Builder(null, "Stop recording", stop).build()).build();
    }
    /**
     * The active entry is removed first so a later system restart cannot resume a finished track;
     * the stop record is written before the journal is closed.
     */
    private void finish() { recording = false; getSharedPreferences(CHANNEL, MODE_PRIVATE).edit().remove("active").apply(); if (current != null && journal != null) try { current.writeStop(journal, SystemClock.elapsedRealtime()); } catch (IOException unavailable) { error = "The track could not be finalized. Saved GPS points remain in history."; } closeRecorder(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
    /**
     * Safe to call again: each handle is released once and set to null.
     */
    private void closeRecorder() {
        ExternalGnssService.listeners.remove(externalFix);
        if (manager != null) { try { manager.removeUpdates(this); } catch (SecurityException ignored) { } manager = null; }
        if (journal != null) { try { journal.close(); } catch (IOException ignored) { } journal = null; }
    }
    /**
     * No stop record is written here and the active entry stays, so a track ended by destruction
     * alone can still be resumed on restart.
     */
    @Override public void onDestroy() { recording = false; closeRecorder(); super.onDestroy(); }
}
