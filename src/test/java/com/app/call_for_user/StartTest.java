/*
 * Robolectric tests that build MainActivity through its full lifecycle and check what a start
 * leads to: the registration status, which views show, the menu texts, alert messages, permission
 * dialogs and the reaction when a network comes up. Most tests call backend() and then
 * Backend.signIn before they start the activity. Results arrive asynchronously, so the tests check
 * them through Backend.await with a condition. Several checks read static state of MainActivity
 * and CallUtils (registrationStatus, torConnected, prefs, networkDialogShown) rather than the
 * activity instance.
 */
package com.app.call_for_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.torproject.android.service.TorService;


/** Start (provisioning, registration, Tor, permissions) and network changes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    /**
     * Robolectric's setup() drives create, start, postCreate, resume and visible, so the returned
     * activity has already begun its start-up work; a caller that checks later results must still
     * wait for them.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startProvisionsRegistersAndShowsTheDialerAndBalance() throws Exception {
        backend();
        Backend.signIn("919800000001", "demo1234");
        MainActivity activity = start();
        // Both awaits must succeed, so registration has completed and the pager view exists before
        // the other views and the menu are read.
        assertTrue(Backend.await(() -> "Registration successful".equals(MainActivity.registrationStatus)));
        assertTrue(Backend.await(() -> activity.findViewById(R.id.pager) != null));
        // A signed-in start hides the sign-up block, and the menu shows ONLINE and the balance
        // with a dollar sign and two decimals.
        assertEquals(View.GONE, activity.findViewById(R.id.username_block).getVisibility());
        assertEquals("ONLINE", Backend.menuText(R.id.online_status));
        assertEquals("$25.00", Backend.menuText(R.id.balance));

        // The Tor service's status broadcasts reach the activity.
        Intent tor;
        // Started services are drained in order until the Tor start intent appears; if none was
        // started, the loop reaches a null intent and the test ends with a NullPointerException.
        do {
            tor = shadowOf(app).getNextStartedService();
        } while (!"org.torproject.android.intent.action.START".equals(tor.getAction()));
        // Creating the service and calling onStartCommand with flags 0 and start id 1 runs its
        // start path, and its broadcasts must then set MainActivity.torConnected.
        Robolectric.buildService(TorService.class, tor).create().startCommand(0, 1);
        assertTrue(Backend.await(() -> MainActivity.torConnected));
    }

    @Test
    public void withoutCredentialsTheSignUpBlockShows() throws Exception {
        backend();
        // With empty credentials, the start shows the sign-up block and hides the splash view.
        Backend.signIn("", "");
        MainActivity activity = start();
        assertTrue(Backend.await(() -> activity.findViewById(R.id.username_block).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.splash_view).getVisibility());
    }

    @Test
    public void aWrongPasswordShowsInvalidLoginAndClearsTheCredentials() throws Exception {
        backend();
        Backend.signIn("919800000001", "wrong");
        MainActivity activity = start();
        assertTrue(Backend.await(() -> "Invalid Login".equals(Backend.alertMessage())));
        assertEquals("INVALID LOGIN", Backend.menuText(R.id.online_status));
        // Pressing the alert's neutral button must blank the stored password (an empty string, not
        // a removed key) and show the sign-up block again.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        Backend.await(() -> true);
        assertEquals("", MainActivity.prefs.getString("pref_key_password", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.username_block).getVisibility());
    }

    @Test
    public void provisioningFailuresShowTheirMessages() throws Exception {
        Backend.signIn("919800000001", "demo1234");
        // Each row holds a preference key, the value to store under it and the exact alert text
        // expected, trailing spaces included.
        String[][] cases = {
                {"pref_key_opcode", "5555", "Incorrect Settings ! Please Restart the dialer or change opcode "},
                {"pref_key_opcode", "6666", "Incorrect call settings found. Call cannot be made.Please Restart the dialer or change opcode "},
                {"pref_key_opcode", "9710", "Opcode not supported in UAE"},
                {"pref_key_username", "919855555555", "Balance cannot be found "},
        };
        backend();
        for (String[] c : cases) {
            Backend.signIn("919800000001", "demo1234");
            // The opcode is blanked before each row so that a value from the previous row does not
            // remain; for the username row, the opcode stays empty.
            Backend.setting("pref_key_opcode", "");
            Backend.setting(c[0], c[1]);
            start();
            // The expected text is also the assertion's failure message, so a failing row names
            // itself.
            assertTrue(c[2], Backend.await(() -> c[2].equals(Backend.alertMessage())));
        }
        // Valid credentials and an empty opcode are restored so that each following start fails
        // only for the reason it sets up.
        Backend.signIn("919800000001", "demo1234");
        Backend.setting("pref_key_opcode", "");

        // The backend is started again with a minimum version code of 2, after which a start must
        // ask for an update.
        backend("setting|min_version_code|2");
        start();
        assertTrue(Backend.await(() -> "PLEASE UPDATE DIALER TO LATEST VERSION".equals(Backend.alertMessage())));

        // The server preference now points at port 1 on the loopback address, which the test
        // expects to refuse the connection; only the start of the message is compared.
        Backend.setting("pref_key_server", "http://127.0.0.1:1");
        start();
        assertTrue(Backend.await(() -> String.valueOf(Backend.alertMessage()).startsWith("Unable to communicate with server!")));

        // A server that answers with the text oops must lead to the Wrong communication alert; it
        // is stopped afterwards to free its port.
        HttpServer garbage = Backend.serverAnswering("oops");
        start();
        assertTrue(Backend.await(() -> "Wrong communication ".equals(Backend.alertMessage())));
        garbage.stop(0);
    }

    @Test
    public void aRegistrationTimeoutRecreatesTheTunnelAndRegistersAgain() throws Exception {
        backend();
        Backend.signIn("919800000001", "demo1234");
        start();
        assertTrue(Backend.await(() -> "Registration successful".equals(MainActivity.registrationStatus)));
        // With the signal tunnel destroyed, the next registration must time out; the await needs
        // the failure log line, the tunnel re-creation log line and a successful status all to
        // hold at the same poll.
        SettingsTunnel.destroySignalTunnel();
        MainActivity.registerAccount();
        assertTrue(Backend.await(() -> Backend.logged("Registration failed: Request Timeout") && Backend.logged("Signal tunnel created")
                && "Registration successful".equals(MainActivity.registrationStatus)));
    }

    @Test
    public void deniedPermissionsShowTheDialogsAndRefreshContinues() throws Exception {
        backend();
        Backend.signIn("919800000001", "demo1234");
        // With RECORD_AUDIO denied before the start, the record-audio alert is read at once,
        // without an await; its positive button must lead to a permission request for that
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = start();
        assertEquals("You need to grant access to Record Audio", Backend.alertMessage());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(() -> shadowOf(activity).getLastRequestedPermission() != null));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);

        // With the rationale flag set, a denial delivered through onRequestPermissionsResult must
        // show the YesNoDialog with the record-audio title and reveal the refresh button.
        activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        YesNoDialog dialog = (YesNoDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_allow_record_audio_permission),
                ((TextView) dialog.findViewById(R.id.textTitleContent)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh).getVisibility());
        // The camera has its own words, when asked again and in the settings dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        new PermissionRequester(activity, 8, null).checkAndRequest();
        assertEquals(app.getString(R.string.title_allow_camera_permission),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textTitleContent)).getText().toString());
        new PermissionRequester(activity, 8, null).showSettingsDialog();
        assertEquals(app.getString(R.string.title_allow_camera_permission),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textTitleContent)).getText().toString());

        // Once the permission is granted, a click on refresh must carry the start on to a
        // successful registration.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.refresh).performClick();
        assertTrue(Backend.await(() -> "Registration successful".equals(MainActivity.registrationStatus)));
    }

    @Test
    public void anOfflineStartWaitsForANetworkAndThenProvisions() throws Exception {
        backend();
        Backend.signIn("919800000001", "demo1234");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network must make the start show the network alert and set
        // CallUtils.networkDialogShown.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertTrue(CallUtils.networkDialogShown);
        assertTrue(Backend.alertMessage().startsWith("You need a network connection"));
        // The condition never holds, so this call only lets time pass; the registration status
        // must still be empty afterwards, which shows that nothing was provisioned while offline.
        Backend.await(() -> false);
        assertEquals("", MainActivity.registrationStatus);

        // The type name field is set by reflection so that getTypeName on this connected Wi-Fi
        // info returns WIFI.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The connectivity broadcast carries the same info that is now the active network, and it
        // must lead on to provisioning and a successful registration.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        assertTrue(Backend.await(() -> "Registration successful".equals(MainActivity.registrationStatus)));
    }
}
