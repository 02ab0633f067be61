/*
 * Runs the whole library flow once against two loopback peers and prints each result instead of
 * asserting it. It publishes the host identity and reads it back from IOTA. It connects to a
 * listed user and an unlisted one, then publishes the peer record and the token, both directly and
 * through the scheduled job. Finally it prints the updates for a thread list and a user list.
 */
package threads.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;

import threads.core.Preferences;
import threads.core.Singleton;
import threads.core.THREADS;
import threads.core.api.Peer;
import threads.core.api.User;
import threads.ipfs.api.PID;

/**
 * The app's part, run under Robolectric: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        THREADS threads = Singleton.getInstance(context).getThreads();
        ServerSocket friend = Swarm.open();
        ServerSocket relay = Swarm.open();
        // QmFriend is an ordinary swarm peer and QmRelay a relay, each backed by a listening
        // socket.
        Swarm.set(context, Swarm.address(friend) + " QmFriend",
                Swarm.address(relay) + " QmRelay relay");

        System.out.println("peer discovery: " + IdentityService.isSupportPeerDiscovery(context));

        IdentityService.identity(context);
        PID host = Preferences.getPID(context);
        Peer peer = null;
        // identity finishes in the background, so the stored record is polled up to 100 times, 100
        // ms apart.
        for (int i = 0; i < 100 && peer == null; i++) {
            // Thread here is java.lang.Thread; the list item class further down is written with
            // its package to avoid the clash.
            Thread.sleep(100);
            peer = threads.getPeerByPID(host);
        }
        System.out.println("published identity: " + peer.toJson());

        System.out.println("peer on IOTA: " + IdentityService.getPeer(context, host).toJson());

        // QmFriend is listed in the swarm with a listening socket, while QmStranger is neither
        // listed nor published.
        System.out.println("connect QmFriend: "
                + IdentityService.connectUser(context, PID.create("QmFriend"))
                + ", connect QmStranger: "
                + IdentityService.connectUser(context, PID.create("QmStranger")));

        // The push service's receiver stores the token that it is handed.
        Preferences.setToken(context, "token-1");
        Preferences.setAutoConnectRelay(context, true);
        PeerService.publishPeer(context);
        System.out.println("published peer: " + threads.getPeerByPID(host).toJson());

        Preferences.setToken(context, "token-2");
        TokenService.publishToken(context);
        System.out.println("published token: " + threads.getPeerByPID(host).getAdditional("fcm")
                + ", records on IOTA: " + Singleton.getInstance(context).getIota()
                .get(host.getPid()).size());

        TokenJobService.publishToken(context);
        List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        // The token is changed after the job is scheduled; TokenServiceTest expects the job to
        // publish the token that is current when it runs.
        Preferences.setToken(context, "token-3");
        TokenJobService service = Robolectric.buildService(TokenJobService.class).create().get();
        // The job is started by hand with parameters carrying the pending job's id, then polled
        // until it reports finished.
        service.onStartJob(new JobParameters(null, null, jobs.get(0).getId(), null, null, null, 0,
                false, false, false, null, null, null));
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(100);
        }
        System.out.println("pending jobs: " + jobs.size() + ", finished: "
                + shadowOf(service).getIsJobFinished() + ", token: "
                + threads.getPeerByPID(host).getAdditional("fcm"));

        System.out.println("thread list updates: " + DiffCallbackTest.updates(
                new ThreadDiffCallback(List.of(new threads.core.api.Thread(1, "first")),
                        List.of(new threads.core.api.Thread(2, "second"),
                                new threads.core.api.Thread(1, "first, edited")))));
        System.out.println("user list updates: " + DiffCallbackTest.updates(
                new UserDiffCallback(List.of(new User(PID.create("QmFriend"), "friend")),
                        List.of(new User(PID.create("QmFriend"), "best friend")))));
    }
}
