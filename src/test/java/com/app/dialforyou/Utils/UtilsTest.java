/*
 * Checks four helpers by their outputs: fixed encodings from the Base64 encoder, decimal codes
 * from the xor helper, and HttpPostTask posting JSON to a local JDK HttpServer along with its
 * failure and no-network paths. It also checks CommonUtils' server URL, its network check and its
 * info dialog. Asynchronous results are collected in a two-slot array that the callback writes,
 * and await polls it while idling the main looper so that callbacks posted there can run.
 */
package com.app.dialforyou.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.app.call_for_user.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

/** The utilities Base64Encoder, XorHelper, HttpPostTask and CommonUtils. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void base64EncoderUsesItsOwnAlphabetAndDropsPadding() {
        // "Man" encodes to the same four characters as standard Base64, while "ab" gives YWI where
        // standard Base64 would add a padding '='.
        assertEquals("TWFu", Base64Encoder.encode("Man"));
        assertEquals("YWI", Base64Encoder.encode("ab"));
        byte[] out = new byte[8];
        // 0xFB 0xFF gives the sextets 62, 63 and 60: 'z', 'c' and '8', then one '='.
        assertEquals(4, new Base64Encoder().encode(new byte[]{(byte) 0xFB, (byte) 0xFF}, out));
        assertEquals("zc8=", new String(out, 0, 4));
        // Three input bytes need four output bytes, so with a two-byte buffer encode must return
        // -1.
        assertEquals(-1, new Base64Encoder().encode(new byte[]{1, 2, 3}, new byte[2]));
    }

    @Test
    public void xorHelperGivesDecimalCodesOfAtMostSixteenChars() {
        // Worked case: 'A' (65) xor 'C' (67) is 2 and 'B' (66) xor 'C' is 1, giving "21"; here the
        // result has one code for each character of the first string.
        assertEquals("21", new XorHelper().xor("AB", "CCC"));
        // Each 'a' (97) xor 'b' (98) is 3, so twenty characters would give twenty digits, and the
        // result is cut to 16.
        assertEquals(16, new XorHelper().xor("aaaaaaaaaaaaaaaaaaaa", "bbbbbbbbbbbbbbbbbbbb").length());
    }

    @Test
    public void httpPostTaskPostsJsonAndReportsFailures() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler reads the whole request body and answers 200 with "got " in front of it, so
        // the test sees exactly what was posted.
        echo.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; )
                body.write(b);
            byte[] reply = ("got " + body).getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        echo.start();
        Context context = RuntimeEnvironment.getApplication();
        String[] result = new String[2];
        // The callback stores whether the post failed and the reply text; an array is used because
        // a lambda can only capture effectively final variables.
        HttpPostTask.execute(context, (failed, text) -> {
            result[0] = String.valueOf(failed);
            result[1] = text;
        }, null, new JSONObject().put("tnumber", "1.0"), "http://127.0.0.1:" + echo.getAddress().getPort() + "/provision");
        await(() -> result[0] != null);
        assertEquals("false", result[0]);
        assertEquals("got {\"tnumber\":\"1.0\"}", result[1]);
        echo.stop(0);

        // The slot is reset so that the next await waits for the new callback instead of finding
        // the old result.
        result[0] = null;
        HttpPostTask.execute(context, (failed, text) -> {
            result[0] = String.valueOf(failed);
            result[1] = text;
        }, null, new JSONObject(), "http://127.0.0.1:1/provision");
        await(() -> result[0] != null);
        assertEquals("true", result[0]);
        assertNull(result[1]);

        // Without a network nothing is sent and, with a progress dialog, an alert says so.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        result[0] = null;
        // With no network, execute must show an alert saying the internet is not available and
        // must never call the callback.
        HttpPostTask.execute(activity, (failed, text) -> result[0] = "called", HttpPostTask.createProgressDialog(activity),
                new JSONObject(), "http://127.0.0.1:1/provision");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Internet not Available.", ((TextView) dialog.findViewById(R.id.textOne)).getText().toString());
        assertNull(result[0]);
    }

    @Test
    public void commonUtilsReadsTheServerSettingAndShowsDialogs() {
        Context context = RuntimeEnvironment.getApplication();
        // Without a stored server preference, getApiUrl returns this default.
        assertEquals("https://203.0.113.10/Dialer/api", CommonUtils.getApiUrl());
        // commit writes synchronously, so getApiUrl sees the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_server", "http://127.0.0.1:8080").commit();
        assertEquals("http://127.0.0.1:8080", CommonUtils.getApiUrl());
        // Robolectric gives each test a fresh application with its default connected network, so
        // the null network set in the other test does not apply here.
        assertTrue(CommonUtils.isNetworkAvailable(context));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = CommonUtils.showInfoDialog(activity, "Alert", "Some text");
        assertEquals("Alert", ((TextView) dialog.findViewById(R.id.head)).getText().toString());
        // The cancel button must dismiss the dialog.
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Polls up to 200 times, about ten seconds with 50 ms sleeps, and idles the main looper each
     * round; when time runs out it returns quietly, leaving the assertions that follow to fail.
     */
    private static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
