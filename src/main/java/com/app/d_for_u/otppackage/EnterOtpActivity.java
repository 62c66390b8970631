/*
 * Screen that verifies a phone number with Firebase phone authentication and hands the outcome
 * back to the calling activity. onCreate reads the number from the otp_mobile extra, starts a 45 s
 * resend countdown, sets up the verification callbacks and a local broadcast receiver, and then
 * requests the SMS code. onCodeSent stores the verification id and resend token that verifyOtp and
 * resendOtp depend on. Sign-in comes from either automatic verification or the typed code. A
 * successful sign-in fetches a fresh ID token before a dialog offers NEXT, which returns the
 * number, user id and token with RESULT_OK.
 */
package com.app.d_for_u.otppackage;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.call_for_user.R;
import com.app.dialforyou.Utils.CommonUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

public class EnterOtpActivity extends AppCompatActivity {

    private static String TAG = EnterOtpActivity.class.getSimpleName();
    private EditText otpInput;
    private TextView mobileText;
    private Button nextButton, resendButton;
    private TextView timerText;
    private Toolbar toolbar;
    /**
     * Set by signInWithCredential: userId right after sign-in, and tokenId once the refreshed ID
     * token arrives. Both go into the result intent when NEXT is tapped.
     */
    private String userId = null;
    private String tokenId = null;
    private Intent resultIntent;

    /* Firebase Auth section */
    private FirebaseAuth firebaseAuth;
    private ProgressDialog progressDialog;
    /**
     * verificationId stays null until onCodeSent runs; verifyOtp pairs it with the typed code.
     */
    private String verificationId, pendingCode = null;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    /**
     * Set in onCodeSent; resendOtp passes it so Firebase resends the code for the same number.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * The current resend countdown. The resend button appears only after a countdown finishes, and
     * a click starts a new one, so only one countdown runs at a time.
     */
    private CountDownTimer countDownTimer;
    /**
     * Passed as is to Firebase, which expects an E.164 number that includes the country code.
     */
    private String mobileNumber;

    /**
     * Signs in with a credential from either auto-verification or the typed code. On success it
     * records the uid, asks for a force-refreshed ID token as a second async step, and right away
     * closes the progress dialog and stops the countdown. On failure it closes the progress dialog
     * and reports an invalid code.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {

        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            userId = firebaseAuth.getUid();
                            Log.d(TAG, "Firebase User ID : " + userId);

                            // The success dialog waits for a fresh ID token (forced refresh) and
                            // appears only when a token comes back, so NEXT always returns a
                            // non-null tokenId. Without one an error shows, and next signs in again.
                            FirebaseAuth.getInstance().getCurrentUser()
                                    .getIdToken(true)
                                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                                            if (task.isSuccessful()) {
                                                tokenId = task.getResult().getToken();
                                                if (tokenId != null) {
                                                    showAlert("Successful", "OTP verified Successfully.");
                                                }
                                                Log.d(TAG, "Firebase Token ID received");
                                            }
                                            if (!task.isSuccessful() || tokenId == null) {
                                                showAlert("Error", "Some Error Occurs.");
                                            }
                                        }
                                    });

                            // The isShowing check matters on the auto-verification path, where no
                            // progress dialog was shown. The dialog closes before the token
                            // request returns, so the result dialog can appear a moment later.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Cancelling here means onFinish never runs, so the resend button
                            // stays hidden after a successful sign-in.
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }

                        } else {
                            //verification unsuccessful.. display an error message

                            Log.w(TAG, "signInWithCredential", task.getException());
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            showAlert("Error", "Otp is not Valid.");
                        }
                    }
                });
    }


    /**
     * Builds a non-cancelable dialog whose button depends on the exact title. "Error" gets an OK
     * that only closes the dialog. Any other title gets NEXT, which returns the result and
     * finishes the screen, so the success path depends on its title not being "Error".
     */
    private void showAlert(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setCancelable(false);
        String btnTitle = null;
        DialogInterface.OnClickListener clickListener = null;
        if (title.equals("Error")) {
            btnTitle = "OK";
            clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        } else {
            btnTitle = "NEXT";
            clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    resultIntent = new Intent();
                    resultIntent.putExtra("result", 1);
                    // substring(1) drops the first character: for example, "+911234567890" becomes
                    // "911234567890".
                    resultIntent.putExtra("mobileNumber", mobileNumber.substring(1));
                    resultIntent.putExtra("userId", userId);
                    resultIntent.putExtra("tokenId", tokenId);
                    // The only place this screen sets a result. If the activity ends any other
                    // way, the caller gets the default RESULT_CANCELED.
                    setResult(RESULT_OK, resultIntent);

                    dialog.dismiss();
                    finish();
                }
            };
        }
        builder.setPositiveButton(btnTitle, clickListener);
        builder.show();
    }

    /**
     * Hides the keyboard, then starts sign-in with the typed code. The caller must already have
     * shown the progress dialog, because the catch branch dismisses it.
     */
    private void verifyOtp() {


        hideKeyboard(EnterOtpActivity.this);
        try {
            // The typed code is trimmed and paired with the verificationId from onCodeSent.
            // Anything getCredential throws, such as for a code never sent, ends the validation.
            signInWithCredential(PhoneAuthProvider.getCredential(verificationId, otpInput.getText().toString().trim()));

        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            showAlert("Error", "Otp is not Valid.");
        }
    }

    /**
     * Shows a 45 s countdown that updates each second, and when it ends, replaces the label with
     * the resend button. For example, 9400 ms left gives 9 and displays "00:09", while 12000 ms
     * left displays "00:12".
     */
    private void startResendTimer() {
        timerText.setVisibility(View.VISIBLE);
        countDownTimer = new CountDownTimer(45000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) (millisUntilFinished / 1000);
                // Only the seconds are padded. The countdown lasts 45 s and never reaches 60, so a
                // fixed "00:" for minutes is always correct.
                if (seconds > 9) {
                    timerText.setText("Resend code in 00:" + seconds);
                } else {
                    timerText.setText("Resend code in 00:0" + seconds);
                }
            }

            @Override
            public void onFinish() {
                resendButton.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    /**
     * Asks Firebase to send a code to mobileNumber with a 45 s auto-retrieval timeout, which
     * matches the resend countdown. Results arrive on verificationCallbacks, so that field must be
     * assigned first, as onCreate does.
     */
    private void sendOtp() {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNumber,
                45,
                TimeUnit.SECONDS,
                this,
                verificationCallbacks);
    }

    /**
     * Same request plus the saved resendToken, so Firebase sends the code again instead of
     * starting a separate verification.
     */
    private void resendOtp() {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNumber,
                45,
                TimeUnit.SECONDS,
                this,
                verificationCallbacks,
                resendToken);
    }

    private void bindViews() {
        mobileText = findViewById(R.id.tv_otp_mobile);
        otpInput = findViewById(R.id.et_otp);
        nextButton = findViewById(R.id.bt_otp_next);
        timerText = findViewById(R.id.tv_otp_timer);
        resendButton = findViewById(R.id.bt_resend_otp);
        toolbar = findViewById(R.id.toolbar_custom);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Enter OTP Code");
        }
        toolbar.setTitleTextColor(Color.WHITE);
    }

    /**
     * Hides the soft keyboard of the focused view. With no focused view there is no window token
     * to use, so nothing happens.
     */
    public void hideKeyboard(AppCompatActivity activity) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    /**
     * Order matters here: views are bound before use, and the callbacks and receiver are set up
     * before sendOtp, because Firebase reports to verificationCallbacks once the send completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_otp);

        bindViews();
        setupToolbar();

        // Shown by the next button and dismissed by verifyOtp's catch branch or by the sign-in
        // callback.
        progressDialog = new ProgressDialog(this);
        resendButton.setVisibility(View.GONE);
        hideKeyboard(this);
        firebaseAuth = FirebaseAuth.getInstance();

        try {
            mobileNumber = getIntent().getStringExtra("otp_mobile");
            // A missing extra makes getStringExtra return null, so isEmpty throws. The catch keeps
            // the screen open with mobileNumber still null.
            if (!mobileNumber.isEmpty()) {
                mobileText.setText(getString(R.string.otp_message, mobileNumber));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts before the code is requested, so the resend button stays hidden for the first 45
        // s.
        startResendTimer();

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resends the code with the saved token and restarts the countdown, hiding the
                // button until the new countdown ends.
                resendOtp();
                startResendTimer();
                resendButton.setVisibility(View.GONE);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks the connection and a non-blank code before showing the non-cancelable
                // progress dialog, so a blank code or no network never leaves a dialog open.
                if (CommonUtils.isNetworkAvailable(EnterOtpActivity.this)) {
                    if (!otpInput.getText().toString().trim().isEmpty()) {
                        progressDialog.setMessage("Validating OTP...");
                        progressDialog.setCancelable(false);  //disable cancel button
                        progressDialog.show();
                        verifyOtp();

                    } else {
                        Toast.makeText(EnterOtpActivity.this, "OTP is blank!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(EnterOtpActivity.this, "Internet Not Available!", Toast.LENGTH_SHORT).show();
                }


            }
        });

        // Read OTP from sms automatically firebase setup

        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {

                // Firebase can verify without typed input, either instantly or by reading the SMS
                // itself, and that path goes straight to sign-in.
                signInWithCredential(phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // Shows an error but leaves the countdown running, so the resend button still
                // appears when it ends.
                Log.w(TAG, "onVerificationFailed", e);
                showAlert("Error", "Otp not Sent to " + mobileNumber);
            }

            @Override
            public void onCodeSent(String sentVerificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                super.onCodeSent(sentVerificationId, forceResendingToken);
                Toast.makeText(EnterOtpActivity.this, "Otp Sent to " + mobileNumber, Toast.LENGTH_SHORT).show();
                // A resend calls this again, replacing both the stored id and token, so a code
                // from the newest SMS pairs with the current id.
                verificationId = sentVerificationId;
                resendToken = forceResendingToken;
            }
        };

        // Any local broadcast with the action otpReceiver and an otp extra fills the code box. The
        // receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(otpReceiver,
                        new IntentFilter("otpReceiver"));

        sendOtp();

    }

    @Override
    protected void onDestroy() {
        // Unregistering the receiver and cancelling the countdown keeps either one from touching
        // views after the activity is gone.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(otpReceiver);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        super.onDestroy();
    }

    BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only fills the input; the user still has to tap next to verify the code.
            otpInput.setText(intent.getStringExtra("otp"));
        }
    };
}
