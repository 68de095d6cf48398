/*
 * Schedules a persisted periodic background job and, each time it runs, posts a high-importance
 * notification for each new qualifying earthquake. Settings live in one preferences file: schedule
 * writes the enabled flag, start time, minimum magnitude and regional choice, and check reads
 * them, filters events through eligible and records the event ids that have already alerted.
 * schedule and check are synchronized on the class, so a settings change and a running check
 * cannot interleave their preference writes.
 */
package mm.geomap.fieldcollector;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

final class EarthquakeAlerts {
    static final String CHANNEL="earthquake_reports", OPEN="earthquakes.open";
    static final int JOB=4316;
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("earthquake-alerts",Context.MODE_PRIVATE);
    }
    /**
     * Disabling clears only the flag and cancels the job; the stored thresholds remain.
     */
    static synchronized void schedule(Context context,boolean enabled,float min,boolean regional) {
        JobScheduler scheduler=context.getSystemService(JobScheduler.class);
        if(!enabled) {
            prefs(context).edit().putBoolean("enabled",false).commit();
            scheduler.cancel(JOB); return;
        }
        // Keep the original start time when alerts were already enabled
        long since=prefs(context).getBoolean("enabled",false)
                ?prefs(context).getLong("since",System.currentTimeMillis()):System.currentTimeMillis();
        // Fifteen minutes is the shortest period JobScheduler allows, and any network connection
        // is enough.
        JobInfo info=new JobInfo.Builder(JOB,new ComponentName(context,EarthquakeAlertJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15*60_000L).setPersisted(true)
                .build();
        // Settings are committed before scheduling so the first run already sees them; if
        // scheduling fails, the flag is reverted and the caller gets an exception.
        prefs(context).edit().putBoolean("enabled",true).putLong("since",since).putFloat("magnitude",min)
                .putBoolean("regional",regional).commit();
        if(scheduler.schedule(info)!=JobScheduler.RESULT_SUCCESS) {
            prefs(context).edit().putBoolean("enabled",false).commit();
            throw new IllegalStateException("Android could not schedule earthquake checks.");
        }
    }
    static void channel(Context context) {
        // Creating a channel with an existing id keeps the user's settings for it, so calling this
        // before each notification only makes sure the channel exists.
        NotificationChannel channel=new NotificationChannel(CHANNEL,"Earthquake reports",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("New USGS earthquake reports. Delivery may be delayed.");
        channel.enableVibration(true);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    static void send(Context context,int id,String title,String text) {
        channel(context);
        // All notifications share request code JOB with FLAG_UPDATE_CURRENT, so they reuse one
        // PendingIntent that opens MainActivity with the OPEN action on top of the existing task.
        PendingIntent open=PendingIntent.getActivity(context,JOB,
                new Intent(context,MainActivity.class).setAction(OPEN)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification notification=new Notification.Builder(context,CHANNEL)
                .setSmallIcon(R.drawable.ic_tool_plot).setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(open)
                .setAutoCancel(true).build();
        // The id comes from the hash of the event id, so the same event replaces its own
        // notification instead of adding another.
        context.getSystemService(NotificationManager.class).notify(id,notification);
    }
    static synchronized void check(Context context,RecentEarthquakes recent) {
        SharedPreferences p=prefs(context); if(!p.getBoolean("enabled",false)) return;
        Set<String> seen=new HashSet<>(p.getStringSet("seen",new HashSet<>()));
        // Only ids still present in the current feed are remembered; a stopped check keeps the old
        // ones as well, so events it has not reached do not alert again.
        Set<String> updated=new HashSet<>();
        // Events at or before the enable time never alert, so turning alerts on does not replay
        // the feed.
        long since=p.getLong("since",System.currentTimeMillis());
        float min=p.getFloat("magnitude",4.5f); boolean regional=p.getBoolean("regional",true);
        for(RecentEarthquakes.Event event:recent.events) {
            // Recorded before any filtering, so an event that already alerted stays remembered
            // while it remains in the feed.
            if(seen.contains(event.id)) updated.add(event.id);
            if(Thread.currentThread().isInterrupted()){updated.addAll(seen);break;}
            if(!eligible(event,since,min,regional)||seen.contains(event.id)) continue;
            // When notifications are blocked the event is not recorded, so it can still alert on a
            // later check while it stays in the feed.
            if(!context.getSystemService(NotificationManager.class).areNotificationsEnabled()) continue;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&context.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS)!=
                    android.content.pm.PackageManager.PERMISSION_GRANTED) continue;
            String time=DateFormat.getDateTimeInstance().format(new Date(event.time));
            send(context,event.id.hashCode(),event.magnitudeLabel()+" · "+event.place,
                    time+" · Depth "+event.depth+" km · USGS. Tap to view earthquake reports.");
            updated.add(event.id);
        }
        // apply writes in the background; the new set replaces the old one, dropping ids that have
        // left the feed.
        p.edit().putStringSet("seen",updated).putLong("lastCheck",System.currentTimeMillis()).apply();
    }
    static boolean eligible(RecentEarthquakes.Event event,long since,float min,boolean regional) {
        // The regional box is 9–30°N and 91–103°E, both inclusive; a NaN magnitude never
        // qualifies, and a magnitude equal to the minimum does.
        return event.time>since&&Double.isFinite(event.magnitude)&&event.magnitude>=min&&
                (!regional||event.latitude>=9&&event.latitude<=30&&event.longitude>=91&&event.longitude<=103);
    }
    private EarthquakeAlerts(){}
}
