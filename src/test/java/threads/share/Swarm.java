package threads.share;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Peers on loopback ports for the IPFS stand-in's swarm setting.
 */
final class Swarm {

    static ServerSocket open() throws IOException {
        // Port 0 takes a free port, bound at once and held until the socket is closed.
        return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    static String address(ServerSocket peer) {
        return "/ip4/127.0.0.1/tcp/" + peer.getLocalPort();
    }

    // One peer a line: "multiaddress pid", then "relay" for a relay.
    static void set(Context context, String... peers) {
        // Replaces the whole swarm: each call drops the peers of the call before.
        context.getSharedPreferences("IPFS", Context.MODE_PRIVATE).edit()
                .putString("swarm", String.join("\n", peers)).commit();
    }
}
