/*
 * Signs up through MainActivity and EnterOtpActivity with the sign-in flow that writes the sent
 * code to the PhoneAuthProvider log, where sentCode reads it back. Each test starts signed out,
 * with empty credentials. The OTP screen's result intent is handed back to MainActivity by hand,
 * because Robolectric does not return results between activities by itself. The tests cover a full
 * sign-up, choosing a country from the SIM and the list, and the messages for a blank or wrong
 * code, a refused number, a backend refusal and no network.
 */
package com.app.call_for_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.d_for_u.otppackage.EnterOtpActivity;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Sign-up with a mobile number and a code sent by the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AppTest {

    @Before
    public void signedOut() throws Exception {
        backend();
        // Empty credentials mean no account, so MainActivity shows the username block.
        Backend.signIn("", "");
    }

    private static MainActivity startSignedOut() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Backend.await(() -> activity.findViewById(R.id.username_block).getVisibility() == View.VISIBLE));
        return activity;
    }

    private static EnterOtpActivity otpScreen(MainActivity main) {
        // The OTP screen is started for a result, so its intent comes from the for-result queue,
        // not from getNextStartedActivity.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EnterOtpActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(EnterOtpActivity.class, next).setup().get();
    }

    /** The code the sign-in stand-in wrote to the log last. */
    private static String sentCode() {
        String last = null;
        // Keeps only the last log entry, and its last six characters are taken as the code. A
        // message shorter than six characters would make substring throw.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PhoneAuthProvider.LOG_TAG))
            last = item.msg;
        assertNotNull(last);
        return last.substring(last.length() - 6);
    }

    private static AlertDialog awaitDialog(String message) throws Exception {
        // The expected text also serves as the assertion message, so a failed wait names the
        // dialog it waited for.
        assertTrue(message, Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void signUpWithTheSentCodeStoresTheAccountAndRegisters() throws Exception {
        MainActivity main = startSignedOut();
        main.findViewById(R.id.button_signup).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.mobile_block).getVisibility());
        assertEquals("India", ((Button) main.findViewById(R.id.country_name)).getText().toString());
        // With no SIM country set, the form starts on India, +91. The number entered is then sent
        // with that code, as +919811112222.
        assertEquals("+91", ((EditText) main.findViewById(R.id.country_code)).getText().toString());
        ((EditText) main.findViewById(R.id.et_mobile)).setText("9811112222");
        main.findViewById(R.id.bt_next).performClick();

        EnterOtpActivity otp = otpScreen(main);
        assertEquals("Enter the 6-digit code sent to +919811112222", ((TextView) otp.findViewById(R.id.tv_otp_mobile)).getText().toString());
        // The wait lets the sending step run and log its code before sentCode reads it.
        Backend.await(() -> true);
        ((EditText) otp.findViewById(R.id.et_otp)).setText(sentCode());
        otp.findViewById(R.id.bt_otp_next).performClick();
        awaitDialog("OTP verified Successfully.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(otp::isFinishing));
        Intent result = shadowOf(otp).getResultIntent();
        // The result has "result" = 1 and the number without "+", and MainActivity then receives
        // it as if the OTP screen had returned.
        assertEquals(1, result.getIntExtra("result", -1));
        assertEquals("919811112222", result.getStringExtra("mobileNumber"));

        shadowOf(main).receiveResult(new Intent(main, EnterOtpActivity.class), Activity.RESULT_OK, result);
        assertTrue(Backend.await(() -> "Registration successful".equals(MainActivity.registrationStatus)));
        // The new number becomes the stored username and the mobile form is hidden.
        assertEquals("919811112222", MainActivity.prefs.getString("pref_key_username", ""));
        assertEquals(View.GONE, main.findViewById(R.id.mobile_block).getVisibility());
        // The new account's sign-up bonus is shown in the menu.
        assertTrue(Backend.await(() -> "$1.00".equals(Backend.menuText(R.id.balance))));
    }

    @Test
    public void theCountryListSetsNameAndCodeAndTheSimSetsTheDefault() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM country of "ae" preselects United Arab Emirates with +971.
        shadowOf(tm).setSimCountryIso("ae");
        MainActivity main = startSignedOut();
        assertEquals("United Arab Emirates", ((Button) main.findViewById(R.id.country_name)).getText().toString());
        assertEquals("+971", ((EditText) main.findViewById(R.id.country_code)).getText().toString());

        main.findViewById(R.id.country_name).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        CountryListActivity list = Robolectric.buildActivity(CountryListActivity.class, pick).setup().get();
        ListView countries = list.findViewById(R.id.country_list);
        int position = 0;
        // Items are maps with a "name" key. The loop stops at the first match and counts up from
        // 0.
        while (!"United Kingdom".equals(((java.util.Map<?, ?>) countries.getItemAtPosition(position)).get("name")))
            position++;
        countries.performItemClick(null, position, position);
        // The list's own result code and intent are passed back to MainActivity, which then shows
        // United Kingdom, +44.
        shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("United Kingdom", ((Button) main.findViewById(R.id.country_name)).getText().toString());
        assertEquals("+44", ((EditText) main.findViewById(R.id.country_code)).getText().toString());
    }

    @Test
    public void codeAndNetworkErrorsGiveTheirMessages() throws Exception {
        MainActivity main = startSignedOut();
        ((EditText) main.findViewById(R.id.et_mobile)).setText("9811113333");
        main.findViewById(R.id.bt_next).performClick();
        EnterOtpActivity otp = otpScreen(main);
        Backend.await(() -> true);

        otp.findViewById(R.id.bt_otp_next).performClick();
        assertEquals("OTP is blank!", ShadowToast.getTextOfLatestToast());

        String code = sentCode();
        ((EditText) otp.findViewById(R.id.et_otp)).setText(code.equals("000000") ? "111111" : "000000");
        otp.findViewById(R.id.bt_otp_next).performClick();
        awaitDialog("Otp is not Valid.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(View.GONE, otp.findViewById(R.id.bt_resend_otp).getVisibility());
        // The resend button is hidden at first and visible once 46 seconds of the main looper's
        // clock have passed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals(View.VISIBLE, otp.findViewById(R.id.bt_resend_otp).getVisibility());

        // A number the sign-in refuses gets no code; next then ends with an error.
        EnterOtpActivity refused = Robolectric.buildActivity(EnterOtpActivity.class,
                new Intent(app, EnterOtpActivity.class).putExtra("otp_mobile", "+12")).setup().get();
        awaitDialog("Otp not Sent to +12").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) refused.findViewById(R.id.et_otp)).setText("123456");
        refused.findViewById(R.id.bt_otp_next).performClick();
        awaitDialog("Otp is not Valid.");

        // The backend refuses a number that is not a phone number.
        Backend.signIn("919800000001", "demo1234");
        // Called directly with "12", which the backend refuses. After the alert, the stored
        // username is "" and the username block shows again.
        main.signupWithFirebase("12", "user-id", "token-id");
        assertTrue(Backend.await(() -> "Something Went Wrong.".equals(Backend.alertMessage())));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(() -> "".equals(MainActivity.prefs.getString("pref_key_username", null))));
        assertEquals(View.VISIBLE, main.findViewById(R.id.username_block).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, sign-up stops at the no-connection message and the mobile form
        // stays hidden.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.button_signup).performClick();
        assertTrue(Backend.await(() -> Backend.showsText(main.getWindow().getDecorView(), "No internet Connection")));
        assertEquals(View.GONE, main.findViewById(R.id.mobile_block).getVisibility());
    }
}
