package threads.ipfs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import threads.ipfs.api.PID;
import threads.ipfs.api.Peer;
import threads.ipfs.api.PeerInfo;

/**
 * Stand-in for the IPFS node that the app embeds. Its peer id is made once and kept in its
 * settings ("IPFS"); it listens on a loopback TCP port; its swarm is the setting "swarm", one peer
 * a line: "multiaddress pid", then "relay" for a relay. Connecting opens a real TCP connection.
 */
public class IPFS {
    private static final String TAG = IPFS.class.getSimpleName();
    private final SharedPreferences settings;
    private final PID pid;
    private final ServerSocket server;
    private final Map<String, Socket> connections = new ConcurrentHashMap<>();

    public IPFS(@NonNull Context context) throws IOException {
        settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String id = settings.getString("pid", "");
        if (id.isEmpty()) {
            id = "Qm" + UUID.randomUUID().toString().replace("-", "");
            settings.edit().putString("pid", id).apply();
        }
        pid = PID.create(id);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    @NonNull
    public PeerInfo id() {
        return new PeerInfo(pid, Collections.singletonList("/ip4/127.0.0.1/tcp/"
                + server.getLocalPort() + "/" + Style.ipfs.name() + "/" + pid.getPid()));
    }

    @NonNull
    public List<Peer> swarmPeers() {
        List<Peer> peers = new ArrayList<>();
        for (String line : settings.getString("swarm", "").split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 2) {
                peers.add(new Peer(PID.create(parts[1]), parts[0],
                        parts.length > 2 && parts[2].equals("relay")));
            }
        }
        return peers;
    }

    // The multiaddress is "/ip4/<host>/tcp/<port>/ipfs/<pid>"; the timeout is in seconds.
    public boolean swarmConnect(@NonNull String multiAddress, int timeout) {
        String[] parts = multiAddress.split("/");
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(parts[2], Integer.parseInt(parts[4])),
                    timeout * 1000);
            connections.put(parts[6], socket);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean swarmConnect(@NonNull Peer peer, int timeout) {
        return swarmConnect(peer.getMultiAddress() + "/" + Style.ipfs.name() + "/"
                + peer.getPid().getPid(), timeout);
    }

    // A peer id alone is dialled at the address that the swarm lists for it.
    public boolean swarmConnect(@NonNull PID user, int timeout) {
        for (Peer peer : swarmPeers()) {
            if (peer.getPid().equals(user)) {
                return swarmConnect(peer, timeout);
            }
        }
        return false;
    }

    // True while the connection to the peer is open.
    public boolean isConnected(@NonNull PID peer) {
        Socket socket = connections.get(peer.getPid());
        if (socket == null) {
            return false;
        }
        try {
            socket.setSoTimeout(1);
            if (socket.getInputStream().read() >= 0) {
                return true;
            }
        } catch (SocketTimeoutException e) {
            return true;
        } catch (IOException e) {
            // reset by the peer
        }
        connections.remove(peer.getPid());
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        return false;
    }

    public enum Style {
        ipfs
    }
}
