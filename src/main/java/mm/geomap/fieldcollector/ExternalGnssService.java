/*
 * Runs a foreground service that connects to a Bluetooth device over RFCOMM, reads
 * newline-terminated NMEA text on a background thread, and turns fixes parsed by NmeaReceiver into
 * Location objects published through static volatile fields. Each start closes any earlier socket,
 * advances generation and launches a read thread tagged with that value. A thread whose tag no
 * longer matches generation stops touching shared state, so a newer start or onDestroy quietly
 * retires it. Callers read results through fix() and metadata(), and registered listeners run on
 * the main thread after each change. The selected flag is kept in shared preferences so restore()
 * can show the choice again without reconnecting.
 */
package mm.geomap.fieldcollector;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class ExternalGnssService extends Service {
    /**
     * Intent action sent by the notification's Disconnect button; it clears and persists the
     * selection, then stops the service.
     */
    static final String STOP = "externalGnss.stop";
    /**
     * Stays true after a link drops, until STOP; only connected tracks the live socket.
     */
    static volatile boolean selected;
    static volatile boolean connected;
    static volatile Location current;
    static volatile String status = "Disconnected";
    static volatile String receiver = "";
    /**
     * Copy-on-write, so the main thread can iterate while other threads add or remove callbacks.
     */
    static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BluetoothSocket socket;
    /**
     * Advanced on every connection attempt and in onDestroy; a read thread compares its id with it
     * to learn it has been replaced.
     */
    private volatile int generation;
    /**
     * Time of the last accepted fix, reset per connection; older fixes are dropped so current
     * never moves backwards.
     */
    private long lastTime;

    /**
     * Only marks a selection when nothing is selected or connected; no socket is opened here,
     * hence the reconnect message.
     */
    static void restore(Context context) {
        if (!selected && !connected
                && context.getSharedPreferences("external-gnss", MODE_PRIVATE)
                        .getBoolean("selected", false)) {
            selected = true;
            status = "External receiver selected · reconnect required";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no device address to connect to, so the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (STOP.equals(intent.getAction())) {
            selected = false;
            getSharedPreferences("external-gnss", MODE_PRIVATE).edit()
                    .putBoolean("selected", false).apply();
            status = "Disconnected · phone GPS selected";
            stopSelf();
            return START_NOT_STICKY;
        }
        // A start while already connected is ignored, so the live socket is not torn down.
        if (selected && connected) {
            return START_NOT_STICKY;
        }
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(
                    "external-gnss", "External GNSS", NotificationManager.IMPORTANCE_LOW));
            Notification.Builder builder = new Notification.Builder(this, "external-gnss")
                    .setContentTitle("MyayTaing GIS · External GNSS")
                    .setContentText("Bluetooth NMEA connection active")
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setOngoing(true)
                    .addAction(new Notification.Action.Builder(null, "Disconnect",
                            PendingIntent.getService(this, 0,
                                    new Intent(this, ExternalGnssService.class).setAction(STOP),
                                    PendingIntent.FLAG_UPDATE_CURRENT
                                            | PendingIntent.FLAG_IMMUTABLE)).build());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(3225, builder.build(),
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(3225, builder.build());
            }
            BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
            // An address the adapter rejects throws a RuntimeException, which the catch below
            // turns into a failure status and a stop.
            BluetoothDevice device = adapter.getRemoteDevice(intent.getStringExtra("address"));
            // Closing the old socket unblocks its thread; with generation then advanced, that
            // thread leaves shared state alone.
            closeSocket();
            int id = ++generation;
            selected = true;
            connected = false;
            current = null;
            lastTime = 0;
            getSharedPreferences("external-gnss", MODE_PRIVATE).edit()
                    .putBoolean("selected", true).apply();
            receiver = device.getName() == null ? "NMEA receiver" : device.getName();
            status = "Connecting to " + receiver;
            // Connecting and reading block, so they run off the main thread.
            new Thread(() -> read(device, id), "myaytaing-nmea").start();
        } catch (RuntimeException error) {
            status = "GNSS connection failed: " + error.getMessage();
            current = null;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Every exit path compares id with generation, so only the newest thread writes connected,
     * current or status.
     */
    private void read(BluetoothDevice device, int id) {
        try {
            BluetoothSocket nextSocket = device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            if (id != generation) {
                nextSocket.close();
                return;
            }
            // The socket is published before the blocking connect so closeSocket from a later
            // start or onDestroy can abort it.
            socket = nextSocket;
            nextSocket.connect();
            // A newer start may have happened while connect blocked.
            if (id != generation) {
                nextSocket.close();
                return;
            }
            connected = true;
            status = "Connected · waiting for GGA NMEA fix";
            NmeaReceiver receiver = new NmeaReceiver();
            InputStream input = nextSocket.getInputStream();
            StringBuilder sentence = new StringBuilder();
            // Set once a line passes 256 characters; later bytes up to the newline are dropped and
            // that line is never parsed, so long input without newlines cannot grow the buffer.
            boolean overflow = false;
            int value;
            while (id == generation && (value = input.read()) != -1) {
                if (value == '\n') {
                    if (!overflow) {
                        NmeaReceiver.Fix parsed = receiver.accept(
                                sentence.toString().trim(), System.currentTimeMillis());
                        // When the parser flags the fix invalid, the last position is cleared so a
                        // stale fix is not offered.
                        if (receiver.invalid) {
                            current = null;
                            status = "Connected · receiver reports no valid fix";
                            notifyListeners();
                        }
                        // Equal times are accepted; a fix older than the last accepted one is
                        // ignored.
                        if (parsed != null && parsed.time >= lastTime) {
                            lastTime = parsed.time;
                            Location location = new Location("external-gnss");
                            location.setLatitude(parsed.latitude);
                            location.setLongitude(parsed.longitude);
                            location.setTime(parsed.time);
                            // Back-dates the realtime stamp by the fix's age: a fix 2000 ms old
                            // subtracts 2,000,000,000 ns; a fix stamped in the future counts as
                            // age 0.
                            location.setElapsedRealtimeNanos(
                                    SystemClock.elapsedRealtimeNanos() - Math.max(0,
                                            System.currentTimeMillis() - parsed.time) * 1_000_000L);
                            // NaN accuracy or altitude is treated as absent and left unset on the
                            // Location.
                            if (Double.isFinite(parsed.accuracy)) {
                                location.setAccuracy((float) parsed.accuracy);
                            }
                            if (Double.isFinite(parsed.altitude)) {
                                location.setAltitude(parsed.altitude);
                            }
                            // These extras are what metadata() reads back.
                            Bundle extras = new Bundle();
                            extras.putString("receiver", ExternalGnssService.receiver);
                            extras.putString("fix_status", NmeaReceiver.quality(parsed.quality));
                            extras.putInt("quality", parsed.quality);
                            extras.putInt("satellites", parsed.satellites);
                            extras.putDouble("hdop", parsed.hdop);
                            extras.putString("accuracy_source", parsed.accuracySource);
                            location.setExtras(extras);
                            current = location;
                            status = ExternalGnssService.receiver + " · "
                                    + NmeaReceiver.quality(parsed.quality) + " · "
                                    + parsed.satellites + " satellites";
                            notifyListeners();
                        }
                    }
                    // The buffer and overflow flag reset at every newline, including after a
                    // discarded line.
                    sentence.setLength(0);
                    overflow = false;
                } else if (sentence.length() >= 256) {
                    overflow = true;
                } else {
                    // Each byte becomes one char, which fits ASCII NMEA text.
                    sentence.append((char) value);
                }
            }
            // End of stream while still current is raised as an error so the catch below reports
            // the disconnect.
            if (id == generation) {
                throw new IOException("Bluetooth stream ended");
            }
        } catch (Exception error) {
            // A replaced thread exits silently here, leaving the newer connection's state
            // untouched.
            if (id == generation) {
                connected = false;
                current = null;
                status = "Disconnected: " + error.getMessage()
                        + ". Reconnect or select phone GPS.";
                notifyListeners();
            }
        }
    }

    private void notifyListeners() {
        // Listeners always run on the main thread, in registration order.
        main.post(() -> {
            for (Runnable listener : listeners) {
                listener.run();
            }
        });
    }

    /**
     * Close errors are ignored and the field is cleared either way.
     */
    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // The thread is being replaced or the user has stopped the service.
        }
        socket = null;
    }

    @Override
    public void onDestroy() {
        // Generation is advanced before closing so the read thread's resulting failure is treated
        // as stale.
        generation++;
        closeSocket();
        connected = false;
        current = null;
        // After STOP, selected is false and the phone-GPS status text is kept.
        if (selected) {
            status = "External GNSS stopped. Reconnect or choose phone GPS.";
        }
        notifyListeners();
        super.onDestroy();
    }

    /**
     * Returns null when not selected, when there is no fix, or when FixQuality.usable rejects its
     * age against maxAge; otherwise a copy, so callers cannot alter the shared Location.
     */
    static Location fix(long maxAge) {
        Location location = current;
        return selected && location != null
                && FixQuality.usable(ForegroundLocation.age(location), maxAge)
                ? new Location(location) : null;
    }

    /**
     * Yields an empty object for null or non-external locations; hdop is added only when finite,
     * and any failure is swallowed, leaving whatever keys were already added.
     */
    static JSONObject metadata(Location location) {
        JSONObject result = new JSONObject();
        try {
            if (location != null && "external-gnss".equals(location.getProvider())) {
                Bundle extras = location.getExtras();
                result.put("provider", "Bluetooth NMEA")
                        .put("receiver", extras.getString("receiver"))
                        .put("fix_status", extras.getString("fix_status"))
                        .put("satellites", extras.getInt("satellites"))
                        .put("accuracy_source", extras.getString("accuracy_source"));
                if (Double.isFinite(extras.getDouble("hdop", Double.NaN))) {
                    result.put("hdop", extras.getDouble("hdop"));
                }
            }
        } catch (Exception ignored) {
            // Receiver metadata is optional.
        }
        return result;
    }
}
