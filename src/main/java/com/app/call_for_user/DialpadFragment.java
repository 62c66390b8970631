/*
 * Runs a phone dial pad: twelve key views feed digits into an EditText, each playing a short DTMF
 * tone when the ringer allows. The call button or the Enter key passes the typed number to
 * CallUtils.showPendingCall once a network check passes. Whenever more than one digit is present,
 * the number is sent with the stored username to a web service, and a successful reply shows the
 * minutes of credit left. If the field is empty when the call is requested, it is filled from the
 * newest matching row of the local call_logs table. A Handler cycles the footer through
 * MainActivity.serverNames every three seconds while the view exists, and one ToneGenerator is
 * shared under a lock until onDestroy.
 */
package com.app.call_for_user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.LogDispatcher;
import com.android.volley.VolleyError;
import com.app.dialforyou.Utils.CommonUtils;
import com.app.dialforyou.Utils.RequestSender;
import com.app.dialforyou.Utils.ResponseListener;

public class DialpadFragment extends Fragment implements TextWatcher, View.OnClickListener, View.OnKeyListener, View.OnLongClickListener {
    /**
     * NUMBERS, LETTERS and keyIds are parallel by index. Entry i gives a key's label, its letters
     * and its view, in the order 0 to 9, star, pound; onCreateView relies on this when labelling
     * the keys.
     */
    final int[] NUMBERS = {R.string.dialpad_0_number, R.string.dialpad_1_number,
            R.string.dialpad_2_number, R.string.dialpad_3_number,
            R.string.dialpad_4_number, R.string.dialpad_5_number,
            R.string.dialpad_6_number, R.string.dialpad_7_number,
            R.string.dialpad_8_number, R.string.dialpad_9_number,
            R.string.dialpad_star_number, R.string.dialpad_pound_number};

    final int[] LETTERS = {R.string.dialpad_0_letters, R.string.dialpad_1_letters,
            R.string.dialpad_2_letters, R.string.dialpad_3_letters,
            R.string.dialpad_4_letters, R.string.dialpad_5_letters,
            R.string.dialpad_6_letters, R.string.dialpad_7_letters,
            R.string.dialpad_8_letters, R.string.dialpad_9_letters,
            R.string.dialpad_star_letters, R.string.dialpad_pound_letters};

    /**
     * Guards toneGenerator, which onCreateView creates, playTone uses and onDestroy releases.
     */
    private final Object toneLock = new Object();
    private final int[] keyIds = {R.id.zero, R.id.one, R.id.two,
            R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight,
            R.id.nine, R.id.star, R.id.pound,
    };
    /**
     * dbHelper is recreated on each prefill and closed right after the query.
     */
    CallLogDatabase dbHelper;
    TextView footer;
    TextView rateCountry;
    private String numberToDial;
    private EditText digits;
    private ImageButton deleteButton;
    private ToneGenerator toneGenerator;
    private ImageView flagImage;
    private static String TAG = DialpadFragment.class.getSimpleName();
    MainActivity activity;
    private String username;
    private String password;
    private SharedPreferences preferences;
    private Handler handler = new Handler();
    /**
     * Advances the shared index with wraparound and shows that name. With three names, index 2
     * steps to 3 and is reset to 0. The finally block reposts every 3000 ms even if setting the
     * text throws, so only removeCallbacks stops the loop.
     */
    private Runnable hintRotator = new Runnable() {
        @Override
        public void run() {
            MainActivity.serverNameIndex++;
            if (MainActivity.serverNameIndex >= MainActivity.serverNames.length) {
                MainActivity.serverNameIndex = 0;
            }
            try {
                footer.setText(MainActivity.serverNames[MainActivity.serverNameIndex]);
                LogDispatcher.instance.info(getLogTag(), "run: " + MainActivity.serverNames[MainActivity.serverNameIndex]);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                handler.postDelayed(this, 3000);
            }
        }
    };

    public DialpadFragment() {

    }

    public static DialpadFragment newInstance(String numberToDial) {
        DialpadFragment fragment = new DialpadFragment();
        Bundle args = new Bundle();
        args.putString("numberToDial", numberToDial);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Digits, star and pound play a 150 ms tone; any other code, such as KEYCODE_DEL from the
     * delete button, is silent. Every code is then sent to the EditText as a key-down event, so
     * the field inserts the character or, for DEL, removes one, and its text watcher runs as
     * usual.
     */
    private void pressKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_1:
                playTone(ToneGenerator.TONE_DTMF_1, 150);
                break;
            case KeyEvent.KEYCODE_2:
                playTone(ToneGenerator.TONE_DTMF_2, 150);
                break;
            case KeyEvent.KEYCODE_3:
                playTone(ToneGenerator.TONE_DTMF_3, 150);
                break;
            case KeyEvent.KEYCODE_4:
                playTone(ToneGenerator.TONE_DTMF_4, 150);
                break;
            case KeyEvent.KEYCODE_5:
                playTone(ToneGenerator.TONE_DTMF_5, 150);
                break;
            case KeyEvent.KEYCODE_6:
                playTone(ToneGenerator.TONE_DTMF_6, 150);
                break;
            case KeyEvent.KEYCODE_7:
                playTone(ToneGenerator.TONE_DTMF_7, 150);
                break;
            case KeyEvent.KEYCODE_8:
                playTone(ToneGenerator.TONE_DTMF_8, 150);
                break;
            case KeyEvent.KEYCODE_9:
                playTone(ToneGenerator.TONE_DTMF_9, 150);
                break;
            case KeyEvent.KEYCODE_0:
                playTone(ToneGenerator.TONE_DTMF_0, 150);
                break;
            case KeyEvent.KEYCODE_POUND:
                playTone(ToneGenerator.TONE_DTMF_P, 150);
                break;
            case KeyEvent.KEYCODE_STAR:
                playTone(ToneGenerator.TONE_DTMF_S, 150);
                break;
            default:
                break;
        }
        final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        digits.onKeyDown(keyCode, event);
    }

    /*Play tone depending on the pressing key of Dial Pad*/
    private void playTone(int tone, int duration) {
        AudioManager audioManager =
                (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Tones are skipped in silent and vibrate modes. A null generator means its creation
        // failed or onDestroy has already released it.
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }


        synchronized (toneLock) {
            if (toneGenerator == null) {
                return;
            }
            toneGenerator.startTone(tone, duration);
        }
    }

    /*Set Listeners to the keys of Dial Pad*/
    private void setKeyListeners(View table) {
        // Only the zero key gets a long-click listener; onLongClick uses it to call the number
        // stored under pref_key_ivr.
        for (int i = 0; i < keyIds.length; i++) ((FrameLayout) table.
                findViewById(keyIds[i])).setOnClickListener(this);

        table.findViewById(R.id.zero).setOnLongClickListener(this);
    }

    //For getting the credit time left for the dialed number
    private void fetchCreditTime(final String number, final String name) {

        // Parameters go in this order: key, dialed number, and the username read from preferences
        // in onCreateView. The name argument appears only in the log line.
        String[] param = new String[]{"YOUR_AUTH_KEY", number, username};
        try {
            RequestSender.sendRequest(getActivity(),
                    "https://services.dialer.example/svc/svc_api/api_get_credit_time.php", param, new ResponseListener() {
                        @Override
                        public void onError(VolleyError error) {

                            LogDispatcher.instance.info(getLogTag(), "onError: " + error.getMessage());

                        }

                        //On getting balance of user
                        @Override
                        public void onResponse(String response) {
                            LogDispatcher.instance.info(getLogTag(), "onSuccess: GettingBalance" + response + "  " + name);
                            // A reply that comes after the fragment was detached is not shown.
                            if (getActivity() == null)
                                return;
                            try {
                                JSONObject obj = new JSONObject(response);
                                // Example: {"status":"success","credit_time":12} shows "12
                                // Minutes Remaining" and makes the label visible. Any other status
                                // only logs the message. A missing field lands in the
                                // JSONException catch.
                                if (obj.getString("status").equals("success")) {
                                    rateCountry.setTextColor(getResources().getColor(R.color.dialer_theme_color));
                                    rateCountry.setVisibility(View.VISIBLE);
                                    int time = obj.getInt("credit_time");
                                    rateCountry.setText(time + "  Minutes Remaining");
                                } else {
                                    LogDispatcher.instance.info(getLogTag(), "onSuccess: " + obj.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String getLogTag() {

        return TAG;
    }

    /**
     * The button is enabled only while the field has text.
     */
    private void updateDeleteButton() {
        if (getActivity() == null)
            return;
        boolean digitsNotEmpty = digits.length() != 0;
        deleteButton.setEnabled(digitsNotEmpty);
    }

    /**
     * When the field is empty, the first press only fills in the last logged number, and a second
     * press then places the call. Otherwise the text is passed on as typed, including any star or
     * pound.
     */
    private void dialNumber() {

            if (digits != null && digits.length() == 0) {

                prefillFromLastCall();

            } else {
                CallUtils.showPendingCall(digits.getText().toString(), getActivity());

            }
    }

    private void prefillFromLastCall() {
        dbHelper = new CallLogDatabase(getActivity());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Picks the newest row whose call_type is 0, ordering by date_time descending. If no such
        // row exists, the field is left empty. Both paths close the cursor and the helper.
        Cursor callLogCursor = db.query("call_logs", new String[]{"number"},
                "call_type LIKE ?", new String[]{String.valueOf(0)}, null, null, "date_time DESC");
        if (callLogCursor.getCount() == 0) {

            callLogCursor.close();
            dbHelper.close();
            return;
        } else {
            callLogCursor.moveToFirst();
            setDigits(callLogCursor.getString(callLogCursor.getColumnIndex("number")));
            callLogCursor.close();
            dbHelper.close();
        }
    }

    /**
     * With several names, any pending rotation is removed before reposting, so repeated calls
     * never run two loops. With one name, that name is shown once if it is non-empty and the
     * footer exists. serverNames must hold at least one entry, since index 0 is read.
     */
    public void startHintRotation() {
        if (MainActivity.serverNames.length > 1) {
            handler.removeCallbacks(hintRotator);
            handler.postDelayed(hintRotator, 0);
        } else {
            if (!TextUtils.isEmpty(MainActivity.serverNames[0])) {
                if (footer != null) {
                    footer.setText(MainActivity.serverNames[0]);
                    LogDispatcher.instance.info(TAG, "run:2 " + MainActivity.serverNames[0]);
                }
            }

        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        // A length of 0 or 1 hides the credit label. From two digits on, every edit sends a new
        // credit request and hides the label until a successful reply makes it visible again.
        // Example: typing 4, 4, 2 sends requests for "44" and "442".
        if (digits.length() == 0) {
            digits.setCursorVisible(false);
            rateCountry.setVisibility(View.INVISIBLE);
        }
        if (digits.length() == 1) {
            rateCountry.setVisibility(View.INVISIBLE);
        }
        if (digits.length() > 1) {
            fetchCreditTime(digits.getText().toString(), MainActivity.displayName);
            LogDispatcher.instance.info(TAG, "run: " + MainActivity.displayName);
            // Sending a lookup here clears MainActivity.balanceRefreshNeeded.
            MainActivity.balanceRefreshNeeded = false;
            rateCountry.setVisibility(View.INVISIBLE);
        }
        updateDeleteButton();

    }

    /**
     * Ignored before the view exists and for null or empty input. The cursor is placed after the
     * last character. Once the text watcher is registered, this also triggers afterTextChanged and
     * so a credit lookup.
     */
    public void setDigits(String digits) {

        if (this.digits == null || digits == null || digits.length() == 0) {
            return;
        }
        this.digits.setText(digits);
        this.digits.setSelection(this.digits.getText().length());

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zero:
                pressKey(KeyEvent.KEYCODE_0);
                break;
            case R.id.one:
                pressKey(KeyEvent.KEYCODE_1);
                break;
            case R.id.two:
                pressKey(KeyEvent.KEYCODE_2);
                break;
            case R.id.three:
                pressKey(KeyEvent.KEYCODE_3);
                break;
            case R.id.four:
                pressKey(KeyEvent.KEYCODE_4);
                break;
            case R.id.five:
                pressKey(KeyEvent.KEYCODE_5);
                break;
            case R.id.six:
                pressKey(KeyEvent.KEYCODE_6);
                break;
            case R.id.seven:
                pressKey(KeyEvent.KEYCODE_7);
                break;
            case R.id.eight:
                pressKey(KeyEvent.KEYCODE_8);
                break;
            case R.id.nine:
                pressKey(KeyEvent.KEYCODE_9);
                break;

            case R.id.star:
                pressKey(KeyEvent.KEYCODE_STAR);
                break;
            case R.id.pound:
                pressKey(KeyEvent.KEYCODE_POUND);
                break;
            case R.id.dialpad_floating_action_button:
                // The same network check guards the Enter key in onKey.
                if (CommonUtils.isNetworkAvailable(activity)) {
                    dialNumber();

                } else {
                    Toast.makeText(activity, "Internet Connection Not Available!", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.dialpad_add_contact:
                // Opens the system add-contact screen with the typed digits filled in as the phone
                // number.
                final Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                if (digits != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, digits.getText());
                }
                startActivity(intent);
                break;
            case R.id.deleteButton:
                pressKey(KeyEvent.KEYCODE_DEL);
                break;

            // Tapping the field shows the cursor only when there is text; afterTextChanged hides
            // it again when the field empties.
            case R.id.digits:
                if (digits.length() != 0)
                    digits.setCursorVisible(true);
                break;
            default:
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The number from the arguments is put into the field in onCreateView.
        if (getArguments() != null)
            numberToDial = getArguments().getString("numberToDial");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MainActivity.refreshRegisterItem();
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_dialpad, container, false);
        footer = fragmentView.findViewById(R.id.dialpad_footer);
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/mimo_font.ttf");
        footer.setTypeface(type);
        rateCountry = fragmentView.findViewById(R.id.rate_country);
        // footer must be found before startHintRotation, which writes to it. The rotation is
        // stopped in onDestroyView.
        startHintRotation();
        // The host must be MainActivity, or this cast throws. activity is used for the network
        // checks and the toasts.
        activity = (MainActivity) getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // fetchCreditTime needs username; both values default to empty strings.
        username = preferences.getString("pref_key_username", "");
        password = preferences.getString("pref_key_password", "");

        LogDispatcher.instance.info(TAG, "onCreateView: " + username);
        ImageButton dialpadAddContact = fragmentView.findViewById(R.id.dialpad_add_contact);
        flagImage = fragmentView.findViewById(R.id.dialpad_flag_image);

        Resources resources = getActivity().getResources();
        for (int i = 0; i < keyIds.length; i++) {
            FrameLayout numberLayout = fragmentView.findViewById(keyIds[i]);
            final TextView numberText = numberLayout.findViewById(R.id.dialpad_key_number);
            final TextView lettersText = numberLayout.findViewById(R.id.dialpad_key_letters);
            numberText.setText(resources.getString(NUMBERS[i]));
            numberLayout.setContentDescription(numberText.getText());
            if (lettersText != null) lettersText.setText(resources.getString(LETTERS[i]));
        }
        // The generator is created once and kept across view recreation, until onDestroy. Volume 80 is on
        // ToneGenerator's 0 to 100 scale. A RuntimeException leaves it null.
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    toneGenerator =
                            new ToneGenerator(AudioManager.STREAM_DTMF,
                                    80);
                } catch (RuntimeException e) {
                    toneGenerator = null;
                }
            }

        }

        digits = fragmentView.findViewById(R.id.digits);
        digits.setClickable(true);
        digits.setLongClickable(true);
        digits.setCursorVisible(false);
        // The initial number is set before addTextChangedListener, so it does not start a credit
        // lookup.
        if (numberToDial != null && numberToDial.length() != 0)
            setDigits(numberToDial);
        digits.setOnClickListener(this);
        digits.setOnKeyListener(this);
        digits.setOnLongClickListener(this);
        digits.addTextChangedListener(this);
        // Key listeners are attached only when the layout contains the key views.
        if (fragmentView.findViewById(R.id.one) != null) {
            setKeyListeners(fragmentView);
        }
        deleteButton = fragmentView.findViewById(R.id.deleteButton);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
            deleteButton.setOnLongClickListener(this);
        }
        if (dialpadAddContact != null)
            dialpadAddContact.setOnClickListener(this);

        // This button has no null check, so the layout must contain it.
        ImageButton floatingActionButton = fragmentView.findViewById(R.id.dialpad_floating_action_button);
        floatingActionButton.setOnClickListener(this);

        updateDeleteButton();
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Stops the footer loop so that it does not keep writing to the footer of a destroyed
        // view.
        handler.removeCallbacks(hintRotator);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The generator outlives the views but not the fragment.
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (view.getId()) {
            case R.id.digits:
                // Enter is consumed after dialing. Other keys return false, so the field handles
                // them normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (CommonUtils.isNetworkAvailable(activity)) {
                        dialNumber();

                    } else {
                        Toast.makeText(activity, "Internet Connection Not Available!", Toast.LENGTH_SHORT).show();
                    }
                    return true;

                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on zero calls the number stored under pref_key_ivr, which is empty if
        // unset. On delete it clears the whole field. On the field it shows the cursor but returns
        // false, so the default long-press handling still runs.
        final Editable digits = this.digits.getText();
        switch (view.getId()) {
            case R.id.zero:
                CallUtils.showPendingCall(MainActivity.prefs.getString("pref_key_ivr", ""), getActivity());
                return true;

            case R.id.deleteButton:
                digits.clear();
                return true;
            case R.id.digits:
                this.digits.setCursorVisible(true);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once CallActivity.hangupRequested is set, the credit for the current digits is fetched
        // again. The flag is then cleared, so this happens once per hang-up.
        if (CallActivity.hangupRequested) {
            fetchCreditTime(digits.getText().toString(), MainActivity.displayName);
            CallActivity.hangupRequested = false;
        }

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


}
