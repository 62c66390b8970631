package org.torproject.android.service.b;

import android.content.Context;

/**
 * Stand-in for Orbot's setup helper (not served here): there is no Tor binary to install, so it
 * only records in the Tor service's preferences that setup ran.
 */
public class a_2 {
    public static void a(Context context) {
        c_2.a(context).edit().putBoolean("installed", true).apply();
    }
}
