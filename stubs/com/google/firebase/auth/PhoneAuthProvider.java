package com.google.firebase.auth;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Firebase's PhoneAuthProvider (Firebase is not served here). There is no SMS: the
 * 6-digit code is written to the log under the tag "PhoneAuthStandIn", and onCodeSent follows.
 */
public class PhoneAuthProvider {
    public static final String LOG_TAG = "PhoneAuthStandIn";
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    private static final SecureRandom random = new SecureRandom();
    /** Sent codes by verification id: the number and its code. */
    private static final Map<String, String[]> sent = new ConcurrentHashMap<>();

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    /** Like Firebase's, it takes no null verification id, such as one of a code never sent. */
    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        if (verificationId == null)
            throw new IllegalArgumentException("verificationId is null");
        return new PhoneAuthCredential(verificationId, code);
    }

    static String numberFor(PhoneAuthCredential credential) {
        String[] entry = credential.verificationId == null ? null : sent.get(credential.verificationId);
        return entry != null && entry[1].equals(credential.code) ? entry[0] : null;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * Timeout, unit and resend token are ignored here: a code is issued at once and
     * onVerificationCompleted is never called, whereas Firebase honours the timeout and may verify
     * instantly or by auto-retrieval.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        if (phoneNumber == null || !phoneNumber.matches("\\+?[0-9]{6,15}")) {
            activity.runOnUiThread(() -> callbacks.onVerificationFailed(new FirebaseException("Invalid phone number: " + phoneNumber)));
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        sent.put(verificationId, new String[]{phoneNumber, code});
        Log.i(LOG_TAG, "SMS to " + phoneNumber + ": your verification code is " + code);
        activity.runOnUiThread(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    /**
     * Firebase's callbacks also have onCodeAutoRetrievalTimeOut, which this stub neither declares
     * nor calls.
     */
    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
    }
}
