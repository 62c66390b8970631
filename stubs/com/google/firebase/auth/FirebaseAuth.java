package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

/**
 * Stand-in for Firebase's FirebaseAuth (Firebase is not served here): phone sign-in succeeds only
 * with the code PhoneAuthProvider sent for that verification id.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String number = PhoneAuthProvider.numberFor(credential);
        // A wrong code fails with a plain FirebaseException, not Firebase's
        // FirebaseAuthInvalidCredentialsException subclass.
        if (number == null)
            return Tasks.forException(new FirebaseException("The verification code is invalid."));
        currentUser = new FirebaseUser(number);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }
}
