/*
 * Clears Singleton's static field by reflection before each test, then fetches the store, IOTA and
 * host PID for subclasses.
 */
package threads.share;

import android.content.Context;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import threads.core.Preferences;
import threads.core.Singleton;
import threads.core.THREADS;
import threads.iota.IOTA;
import threads.ipfs.api.PID;

/**
 * Robolectric gives each test a new application; the library's Singleton is started anew for it.
 */
abstract class LibraryTest {
    Context context;
    THREADS threads;
    IOTA iota;
    PID host;

    @Before
    public void startLibrary() throws Exception {
        Field singleton = Singleton.class.getDeclaredField("SINGLETON");
        singleton.setAccessible(true);
        // A static field takes null as the target object.
        singleton.set(null, null);
        context = RuntimeEnvironment.getApplication();
        threads = Singleton.getInstance(context).getThreads();
        iota = Singleton.getInstance(context).getIota();
        // This is read after getInstance, whose constructor saves the node's peer id as the host
        // PID.
        host = Preferences.getPID(context);
    }
}
