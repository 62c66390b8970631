/*
 * Static helpers shared across the app: an info dialog, device naming, a styled snackbar, a
 * network check and the backend address. getApiUrl and serverStack both read the pref_key_server
 * preference on every call, so changing that setting affects later requests without rebuilding
 * anything.
 */
package com.app.dialforyou.Utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.HurlStack;
import com.app.call_for_user.MyApplicationAcra;
import com.app.call_for_user.R;

public class CommonUtils {

    public static Dialog showInfoDialog(Context context, String title, String content) {
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.c_info_dialog);
        // Below API 21 the dialog theme draws a title divider, which is found by its framework id
        // and made transparent.
        if (getSdkVersion() < 21) {
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            dialog.findViewById(dividerId).setBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
        }
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        TextView head = dialog.findViewById(R.id.head);
        TextView text = dialog.findViewById(R.id.textOne);
        head.setText(title);
        text.setText(content);
        Button btnOk = dialog.findViewById(R.id.cancel);
        btnOk.setText("Ok");
        // LayoutParams sizes are raw pixels, so the button is 250 by 135 pixels on every screen
        // density.
        btnOk.setLayoutParams(new LinearLayout.LayoutParams(250, 135));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "acme" with model "acme X1" gives "Acme X1",
        // and model "X1" gives "Acme X1" too.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character; null or empty input gives an empty string.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static void showSnackbar(Context context, View view, String actionMessage) {
        Snackbar snackbar = Snackbar.make(view, actionMessage, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(context.getResources().getColor(R.color.dialer_theme_color));
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.snackBarBg));
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(context.getResources().getColor(R.color.snackBarText));
        snackbar.show();
    }

    // Logging is disabled; this is intentionally a no-op.
    public static void logError(String tag, Exception e) {
    }

    // Logging is disabled; this is intentionally a no-op.
    public static void logMessage(String tag, String message) {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // True whenever an active network is reported, without checking that it is connected.
        return ni != null;
    }

    /**
     * The backend's base address: the default preference pref_key_server when it is set.
     */
    public static String getApiUrl() {
        String server = serverSetting();
        // Any non-empty setting wins, and an empty or missing one falls back to the built-in
        // address.
        return TextUtils.isEmpty(server) ? "https://203.0.113.10/Dialer/api" : server;
    }

    /**
     * A Volley stack that sends every request to the server setting, when it is set, keeping the
     * URL's path and query.
     */
    public static HurlStack serverStack() {
        return new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String server = serverSetting();
                return TextUtils.isEmpty(server) ? originalUrl : server + originalUrl.replaceFirst("^[a-z]+://[^/]*", "");
            }
        });
    }

    private static String serverSetting() {
        // Uses the application instance as context, so it works without an activity, and an unset
        // key gives the empty string.
        return PreferenceManager.getDefaultSharedPreferences(MyApplicationAcra.getInstance()).getString("pref_key_server", "");
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
