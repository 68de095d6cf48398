/*
 * Runs the periodic earthquake check off the main thread: onStartJob passes a fetch-and-alert task
 * to a single worker thread and returns true, so the job stays open until jobFinished is called.
 * onStopJob interrupts that task and asks for a retry, and the interrupt checks skip jobFinished
 * once the system has already stopped the job.
 */
package mm.geomap.fieldcollector;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class EarthquakeAlertJob extends JobService {
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private Future<?> running;
    @Override public boolean onStartJob(JobParameters parameters) {
        running=worker.submit(() -> {
            boolean reschedule=false;
            try {
                RecentEarthquakes recent=RecentEarthquakes.fetch(false,false);
                if(!Thread.currentThread().isInterrupted()) EarthquakeAlerts.check(this,recent);
            } catch(Exception e) {
                // A failed fetch or check asks the scheduler to retry.
                Log.w("Earthquake alerts","Could not check USGS",e); reschedule=true;
            }
            if(!Thread.currentThread().isInterrupted()) jobFinished(parameters,reschedule);
        });
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) {
        if(running!=null) running.cancel(true); return true;
    }
    @Override public void onDestroy(){worker.shutdownNow();super.onDestroy();}
}
