/*
 * Runs the screen for one SIP call placed or received through pjsua2 and keeps it in step with the
 * call's state. Call-state updates arrive as Messages with what == 2 on the handler published in
 * callHandler. updateCallState turns each one into layout changes, ringing, audio mode, ringer
 * mode and proximity wake-lock changes. When a disconnect arrives, it plays a short beep and calls
 * hangupCall 500 ms later. A call-log row is built up in callLogValues from three places: onCreate
 * adds the number, time and type, the contact loader adds the name and thumbnail, and saveCallLog
 * adds the duration before inserting it into the call_logs table. The class shares static state
 * with MainActivity (activeCall, creditTime, lastCallDuration) and keeps the last CallInfo in a
 * static field, so onCreate can draw a screen even when no call object is live.
 */
package com.app.call_for_user;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import app.logging.LogDispatcher;
import com.android.volley.VolleyError;
import com.app.dialforyou.Utils.CallForegroundService;
import com.app.dialforyou.Utils.RequestSender;
import com.app.dialforyou.Utils.ResponseListener;
import com.app.proxy.AppState;
import com.app.proxy.ProvisionParser;

public class CallActivity extends AppCompatActivity implements Callback, LoaderCallbacks, OnClickListener {

    /**
     * Last CallInfo seen. onCreate sets it from the active call, and handleMessage sets it from
     * each update. Because it is static, it outlives the activity, and onCreate falls back to it
     * when MainActivity.activeCall is null.
     */
    private static CallInfo currentCallInfo;
    /**
     * Holds uiHandler while this screen is up: it is set in onCreate and cleared in hangupCall.
     * Messages sent to it with what == 2 and a CallInfo as obj reach handleMessage on the main
     * thread.
     */
    public static Handler callHandler;
    /**
     * Starts true and is set true again when a DISCONNECTED state is handled in updateCallState.
     */
    static boolean callEnded = true;
    /**
     * Set true in hangupCall just before the credit-time request is sent for a call that still
     * returns CallInfo.
     */
    static boolean hangupRequested;
    /**
     * Column order matters. Index 2 (display name), 4 (thumbnail) and 5 (full photo) are read by
     * position in onContactLoaded and logMissedCall. Below API 11, both photo slots hold PHOTO_ID
     * instead of a URI.
     */
    @SuppressLint("InlinedApi")
    private static final String[] contactProjection = new String[]{
            Phone._ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME,
            "number",
            Build.VERSION.SDK_INT >= 11 ?
                    Phone.PHOTO_THUMBNAIL_URI : Phone.PHOTO_ID,
            Build.VERSION.SDK_INT >= 11 ?
                    Phone.PHOTO_URI : Phone.PHOTO_ID,

    };
    LinearLayout incallButtonsLayout;
    AudioManager audioManager;
    MediaPlayer ringtonePlayer;
    PowerManager.WakeLock proximityWakeLock;
    /**
     * Ringer mode read in onCreate before the first state update. Both the disconnect branch and
     * hangupCall set the ringer back to this value.
     */
    int savedRingerMode;
    /**
     * Preferences file "ringertoneChanged". It stores the boolean flag of the same name and the
     * initialRingerMode written in onCreate.
     */
    SharedPreferences ringtonePrefs;
    Context appContext;
    boolean dialpadVisible;
    boolean speakerOn;
    boolean micMuted;
    boolean onHold;
    boolean bluetoothOn;
    boolean silentEnabled;
    public  SharedPreferences prefs;
    /**
     * Built with this activity as its Callback, so every Message it receives is handled by
     * handleMessage.
     */
    private final Handler uiHandler = new Handler(this);
    LinearLayout hangupLayout;
    ImageButton receiveButton;
    ImageButton declineButton;
    TextView callStatusView;
    TextView callNameView;
    TextView callNumberView;
    Chronometer durationChronometer;
    EditText digitsEdit;
    ImageButton dialpadButton;
    ImageButton speakerButton;
    ImageButton micButton;
    ImageButton holdButton;
    ImageButton bluetoothButton;
    LinearLayout dialpadView;
    LinearLayout callDetailHeader;
    ImageButton addContactButton;
    ImageButton deleteButton;
    String callNumber;
    /**
     * photoThumbUri, contactName and photoUri stay null unless onContactLoaded finds a matching
     * contact.
     */
    String photoThumbUri = null;
    String contactName = null;
    String photoUri = null;
    CallLogDatabase dbHelper;
    /**
     * Created in onCreate with number, date_time and call_type. The receive and decline buttons
     * overwrite call_type, the contact loader adds name and thumbnail_uri, and saveCallLog adds
     * duration just before the insert.
     */
    ContentValues callLogValues;
    ImageView callPhotoView;
    private PulsatorLayout pulsator;

    private BluetoothProfile.ServiceListener profileListener;
    private BluetoothHeadset headset;
    private ServiceConnection serviceConnection;
    private boolean serviceBound;
    private CallForegroundService wakeService;
    private SensorManager sensorManager;
    private Sensor proximitySensor;


    /**
     * Audio state captured in onCreate before the call changes anything; onDestroy writes these
     * three values back.
     */
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    private boolean previousSpeakerOn = false;
    private boolean previousMicMuted = false;

    AudioManager ringerManager = null;
    AudioFocusListener audioFocusListener = null;
    BluetoothAdapter bluetoothAdapter = null;
    AudioManager bluetoothAudioManager = null;
    /**
     * Set when a headset check finds other than exactly one connected device. onResume then checks
     * again once and clears it.
     */
    private boolean pendingBluetoothConnect = false;
    /**
     * Connected headset count from the last profile-proxy callback; only the value 1 turns SCO
     * audio on.
     */
    private int headsetCount = 0;
    private BluetoothDevice bluetoothDevice = null;

    /**
     * Parallel to dialpadNumberLabels and dialpadLetterLabels: index i in all three arrays
     * describes the same key, in the order 0 to 9, star, pound.
     */
    private final int[] dialpadKeyIds = {R.id.zero, R.id.one, R.id.two,
            R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine,
            R.id.star, R.id.pound};
    final int[] dialpadNumberLabels = {R.string.dialpad_0_number, R.string.dialpad_1_number,
            R.string.dialpad_2_number, R.string.dialpad_3_number,
            R.string.dialpad_4_number, R.string.dialpad_5_number,
            R.string.dialpad_6_number, R.string.dialpad_7_number,
            R.string.dialpad_8_number, R.string.dialpad_9_number,
            R.string.dialpad_star_number, R.string.dialpad_pound_number};
    final int[] dialpadLetterLabels = {R.string.dialpad_0_letters, R.string.dialpad_1_letters,
            R.string.dialpad_2_letters, R.string.dialpad_3_letters,
            R.string.dialpad_4_letters, R.string.dialpad_5_letters,
            R.string.dialpad_6_letters, R.string.dialpad_7_letters,
            R.string.dialpad_8_letters, R.string.dialpad_9_letters,
            R.string.dialpad_star_letters, R.string.dialpad_pound_letters};

    @SuppressLint("InlinedApi")
    private String[] numberList = { callNumber };

    /**
     * Writes a missed-call row without an activity instance, using MainActivity.appContext. Name
     * and thumbnail are added only when a contact matches.
     * Any exception, including from the lookup, is logged and no row is written.
     */
    public static void logMissedCall(String number) {
        // call_type 2 matches the default onCreate gives an incoming call nobody answered, and
        // duration is stored as an empty string.
        try {

            LogDispatcher.instance.info("ng", "MISSED CALL");
            CallLogDatabase dbHelper = new CallLogDatabase(MainActivity.appContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("date_time", CallUtils.getCurrentTimestamp());
            values.put("call_type", 2);
            values.put("duration", "");
            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            ContentResolver cr = MainActivity.appContext.getContentResolver();
            // Looks up the number in the contacts provider with the same projection the loader
            // uses, so indexes 2 and 4 are the name and thumbnail.
            Cursor cursor = cr.query(lookupUri, contactProjection, null, null,
                    null);
            // With no match the row is still written, just without name and thumbnail_uri.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String contactName = cursor.getString(2);
                String photoThumbUri = cursor.getString(4);
                values.put("name", contactName);
                values.put("thumbnail_uri", photoThumbUri);
            } else {
                LogDispatcher.instance.info("ng", "Started uploadcontactphoto: Contact Not Found @ " + number);
            }
            db.insert("call_logs", null, values);
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    // Fetches the remaining credit time for the given number.
    private void loadCreditTime(String callee, String displayName) {
        // Request parameters in order: key, callee number, logged-in username.
        String[] params = new String[]{"AUTH_KEY_PLACEHOLDER", callee, MainActivity.username};

        try {

            RequestSender.sendRequest(CallActivity.this, "https://services.example/api/api_get_credit_time.php", params, new ResponseListener() {
                @Override
                public void onError(VolleyError error) {
                    LogDispatcher.instance.info("onError", "onError: " + error.getMessage());
                }

                // A "success" status replaces MainActivity.creditTime with credit_time. Any other
                // status only logs the server message. A body that is not JSON, or lacks these
                // keys, ends in the JSONException catch and leaves creditTime unchanged.
                @Override
                public void onResponse(String response) {
                    LogDispatcher.instance.info("onSuccess", "onSuccess: GettingBalance" + response + "  " + displayName);
                    try {

                        JSONObject jobj = new JSONObject(response);
                        String status = jobj.getString("status");
                        if (status.equals("success")) {
                            MainActivity.creditTime = jobj.getInt("credit_time");
                        } else LogDispatcher.instance.info("onSuccess", "onSuccess: " + jobj.getString("message"));


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Maps one CallInfo to the screen. States before CONFIRMED show either the ringing layout
     * (incoming, UAS) or the hangup and in-call buttons (outgoing). CONFIRMED or later sets the
     * call audio mode, starts the timer or, on DISCONNECTED, tears down and schedules hangupCall.
     * A null CallInfo only clears the status text. Any exception is logged and the status text is
     * left as it was.
     */
    private void updateCallState(CallInfo callInfo) {
        try{
        String callText = "";
        // These two views are looked up here on each call instead of read from fields.
        TextView callStatusText = findViewById(R.id.call_status);
        LinearLayout incomingCallLayout = findViewById(R.id.call_incoming_layout);

            if (callInfo != null) {

            // Outgoing calls (UAC role) take the proximity wake lock in any state. Incoming calls
            // take it only once CONFIRMED or later. The lock is null until onCreate creates it, so
            // the first update from onCreate skips this.
            if(callInfo.getRole()==pjsip_role_e.PJSIP_ROLE_UAC) {
                if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                    proximityWakeLock.acquire();
                }
            }


            // Compares pjsip invite states by their enum order: CALLING, INCOMING, EARLY and
            // CONNECTING come before CONFIRMED, and DISCONNECTED comes after it.
            if (callInfo.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                    if (callInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
                        callText = "Incoming call..";
                        callStatusText.setText("Incoming call..");
                        startRingtone();
                        incomingCallLayout.setVisibility(View.VISIBLE);
                        hangupLayout.setVisibility(View.GONE);
                        incallButtonsLayout.setVisibility(View.GONE);
                    } else {
                        // Outgoing side, before answer: transient focus on the notification
                        // stream, given up again in saveCallLog or on disconnect.
                        ringerManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);


                        hangupLayout.setVisibility(View.VISIBLE);
                        incallButtonsLayout.setVisibility(View.VISIBLE);

                        // State text is shown with two renames, EARLY to "PROGRESS..." and
                        // CONNECTING to "CONNECTED"; other texts pass through unchanged.
                        callText = callInfo.getStateText();
                        if (callText.equalsIgnoreCase("EARLY"))
                            callText = "PROGRESS...";
                        else if (callText.equalsIgnoreCase("CONNECTING"))
                            callText = "CONNECTED";
                    }

                    // CONNECTING is still below CONFIRMED, so the ringtone on an answered incoming
                    // call is stopped here, before media is confirmed.
                    if (callInfo.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
                        stopRingtone();

                    }
                } else if (callInfo.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                    // Echo mode defaults to on. On API 11 and later it selects
                    // MODE_IN_COMMUNICATION; otherwise, or with the preference off, MODE_IN_CALL
                    // is used.
                    boolean ecmode = prefs.getBoolean("pref_key_echo_mode", true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && ecmode) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    } else
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                    incomingCallLayout.setVisibility(View.GONE);
                    stopRingtone();
                    // outgoingCall is assigned in onCreate after the first state update, so during
                    // that first update it is still false.
                    if (!outgoingCall && proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                        proximityWakeLock.acquire();
                    }
                    // For CONFIRMED the text becomes "CONNECTED". For DISCONNECTED it is replaced
                    // below by "Call disconnected".
                    callText = callInfo.getStateText();
                    if (callText.equalsIgnoreCase("CONFIRMED"))
                        callText = "CONNECTED";


                    // Each CONFIRMED update sets the chronometer base to now, so the displayed
                    // time restarts from 00:00. getCallDuration later reads that displayed text as
                    // the call length.
                    if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                        durationChronometer.setVisibility(View.VISIBLE);
                        durationChronometer.setBase(SystemClock.elapsedRealtime());
                        durationChronometer.start();
                        hangupLayout.setVisibility(View.VISIBLE);
                        incallButtonsLayout.setVisibility(View.VISIBLE);
                        // With the silent option on, the ringer is silenced for the whole call, and
                        // savedRingerMode (read in onCreate before any state update) is what gets
                        // restored later. The "ringertoneChanged" flag records whether the mode
                        // was really changed from a non-silent one.
                        if (silentEnabled) {
                            ringerManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            SharedPreferences.Editor ringtoneEditor;
                            if (savedRingerMode != AudioManager.RINGER_MODE_SILENT) {
                                Log.e("Devon", "ringtone changed");
                                ringtoneEditor = ringtonePrefs.edit().putBoolean("ringertoneChanged", true);
                            } else {
                                ringtoneEditor = ringtonePrefs.edit().putBoolean("ringertoneChanged", false);
                            }
                            ringtoneEditor.commit();
                        }

                    } else if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {


                        callEnded = true;

                        durationChronometer.stop();

                        hangupLayout.setVisibility(View.VISIBLE);
                        // Disabling the hangup area stops its click listener from firing, so a tap
                        // cannot run hangupCall before the delayed run below does.
                        hangupLayout.setBackgroundColor(getResources().getColor(R.color.dialpad_ripple_color));
                        hangupLayout.setEnabled(false);
                        incallButtonsLayout.setVisibility(View.GONE);
                        if (silentEnabled) {
                            ringerManager.setRingerMode(savedRingerMode);
                            ringtonePrefs.edit().putBoolean("ringertoneChanged", false).commit();
                        }
                        // Runs whether or not the silent option is on, so the ringer always
                        // returns to the mode read in onCreate and the flag is cleared.
                        ringerManager.setRingerMode(savedRingerMode);
                        ringtonePrefs.edit().putBoolean("ringertoneChanged", false).commit();

                        callText = "Call disconnected";
                        // A 100 ms beep on the music stream at full volume marks the end of the
                        // call.
                        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ONE_MIN_BEEP, 100);

                        ringerManager.abandonAudioFocus(audioFocusListener);

                        // 500 ms is longer than the 100 ms beep, so the tone has played before it
                        // is released. hangupCall then saves the log row and finishes the screen.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toneGenerator.release();
                                hangupCall(hangupLayout);
                            }
                        }, 500);
                    }


                }
            }
        // callText is still empty when callInfo is null, so the status line is cleared.
        callStatusText.setText(callText);
    }catch(Exception e)
    {Log.e("ng","TP:: EXCEPTION : "+Log.getStackTraceString(e));

    }
    }


    /**
     * With true: if the adapter is off, asks the user to turn it on (request code 100, answered in
     * onActivityResult). If it is on, checks connected headsets through the profile proxy, which
     * reports back asynchronously. Exactly one headset routes audio over SCO; any other count
     * opens the system Bluetooth settings and marks a recheck for onResume. With false, SCO is
     * stopped and the mode set to NORMAL. Without an adapter nothing happens.
     */
    private void toggleBluetooth(boolean onOff) {
        if (bluetoothAdapter == null)
            return;

        if (onOff) {
            if (!bluetoothAdapter.isEnabled()) {
                // This will allow user manually to turn on bluetooth adapter
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                startActivityForResult(enableBtIntent, 100);

            } else {
                // checking if headset is connected
                if (Build.VERSION.SDK_INT >= 11) {
                    profileListener = new BluetoothProfile.ServiceListener() {

                        @TargetApi(11)
                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            if (profile == BluetoothHeadset.HEADSET) {
                                LogDispatcher.instance.info("Devon", "Enters in is checked");
                                try {
                                    // The device list is read, then the proxy is closed at once;
                                    // the headset field keeps the reference until it is set back
                                    // to null.
                                    headset = (BluetoothHeadset) proxy;

                                    List<BluetoothDevice> headsetDevices = headset
                                            .getConnectedDevices();

                                    bluetoothAdapter.closeProfileProxy(
                                            BluetoothHeadset.HEADSET, headset);

                                    LogDispatcher.instance.info("Devon", "Connected headset count : " + headsetDevices.size());
                                    headsetCount = headsetDevices.size();

                                    LogDispatcher.instance.info("Devon", "Connected headset count var: " + headsetCount);
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }

                                // Zero or several connected headsets both lead to the settings
                                // screen, since only a single device is used.
                                if (headsetCount == 1) {
                                    Toast.makeText(CallActivity.this, "bluetooth on", Toast.LENGTH_SHORT).show();
                                    bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
                                    bluetoothButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
                                    bluetoothOn = true;
                                    bluetoothAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                                    // The same NORMAL, SCO on, start SCO, IN_CALL sequence is used
                                    // in refreshBluetoothState and onResume.
                                    bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
                                    bluetoothAudioManager.setBluetoothScoOn(true);
                                    bluetoothAudioManager.startBluetoothSco();
                                    bluetoothAudioManager.setMode(AudioManager.MODE_IN_CALL);
                                } else {
                                    pendingBluetoothConnect = true;
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                    startActivity(intent);

                                }
                            }
                        }

                        @Override
                        public void onServiceDisconnected(int profile) {
                            if (profile == BluetoothHeadset.HEADSET) {
                                bluetoothAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                                bluetoothAudioManager.setBluetoothScoOn(false);
                                bluetoothAudioManager.stopBluetoothSco();
                                bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
                                headset = null;
                            }
                        }



                    };
                    bluetoothAdapter.getProfileProxy(this,
                            profileListener, BluetoothProfile.HEADSET);
                } else {
                    // Below API 11 the profile proxy is unavailable, so only the button changes
                    // and audio routing is not touched.
                    Toast.makeText(this, "bluetooth_on",
                            Toast.LENGTH_SHORT).show();
                    bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
                    bluetoothButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
                }

            }


        } else {

            // Turning off stops SCO and resets the mode to NORMAL. The button shows off regardless
            // of whether SCO was on.
            Toast.makeText(this, "bluetooth_off",
                    Toast.LENGTH_SHORT).show();
            bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
            bluetoothButton.setBackgroundColor(Color.TRANSPARENT);
            bluetoothAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            bluetoothAudioManager.setBluetoothScoOn(false);
            bluetoothAudioManager.stopBluetoothSco();
            bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
            headset = null;
        }
    }

    /**
     * Flips speakerOn first, then applies it. While the speaker is on, the button shows
     * ic_speaker_off, the action a tap would take.
     */
    private void toggleSpeaker() {
        try {
            speakerOn = !speakerOn;
            if (speakerOn) {
                audioManager.setSpeakerphoneOn(true);
                speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_off));
            } else {
                audioManager.setSpeakerphoneOn(false);
                speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_on));
            }
        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Flips micMuted and applies it to the audio manager; the icon follows the new state.
     */
    private void toggleMute() {
        try {
            micMuted = !micMuted;
            if (micMuted) {
                audioManager.setMicrophoneMute(true);
                micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off));
            } else {
                audioManager.setMicrophoneMute(false);
                micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_on));
            }
        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Flips onHold before acting. Holding calls setHold; resuming sends a re-INVITE with the
     * UNHOLD flag. A failing pjsua call, or a null active call, is caught in the inner block, so
     * the flag and icon still change.
     */
    private void toggleHold() {
        try {
            onHold = !onHold;
            if (onHold) {
                CallOpParam cop = new CallOpParam();
                try {
                    MainActivity.activeCall.setHold(cop);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                holdButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
            } else {
                CallOpParam cop = new CallOpParam();
                cop.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
                try {
                    MainActivity.activeCall.reinvite(cop);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                holdButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_hold));
                holdButton.setBackgroundColor(Color.TRANSPARENT);
            }


        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }
    /**
     * Sets the Bluetooth button at startup without asking the user. With the adapter on and API 11
     * or later, the outcome comes from the proxy callback: one headset turns SCO on, and any other
     * count shows off and sets pendingBluetoothConnect. That callback may arrive after onResume
     * has already run, in which case the flag is acted on at a later onResume.
     */
    private void refreshBluetoothState()
    {
        // A device without Bluetooth has no adapter, and the button shows off.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // checking if headset is connected
            if (Build.VERSION.SDK_INT >= 11) {
                profileListener = new BluetoothProfile.ServiceListener() {

                    @TargetApi(11)
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothHeadset.HEADSET) {
                            headset = (BluetoothHeadset) proxy;
                            LogDispatcher.instance.info("Devon216", "Enters in is checked");
                            List<BluetoothDevice> headsetDevices = headset
                                    .getConnectedDevices();

                            bluetoothAdapter.closeProfileProxy(
                                    BluetoothHeadset.HEADSET, headset);

                            LogDispatcher.instance.info("Devon216", "Connected headset count : " + headsetDevices.size());
                            headsetCount = headsetDevices.size();

                            LogDispatcher.instance.info("Devon216", "Connected headset count var: " + headsetCount);


                            if (headsetCount == 1) {
                                LogDispatcher.instance.info("Devon216", "662: ");
                                bluetoothOn = true;
                                bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
                                bluetoothButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
                                bluetoothAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                                bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
                                bluetoothAudioManager.setBluetoothScoOn(true);
                                bluetoothAudioManager.startBluetoothSco();
                                bluetoothAudioManager.setMode(AudioManager.MODE_IN_CALL);

                            } else {
                                bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
                                bluetoothButton.setBackgroundColor(Color.TRANSPARENT);
                                bluetoothOn = false;
                                pendingBluetoothConnect = true;
                            }


                        }


                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        bluetoothOn = false;
                        bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
                        bluetoothButton.setBackgroundColor(Color.TRANSPARENT);
                    }


                };
                bluetoothAdapter.getProfileProxy(this,
                        profileListener, BluetoothProfile.HEADSET);
                // Returns so the fall-through below does not reset the button; the callback above
                // decides its state.
                return;
            }
            LogDispatcher.instance.info("Devon216", "691: ");
        }
        // Reached with no adapter, a disabled adapter, or API below 11 with the adapter on; all
        // three show Bluetooth off.
        bluetoothOn = false;
        bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
        bluetoothButton.setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * Showing the dialpad binds the labels and click listeners of all twelve keys each time and
     * hides the caller details. Hiding it brings back the header, photo, pulsator, status and
     * name. callNumberView is not made visible again here.
     */
    private void toggleDialpad() {
        try {
            dialpadVisible = !dialpadVisible;
            if (dialpadVisible) {
                Resources resources = getResources();

                // i indexes the three parallel arrays, so key i gets its number label, its content
                // description and its letters; keys whose layout lacks a letters view are skipped
                // for letters.
                for (int i = 0; i < dialpadKeyIds.length; i++) {
                    FrameLayout key = findViewById(dialpadKeyIds[i]);
                    TextView numberView = key.findViewById(R.id.dialpad_key_number);
                    TextView lettersView = key.findViewById(R.id.dialpad_key_letters);
                    String numberString = resources.getString(dialpadNumberLabels[i]);
                    numberView.setText(numberString);
                    key.setContentDescription(numberString);
                    if (lettersView != null)
                        lettersView.setText(resources.getString(dialpadLetterLabels[i]));
                    // Digit keys get their listener only here, after digitsEdit is set below, so
                    // onClick appends to a field that already exists.
                    key.setOnClickListener(this);
                }


                digitsEdit = findViewById(R.id.digits);
                digitsEdit.setCursorVisible(false);
                callDetailHeader.setVisibility(View.GONE);
                callPhotoView.setVisibility(View.GONE);
                callStatusView.setVisibility(View.GONE);
                callNumberView.setVisibility(View.GONE);
                callNameView.setVisibility(View.GONE);
                pulsator.setVisibility(View.GONE);
                dialpadView.setVisibility(View.VISIBLE);
                // Height 0 with weight 1 lets the dialpad take the remaining space in its
                // LinearLayout parent; the cast assumes that parent type.
                dialpadView.getLayoutParams().height = 0;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dialpadView.getLayoutParams();
                params.weight = 1;
                dialpadView.setLayoutParams(params);

                addContactButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);

                dialpadButton.setImageDrawable(getResources().getDrawable(R.drawable.fab_ic_dial));
            } else {
                callDetailHeader.setVisibility(View.VISIBLE);
                callPhotoView.setVisibility(View.VISIBLE);

                dialpadView.setVisibility(View.GONE);
                pulsator.setVisibility(View.VISIBLE);
                callStatusView.setVisibility(View.VISIBLE);
                callNameView.setVisibility(View.VISIBLE);
                dialpadButton.setImageDrawable(getResources().getDrawable(R.drawable.fab_ic_dial));
                dialpadButton.setBackgroundColor(Color.TRANSPARENT);


            }
        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }

    }

    /**
     * True when the starting Intent carried a "number" extra, and false when the number came from
     * the remote SIP URI.
     */
    boolean outgoingCall = false;

    /**
     * Inserts one call_logs row per invocation from callLogValues plus the displayed duration,
     * then stops the ringtone and releases the proximity wake lock. If callLogValues was never
     * created, the put throws and no row is written.
     */
    private void saveCallLog() {
        try {
            ringerManager.abandonAudioFocus(audioFocusListener);
            dbHelper = new CallLogDatabase(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();


            // Duration is the chronometer text, for example "01:23", not a number of seconds.
            callLogValues.put("duration", getCallDuration());
            db.insert("call_logs", null,
                    callLogValues);
            dbHelper.close();
            stopRingtone();
            if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }

        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Returns the chronometer's text as shown, "00:00" when the view was never found, and "" if
     * reading it throws.
     */
    private String getCallDuration() {
        try {
            if (durationChronometer != null)
                return durationChronometer.getText().toString();
            else
                return "00:00";
        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
            return "";
        }


    }


    /**
     * Creates a looping player unless one is already ringing. If the ringtone URI cannot be played,
     * create returns null and the following call throws, which is caught, so nothing rings.
     */
    private void startRingtone() {

        try {
            // Focus is requested on each call, even when the ringtone is already playing.
            ringerManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);


            // Prevents a second looping player when several pre-confirmed updates arrive for the
            // same incoming call.
            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                return;
            }

            ringtonePlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

            ringtonePlayer.setLooping(true);
            ringtonePlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the player but keeps the object. Its isPlaying is then false, so the next
     * startRingtone creates a new player.
     */
    private void stopRingtone() {
        try {
            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }
        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }

    }

    /**
     * serviceBound guards the unbind, since unbinding a connection that is not bound throws
     * IllegalArgumentException.
     */
    void unbindWakeService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Reads the contact by column position (2 name, 4 thumbnail, 5 photo) and copies name and
     * thumbnail into the log row. Without a match the fields stay null, so the number is shown as
     * the name and the empty-contact image is used.
     */
    public void onContactLoaded(Loader<Cursor> loader, Cursor contactCursor) {
        try {
            if (contactCursor.getCount() > 0) {
                contactCursor.moveToFirst();
                contactName = contactCursor.getString(2);
                photoThumbUri = contactCursor.getString(4);
                photoUri = contactCursor.getString(5);
                callLogValues.put("name", contactName);
                callLogValues.put("thumbnail_uri", photoThumbUri);
            }

            if (contactName != null) {
                callNameView.setText(contactName);
                callNumberView.setText(callNumber);
                callNumberView.setVisibility(View.VISIBLE);
            } else
                callNameView.setText(callNumber);
            // photoUri is null both when no contact matched and when the contact has no photo.
            if (photoUri != null) {
                callPhotoView.setImageURI(Uri.parse(photoUri));
            } else {
                callPhotoView.setImageDrawable(getResources().

                        getDrawable(R.drawable.empty_contacts));
            }
        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }


    }

    /**
     * Stops ringing and answers with 200 OK. The layout changes only when the following CONNECTING
     * and CONFIRMED updates arrive through the handler.
     */
    public void acceptCall(View view) {
        try {

            stopRingtone();

            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
            try {
                MainActivity.activeCall.answer(prm);
            } catch (Exception e) {
                System.out.println(e);
            }

        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }


    /**
     * BIND_AUTO_CREATE starts the service if needed. serviceBound is set only when binding
     * succeeds, and wakeService itself arrives later in onServiceConnected.
     */
    void bindWakeService() {
        Intent intent = new Intent(this, CallForegroundService.class);
        if (bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE))
            serviceBound = true;
        else
            LogDispatcher.instance.info("TESTING Requested Service doesn't Exist.");
    }


    /**
     * Returning true marks the message handled. For any other what value it returns false, so the
     * Handler's own handleMessage gets it. An exception is logged and still counted as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            // what == 2 carries a call state update
            if (msg.what == 2) {
                currentCallInfo = (CallInfo) msg.obj;
                updateCallState(currentCallInfo);
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
            return true;
        }
    }


    /**
     * Saves the log row first, while the chronometer still shows the call time. It then clears
     * callHandler and finishes the screen; the rest of the method still runs before the activity
     * goes away. The call is ended with 603 Decline, and AppState is told the call is over when a
     * duration can be found. The view argument is not read.
     */
    public void hangupCall(View view) {

        try {
            double duration = 0;

            saveCallLog();
            callHandler = null;
            finish();
            MainActivity.earlyState = false;
            ProvisionParser.pinChanged = false;
        // With an active call, the duration comes from its connect duration. Without one, it comes
        // from MainActivity.lastCallDuration.
        if (MainActivity.activeCall != null) {
            CallOpParam prm = new CallOpParam();

            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);


            try {
                MainActivity.activeCall.hangup(prm);
            } catch (Exception e) {
                System.out.println(e);
            }


            // No CallInfo means no duration can be read; AppState is notified right away and the
            // shared call reference is dropped.
            if (MainActivity.activeCall.getInfo() == null) {
                LogDispatcher.instance.info("ng", "Duration not found");
                new AppState().onCallFinished();

                MainActivity.activeCall = null;

                return;
            }
                TimeVal connectDuration = MainActivity.activeCall.getInfo().getConnectDuration();
                hangupRequested = true;
                // Requests fresh credit time for this number; the reply updates
                // MainActivity.creditTime later.
                loadCreditTime(callNumber, MainActivity.displayName);

            // getMsec() / 1000 is integer division of a value below 1000, so only whole seconds
            // count. For example, 12 s 750 ms gives 12, and a call never connected gives 0.
            duration = connectDuration.getSec() + connectDuration.getMsec() / 1000;

                LogDispatcher.instance.info("ng", "Duration =" + duration);



        } else {
            duration = MainActivity.lastCallDuration.getSec() + MainActivity.lastCallDuration.getMsec() / 1000;
            LogDispatcher.instance.info("ng", "Duration =" + duration);
        }
        // A zero duration, such as a call that never connected, skips onCallFinished on this path.
        if (duration != 0) {

            new AppState().onCallFinished();

        }

    }catch(Exception e)
    {Log.e("ng","TP:: EXCEPTION : "+Log.getStackTraceString(e));

    }

    // Sits outside the try, so with the silent option on the ringer is restored even if something
    // above threw.
    if(silentEnabled){
        ringerManager.setRingerMode(savedRingerMode);
        ringtonePrefs.edit().putBoolean("ringertoneChanged", false).commit();}

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the request code used by toggleBluetooth for the enable-Bluetooth prompt; only a
        // granted request re-runs the turn-on path.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            toggleBluetooth(true);
        }
    }

    // Back is ignored during a call.

    @Override
    public void onBackPressed() {

    }

    /**
     * Each digit key sends the matching DTMF tone when a call is active and appends the digit to
     * digitsEdit. If dialDtmf throws, the catch skips the append, so the field shows only digits
     * that were sent or typed with no call.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.one:

                    if (MainActivity.activeCall != null) {
                        LogDispatcher.instance.info("ng","Dial Dtmf 1");
                        MainActivity.activeCall.dialDtmf( "1");
                    }
                    digitsEdit.append("1");
                    break;
                case R.id.two:

                    if (MainActivity.activeCall != null) {
                        LogDispatcher.instance.info("ng", "Dial Dtmf 2");

                        MainActivity.activeCall.dialDtmf( "2");
                    }
                    digitsEdit.append("2");
                    break;
                case R.id.three:

                    if (MainActivity.activeCall != null) {
                        LogDispatcher.instance.info("ng", "Dial Dtmf 3");

                        MainActivity.activeCall.dialDtmf("3");
                    }
                    digitsEdit.append("3");
                    break;
                case R.id.four:

                    if (MainActivity.activeCall != null) {
                        LogDispatcher.instance.info("ng", "Dial Dtmf 4");

                        MainActivity.activeCall.dialDtmf( "4");
                    }
                    digitsEdit.append("4");
                    break;
                case R.id.five:

                    if (MainActivity.activeCall != null) {
                        LogDispatcher.instance.info("ng", "Dial Dtmf 5");

                        MainActivity.activeCall.dialDtmf( "5");
                    }
                    digitsEdit.append("5");
                    break;
                case R.id.six:

                    if (MainActivity.activeCall != null) {
                        LogDispatcher.instance.info("ng", "Dial Dtmf 6");

                        MainActivity.activeCall.dialDtmf( "6");
                    }
                    digitsEdit.append("6");
                    break;
                case R.id.seven:

                    if (MainActivity.activeCall != null) {
                        LogDispatcher.instance.info("ng", "Dial Dtmf 7");

                        MainActivity.activeCall.dialDtmf( "7");
                    }
                    digitsEdit.append("7");
                    break;
                case R.id.eight:

                    if (MainActivity.activeCall != null) {
                        LogDispatcher.instance.info("ng", "Dial Dtmf 8");

                        MainActivity.activeCall.dialDtmf( "8");
                    }
                    digitsEdit.append("8");
                    break;
                case R.id.nine:
                    if (MainActivity.activeCall != null) {
                        LogDispatcher.instance.info("ng", "Dial Dtmf 9");

                        MainActivity.activeCall.dialDtmf( "9");
                    }
                    digitsEdit.append("9");
                    break;
                case R.id.zero:
                    if (MainActivity.activeCall != null) {
                        LogDispatcher.instance.info("ng", "Dial Dtmf 0");

                        MainActivity.activeCall.dialDtmf( "0");
                    }
                    digitsEdit.append("0");
                    break;
                case R.id.pound:
                    if (MainActivity.activeCall != null) {
                        LogDispatcher.instance.info("ng", "Dial Dtmf #");

                        MainActivity.activeCall.dialDtmf( "#");
                    }
                    digitsEdit.append("#");
                    break;
                case R.id.star:
                    if (MainActivity.activeCall != null) {
                        LogDispatcher.instance.info("ng", "Dial Dtmf *");

                        MainActivity.activeCall.dialDtmf("*");
                    }
                    digitsEdit.append("*");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));

        }
    }

    /**
     * Setup order matters. The ringer mode and silent setting are read before the first state
     * update, the handler is published before binding the service, and the view fields are found
     * after that first update. The number is resolved before the contact loader starts, and the
     * audio state is captured before the speaker is forced off. Any exception ends setup at that
     * point, and the Bluetooth setup after the try still runs.
     */
    @Override
    @SuppressLint("InvalidWakeLockTag")
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_call);


            appContext = getApplicationContext();

            hangupLayout = findViewById(R.id.call_hangup);
            incallButtonsLayout = findViewById(R.id.incall_buttons);

            ringerManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Silent-ringer option defaults to on when the preference was never set.
            silentEnabled = prefs.getBoolean("pref_key_enable_silent", true);
            // Read before any state update changes it, so later restores bring back the mode from
            // before the call.
            savedRingerMode = ringerManager.getRingerMode();
            audioFocusListener = new AudioFocusListener(this);
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            ringtonePrefs = getSharedPreferences("ringertoneChanged", MODE_PRIVATE);
            // The same mode is also persisted as initialRingerMode, with the synchronous commit.
            ringtonePrefs.edit().putInt("initialRingerMode", savedRingerMode).commit();
            // Create handler for UI
            callHandler = uiHandler;

            // Must exist before bindWakeService, which passes it to bindService.
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder binder) {
                    wakeService = ((CallForegroundService.LocalBinder) binder).getService();
                    LogDispatcher.instance.info("TESTING WakeNotification Service is Running.");
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    wakeService = null;
                    LogDispatcher.instance.info("TESTING WakeNotification Service is Disconnected.");
                }
            };

            bindWakeService();

            pulsator = findViewById(R.id.pulsator);
            pulsator.start();

            // With a live call, fresh info is read from it; otherwise the stored info from the
            // last message is reused. If both are absent, the null update only clears the status
            // text, and reading the remote URI below throws, which ends setup in the outer catch.
            if (MainActivity.activeCall != null) {
                try {
                    currentCallInfo = MainActivity.activeCall.getInfo();
                    updateCallState(currentCallInfo);
                } catch (Exception e) {
                    System.out.println(e);
                }
            } else
                updateCallState(currentCallInfo);

            // Toggle flags start off for each new screen, matching the speaker being forced off
            // below.
            dialpadVisible = false;
            speakerOn = false;
            onHold = false;
            micMuted = false;
            bluetoothOn = false;
            incallButtonsLayout = findViewById(R.id.incall_buttons);

            callStatusView = findViewById(R.id.call_status);
            callNameView = findViewById(R.id.call_name);
            callNumberView = findViewById(R.id.call_number);
            durationChronometer = findViewById(R.id.call_duration);
            bluetoothButton = findViewById(R.id.bluetooth);

            callPhotoView = findViewById(R.id.call_photo);

            hangupLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    hangupCall(view);
                }
            });
            receiveButton = findViewById(R.id.call_incoming_receive);
            receiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // call_type 1 marks an answered incoming call; it overwrites the default 2 set
                    // below.
                    callLogValues.put("call_type", 1);
                    acceptCall(view);

                }
            });
            declineButton = findViewById(R.id.call_incoming_hangup);
            declineButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // call_type 3 marks a declined incoming call.
                    callLogValues.put("call_type", 3);
                    hangupCall(view);

                }
            });

            speakerButton = findViewById(R.id.speaker);
            dialpadButton = findViewById(R.id.dtmf_dialpad_button);
            micButton = findViewById(R.id.mic);
            holdButton = findViewById(R.id.hold);
            dialpadView = findViewById(R.id.dialpad_view);
            callDetailHeader = findViewById(R.id.call_detail_header);

            addContactButton = findViewById(R.id.dialpad_add_contact);
            deleteButton = findViewById(R.id.deleteButton);


            dialpadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleDialpad();
                }
            });

            speakerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSpeaker();
                }
            });
            micButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleMute();
                }
            });
            holdButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleHold();
                }
            });


            // A "number" extra means this screen placed the call. Without it, the number is taken
            // from the remote URI of an incoming call.
            callNumber = getIntent().getStringExtra("number");

            if (callNumber == null) {
                // take the user part of the remote SIP URI (between ':' and '@')
                String remoteUri = currentCallInfo.getRemoteUri();
                // For example, "sip:1001@host" gives "1001". A URI without '@' makes indexOf
                // return -1, and substring then throws.
                callNumber = currentCallInfo.getRemoteUri().
                        substring(remoteUri.indexOf(':') + 1,
                                remoteUri.indexOf('@'));
                outgoingCall = false;

            } else {
                outgoingCall = true;
            }


            // Any role other than UAS (incoming) shows the hangup and in-call buttons right away.
            if (currentCallInfo.getRole() != pjsip_role_e.PJSIP_ROLE_UAS) {

                hangupLayout.setVisibility(View.VISIBLE);
                incallButtonsLayout.setVisibility(View.VISIBLE);
            }

            // Loader 0 looks up callNumber, so this must follow the lines that set it. Its results
            // reach onContactLoaded once the activity has started, after callLogValues exists.
            getSupportLoaderManager().initLoader(0, null,
                    this);
            callLogValues = new ContentValues();

            callLogValues.put("number", callNumber);

            callLogValues.put("date_time",
                    CallUtils.getCurrentTimestamp());

                // Default type: 0 for outgoing, 2 for incoming. The receive and decline buttons
                // may replace it later.
                callLogValues.put("call_type", outgoingCall ? 0 : 2);


            audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Captured before the speakerphone is forced off below, so onDestroy restores the
            // pre-call values.
            previousAudioMode = audioManager.getMode();
            previousSpeakerOn = audioManager.isSpeakerphoneOn();
            previousMicMuted = audioManager.isMicrophoneMute();
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.getBoolean("pref_key_echo_mode", true);
            audioManager.setSpeakerphoneOn(false);

            //sensor implementation;
            sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

            PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);

            // If the field cannot be read, or the device has no proximity sensor, the wake lock
            // stays null. Every use checks for null first.
            try {
                // wake lock level is read via reflection
                int WAKE_LOCK_LEVEL = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
                if (proximitySensor != null)
                    proximityWakeLock = mPowerManager.newWakeLock(WAKE_LOCK_LEVEL, "sensor");
                else
                    proximityWakeLock = null;
            } catch (Exception ex) {
                LogDispatcher.instance.info("sensor", "sensor error " + ex);
                proximityWakeLock = null;
            }


            // Lets the call screen appear over the lock screen, turn the display on, and keep it
            // on for the whole call.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // A call already confirmed when the screen opens stopped the first update at the audio
            // manager and the chronometer, which exist now.
            if (currentCallInfo != null && currentCallInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
                updateCallState(currentCallInfo);
        }catch(Exception e)
        {Log.e("ng","TP:: EXCEPTION : "+Log.getStackTraceString(e));

        }
        // Sets the initial button state. A click flips bluetoothOn first, then toggleBluetooth
        // acts on the new value.
        refreshBluetoothState();
        bluetoothButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                bluetoothOn = !bluetoothOn;
                toggleBluetooth(bluetoothOn);
            }
        });

    }


    /**
     * Looks up the call number through PhoneLookup, with the number URI-encoded so characters such
     * as '#' or '+' survive in the path. Returns null if building the loader throws.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        try {
            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(callNumber));
            return new CursorLoader(this, lookupUri,
                    contactProjection, null, null, null);
        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
            return null;
        }
    }


    /**
     * Undoes what the call changed: unbinds the service, re-enables the keyguard, releases the
     * wake lock, and restores mode, speaker and mute from the values saved in onCreate. It also
     * stops SCO and sets MODE_NORMAL unconditionally, even when Bluetooth was never used.
     */
    @Override
    protected void onDestroy() {
        try {
            unbindWakeService();
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock kl = keyguardManager.newKeyguardLock("keyguard");
            //enable keyguard
            kl.reenableKeyguard();

            // The wake lock may be null when there is no proximity sensor, and not held when the
            // call never got to acquire it.
            if (proximityWakeLock != null) {
                if (proximityWakeLock.isHeld()) {
                    proximityWakeLock.release();
                }
            }
            if (audioManager != null) {
                audioManager.setMode(previousAudioMode);
                audioManager.setSpeakerphoneOn(previousSpeakerOn);
                audioManager.setMicrophoneMute(previousMicMuted);
            }
            bluetoothAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            bluetoothAudioManager.setBluetoothScoOn(false);
            bluetoothAudioManager.stopBluetoothSco();
            bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
            headset = null;
            super.onDestroy();
        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Raw-typed loader callback; the data is the contacts cursor built by onCreateLoader.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onContactLoaded(loader, (Cursor) data);

    }

    /**
     * Nothing to release here: onContactLoaded copies strings out of the cursor and keeps no
     * reference to it.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Rechecks headsets once after a check found other than exactly one device, for example on
     * return from the Bluetooth settings. pendingBluetoothConnect is set only where the adapter
     * exists, so the adapter is non-null here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RunFlags.setStarted();

        if (pendingBluetoothConnect) {
            if (Build.VERSION.SDK_INT >= 11) {
                if (bluetoothAdapter.isEnabled()) {
                    profileListener = new BluetoothProfile.ServiceListener() {

                        @SuppressLint("NewApi")
                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            if (profile == BluetoothHeadset.HEADSET) {
                                headset = (BluetoothHeadset) proxy;
                                LogDispatcher.instance.info("Devon", "Enters");
                                List<BluetoothDevice> headsetDevices = headset
                                        .getConnectedDevices();

                                bluetoothAdapter.closeProfileProxy(
                                        BluetoothHeadset.HEADSET, headset);
                                LogDispatcher.instance.info("Devon", "Connected headset count : " + headsetDevices.size());
                                headsetCount = headsetDevices.size();

                                // One device turns SCO on, as in toggleBluetooth. Otherwise the
                                // user is told no device is connected and the button shows off.
                                if (headsetCount == 1) {
                                    Toast.makeText(CallActivity.this, "bluetooth on", Toast.LENGTH_LONG).show();
                                    bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
                                    bluetoothButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
                                    bluetoothOn = true;
                                    bluetoothAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                                    bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
                                    bluetoothAudioManager.setBluetoothScoOn(true);
                                    bluetoothAudioManager.startBluetoothSco();
                                    bluetoothAudioManager.setMode(AudioManager.MODE_IN_CALL);
                                } else {
                                    Toast.makeText(CallActivity.this, "No connected device", Toast.LENGTH_LONG).show();
                                    bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
                                    bluetoothButton.setBackgroundColor(Color.TRANSPARENT);
                                }

                            }

                        }

                        @Override
                        public void onServiceDisconnected(int profile) {
                            if (profile == BluetoothHeadset.HEADSET) {


                                headset = null;
                            }
                        }


                    };
                    bluetoothAdapter.getProfileProxy(this,
                            profileListener, BluetoothProfile.HEADSET);
                }
            }
        }
        // Cleared whether or not the recheck ran, so each failed check leads to at most one retry
        // here.
        pendingBluetoothConnect = false;
    }

    /**
     * Every focus change is ignored. The instance exists so that requestAudioFocus and
     * abandonAudioFocus, which match requests by listener, are given the same object each time.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        CallActivity activity;

        public AudioFocusListener(CallActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    break;
                default:
                    break;

            }

        }
    }

}
