/*
 * Schedules and runs a background job that publishes the fcm token through TokenService.
 * publishToken queues the job to run once any network is available, and onStartJob does the
 * publish on a worker thread, reporting completion to the scheduler when it finishes.
 */
package threads.share;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TokenJobService extends JobService {
    private static final String TAG = TokenJobService.class.getSimpleName();


    public static void publishToken(@NonNull Context context) {
        Preconditions.checkNotNull(context);

        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            ComponentName componentName = new ComponentName(context, TokenJobService.class);


            // The job id is the class hash code, so every call reuses one id, and a new schedule
            // replaces any pending job of this service instead of adding a second one.
            JobInfo jobInfo = new JobInfo.Builder(TokenJobService.class.hashCode(),
                    componentName).setRequiredNetworkType(
                    JobInfo.NETWORK_TYPE_ANY).build();

            int resultCode = jobScheduler.schedule(jobInfo);
            if (resultCode == JobScheduler.RESULT_SUCCESS) {
                Log.e(TAG, "Job scheduled!");
            } else {
                Log.e(TAG, "Job not scheduled");
            }
        }
    }

    /**
     * Returning true tells the scheduler that work continues on the executor; calling jobFinished
     * with false in the finally block reports completion even after an error and asks for no
     * reschedule.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                TokenService.publishToken(getApplicationContext());
            } catch (Throwable e) {
                Log.e(TAG, "" + e.getLocalizedMessage(), e);
            } finally {
                jobFinished(jobParameters, false);
            }
        });
        // shutdown lets the submitted task finish and then lets the single worker thread end.
        executor.shutdown();

        return true;
    }


    /**
     * Returning false means a job stopped by the system is not rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
