/*
 * Checks that TokenService publishes the push token into the host record under "fcm" only when it
 * differs from what was published. It also checks that TokenJobService schedules one job on any
 * network, which publishes the token and finishes.
 */
package threads.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

import java.util.List;

import threads.core.Preferences;

@RunWith(RobolectricTestRunner.class)
public class TokenServiceTest extends LibraryTest {
    @Test
    public void publishTokenInsertsOnlyANewToken() throws Exception {
        TokenService.publishToken(context);
        // With no token stored, nothing is stored.
        assertNull(threads.getPeerByPID(host));

        Preferences.setToken(context, "one");
        TokenService.publishToken(context);
        TokenService.publishToken(context);
        // The same token published twice gives one IOTA record.
        assertEquals(1, iota.get(host.getPid()).size());

        Preferences.setToken(context, "two");
        TokenService.publishToken(context);
        assertEquals("two", threads.getPeerByPID(host).getAdditional("fcm"));
        assertEquals(2, iota.get(host.getPid()).size());
    }

    @Test
    public void tokenJobRunsOnceOnAnyNetwork() throws Exception {
        TokenJobService.publishToken(context);
        TokenJobService.publishToken(context);
        // Scheduling twice leaves one pending job.
        List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());

        // The token is set after scheduling, so the job must read it when it runs.
        Preferences.setToken(context, "token");
        TokenJobService service = Robolectric.buildService(TokenJobService.class).create().get();
        JobParameters parameters = new JobParameters(null, null, jobs.get(0).getId(), null, null,
                null, 0, false, false, false, null, null, null);
        // True tells the scheduler the work goes on in the background; the loop waits up to 10
        // seconds for it to finish.
        assertTrue(service.onStartJob(parameters));
        ShadowJobService job = shadowOf(service);
        for (int i = 0; i < 100 && !job.getIsJobFinished(); i++) {
            Thread.sleep(100);
        }
        assertTrue(job.getIsJobFinished());
        // The job finished without asking for a reschedule; onStopJob returning false also
        // declines one.
        assertFalse(job.getIsRescheduleNeeded());
        assertEquals("token", threads.getPeerByPID(host).getAdditional("fcm"));
        assertFalse(service.onStopJob(parameters));
    }
}
