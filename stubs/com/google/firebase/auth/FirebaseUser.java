package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** Stand-in for Firebase's FirebaseUser (Firebase is not served here): a user known by a uid that is stable per number. */
public class FirebaseUser {
    private final String uid;

    FirebaseUser(String phoneNumber) {
        uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes()).toString().replace("-", "");
    }

    public String getUid() {
        return uid;
    }

    /** A new random token at each call. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored; Firebase reuses an unexpired token when it is false.
        return Tasks.forResult(new GetTokenResult(UUID.randomUUID().toString()));
    }
}
