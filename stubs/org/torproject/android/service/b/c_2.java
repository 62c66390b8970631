package org.torproject.android.service.b;

import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in for Orbot's preference helper (not served here): the Tor service's SharedPreferences. */
public class c_2 {
    public static SharedPreferences a(Context context) {
        return context.getSharedPreferences("tor_service_prefs", Context.MODE_PRIVATE);
    }
}
