package threads.share;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import threads.core.Preferences;
import threads.core.Singleton;
import threads.core.api.Peer;
import threads.ipfs.api.PID;

/**
 * The app's part, run under Robolectric: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Singleton.getInstance(context);
        ServerSocket friend = Swarm.open();
        Swarm.set(context, Swarm.address(friend) + " QmFriend");

        System.out.println("J1 peer discovery: " + IdentityService.isSupportPeerDiscovery(context));

        IdentityService.identity(context);
        PID host = Preferences.getPID(context);
        Peer peer = null;
        for (int i = 0; i < 100 && peer == null; i++) {
            Thread.sleep(100);
            peer = Singleton.getInstance(context).getThreads().getPeerByPID(host);
        }
        System.out.println("J2 published identity: " + peer.toJson());

        System.out.println("J3 peer on IOTA: " + IdentityService.getPeer(context, host).toJson());

        System.out.println("J4 connect QmFriend: "
                + IdentityService.connectUser(context, PID.create("QmFriend"))
                + ", connect QmStranger: "
                + IdentityService.connectUser(context, PID.create("QmStranger")));
    }
}
