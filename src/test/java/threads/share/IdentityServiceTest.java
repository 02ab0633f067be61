/*
 * Checks the identity side of the library on a fresh Singleton from LibraryTest. It covers
 * switching discovery off, when the host's addresses and alias are republished to IOTA, reading
 * the newest record, connecting users, and doing nothing while offline.
 */
package threads.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import threads.core.Preferences;
import threads.core.Singleton;
import threads.core.api.Peer;
import threads.ipfs.api.PID;

@RunWith(RobolectricTestRunner.class)
public class IdentityServiceTest extends LibraryTest {
    @Test
    public void discoveryIsOnUntilTurnedOff() throws Exception {
        Preferences.setToken(context, "token");
        TokenService.publishToken(context);
        assertTrue(IdentityService.isSupportPeerDiscovery(context));

        IdentityService.setSupportPeerDiscovery(context, false);
        assertFalse(IdentityService.isSupportPeerDiscovery(context));
        // With discovery off, the host's record, which the token publication put on IOTA, is not
        // returned.
        assertNull(IdentityService.getPeer(context, host));
        IdentityService.publishIdentity(context);
        // The record stored by the token publication stays without an alias, so publishIdentity
        // added nothing.
        assertEquals("", threads.getPeerByPID(host).getAdditional("alias"));
    }

    @Test
    public void identityPublishesTheHostAddresses() throws Exception {
        IdentityService.identity(context);
        for (int i = 0; i < 100 && iota.get(host.getPid()).isEmpty(); i++) {
            Thread.sleep(100);
        }
        String address = Singleton.getInstance(context).getIpfs().id().getMultiAddresses().get(0);
        // The address key is the decimal hashCode of the full multiaddress. The stored value is
        // that address with the host PID cut out, ending in "/ipfs/".
        String key = "" + address.hashCode();
        Peer peer = threads.getPeerByPID(host);
        assertEquals(address.replace(host.getPid(), ""), peer.getAddresses().get(key));
        assertEquals(host.getPid(), peer.getAdditional("alias"));
        assertEquals(1, iota.get(host.getPid()).size());

        IdentityService.publishIdentity(context);
        // Republishing an unchanged record that has a hash adds no IOTA record.
        assertEquals(1, iota.get(host.getPid()).size());

        // Clearing the stored hash makes the next publication insert again.
        threads.setHash(peer, null);
        threads.storePeer(peer);
        IdentityService.publishIdentity(context);
        assertEquals(2, iota.get(host.getPid()).size());

        peer = threads.getPeerByPID(host);
        peer.removeAddress(key);
        threads.storePeer(peer);
        IdentityService.publishIdentity(context);
        assertEquals(3, iota.get(host.getPid()).size());
        // A removed host address is added back and published.
        assertTrue(threads.getPeerByPID(host).getAddresses().containsKey(key));
    }

    @Test
    public void getPeerGivesTheNewestRecord() {
        IdentityService.publishIdentity(context);
        Preferences.setToken(context, "token");
        TokenService.publishToken(context);

        Peer peer = IdentityService.getPeer(context, host);
        assertEquals("token", peer.getAdditional("fcm"));
        assertEquals(host.getPid(), peer.getAdditional("alias"));
        assertNull(IdentityService.getPeer(context, PID.create("QmUnknown")));
    }

    @Test
    public void connectUserTriesTheRecordThenTheSwarm() throws Exception {
        ServerSocket closed = Swarm.open();
        closed.close();
        try (ServerSocket node = Swarm.open()) {
            PID user = PID.create("QmUser");
            Peer record = threads.createPeer(user);
            // The record names a port nothing listens on and QmUser is not yet in the swarm, so
            // the connection fails.
            record.addAddress("a", Swarm.address(closed) + "/ipfs/");
            threads.insertPeer(iota, record);
            assertFalse(IdentityService.connectUser(context, user));

            Swarm.set(context, Swarm.address(node) + " QmUser");
            // With the swarm listing a listening node for QmUser, the three-argument form
            // succeeds.
            assertTrue(IdentityService.connectUser(context, user, 1));

            PID other = PID.create("QmOther");
            record = threads.createPeer(other);
            record.addAddress("a", Swarm.address(node) + "/ipfs/");
            threads.insertPeer(iota, record);
            // A published address that reaches a listening node is enough for a user missing from
            // the swarm.
            assertTrue(IdentityService.connectUser(context, other));
        }
    }

    @Test
    public void offlineNothingIsPublishedOrConnected() throws Exception {
        // Without an active network, Network.isConnected is false.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        try (ServerSocket node = Swarm.open()) {
            Swarm.set(context, Swarm.address(node) + " QmUser");
            assertFalse(IdentityService.connectUser(context, PID.create("QmUser")));
        }
        IdentityService.publishIdentity(context);
        assertNull(threads.getPeerByPID(host));
        // The host PID exists, so the missing record is due to being offline.
        assertNotNull(host);
    }
}
