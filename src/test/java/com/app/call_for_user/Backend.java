package com.app.call_for_user;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The backend stand-in on a free port with a fresh copy of the seed data, and the app's setting pointed at it. */
public class Backend {
    public final BackendServer server;
    public final File data;
    public final String url;

    /** Extra data lines come after the seed's, so a setting given again overrides it. */
    public Backend(String... extraLines) throws Exception {
        // A temporary copy per backend, so each one starts from the seed file and extra lines
        // never reach it.
        data = File.createTempFile("backend", ".txt");
        Files.copy(Paths.get("stubs/backend-data.txt"), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(data.toPath(), Arrays.asList(extraLines), StandardOpenOption.APPEND);
        server = new BackendServer(data.toPath());
        // Port 0 lets the system pick a free port. The port returned by start forms the URL.
        url = "http://127.0.0.1:" + server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the setting is stored before the app reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_server", url).commit();
        // Granted up front so the app does not stop to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
    }

    public static void signIn(String user, String password) {
        setting("pref_key_username", user);
        setting("pref_key_password", password);
    }

    public static void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /** A server that answers every path with this body and status 200, the app's server setting pointed at it. */
    public static HttpServer serverAnswering(String body) throws Exception {
        // Port 0 picks a free port; backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes();
            // The length is the byte count, which differs from the string length for non-ASCII
            // bodies.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Points the app at this server instead of any backend made earlier.
        setting("pref_key_server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Forgets what an earlier activity in this process left in the app's statics. */
    public static void resetApp() {
        MainActivity.registrationStatus = "";
        MainActivity.registrationFailed = true;
        MainActivity.registrationInProgress = false;
        MainActivity.callSettingsError = false;
        MainActivity.activeCall = null;
        com.app.proxy.ProvisionParser.responseSeen = false;
        com.app.proxy.ProvisionParser.pinCode = null;
        com.app.proxy.ProxyManager.torProxy = null;
        CallUtils.networkDialogShown = false;
    }

    /** The controller of the activity startRegistered started last. */
    public static org.robolectric.android.controller.ActivityController<MainActivity> started;

    /** Starts MainActivity signed in as the demo account and waits until it is registered and shows the dialer. */
    public static MainActivity startRegistered() throws Exception {
        signIn("919800000001", "demo1234");
        started = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = started.get();
        // Both must hold before the test goes on: the status text and the dialer's digits view.
        if (!await(() -> "Registration successful".equals(MainActivity.registrationStatus) && activity.findViewById(R.id.digits) != null))
            throw new AssertionError("not registered: " + MainActivity.registrationStatus);
        return activity;
    }

    /** The text of the menu's status view with this id. */
    public static String menuText(int id) {
        return ((android.widget.TextView) MainActivity.registerStatusItem.getActionView().findViewById(id)).getText().toString();
    }

    /** Whether any log line so far holds this text. */
    public static boolean logged(String text) {
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs())
            if (item.msg.contains(text))
                return true;
        return false;
    }

    /** Whether a shown TextView under the view holds exactly this text. */
    public static boolean showsText(android.view.View view, String text) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // whole.
        if (!view.isShown())
            return false;
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()))
            return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (showsText(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The message of the newest platform alert dialog, or null. */
    public static String alertMessage() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog stays the latest one, so isShowing decides. Null when none is
        // showing.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    public void stop() {
        // The engine is stopped only if it started, so tests that never registered skip it.
        if (SipEngine.started)
            MainActivity.sipEngine.stop();
        server.stop();
        data.delete();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            // idleFor runs main-looper tasks due in the next 50 ms, and the real sleep gives other
            // threads time. 300 rounds of 50 ms sleep make the 15 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A null result counts as false.
            if (Boolean.TRUE.equals(condition.call()))
                return true;
            Thread.sleep(50);
        }
        return false;
    }
}
