/*
 * Builds one process-wide set of library objects on first request and hands that same set to every
 * later caller. The constructor creates the peer store before starting the IPFS node. A failing
 * node therefore only leaves getIpfs null, while the store, IOTA and listener still work.
 */
package threads.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Preconditions;

import threads.iota.IOTA;
import threads.ipfs.IPFS;

/**
 * Holds the one IPFS node, IOTA connection, THREADS store and console listener of the process.
 */
public class Singleton {
    /**
     * LibraryTest clears this through reflection so each test gets a fresh instance.
     */
    private static Singleton SINGLETON = null;

    private final ConsoleListener consoleListener = new ConsoleListener();
    private final IOTA iota = new IOTA();
    private final THREADS threads;
    @Nullable
    private IPFS ipfs = null;

    private Singleton(@NonNull Context context) {
        threads = new THREADS(context);
        try {
            ipfs = new IPFS(context);
            // The node's own peer id is the host PID of this device.
            Preferences.setPID(context, ipfs.id().getPID());
        } catch (Throwable e) {
            consoleListener.error("IPFS not started : " + e.getLocalizedMessage());
        }
    }

    @NonNull
    public static synchronized Singleton getInstance(@NonNull Context context) {
        Preconditions.checkNotNull(context);
        if (SINGLETON == null) {
            // The application context is kept so the instance does not hold on to an activity or
            // service.
            SINGLETON = new Singleton(context.getApplicationContext());
        }
        return SINGLETON;
    }

    @Nullable
    public IPFS getIpfs() {
        return ipfs;
    }

    @NonNull
    public IOTA getIota() {
        return iota;
    }

    @NonNull
    public THREADS getThreads() {
        return threads;
    }

    @NonNull
    public ConsoleListener getConsoleListener() {
        return consoleListener;
    }
}
