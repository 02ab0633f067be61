/*
 * Checks what PeerService.publishPeer stores and publishes for the host. The push token always
 * goes under "fcm". With the relay switch on, a directly reachable peer and reachable relays are
 * added too. Setup stores the token first.
 */
package threads.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Set;

import threads.core.Preferences;
import threads.core.api.Peer;

@RunWith(RobolectricTestRunner.class)
public class PeerServiceTest extends LibraryTest {
    @Before
    public void setUp() {
        Preferences.setToken(context, "token");
    }

    @Test
    public void publishPeerKeepsReachableRelaysAndADirectPeer() throws Exception {
        Preferences.setAutoConnectRelay(context, true);
        ServerSocket closed = Swarm.open();
        closed.close();
        ServerSocket direct = Swarm.open();
        ServerSocket r1 = Swarm.open();
        ServerSocket r2 = Swarm.open();
        ServerSocket r3 = Swarm.open();
        ServerSocket r4 = Swarm.open();
        // QmR0 points at a closed port, QmDirect is a plain peer, and QmR1 to QmR4 are listening
        // relays.
        Swarm.set(context, Swarm.address(closed) + " QmR0 relay",
                Swarm.address(direct) + " QmDirect",
                Swarm.address(r1) + " QmR1 relay", Swarm.address(r2) + " QmR2 relay",
                Swarm.address(r3) + " QmR3 relay", Swarm.address(r4) + " QmR4 relay");

        PeerService.publishPeer(context);
        Peer peer = threads.getPeerByPID(host);
        assertEquals("token", peer.getAdditional("fcm"));
        // The reachable non-relay peer is kept as the additional entries "pid" and "peer" rather
        // than as an address.
        assertEquals("QmDirect", peer.getAdditional("pid"));
        assertEquals(Swarm.address(direct), peer.getAdditional("peer"));
        // Of four reachable relays, only the first three listed are kept, each keyed by its PID
        // with the bare multiaddress as value.
        assertEquals(Set.of("QmR1", "QmR2", "QmR3"), peer.getAddresses().keySet());
        assertEquals(Swarm.address(r1), peer.getAddresses().get("QmR1"));
        assertEquals(1, iota.get(host.getPid()).size());

        PeerService.publishPeer(context);
        // An unchanged record is not published again.
        assertEquals(1, iota.get(host.getPid()).size());

        r1.close();
        PeerService.publishPeer(context);
        // Once QmR1 stops listening, QmR4 takes its place and the changed record is published.
        assertEquals(Set.of("QmR2", "QmR3", "QmR4"),
                threads.getPeerByPID(host).getAddresses().keySet());
        assertEquals(2, iota.get(host.getPid()).size());
    }

    @Test
    public void publishPeerWithoutAutoConnectRelayPublishesTheToken() throws Exception {
        try (ServerSocket relay = Swarm.open()) {
            Swarm.set(context, Swarm.address(relay) + " QmR1 relay");
            PeerService.publishPeer(context);
        }
        Peer peer = threads.getPeerByPID(host);
        assertEquals("token", peer.getAdditional("fcm"));
        assertTrue(peer.getAddresses().isEmpty());
        assertEquals(1, iota.get(host.getPid()).size());
    }
}
