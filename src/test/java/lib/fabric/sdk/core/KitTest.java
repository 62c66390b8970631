/*
 * Tests Fabric.start: kits annotated with Requires must start after the kits they name, each kit's
 * doInBackground must run on the executor given to Fabric, and results must reach the callback.
 * Every hook of Base appends to the shared events list, so the order of the events shows the order
 * of the work. The executor is shut down and awaited before any assertion, so every queued kit
 * task has finished by then.
 */
package lib.fabric.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import lib.fabric.sdk.core.services.common.IdManager;
import lib.fabric.sdk.core.services.tasks.Requires;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KitTest {
    /**
     * A CopyOnWriteArrayList, because the executor thread appends while the test thread reads; the
     * list is static and shared, so the first test clears it before use.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * The identifier is the simple class name, which both the events and the kit's files directory
     * use; enabled lets a test turn a kit off.
     */
    static class Base extends Kit<String> {
        boolean enabled = true;

        public String getVersion() { return "1"; }
        public String getIdentifier() { return getClass().getSimpleName(); }
        protected String doInBackground() {
            events.add("run " + getIdentifier() + " on " + Thread.currentThread().getName());
            return getIdentifier();
        }
        protected void onPostExecute(String result) { events.add("post " + result); }
        protected void onCancelled(String result) { events.add("cancelled " + getIdentifier()); }
        /**
         * A kit that returns false here is expected to get only onCancelled, with no run, no post
         * and no callback.
         */
        protected boolean isEnabled() { return enabled; }
    }

    static class Core extends Base { }

    @Requires(Core.class)
    static class Reports extends Base { }

    static class Other extends Base { }

    static class A extends Base { }

    /**
     * A chain in which D needs C, C needs B and B needs A.
     */
    @Requires(A.class)
    static class B extends Base { }

    @Requires(B.class)
    static class C extends Base { }

    @Requires(C.class)
    static class D extends Base { }

    @Test
    public void kitsStartInRequiresOrderOnTheFabricExecutor() throws Exception {
        events.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Naming the single thread fabric lets the events prove where doInBackground ran, and a
        // single thread makes the order of the events deterministic.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "fabric"));
        Reports reports = new Reports();
        Core core = new Core();
        Other other = new Other();
        other.enabled = false;
        Callback<String> callback = new Callback<String>() {
            public void success(String result) { events.add("success " + result); }
            public void failure(Exception exception) { events.add("failure"); }
        };

        List<Kit> order = new Fabric(executor).start(app, new IdManager(), callback, reports, core, other);
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));

        // Core comes before Reports, which requires it, and the disabled Other still appears in
        // the order.
        assertEquals(Arrays.asList(core, other, reports), order);
        // For each enabled kit, run, post and the callback's success come in turn before the next
        // kit starts; Other gets only cancelled and no callback.
        assertEquals(Arrays.asList("run Core on fabric", "post Core", "success Core", "cancelled Other",
                "run Reports on fabric", "post Reports", "success Reports"), events);
        // Each kit's context keeps its files under a directory named by its identifier inside
        // .Fabric.
        assertTrue(core.getContext().getFilesDir().getPath().endsWith(".Fabric/Core"));
    }

    @Test
    public void aChainOfKitsStartsInRequiresOrderWhateverOrderItIsGiven() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        A a = new A();
        B b = new B();
        C c = new C();
        D d = new D();
        Callback<String> callback = new Callback<String>() {
            public void success(String result) { }
            public void failure(Exception exception) { }
        };

        // Given as D, B, C, A, the kits must come back as A, B, C, D.
        List<Kit> order = new Fabric(executor).start(RuntimeEnvironment.getApplication(), new IdManager(), callback,
                d, b, c, a);
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));

        assertEquals(Arrays.asList(a, b, c, d), order);
    }
}
