package threads.share;

import android.content.Context;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Set;

import threads.core.Preferences;
import threads.core.Singleton;
import threads.core.THREADS;
import threads.iota.IOTA;
import threads.ipfs.api.PID;

import static org.junit.Assert.assertFalse;

/**
 * Robolectric gives each test a new application; the library's Singleton is started anew for it.
 */
abstract class LibraryTest {
    Context context;
    THREADS threads;
    IOTA iota;
    PID host;
    private Set<Thread> before;

    @Before
    public void startLibrary() throws Exception {
        before = Thread.getAllStackTraces().keySet();
        Field singleton = Singleton.class.getDeclaredField("SINGLETON");
        singleton.setAccessible(true);
        singleton.set(null, null);
        context = RuntimeEnvironment.getApplication();
        threads = Singleton.getInstance(context).getThreads();
        iota = Singleton.getInstance(context).getIota();
        host = Preferences.getPID(context);
    }

    /**
     * An executor thread started by the test ends once its work is done.
     */
    void assertExecutorThreadsEnd() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("pool-") && !before.contains(thread)) {
                thread.join(10000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
