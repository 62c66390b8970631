/*
 * Keeps the current Firebase registration token in the app's default shared preferences under the
 * key device_token. onTokenRefresh fetches the new token and stores it, and any caller reads it
 * back through getDeviceToken.
 */
package com.app.d_for_u.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {


    public static String getDeviceToken(Context act) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
        // Gives null until a token has been saved.
        return pref.getString("device_token", null);
    }

    /**
     * save device token in prefrence
     **/
    public static void saveDeviceToken(Context act, String token) {
        SharedPreferences sPrefEditor = PreferenceManager.getDefaultSharedPreferences(act);
        SharedPreferences.Editor editor = sPrefEditor.edit();
        editor.putString("device_token", token);
        // commit writes to storage synchronously, so the token can be read as soon as this
        // returns.
        editor.commit();
    }

    @Override
    public void onTokenRefresh() {

        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        saveDeviceToken(MyFirebaseInstanceIDService.this, refreshedToken);

    }

}
