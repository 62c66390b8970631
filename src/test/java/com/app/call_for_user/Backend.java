package com.app.call_for_user;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The backend stand-in on a free port with a fresh copy of the seed data, and the app's setting pointed at it. */
public class Backend {
    public final BackendServer server;
    public final File data;
    public final String url;

    public Backend() throws Exception {
        data = File.createTempFile("backend", ".txt");
        Files.copy(Paths.get("stubs/backend-data.txt"), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new BackendServer(data.toPath());
        url = "http://127.0.0.1:" + server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_server", url).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
    }

    public static void signIn(String user, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_username", user).putString("pref_key_password", password).commit();
    }

    public void stop() {
        server.stop();
        data.delete();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (Boolean.TRUE.equals(condition.call()))
                return true;
            Thread.sleep(50);
        }
        return false;
    }
}
