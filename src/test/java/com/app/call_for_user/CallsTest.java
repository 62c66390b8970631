/*
 * Drives calls end to end against the backend: a registered MainActivity dials from the dialpad,
 * the call screen is built from the intent it starts, RemoteParty answers, hangs up, rings or
 * gives up from the far side, and each test checks the screen, the audio state and the call_logs
 * rows. Backend.await pumps the main looper while the engine works, so most checks poll instead of
 * asserting at once. Static flags changed in setUp are put back after each test.
 */
package com.app.call_for_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.app.dialforyou.Utils.CallForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.RemoteParty;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Outgoing calls, in-call controls and incoming calls. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        backend();
        // The far end no longer picks up by itself, so a placed call stays ringing until a test
        // calls RemoteParty.answer; answerAgain sets it back because the flag is static.
        RemoteParty.answersCalls = false;
        // The device binds the call screen to the foreground service.
        CallForegroundService service = Robolectric.buildService(CallForegroundService.class).create().get();
        // Without this, binding to CallForegroundService finds nothing; Robolectric now hands back
        // the binder of the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallForegroundService.class), service.onBind(null));
    }

    @After
    public void answerAgain() {
        RemoteParty.answersCalls = true;
    }

    /** Dials the number from the dialpad and returns the call screen intent the app starts. */
    private static Intent placeCall(MainActivity main, String number) throws Exception {
        ((EditText) main.findViewById(R.id.digits)).setText(number);
        main.findViewById(R.id.dialpad_floating_action_button).performClick();
        // The click starts the call screen asynchronously, so the looper is pumped until a started
        // activity is queued; getNextStartedActivity then takes it off that queue.
        assertTrue(Backend.await(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Dials the number from the dialpad and opens the call screen the app starts. */
    private static CallActivity dial(MainActivity main, String number) throws Exception {
        return Robolectric.buildActivity(CallActivity.class, placeCall(main, number)).setup().get();
    }

    private static String status(CallActivity call) {
        return ((TextView) call.findViewById(R.id.call_status)).getText().toString();
    }

    /** The newest call_logs row: number, call type and duration. */
    private static String lastLogRow(Context context) {
        try (Cursor c = new CallLogDatabase(context).getReadableDatabase()
                .rawQuery("SELECT number, call_type, duration FROM call_logs ORDER BY _id DESC LIMIT 1", null)) {
            // Rows come back as "number|call_type|duration", for example "919876543210|0|00:01";
            // null when the table is empty.
            return c.moveToFirst() ? c.getString(0) + "|" + c.getInt(1) + "|" + c.getString(2) : null;
        }
    }

    /** How many missed-call rows the call log holds for the number. */
    private static int missedRows(Context context, String number) {
        try (Cursor c = new CallLogDatabase(context).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM call_logs WHERE number = ? AND call_type = 2", new String[]{number})) {
            // COUNT(*) yields one row even with no matches, so the zero branch is only a guard;
            // call_type 2 is the missed type, which the call log tab shows with the missed icon.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    @Test
    public void anOutgoingCallRingsConnectsHangsUpAndIsLogged() throws Exception {
        // The ringer is left alone while "Silence the ringer" is off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_enable_silent", false).commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate is set before the call so the check at the end shows the app left the ringer as
        // it was.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        MainActivity main = Backend.startRegistered();
        // The balance arrives from the backend after registration, so it is polled.
        assertTrue(Backend.await(() -> "$25.00".equals(Backend.menuText(R.id.balance))));
        CallActivity call = dial(main, "919876543210");
        // The engine's call id is taken now to drive the far end with RemoteParty later.
        int id = MainActivity.activeCall.getId();
        // PROGRESS... is the early, ringing state, held because the far end does not answer on its
        // own.
        assertTrue(Backend.await(() -> "PROGRESS...".equals(status(call))));
        assertTrue("ringback runs on 180", MainActivity.earlyState && MainActivity.ringingFlag);

        RemoteParty.answer(id);
        assertTrue(Backend.await(() -> "CONNECTED".equals(status(call))));
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_duration).getVisibility());
        // earlyState is cleared once the call is connected.
        assertFalse(MainActivity.earlyState);

        // The call must last over a second so the logged duration reads about 00:01, which the
        // startsWith "00:0" check accepts up to nine seconds.
        Thread.sleep(1100);
        call.findViewById(R.id.call_hangup).performClick();
        // The screen finishes at once on the click, while the engine's call disappears only later,
        // hence the await.
        assertTrue(call.isFinishing());
        assertTrue(Backend.await(() -> RemoteParty.call(id) == null));
        String row = lastLogRow(app);
        // Type 0 is outgoing.
        assertTrue(row, row.startsWith("919876543210|0|00:0"));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // One started minute at 0.02 is charged: 25.00 becomes 24.98, 1249 minutes of credit.
        assertTrue(Backend.await(() -> MainActivity.creditTime == 1249 && "$24.98".equals(Backend.menuText(R.id.balance))));
    }

    @Test
    public void noCallStartsWhileRegistrationHasFailed() throws Exception {
        MainActivity main = Backend.startRegistered();
        // Forced after a good registration, so only this flag differs from a setup that can dial.
        MainActivity.registrationFailed = true;
        ((EditText) main.findViewById(R.id.digits)).setText("919876543210");
        main.findViewById(R.id.dialpad_floating_action_button).performClick();
        // A condition that never holds runs the looper for all 300 rounds, about 15 seconds,
        // giving a late call screen every chance to appear.
        Backend.await(() -> false);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(MainActivity.activeCall);
    }

    @Test
    public void inCallControlsReachTheAudioManagerAndTheEngine() throws Exception {
        MainActivity main = Backend.startRegistered();
        Intent screen = placeCall(main, "919876543210");
        int id = MainActivity.activeCall.getId();
        // A call screen that opens once the far end has answered shows the call connected.
        assertTrue(Backend.await(() -> MainActivity.activeCall.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY));
        RemoteParty.answer(id);
        assertTrue(Backend.await(() -> MainActivity.activeCall.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, screen).setup().get();
        assertTrue(Backend.await(() -> "CONNECTED".equals(status(call))));
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_duration).getVisibility());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        call.findViewById(R.id.speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        // The speaker button shows ic_speaker_off while the speaker is on.
        assertEquals(R.drawable.ic_speaker_off, shadowOf(((ImageButton) call.findViewById(R.id.speaker)).getDrawable()).getCreatedFromResId());
        call.findViewById(R.id.speaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        call.findViewById(R.id.mic).performClick();
        assertTrue(audio.isMicrophoneMute());
        assertEquals(R.drawable.ic_mic_off, shadowOf(((ImageButton) call.findViewById(R.id.mic)).getDrawable()).getCreatedFromResId());

        // The engine-side call, which records the media status and the DTMF digits sent.
        Call engineCall = RemoteParty.call(id);
        call.findViewById(R.id.hold).performClick();
        assertEquals(R.drawable.ic_play, shadowOf(((ImageButton) call.findViewById(R.id.hold)).getDrawable()).getCreatedFromResId());
        assertEquals(pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD, engineCall.getInfo().getMedia().get(0).getStatus());
        call.findViewById(R.id.hold).performClick();
        assertEquals(R.drawable.ic_hold, shadowOf(((ImageButton) call.findViewById(R.id.hold)).getDrawable()).getCreatedFromResId());
        assertEquals(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, engineCall.getInfo().getMedia().get(0).getStatus());

        call.findViewById(R.id.dtmf_dialpad_button).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.dialpad_view).getVisibility());
        View five = call.findViewById(R.id.five);
        assertEquals("5", ((TextView) five.findViewById(R.id.dialpad_key_number)).getText().toString());
        five.performClick();
        call.findViewById(R.id.pound).performClick();
        // dtmfSent lists each digit in the order pressed, here the five then the pound key.
        assertEquals("[5, #]", engineCall.dtmfSent.toString());

        // No headset: with the adapter off the system is asked to turn it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        call.findViewById(R.id.bluetooth).performClick();
        // The enable request is started for a result, so it is read from the result queue, not the
        // plain started-activity one.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(call).getNextStartedActivityForResult().intent.getAction());
        call.findViewById(R.id.bluetooth).performClick();
        assertEquals(R.drawable.bluetooth_off, shadowOf(((ImageButton) call.findViewById(R.id.bluetooth)).getDrawable()).getCreatedFromResId());

        // On a device without Bluetooth the call screen opens with the button off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Opened from the same intent, so only Bluetooth support differs from the first screen.
        CallActivity noBluetooth = Robolectric.buildActivity(CallActivity.class, screen).setup().get();
        noBluetooth.findViewById(R.id.bluetooth).performClick();
        assertEquals(R.drawable.bluetooth_off, shadowOf(((ImageButton) noBluetooth.findViewById(R.id.bluetooth)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Rings the account. The app takes the call up while the test holds the engine's call, so a
     * state report from the engine's thread can only come once the call screen has been started.
     */
    private CallActivity ring(MainActivity main, String number) throws Exception {
        // ring returns at once; the call is looked up by polling until RemoteParty.call finds it.
        int id = RemoteParty.ring(number);
        while (RemoteParty.call(id) == null)
            Thread.sleep(10);
        synchronized (RemoteParty.call(id)) {
            assertTrue(Backend.await(() -> shadowOf(main).peekNextStartedActivity() != null));
        }
        // Once the monitor is released the engine's thread can report the call state; the pause
        // gives it time before the screen is built.
        Thread.sleep(200);
        // The intent was only peeked inside the lock; it is taken off the queue here.
        CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(Backend.await(() -> "Incoming call..".equals(status(call))));
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_incoming_layout).getVisibility());
        return call;
    }

    @Test
    public void anIncomingCallCanBeAnsweredDeclinedOrMissed() throws Exception {
        // Ada's number is the second caller's, so the missed row for it must carry her name.
        DeviceContacts.install("Ada", "447700900789");
        // Gives the default ringtone a 30 s length and no preparation delay, so a ringing
        // MediaPlayer can be prepared under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is kept, to check later that none is left
        // playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = Backend.startRegistered();
        CallActivity answered = ring(main, "447700900123");
        answered.findViewById(R.id.call_incoming_receive).performClick();
        assertTrue(Backend.await(() -> "CONNECTED".equals(status(answered))));
        assertEquals(View.GONE, answered.findViewById(R.id.call_incoming_layout).getVisibility());
        int answeredId = MainActivity.activeCall.getId();

        // A second caller during the call is turned away busy and logged once as missed.
        assertNull(lastLogRow(app));
        RemoteParty.ring("447700900789");
        assertTrue(Backend.await(() -> missedRows(app, "447700900789") == 1));
        try (Cursor c = new CallLogDatabase(app).getReadableDatabase().rawQuery("SELECT name FROM call_logs ORDER BY _id DESC LIMIT 1", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Ada", c.getString(0));
        }
        // The second caller did not replace the call in progress.
        assertEquals(answeredId, MainActivity.activeCall.getId());
        RemoteParty.hangUp(answeredId);
        assertTrue(Backend.await(answered::isFinishing));
        // Type 1 is an answered incoming call, written once the far end hangs up.
        assertTrue(lastLogRow(app).startsWith("447700900123|1|"));

        CallActivity declined = ring(main, "447700900456");
        int declinedId = MainActivity.activeCall.getId();
        // The ringing state reported again rings no second player.
        android.os.Message.obtain(CallActivity.callHandler, 2, MainActivity.activeCall.getInfo()).sendToTarget();
        // A condition that already holds returns after one 50 ms looper pass, enough to handle the
        // message.
        Backend.await(() -> true);
        declined.findViewById(R.id.call_incoming_hangup).performClick();
        assertTrue(declined.isFinishing());
        // Type 3 marks the declined call.
        assertTrue(lastLogRow(app).startsWith("447700900456|3|"));
        assertFalse(players.isEmpty());
        // Ringing created at least one player, and after the decline none is playing.
        assertTrue(players.stream().noneMatch(MediaPlayer::isPlaying));
        assertTrue(Backend.await(() -> RemoteParty.call(declinedId) == null));

        // A caller who gives up while the call screen rings leaves one missed row.
        Backend.await(() -> MainActivity.activeCall == null);
        // The await just above lets activeCall clear before this ring; its result is not checked.
        CallActivity missed = ring(main, "447700900999");
        // The caller hangs up before anyone answers.
        RemoteParty.giveUp(MainActivity.activeCall.getId());
        assertTrue(Backend.await(missed::isFinishing));
        assertEquals(1, missedRows(app, "447700900999"));

        // The engine's call-limit line shows its dialog once.
        RemoteParty.log("STATUS_CALL_LIMIT_REACHED");
        // String.valueOf turns a missing message into "null", so the check fails instead of
        // throwing while no dialog shows.
        assertTrue(Backend.await(() -> String.valueOf(Backend.alertMessage()).startsWith("Call Limit Exceeded")));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        RemoteParty.log("STATUS_CALL_LIMIT_REACHED");
        Backend.await(() -> false);
        // After the full 15 s pass no dialog is showing, so the second limit line opened none.
        assertNull(Backend.alertMessage());
    }
}
