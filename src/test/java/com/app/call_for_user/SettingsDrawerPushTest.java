/*
 * Checks the settings screen, the navigation drawer with its exit path, and Firebase push
 * handling. A @Before method starts the backend for every test. The drawer test relies on
 * MainActivity's running notification (id 9999), its topic subscription and Backend.started, the
 * controller of the activity that startRegistered launched. It destroys that controller to prove
 * the network receiver is unregistered. The push test serves a PNG from its own HttpServer so that
 * an image notification can load a real picture.
 */
package com.app.call_for_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.d_for_u.firebase.MyFirebaseInstanceIDService;
import com.app.d_for_u.firebase.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/** Settings, the drawer and exit, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDrawerPushTest extends AppTest {

    @Before
    public void startBackend() throws Exception {
        backend();
    }

    @Test
    public void settingsShowEditCopyAndUnmaskThePreferences() throws Exception {
        Backend.signIn("919800000001", "demo1234");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();

        // The username row shows the stored number, and its copy button puts that number on the
        // system clipboard.
        EditTextPreference user = (EditTextPreference) settings.findPreference("pref_key_username");
        View row = user.getView(null, list);
        assertEquals("919800000001", ((TextView) row.findViewById(R.id.summary)).getText().toString());
        row.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("919800000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The IVR preference is found in the list by identity, and its position is clicked to open
        // its edit dialog.
        EditTextPreference ivr = (EditTextPreference) settings.findPreference("pref_key_ivr");
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == ivr)
                settings.getPreferenceScreen().onItemClick(list, null, i, 0);
        ivr.getEditText().setText("18005550100");
        // The positive button stores the typed value under pref_key_ivr in the default shared
        // preferences.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> true);
        assertEquals("18005550100", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_ivr", ""));

        View password = settings.findPreference("pref_key_password").getView(null, list);
        EditText value = password.findViewById(R.id.summary);
        assertEquals("demo1234", value.getText().toString());
        // At first only the password variation bit is checked. After two taps on show, the exact
        // value must be TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD again.
        assertTrue((value.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        password.findViewById(R.id.show).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, value.getInputType());
        password.findViewById(R.id.show).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, value.getInputType());
    }

    @Test
    public void theDrawerLeadsHomeAboutInviteAndExit() throws Exception {
        MainActivity main = Backend.startRegistered();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once registered, the app shows a running notification with id 9999 and subscribes to the
        // "com.app.d_for_u" topic.
        assertNotNull("running notification", shadowOf(nm).getNotification(9999));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("com.app.d_for_u"));

        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START);
        main.findViewById(R.id.navigation_home_fragment).performClick();
        // Choosing Home closes the open drawer.
        assertTrue(Backend.await(() -> !drawer.isDrawerOpen(GravityCompat.START)));

        main.findViewById(R.id.navigation_about_us_fragment).performClick();
        // The About screen is built from the intent the drawer item started.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("VoIP Dialer", ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        main.findViewById(R.id.navigation_invite).performClick();
        // Invite wraps an ACTION_SEND intent in a chooser, and the shared text contains the store
        // listing path.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.app.d_for_u"));

        main.onBackPressed();
        assertEquals("Do you want to exit VoIP Dialer?", Backend.alertMessage());
        // Answering no to the exit question leaves the activity running. The exit item asks the
        // same question, and yes stops the SIP engine, finishes the activity and removes
        // notification 9999.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());

        main.findViewById(R.id.navigation_exit_fragment).performClick();
        assertEquals("Do you want to exit VoIP Dialer?", Backend.alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(() -> !SipEngine.started));
        assertTrue(main.isFinishing());
        assertEquals(null, shadowOf(nm).getNotification(9999));
        // Once destroyed, no network receiver of the app is left.
        Backend.started.pause().stop().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.getBroadcastReceiver() instanceof MainActivity.NetworkChangeReceiver));
    }

    @Test
    public void pushMessagesBecomeNotificationsAndARefreshedTokenIsSaved() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable-xhdpi/ic_launcher.png"));
        // Port 0 lets the system choose a free port, which is read back into the image URL.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/offer.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("title", "Weekend offer");
        data.put("image", "http://127.0.0.1:" + images.getAddress().getPort() + "/offer.png");
        // A data message with title and image becomes notification id 0 with the title and a big
        // picture. The server is stopped right after the call, so the picture must already be
        // fetched when onMessageReceived returns.
        service.onMessageReceived(new RemoteMessage("server", data, null));
        images.stop(0);
        Notification picture = shadowOf(nm).getNotification(0);
        assertEquals("Weekend offer", picture.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));

        // A notification payload with an empty title falls back to the app name. The loop searches
        // all notifications by text because this one's id is not fixed.
        service.onMessageReceived(new RemoteMessage("server", Collections.<String, String>emptyMap(), new RemoteMessage.Notification("", "Calls are cheaper today")));
        Notification text = null;
        for (Notification n : shadowOf(nm).getAllNotifications())
            if ("Calls are cheaper today".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                text = n;
        assertNotNull(text);
        assertEquals("VoIP Dialer", text.extras.getString(Notification.EXTRA_TITLE));

        // After onTokenRefresh, getDeviceToken must return the current Firebase token.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), MyFirebaseInstanceIDService.getDeviceToken(app));
    }
}
