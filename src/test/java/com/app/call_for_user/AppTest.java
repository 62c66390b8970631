package com.app.call_for_user;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Base of the app's tests: forgets earlier tests' statics and stops the backends a test started. */
public abstract class AppTest {
    private final List<Backend> backends = new ArrayList<>();
    protected Application app;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive each activity within the test process, so every test first puts them
        // back to known values.
        Backend.resetApp();
    }

    @After
    public void stopBackends() {
        // Every backend a test made is stopped, freeing its port and deleting its data copy.
        for (Backend backend : backends)
            backend.stop();
    }

    /** A backend stand-in with the seed data and these extra lines, the app pointed at it. */
    protected Backend backend(String... extraLines) throws Exception {
        Backend backend = new Backend(extraLines);
        backends.add(backend);
        return backend;
    }
}
