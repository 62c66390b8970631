/*
 * Runs the dialer's main screen: it starts a Tor service and a provisioning thread, builds a
 * pjsua2 SIP account from the provisioned signalling address, and shows either a sign-up flow or
 * the dialer fragment depending on stored credentials. SIP engine callbacks, provisioning results
 * and network changes arrive as Messages on uiHandler, and handleMessage switches on their what
 * code to register, show errors, relay call state or exit. Public static fields hold state shared
 * with other classes. Order matters: permissions gate startSipService, and registerAccount needs a
 * provisioning response and an account from initAccount.
 */
package com.app.call_for_user;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.logging.LogDispatcher;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import app.timer.TimerThread;
import com.app.d_for_u.otppackage.EnterOtpActivity;
import com.app.dialforyou.Utils.Base64Encoder;
import com.app.dialforyou.Utils.CommonUtils;
import com.app.dialforyou.Utils.XorHelper;
import com.app.proxy.AppState;
import com.app.proxy.ConnectionTimer;
import com.app.proxy.ProvisionParser;
import com.app.proxy.ProxyManager;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.SettingsTunnel;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.torproject.android.service.TorService;

/**
 * Acts as its own Handler.Callback for uiHandler, as the click listener for the drawer header
 * items, and as the SipEventListener that SipEngine calls back through callbackHost, so most
 * cross-thread work funnels into handleMessage.
 */
public class MainActivity extends AppCompatActivity implements Handler.Callback, View.OnClickListener, SipEventListener {
    public static final String[] duApnNames = {"du", "du Wap", "du internet", "du MMS"};
    public static final String[] etisalatApnNames = {"Etisalat Data Package", "Etisalat MMS", "etisalat.ae", "etisalat",};
    public final String logTag = this.getClass().getName();
    public final String prefsFileName = "MyPrefsFile";
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper; callbacks
     * that post to it have their work run there by handleMessage. mainHandler is later set to this
     * same handler so code elsewhere can post to it.
     */
    public final Handler uiHandler = new Handler(this);
    public static int statusCode = 99;
    /**
     * Footer entries; messages 12 and 13 replace the array with ProxyManager.torProxy.footerText
     * split on semicolons, so "A;B" becomes two entries.
     */
    public static String[] serverNames = {"\u00A9 2018 D4U Dialer "};
    public static int loadCount = 0;
    public static int serverNameIndex = 0;
    public static boolean balanceRefreshNeeded;
    public static boolean signalTunnelActive;
    boolean requestContactsDirectly;
    static String statusMessage = "";
    public static int unusedCounter = 0;
    public static boolean enabledFlag = true;
    /**
     * Set to true whenever a START action is sent to TorService, in startSipService or message
     * 998.
     */
    public static boolean torStarted = false;
    /**
     * Becomes true once handleTorStatus sees a bootstrap-complete notice or an existing Tor
     * process; nothing in this class sets it back to false.
     */
    public static boolean torConnected;
    /**
     * NetworkChangeReceiver tears down the signal tunnel on a network change only when at least
     * one of these two is true; tunnelAllowedB also makes a mobile reconnect under a VPN skip the
     * media socket update.
     */
    public static boolean tunnelAllowedA = false;
    public static boolean tunnelAllowedB = false;
    /**
     * Text produced by onRegState, such as "Registration successful" or "Registration failed:
     * Forbidden"; updateMenuStatus and message 3 compare it against those exact phrases ignoring
     * case, so rewording onRegState changes what they detect.
     */
    public static String registrationStatus = "";
    public static SipEngine sipEngine;
    public static String displayName;
    public static String sipIdUri;
    public static String sipRegistrarUri;
    public static String sipProxyUri;
    /**
     * Chosen by registerAccount from the provisioning data; being static, bssPort keeps its last
     * value when a later call finds no usable port.
     */
    public static String bssAddress;
    public static String bssPort;
    public static String username;
    public static String password;
    public static SharedPreferences prefs;
    public static SipCall activeCall;
    public static SipAccount sipAccount;
    /**
     * Null until onCreateOptionsMenu runs; updateMenuStatus and refreshRegisterItem do nothing
     * while it is null.
     */
    public static MenuItem registerStatusItem;
    public static TimeVal lastCallDuration;
    public static String callerId;
    public static AccountConfig accountConfig;
    public static boolean initialized = false;
    public static boolean firstRunFlag;
    public static String versionName;
    public static String filePath;
    public static String carrierName = "etisalat";
    public static int attemptCounter = 0;
    /**
     * Starts true and is cleared only by a successful registration while callSettingsError is
     * false; error messages and failed registrations set it back to true.
     */
    public static boolean registrationFailed = true;
    public static int vpnActive;
    public static Context activityContext;
    public static String networkInfoText;
    public static boolean duNetwork;
    public static Context appContext;
    public static Handler mainHandler;
    public static int socksPort = 9050;
    /**
     * Type name of the last active network, such as WIFI or MOBILE; loaded from preferences in
     * onCreate and written back on each connectivity broadcast, so a restart still detects a type
     * change.
     */
    public static String prevNetworkType = null;
    public static int creditTime;
    public static SharedPreferences connectPrefs;
    public static SipEventListener callbackHost;
    /**
     * While true, registerAccount returns at once; the error branches of handleMessage set it, and
     * message 12 clears it just before registering.
     */
    public static boolean registrationInProgress;
    /**
     * earlyState and ringingFlag make onCallState start the ringback tone at most once per early
     * phase; both are reset when the call connects or ends.
     */
    public static boolean earlyState;
    public static boolean ringingFlag;
    /**
     * Set by message 25; once true, later successful registrations no longer clear
     * registrationFailed.
     */
    static boolean callSettingsError;
    static ArrayList<HashMap<String, Object>> countryList;
    String opcode;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Last status string taken from a Tor status broadcast; null until the first one arrives,
     * which makes handleTorStatus return early.
     */
    private String torStatus = null;
    /**
     * Base64 of the XOR-encoded signature hash, built by storeEncryptedHash and handed to each
     * ProvisionTask; it stays null if storeEncryptedHash never completes.
     */
    StringBuffer hashBuffer;
    /**
     * Most recent ProvisionTask; message 14 retries requests through it, so that message before
     * startSipService or message 31 throws a NullPointerException that handleMessage's catch logs.
     */
    ProvisionTask signalWorker;
    KeyguardManager keyguardManager;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    FragmentManager supportFragmentManager;
    FragmentManager fragmentManager;
    /**
     * True until showMainLayout runs; the error branches of handleMessage call loadCredentials
     * only while it is true, so the choice between sign-up and main screen is made once.
     */
    boolean firstLaunch = true;
    public boolean actionPending = false;
    RelativeLayout splashView;
    ProgressBar progressBar;
    ImageButton refreshButton;
    ArrayList<Map<String, String>> statusList;
    private Button signupButton;
    Button nextButton;
    private Button nextStepButton;
    LinearLayout usernameBlock;
    private LinearLayout mobileBlock;
    FragmentTransaction fragmentTransaction;
    private TextView phoneNumberView;
    private ImageView flagView;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private EditText countryCodeField, numberField;
    //Navigation Drawer Layout
    private LinearLayout mainContainer, homeItem, rechargeItem, settingsItem, aboutItem, inviteItem, exitItem;
    private EditText mobileField;
    Button countryButton;
    public String delimiter = " ";
    ArrayList<String> missingPermissions = new ArrayList<>(5);
    public String versionCodeString = null;
    public String packageNameValue = "";
    /**
     * Request code shared by requestMissingPermissions and onRequestPermissionsResult; the latter
     * matches on it to decide whether to start the SIP service.
     */
    private final int permissionRequestCode = 124;
    private SimpleAdapter statusAdapter;
    Fragment currentFragment = null;
    public Toolbar toolbar = null;
    public NetworkChangeReceiver networkReceiver;
    /**
     * When true, the next ON status makes handleTorStatus return pendingIntent as this activity's
     * result and finish; it starts false and handleTorStatus resets it after use.
     */
    private boolean autoStartFromIntent = false;
    /**
     * Latest Tor STATUS broadcast intent, kept by logReceiver so handleTorStatus can return it
     * with the status extra added.
     */
    private Intent pendingIntent;
    public PermissionRequester permissionDialog = null;
    String defaultCountry = "", countryCode = "";
    private int lastStatusIndex = -1;
    int stateIndex = 0;
    private static String packageNameCache;

    private final String digitAlphabet = "1234567890";
    /**
     * Preference key names exposed for other classes; within this class only storeBalanceKey,
     * cleared at start and on exit, and firstRunKey, which gates a one-time file deletion, are
     * read or written.
     */
    public static String interProtoKey = "InterProto";
    public static String portStoreKey = "portStore";
    public static String protoStoreKey = "protoStore";
    public static String appProtoStoreKey = "appProtoStore";
    public static String storeBalanceKey = "storeBalance";
    public static String storeDnIpKey = "storeDnIp";
    public static String dialerProxyIpKey = "dialerProxyIp";
    public static String dialerProxyPortKey = "dialerProxyPort";
    public static String proxyProvModeKey = "ProxyProvMode";
    public static String proxyIpStoreKey = "ProxyIpStore";
    public static String proxyPortStoreKey = "ProxyPortStore";
    public static String proxyProtoStoreKey = "ProxyProtoStore";
    public static String proxyAppProtoStoreKey = "ProxyAppProtoStore";
    public static String proxyEnableStoreKey = "ProxyEnableStore";
    public static String signalEncodeStoreKey = "SignalEncodeStore";
    public static String sipProxyIpStoreKey = "sipProxyIpStore";
    public static String sipProxyPortStoreKey = "sipProxyPortStore";
    public static String sipProxyProtoStoreKey = "sipProxyProtoStore";
    public static String dnsResolvedSipIpKey = "dnsResolvedSipIp";
    public static String sigCarrierStoreKey = "sigCarrierStore";
    public static String imeiKey = "imei";
    public static String sigAttemptKey = "sigAttempt";
    public static String firstRunKey = "firstRun";

    Class fragmentClass;
    public static final LogDispatcher.Level logLevel = LogDispatcher.Level.ALL;

    Locale locale;
    private final int modeOne = 1;
    private final int modeTwo = 2;
    String searchQuery = "";
    SparseArray<Fragment> fragmentCache = new SparseArray<>();
    private String dialNumber;
    private boolean availableStatus = false;
    int selectedIndex = 1;

    // Forwards log, bandwidth and status broadcasts of the Tor service to the status handler.
    private BroadcastReceiver logReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored rather than sent to the handler.
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            Message msg;
            // Log lines travel as msg.obj with what 1, which torStatusHandler passes on to
            // handleTorStatus.
            if (action.equals("log")) {
                msg = torStatusHandler.obtainMessage(1);
                msg.obj = intent.getStringExtra("log");
            } else if (action.equals("bandwidth")) {
                // Bandwidth broadcasts become what 2 messages carrying the four counters in the
                // data bundle; torStatusHandler reads only the status key, so the counters are
                // carried but not shown.
                long upload = intent.getLongExtra("up", 0L);
                long download = intent.getLongExtra("down", 0L);
                long written = intent.getLongExtra("written", 0L);
                long read = intent.getLongExtra("read", 0L);
                msg = torStatusHandler.obtainMessage(2);
                msg.getData().putLong("download", download);
                msg.getData().putLong("upload", upload);
                msg.getData().putLong("readTotal", read);
                msg.getData().putLong("writeTotal", written);
            } else if (action.equals("org.torproject.android.intent.action.STATUS")) {
                // The intent is kept so that handleTorStatus can hand it back as a result; the
                // message has no obj, so it carries only the status.
                pendingIntent = intent;
                msg = torStatusHandler.obtainMessage(1);
            } else {
                return;
            }
            // Every forwarded message gets the status extra, which is null for log and bandwidth
            // broadcasts that lack it; a null status leaves torStatus unchanged in the handler.
            msg.getData().putString("status", intent.getStringExtra("org.torproject.android.intent.extra.STATUS"));
            torStatusHandler.sendMessage(msg);
        }
    };

    /**
     * Built with the no-argument Handler constructor during activity construction, so it runs on
     * that thread's looper and handleTorStatus touches activity state on the same thread as the
     * UI.
     */
    private Handler torStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String newTorStatus = msg.getData().getString("status");
            String logMessage = (String) msg.obj;
            // Stores and handles the status only when it is non-null and differs from the stored
            // one; otherwise a non-null log line is still handled. Example: stored null, then
            // STARTING arrives, so torStatus becomes STARTING; a later STARTING with a log line
            // goes to the else branch; a message with neither is dropped.
            if (torStatus == null && newTorStatus != null
                    || newTorStatus != null && !torStatus.equals(newTorStatus)) {
                torStatus = newTorStatus;
                handleTorStatus(logMessage);
            } else if (logMessage != null) {
                handleTorStatus(logMessage);
            }
            // Bandwidth messages, what 2, skip the base handleMessage call.
            if (msg.what != 2) {
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Returns a value from start to range inclusive, so range is the upper bound, not a count:
     * randomInRange(0, 4) gives 0 to 4 via nextInt(5). Callers must pass start no greater than
     * range, because nextInt rejects a bound of zero or less; registerAccount orders its arguments
     * for this reason. Equal values give nextInt(1), which yields start.
     */
    public static int randomInRange(int start, int range) {
        Random randomGenerator = new Random();
        return randomGenerator.nextInt(range - start + 1) + start;
    }

    public MainActivity() {

    }

    private void setupNavigation(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                onDrawerItemSelected(menuItem);
                return true;
            }
        });
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false).setPositiveButton("OK", listener).create().show();
    }

    /**
     * Reports whether any VPN is up and records the answer in the static vpnActive as 1 or 0.
     * Below API 21 it scans for an up interface whose name contains tun or ppp; from API 21 it
     * asks ConnectivityManager whether any network has the VPN transport. An exception during the
     * interface scan is printed and the method falls through to return false.
     */
    public static boolean isVpnActive(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (intf.isUp() && (intf.getName().contains("tun") || intf.getName().contains("ppp"))) {
                        vpnActive = 1;
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Each network's capabilities are checked in turn; the first with TRANSPORT_VPN ends
            // the loop, and a network whose capabilities are null is skipped.
            ConnectivityManager mgr = ((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE));
            Network[] nets = mgr.getAllNetworks();
            LogDispatcher.instance.info("Network count: " + nets.length);
            int count = 0;
            while (count < nets.length) {
                NetworkCapabilities caps = mgr.getNetworkCapabilities(nets[count]);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    LogDispatcher.instance.info("Network count: VPN is ON.");
                    vpnActive = 1;
                    return true;
                }
                count++;
            }
        }
        vpnActive = 0;
        return false;
    }

    /**
     * Adds the permission to permissionsList when it is not granted and returns
     * shouldShowRequestPermissionRationale for it; a granted permission returns true. A false
     * result therefore means the permission is missing and no rationale is offered, which is when
     * requestMissingPermissions names it in its explanation dialog.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermissionIfMissing(List<String> permissionsList, String permission) {
        boolean shouldShow;
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            shouldShow = shouldShowRequestPermissionRationale(permission);
        } else {
            shouldShow = true;
        }
        return shouldShow;
    }

    /**
     * Returns a lowercase two-letter country code, or null. The SIM's ISO code is preferred; the
     * network's code is tried only on non-CDMA phones, since the network country can be unreliable
     * on CDMA. Any exception is swallowed and yields null.
     */
    public static String getSimCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            // Only a two-character code is accepted; an empty string falls through to the network
            // check.
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toLowerCase(Locale.US);
            }
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * XORs each character of text with the key character at the same position modulo the key
     * length, cycling the key; applying the same key twice restores the text, which
     * signupWithFirebase relies on. Example: text "AB" with key "1" gives 65^49 = 112 and 66^49 =
     * 115. An empty key makes i % 0 throw ArithmeticException.
     */
    private static String xorWithKey(String text, String key) {
        StringBuilder out = new StringBuilder();
        char[] keyChars = key.toCharArray();
        for (int i = 0; i < text.length(); i++) {
            int keyPos = i % keyChars.length;
            out.append((char) (text.charAt(i) ^ keyChars[keyPos]));
        }
        return out.toString();
    }

    /**
     * An empty or null number leaves the drawer header label as it was.
     */
    private void setPhoneLabel(final String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneNumberView.setText(phoneNumber);
        }
    }

    private void startTorAction(final String action) {
        LogDispatcher.instance.info("Starting Service.");
        final Intent service = new Intent(this, TorService.class);
        service.setAction(action);
        // Each START or STATUS request explicitly disables bridges.
        service.putExtra("START_BRIDGE", false);
        startService(service);
    }

    /**
     * Reacts to the status stored by torStatusHandler plus an optional log line. Only the ON state
     * changes program state: a NOTICE containing "Bootstrapped 100%" sets torConnected, the first
     * ON clears the connect_first_time flag, and an auto-start request finishes the activity with
     * a result. Other states are only logged. Afterwards any non-empty message is logged again and
     * marks torConnected if it reports an existing Tor process.
     */
    private void handleTorStatus(final String statusMessageText) {
        if (torStatus == null) {
            return;
        }
        if ("ON".equals(torStatus)) {
            if (statusMessageText != null) {
                if (statusMessageText.contains("NOTICE")) {
                    LogDispatcher.instance.info(logTag + " :  Message is NULL.");
                    if (statusMessageText.contains("Bootstrapped 100%")) {
                        LogDispatcher.instance.info(logTag + " :  Finally BootStrap Done.");
                        torConnected = true;
                    }
                }
            } else {
                LogDispatcher.instance.info(logTag + " :  status_activated");
            }
            // connectPrefs is assigned in startSipService before Tor is started there, so it is
            // set by the time an ON status arrives through that path.
            if (connectPrefs.getBoolean("connect_first_time", true)) {
                final SharedPreferences.Editor editor = connectPrefs.edit();
                editor.putBoolean("connect_first_time", false);
                editor.commit();
                LogDispatcher.instance.info(logTag + " :  Connect First Time.");
            }
            // Cleared before finishing so a second ON status does not try to set the result again.
            if (autoStartFromIntent) {
                autoStartFromIntent = false;
                // pendingIntent is the last STATUS broadcast stored by logReceiver; the current
                // status is copied into it as the result extra.
                this.pendingIntent.putExtra("org.torproject.android.intent.extra.STATUS", torStatus);
                this.setResult(RESULT_OK, this.pendingIntent);
                this.finish();
                LogDispatcher.instance.info(logTag + " :  autoStartFromIntent finish");
            }
        } else if ("STARTING".equals(torStatus)) {
            // A null message in the STARTING state means a bare status change; of the messages,
            // only bootstrap progress lines are logged in this branch.
            if (statusMessageText == null) {
                LogDispatcher.instance.info(logTag + " :  Orbot Starting");
            } else if (statusMessageText.contains("Bootstrapped")) {
                LogDispatcher.instance.info(logTag + " :  " + statusMessageText);
            }
        } else if ("STOPPING".equals(torStatus)) {
            if (statusMessageText != null && statusMessageText.contains("NOTICE")) {
                LogDispatcher.instance.info(logTag + " :  " + statusMessageText);
            }
        } else if ("OFF".equals(torStatus)) {
            if (statusMessageText == null) {
                LogDispatcher.instance.info(logTag + " :  Orbot Starting");
            } else {
                LogDispatcher.instance.info(logTag + " :  " + statusMessageText);
            }
        }

        if (statusMessageText != null && statusMessageText.length() > 0) {
            LogDispatcher.instance.info(logTag + " :  " + statusMessageText);
            // Either phrase means Tor is already usable, so torConnected is set whatever the
            // current state, even when the bootstrap notice never arrives.
            if (statusMessageText.contains("found existing Tor process") || statusMessageText.contains("Tor (1)")) {
                torConnected = true;
            }
        }
    }

    // Picks the signalling address and port from the provisioning data and updates the SIP account with them.
    public static void registerAccount() {
        CommonUtils.logMessage("auto_signup", "Line 1651  getRegistered");
        CommonUtils.logMessage("USername", "username:" + username);
        try {
            // The error branches of handleMessage set this flag, and only message 12 clears it, so
            // registration stays blocked in between.
            if (registrationInProgress) {
                return;
            }
            // Without a provisioning response the signalling arrays may be empty, so nothing is
            // registered.
            if (!ProvisionParser.responseSeen) {
                return;
            }
            // currentProvIndex is 1-based, as the index - 1 lookups below show; 0 is treated as
            // the first entry.
            if (ProxyManager.torProxy.currentProvIndex == 0) {
                ProxyManager.torProxy.currentProvIndex = 1;
            }
            // With switchDetails the entry at currentProvIndex supplies address and port; without
            // it the first address is paired with the single switchPort.
            if (ProvisionParser.switchDetails) {
                bssAddress = ProxyManager.torProxy.signallingIp[ProxyManager.torProxy.currentProvIndex - 1];
                // Range mode takes a random port between start and end; otherwise a random non-zero port of the five.
                if (ProxyManager.torProxy.signallingRangeFlag[ProxyManager.torProxy.currentProvIndex - 1] == 1) {
                    int ps = ProxyManager.torProxy.signallingPortStart[ProxyManager.torProxy.currentProvIndex - 1];
                    int pe = ProxyManager.torProxy.signallingPortEnd[ProxyManager.torProxy.currentProvIndex - 1];
                    LogDispatcher.instance.info("[NULL-PORT] : Block 1");
                    int port;
                    // Orders the bounds for randomInRange: start 6000 and end 6010 give a port
                    // from 6000 to 6010, start 6010 and end 6000 are swapped to the same range,
                    // and equal values use that port.
                    if (ps < pe) {
                        port = randomInRange(ps, pe);
                    } else if (ps != pe) {
                        port = randomInRange(pe, ps);
                    } else {
                        port = ProxyManager.torProxy.signallingPortStart[ProxyManager.torProxy.currentProvIndex - 1];
                    }
                    bssPort = String.valueOf(port);
                } else {
                    // Five candidate ports, where 0 marks an empty slot. A random slot is picked,
                    // and if it is empty the first other non-empty slot in array order is used
                    // instead. Example: ports {0, 5070, 0, 0, 0} with index 0 falls back to 5070;
                    // with all five zero, bssPort keeps whatever value it already had.
                    int[] ports = {ProxyManager.torProxy.signallingPortStart[ProxyManager.torProxy.currentProvIndex - 1], ProxyManager.torProxy.signallingPortEnd[ProxyManager.torProxy.currentProvIndex - 1], ProxyManager.torProxy.signallingPort3[ProxyManager.torProxy.currentProvIndex - 1], ProxyManager.torProxy.signallingPort4[ProxyManager.torProxy.currentProvIndex - 1], ProxyManager.torProxy.signallingPort5[ProxyManager.torProxy.currentProvIndex - 1]};
                    LogDispatcher.instance.info("[NULL-PORT] : Block 2");
                    int indexOfRandomPort = randomInRange(0, 4);
                    LogDispatcher.instance.info("[NULL-PORT] : Index : " + indexOfRandomPort);
                    LogDispatcher.instance.info("[NULL-PORT] : Ports : " + ports[0] + " " + ports[1] + " " + ports[2] + " " + ports[3] + " " + ports[4]);
                    if (ports[indexOfRandomPort] == 0) {
                        for (int count = 0; count < 5; count++) {
                            if (count != indexOfRandomPort && ports[count] != 0) {
                                bssPort = String.valueOf(ports[count]);
                                LogDispatcher.instance.info("[NULL-PORT] : Check : " + count);
                                break;
                            }
                        }
                    } else {
                        bssPort = String.valueOf(ports[indexOfRandomPort]);
                        LogDispatcher.instance.info("[NULL-PORT] : Port is : " + bssPort);
                    }
                }
                // Only a never-assigned port stops here; a port left from an earlier call passes
                // on.
                if (bssPort == null) {
                    LogDispatcher.instance.info("Port is null 0");
                    return;
                }
            } else {
                // signallingIp needs at least one entry here; otherwise the
                // ArrayIndexOutOfBoundsException is caught by the outer catch and nothing is
                // registered.
                bssAddress = ProxyManager.torProxy.signallingIp[0];
                bssPort = "" + ProxyManager.torProxy.switchPort;
            }

            if (bssPort == null) {
                LogDispatcher.instance.info("Port is null 1");
                return;
            }
            LogDispatcher.instance.info("Going to register");
            // A non-numeric port makes parseInt throw NumberFormatException, which the outer catch
            // logs as a registration exception.
            int portTest = Integer.parseInt(bssPort);
            if (ProvisionParser.switchDetails) {
                LogDispatcher.instance.info("ng : Port Test=" + portTest + "Port =" + bssPort + "BSS_PORT=" + ProxyManager.torProxy.signallingPortStart[ProxyManager.torProxy.currentProvIndex - 1]);
            }
            // Accepts ports 1 to 65534; 0, negatives, 65535 and above, or a missing address abort
            // before the account is touched.
            if (bssAddress == null || portTest <= 0 || portTest >= 65535) {
                LogDispatcher.instance.info("Invalid BSS Address: " + bssAddress + ":" + bssPort);
                return;
            }

            (new AppState()).reset();
            // Credentials are reread from preferences on every call, so a sign-up or logout since
            // the last call takes effect.
            username = prefs.getString("pref_key_username", "");
            password = prefs.getString("pref_key_password", "");
            callerId = prefs.getString("pref_key_callerid", "");
            // An unset caller ID falls back to the username before it is passed to SettingsTunnel.
            if (callerId == null || callerId.equals("")) {
                callerId = username;
            }
            SettingsTunnel.setCallerId(callerId);
            // The same host and port make up all three URIs: user u on host h and port p gives
            // sip:u@h:p as the identity and sip:h:p as both registrar and outbound proxy.
            sipIdUri = "sip:" + username + "@" + bssAddress + ":" + bssPort;
            sipRegistrarUri = "sip:" + bssAddress + ":" + bssPort;
            sipProxyUri = sipRegistrarUri;
            // accountConfig and sipAccount come from initAccount, which must have run first;
            // otherwise the NullPointerException here lands in the outer catch.
            accountConfig.setIdUri(sipIdUri);
            accountConfig.getRegConfig().setRegistrarUri(sipRegistrarUri);
            // Credentials are replaced, not appended; realm "*" lets the Digest entry answer any
            // realm, and an empty username leaves the list empty.
            AuthCredInfoVector creds = accountConfig.getSipConfig().getAuthCreds();
            creds.clear();
            if (username.length() != 0) {
                creds.add(new AuthCredInfo("Digest", "*", username, 0, password));
            }
            // The proxy list is cleared and refilled with the single proxy URI, so repeated calls
            // never accumulate entries.
            StringVector proxy = accountConfig.getSipConfig().getProxies();
            proxy.clear();
            if (sipProxyUri.length() != 0) {
                proxy.add(sipProxyUri);
            }
            // ICE stays disabled, matching how initAccount creates the account.
            accountConfig.getNatConfig().setIceEnabled(false);
            try {
                LogDispatcher.instance.info("Modify");
                // Failures from modify are logged here and do not reach the outer catch.
                sipAccount.modify(accountConfig);
            } catch (Exception e) {
                LogDispatcher.instance.info("GetRegister   " + e.getMessage());
            }
        } catch (Exception e) {
            // Any other failure, including a null prefs or a bad port string, ends the attempt
            // with only a log line.
            LogDispatcher.instance.info("Regi exception");
        }
    }

    /**
     * Shows the status item and refreshes its labels; a no-op before the options menu exists.
     */
    public static void refreshRegisterItem() {
        if (registerStatusItem != null) {
            registerStatusItem.setVisible(true);
            updateMenuStatus();
        }
    }

    /**
     * Writes two labels in the toolbar status item's action view: the online label derived from
     * registrationStatus, and the balance derived from ProvisionParser.pinCode.
     */
    public static void updateMenuStatus() {
        if (registerStatusItem != null) {
            // Order matters: success wins, then the two login rejections, then Initializing..
            // while a Tor-routed provisioning request is still unanswered, and Registering.. for
            // everything else, including the blank status set by message 98.
            if ("Registration successful".equalsIgnoreCase(registrationStatus)) {
                ((TextView) MenuItemCompat.getActionView(registerStatusItem).findViewById(R.id.online_status)).setText("ONLINE");
            } else if ("Registration failed: Not Found".equalsIgnoreCase(registrationStatus) || "Registration failed: Forbidden".equalsIgnoreCase(registrationStatus)) {
                ((TextView) MenuItemCompat.getActionView(registerStatusItem).findViewById(R.id.online_status)).setText("INVALID LOGIN");
            } else if (ProxyManager.torRequested && !ProvisionParser.responseSeen) {
                ((TextView) MenuItemCompat.getActionView(registerStatusItem).findViewById(R.id.online_status)).setText("Initializing..");
            } else {
                ((TextView) MenuItemCompat.getActionView(registerStatusItem).findViewById(R.id.online_status)).setText("Registering..");
            }

            // The balance text is "$" plus ProvisionParser.pinCode as stored, or $0.00 when it is
            // null; no number formatting is applied.
            if (ProvisionParser.pinCode != null) {
                ((TextView) MenuItemCompat.getActionView(registerStatusItem).findViewById(R.id.balance)).setText("$" + ProvisionParser.pinCode);
            } else {
                ((TextView) MenuItemCompat.getActionView(registerStatusItem).findViewById(R.id.balance)).setText("$" + "0.00");
            }
        }
    }

    private ActionBarDrawerToggle createDrawerToggle() {
        return new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Collects each of the four runtime permissions that is not granted. If any is missing and at
     * least one of them offers no rationale, a non-cancelable dialog names those permissions and
     * its OK button sends the request; otherwise the request goes out at once. With nothing
     * missing, startSipService runs directly.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions() {
        final List<String> permissions = new ArrayList<>();
        List<String> explanation = new ArrayList<>();

        if (!addPermissionIfMissing(permissions, android.Manifest.permission.READ_CONTACTS)) {
            explanation.add("Read Contacts");
        }
        if (!addPermissionIfMissing(permissions, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            explanation.add("Write Storage");
        }
        if (!addPermissionIfMissing(permissions, android.Manifest.permission.READ_PHONE_STATE)) {
            explanation.add("Read Phone State");
        }
        if (!addPermissionIfMissing(permissions, android.Manifest.permission.RECORD_AUDIO)) {
            explanation.add("Record Audio");
        }
        if (permissions.size() > 0) {
            if (explanation.size() > 0) {
                // Builds a comma-joined list, so Read Contacts and Record Audio give "You need to
                // grant access to Read Contacts, Record Audio".
                String message = "You need to grant access to " + explanation.get(0);
                for (int i = 1; i < explanation.size(); i++)
                    message = message + ", " + explanation.get(i);
                showMessageDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions.toArray(new String[permissions.size()]),
                                permissionRequestCode);

                    }
                });
            } else
                requestPermissions(permissions.toArray(new String[permissions.size()]),
                        permissionRequestCode);

        } else
            startSipService();
    }

    /**
     * Sends a STATUS request to TorService before stopping it.
     */
    private void stopTor() {
        startTorStatus();
        Intent torService = new Intent(this, TorService.class);
        torService.setAction("org.torproject.android.intent.action.STOP");
        stopService(torService);
    }

    /**
     * Non-cancelable error dialog; OK clears the stored username and password, and loadCredentials
     * then finds them empty and shows the sign-up block.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Something Went Wrong.");
        builder.setCancelable(false);
        builder.setTitle("Info");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("pref_key_username", "");
                        editor.putString("pref_key_password", "");
                        editor.apply();
                        loadCredentials();
                    }
                }
        );
        builder.show();
    }

    private void startTorStatus() {
        startTorAction("org.torproject.android.intent.action.STATUS");
    }

    /**
     * Retry path behind the refresh button: hides the button, shows progress, and repeats the
     * permission check, or below API 23 starts the service directly, the same branch onCreate
     * takes.
     */
    protected void refreshSplash() {
        refreshButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 23) {
            requestMissingPermissions();
        } else {
            startSipService();
        }
    }


    /**
     * Menu items of the navigation view only close the drawer; the header entries are handled in
     * onClick.
     */
    public void onDrawerItemSelected(MenuItem menuItem) {
        drawerLayout.closeDrawers();
    }

    @Override
    public void onBuddyState(BuddyEntry buddy) {
        // SIP engine callbacks post to uiHandler with distinct what codes (1 call, 2 call state, 3
        // registration, 4 buddy), so UI and shared-state updates happen in handleMessage on the
        // handler's thread.
        Message.obtain(uiHandler, 4, buddy).sendToTarget();
    }

    @Override
    public void onCallIncoming(SipCall call) {
        // Incoming calls are answered or rejected in handleMessage, not here.
        Message.obtain(uiHandler, 1, call).sendToTarget();
    }

    /**
     * Builds hashBuffer from the app's signing-certificate hash: whitespace, including the newline
     * Base64 adds, is removed, the result is XORed with SettingsTunnel's secret key by XorHelper
     * and trimmed, then Base64-encoded again. If getSignatureHash returns null, replaceAll throws
     * and onCreate's catch logs it, leaving hashBuffer null.
     */
    public void storeEncryptedHash(String apkFile) {
        String calculatedHashKey = getSignatureHash().replaceAll("\\s", "");
        String secretKey = SettingsTunnel.getSecretKey();
        LogDispatcher.instance.info("HASHKEY [", calculatedHashKey, "]");

        String str = calculatedHashKey;
        StringBuffer testBufer = new StringBuffer(new XorHelper().xor(str, secretKey).trim());
        hashBuffer = new StringBuffer();
        hashBuffer.append(Base64Encoder.encode(testBufer.toString()));
    }

    /**
     * Signs up with a verified mobile number: shows a progress dialog, sends a GET with the
     * number, a request ID and the token XORed with the number, and on status 1 decodes the
     * returned password, stores both credentials and posts message 98 so handleMessage shows the
     * dialer and registers. Any other status or unparsable JSON shows the error dialog; a network
     * error only dismisses the progress dialog.
     */
    public void signupWithFirebase(final String mob, final String tokenId, final String uid) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading, Please Wait..");
        progressDialog.show();
        String url = null;
        // xorWithKey(tokenId, mob) uses the mobile number as the XOR key, so an empty number
        // throws ArithmeticException before any request is made.
        final String encryptedUid = (xorWithKey(tokenId, mob));
        try {
            // Every parameter is URL-encoded as UTF-8 before it is appended.
            url = "https://203.0.113.10/Dialer/api/signupWithFirebase.jsp?mobileNumber=" + URLEncoder.encode(mob, "utf-8") + "&requestID=" + URLEncoder.encode(uid, "utf-8") + "&uid=" + URLEncoder.encode(encryptedUid, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        LogDispatcher.instance.info(url);
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogDispatcher.instance.info("Response : " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        String encryptedPass = jsonObject.getString("password");

                        // The password is undone in two XOR passes, first with the mobile number
                        // and then with the token ID; since XOR is order-independent, this
                        // reverses a value built by XORing with both keys.
                        String decryptedPass = xorWithKey(encryptedPass, mob);

                        decryptedPass = xorWithKey(decryptedPass, tokenId);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("pref_key_username", mob);
                        editor.putString("pref_key_password", decryptedPass);
                        editor.apply();
                        LogDispatcher.instance.info("pref_key_username", mob);
                        // loadCredentials now finds both fields set and switches to the main
                        // layout, and message 98 repeats showMainLayout before registering.
                        loadCredentials();
                        Message.obtain(mainHandler, 98).sendToTarget();
                        updateMenuStatus();
                        progressDialog.dismiss();
                    } else {
                        // A non-1 status leaves stored credentials as they were until the user
                        // presses OK in the error dialog, which clears them.
                        showErrorDialog();
                        progressDialog.dismiss();
                        CommonUtils.logMessage(logTag, "Token is not verified.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showErrorDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error only the progress dialog is dismissed; the screen
                // stays on the sign-up step.
                progressDialog.dismiss();
                LogDispatcher.instance.info("EE", "onErrorResponse: " + error.getMessage());
            }
        });
        MyApplicationAcra.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Turns the registration outcome into the status text compared elsewhere. expire 0 selects
     * Unregistration; any 2xx code adds successful, any other code adds failed: plus the reason.
     * Example: code 403 with reason Forbidden and non-zero expire gives "Registration failed:
     * Forbidden".
     */
    @Override
    public void onRegState(pjsip_status_code statusCode, String reason, int expire) {
        LogDispatcher.instance.info("HELLO");
        String msg_str = "";
        if (expire == 0) {
            msg_str += "Unregistration";
        } else {
            msg_str += "Registration";
        }

        // Integer division keeps the hundreds digit, so 200 and 202 both count as success and 408
        // does not.
        if (statusCode.swigValue() / 100 == 2) {
            msg_str += " successful";
        } else {
            msg_str += " failed: " + reason;
        }
        Message.obtain(uiHandler, 3, msg_str).sendToTarget();
    }


    /**
     * Request code 1 is also checked at the top of onActivityResult for a phone-state permission
     * log before the country result is read.
     */
    protected void openCountryList() {
        final Intent intent = new Intent(this, CountryListActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Tracks only activeCall: its CallInfo, or null if reading it failed, is forwarded as message
     * 2 for CallActivity, and early, connecting and disconnected states drive the ringback flags
     * and the stored call duration. Events for any other call are only logged.
     */
    @Override
    public void onCallState(SipCall call) {
        CallInfo ci = null;
        try {
            // The call info is read once just for the log, inside its own try, so a failure here,
            // even with a null call, does not stop the handling below.
            LogDispatcher.instance.info("call state " + call.getInfo().getStateText());
        } catch (Exception e) {
        }
        if (activeCall != null && call.getId() == activeCall.getId()) {
            try {
                ci = call.getInfo();
                LogDispatcher.instance.info("Inside notify call state" + ci.getStateText());
            } catch (Exception e) {
                ci = null;
                LogDispatcher.instance.error("ng : Busy  exception: 2" + Log.getStackTraceString(e));
            }
            // Sent even when ci is null, so CallActivity can receive a null CallInfo.
            Message.obtain(uiHandler, 2, ci).sendToTarget();
            if (ci != null) {
                // Only the first EARLY event of a phase is examined. 180 Ringing starts a ringback
                // thread once; 183 Session Progress sets ringingFlag, which keeps a later 180 from
                // starting a tone, and clears earlyState so the next EARLY event is examined
                // again.
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY && !earlyState) {
                    earlyState = true;
                    LogDispatcher.instance.info("Checking");
                    if (ci.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_RINGING.swigValue() && !ringingFlag) {
                        ringingFlag = true;
                        LogDispatcher.instance.info("180 Ringing");
                        new Thread(new RingbackTonePlayer()).start();
                    }
                    if (ci.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_PROGRESS.swigValue()) {
                        ringingFlag = true;
                        LogDispatcher.instance.info("183 Progress");
                        earlyState = false;
                    }

                }
                // Connecting or confirmed ends the early phase, so the flags are reset for the
                // next call.
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING || ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    earlyState = false;
                    ringingFlag = false;
                }
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    earlyState = false;
                    ringingFlag = false;
                    // A fresh TimeVal stands ready in case reading the duration fails, so
                    // lastCallDuration is non-null after a disconnect; activeCall is then cleared
                    // so a new incoming call is accepted.
                    lastCallDuration = new TimeVal();
                    try {
                        lastCallDuration = activeCall.getInfo().getConnectDuration();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    activeCall = null;
                }
            }
        }
    }

    /**
     * Starts Tor and then either a provisioning thread or, when CallUtils.networkDialogShown is
     * set, a ConnectionTimer thread. The provisioning task receives versionName, hashBuffer,
     * versionCodeString and packageNameValue, so onCreate must have filled them before this runs.
     */
    public void startSipService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getSimCountryIso();
        LogDispatcher.instance.info(logTag + " :  Country Code: " + countryCode);
        // connectPrefs must be assigned before Tor is started below, because handleTorStatus reads
        // it when the ON status arrives.
        connectPrefs = org.torproject.android.service.b.c_2.a(getApplicationContext());
        org.torproject.android.service.b.a_2.a(this);

        // Tor is started regardless of the SIM country, which is only logged.
        String torCountry = "IN";
        if (torCountry.equalsIgnoreCase("IN") || torCountry.equalsIgnoreCase("AE")) {
            startTorAction("org.torproject.android.intent.action.START");
            startTorStatus();
            torStarted = true;
        } else {
            torStarted = false;
        }
        // While the network dialog flag is set, provisioning waits; NetworkChangeReceiver clears
        // the flag and posts message 31 to start it once a Wi-Fi or mobile network connects.
        if (!CallUtils.networkDialogShown) {
            ProvisionTask provisioningInstance = new ProvisionTask(getApplicationContext(), versionName, hashBuffer, versionCodeString, packageNameValue);
            new Thread(provisioningInstance).start();
            signalWorker = provisioningInstance;
        } else {
            new Thread(new ConnectionTimer()).start();
        }

    }

    /**
     * Posts the ongoing notification with ID 9999 that the exit paths cancel. It is posted only if
     * a running process with the fixed name checked below is listed, once per matching entry;
     * tapping it reopens MainActivity through a launcher intent.
     */
    public void showRunningNotification() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel, so channel 12 is created before the builder
        // below uses it; creating it again with the same ID updates the existing channel rather
        // than failing.
        if (Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("12", "Primary", importance);
            if (nm != null) {
                nm.createNotificationChannel(mChannel);
            }
        }
        for (int jCount = 0; jCount < l.size(); jCount++) {
            ActivityManager.RunningAppProcessInfo rapi = l.get(jCount);
            if (rapi.processName.equals("com.app.d_for_u")) {
                Intent newIntent = new Intent(this, MainActivity.class);
                newIntent.setAction(Intent.ACTION_MAIN);
                newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "12");
                builder.setContentTitle("D4U Dialer ");
                builder.setContentText("D4U Dialer is running.");
                builder.setTicker("D4U Dialer");
                builder.setSmallIcon(R.drawable.ic_launcher);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for the
                // same request code 0.
                PendingIntent pendingintent = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingintent);
                builder.setAutoCancel(false);
                // Marked ongoing and not auto-cancelled; the code removes it with nm.cancel(9999)
                // on exit.
                builder.setOngoing(true);
                if (nm != null) {
                    nm.notify(9999, builder.build());
                }
            }
        }
    }

    /**
     * Chooses between the two screens and refreshes the static username and password: if either
     * stored credential is empty, the splash, toolbar and progress bar are hidden and the username
     * block is shown; otherwise showMainLayout runs.
     */
    public void loadCredentials() {
        username = prefs.getString("pref_key_username", "");
        password = prefs.getString("pref_key_password", "");
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            progressBar.setVisibility(View.GONE);
            splashView.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            usernameBlock.setVisibility(View.VISIBLE);
        } else {
            showMainLayout();
        }

    }

    /**
     * Switches to the dialer: sets the drawer label to the username, clears firstLaunch, hides the
     * splash and both sign-up blocks, shows the toolbar, and after 50 ms replaces flContent with a
     * new DialerFragment.
     */
    public void showMainLayout() {

        setPhoneLabel(username);
        firstLaunch = false;
        splashView.setVisibility(View.GONE);
        usernameBlock.setVisibility(View.GONE);
        mobileBlock.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        LogDispatcher.instance.info(logTag, "displayMainLayout2: " + username);
        LogDispatcher.instance.info("HP-LOGS", "displayMainLayout2: 1");
        // The new Handler uses the calling thread's looper; an exception during the delayed
        // transaction is printed, not rethrown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    supportFragmentManager = getSupportFragmentManager();
                    LogDispatcher.instance.info("HP-LOGS", "displayMainLayout2: 1.1");
                    fragmentTransaction = supportFragmentManager.beginTransaction();
                    LogDispatcher.instance.info("HP-LOGS", "displayMainLayout2: 1.2");
                    final DialerFragment dialerFragment = new DialerFragment();
                    // commitAllowingStateLoss lets the replace go through even after the activity
                    // has saved its state, which can happen because this runs later than the call.
                    fragmentTransaction.replace(R.id.flContent, dialerFragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 50);
        LogDispatcher.instance.info("HP-LOGS", "displayMainLayout2: 2");
        LogDispatcher.instance.info("HP-LOGS", "displayMainLayout2: 3");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        LogDispatcher.instance.info("HP-LOGS", "displayMainLayout2: 4");
    }

    /**
     * Returns the Base64 SHA-1 digest of the app's signing certificate, or null if the package
     * info or digest cannot be obtained. With several signatures only the last digest is kept.
     */
    public String getSignatureHash() {
        String key = null;

        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Flag 0 is Base64.DEFAULT, which adds a trailing newline; storeEncryptedHash
                // strips whitespace for this reason.
                key = new String(Base64.encode(md.digest(), 0));
                LogDispatcher.instance.info("hash key", key);

            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }

        return key;
    }

    /**
     * Central dispatcher for messages from the SIP engine, the provisioning code and the network
     * receiver, keyed on m.what. Two if-chains run in sequence: the first handles codes 98, 99,
     * 11, 12, 13 and 31, which then reach the final else of the second chain and return false. The
     * second chain handles error dialogs, exit, call and registration events and Tor control. Any
     * exception is logged and the method returns true.
     */
    @Override
    public boolean handleMessage(Message m) {
        try {

            // 98: sign-up or login succeeded; the blank registrationStatus makes updateMenuStatus
            // show Registering.. or Initializing.. until onRegState reports.
            if (m.what == 98) {
                showMainLayout();
                CommonUtils.logMessage(logTag, "LoginSuccessful");
                CommonUtils.logMessage(logTag, "LoginSuccessful");
                registrationStatus = " ";
                registerAccount();
                new AppState().refresh();
                updateMenuStatus();
                LogDispatcher.instance.info("HP-LOGS", "handleMessage: ");
                LogDispatcher.instance.info("HP-LOGS", "handleMessage: 2");
            } else if (m.what == 99) {
                // 99: login failed, so the sign-up block replaces the splash and the action bar is
                // hidden.
                CommonUtils.logMessage("auto_signup", "LoginFAil");
                usernameBlock.setVisibility(View.VISIBLE);
                splashView.setVisibility(View.GONE);
                getSupportActionBar().hide();
            }
            // 11: new balance data; only the menu labels are refreshed.
            if (m.what == 11) {
                LogDispatcher.instance.info("ng", "Updating balance");
                updateMenuStatus();
            } else if (m.what == 12) {
                // 12: provisioning finished. The SIP account is created or reused first, since
                // registerAccount writes into accountConfig and sipAccount; then footer and brand
                // are copied from the provisioning data.
                initAccount();
                if (ProxyManager.torProxy != null) {
                    if (ProxyManager.torProxy.footerText != null) {
                        serverNames = ProxyManager.torProxy.footerText.split(";");
                    }
                    if (ProxyManager.torProxy.brandName != null) {
                        statusMessage = ProxyManager.torProxy.brandName;
                    }
                }
                // Registration goes ahead only when a brand name is known and both credentials are
                // stored; with missing credentials loadCredentials shows the sign-up block
                // instead. registrationInProgress is cleared first because registerAccount
                // otherwise returns at once.
                if (!TextUtils.isEmpty(statusMessage)) {
                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                        LogDispatcher.instance.info("Register calling");
                        registrationInProgress = false;
                        registerAccount();
                    } else {

                        loadCredentials();
                    }
                }
            } else if (m.what == 13) {
                // 13: picks the screen on first launch, copies footer and brand, and uses the
                // brand as the window title; it does not register.
                LogDispatcher.instance.info("Register calling 1");
                if (firstLaunch) {
                    loadCredentials();
                }
                if (ProxyManager.torProxy != null) {
                    if (ProxyManager.torProxy.footerText != null) {
                        serverNames = ProxyManager.torProxy.footerText.split(";");
                    }
                    if (ProxyManager.torProxy.brandName != null) {
                        statusMessage = ProxyManager.torProxy.brandName;
                    }
                }
                if (!TextUtils.isEmpty(statusMessage)) {
                    setTitle(statusMessage);
                }
                LogDispatcher.instance.info("Register calling 5");
                updateMenuStatus();
            } else if (m.what == 31) {
                // 31: posted by NetworkChangeReceiver when a network connects after the network
                // dialog; starts a fresh provisioning thread with the same inputs as
                // startSipService and makes it the new signalWorker.
                ProvisionTask provisioningInstance = new ProvisionTask(getApplicationContext(), versionName, hashBuffer, versionCodeString, packageNameValue);
                new Thread(provisioningInstance).start();
                signalWorker = provisioningInstance;
            }
            // Messages handled above fall through the following chain and return false.
            if (m.what == 21) {
                // 21, 30, 22, 15 and 24: provisioning or settings errors. Each picks the screen if
                // still on first launch and shows a dialog (21 only logs), then falls out of the
                // chain to the lines that set registrationInProgress and registrationFailed.
                if (firstLaunch) {
                    loadCredentials();
                }
                CommonUtils.logMessage(logTag + "1242", "Invalid Opcode");
            } else if (m.what == 30) {
                if (firstLaunch) {
                    loadCredentials();
                }
                new AlertDialog.Builder(this)
                        .setMessage("Opcode not supported in UAE")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
            } else if (m.what == 22) {
                if (firstLaunch) {
                    loadCredentials();
                }
                new AlertDialog.Builder(this)
                        .setMessage("Unable to communicate with server! Please Restart the dialer or check your internet connection")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
            } else if (m.what == 15) {
                if (firstLaunch) {
                    loadCredentials();
                }
                new AlertDialog.Builder(this)
                        .setMessage("Wrong communication ")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
            } else if (m.what == 24) {
                if (firstLaunch) {
                    loadCredentials();
                }
                new AlertDialog.Builder(this)
                        .setMessage("Incorrect Settings ! Please Restart the dialer or change opcode ")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
            } else if (m.what == 35) {
                // 35: asks for an update; OK opens the store page for this package by market URI,
                // falling back to the web URL if no app handles it. Like the error codes above, it
                // falls through to set the registration flags.
                new AlertDialog.Builder(this)
                        .setMessage("PLEASE UPDATE DIALER TO LATEST VERSION")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String appPackageName = getPackageName();
                                LogDispatcher.instance.info("package is  " + appPackageName);
                                try {
                                    LogDispatcher.instance.info("Inside 1 ");
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    LogDispatcher.instance.info("Inside 2 ");
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                dialog.dismiss();
                            }
                        }).show();
            } else if (m.what == 23) {
                // 23: balance missing; unlike the error codes above, it returns before the
                // registration flags are touched.
                if (firstLaunch) {
                    loadCredentials();
                }
                new AlertDialog.Builder(this)
                        .setMessage("Balance cannot be found ")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                return true;
            } else if (m.what == 25) {
                // 25: call settings are invalid; callSettingsError stays set for the life of the
                // process, so a later successful registration cannot clear registrationFailed.
                callSettingsError = true;
                if (firstLaunch) {
                    loadCredentials();
                }
                new AlertDialog.Builder(this)
                        .setMessage("Incorrect call settings found. Call cannot be made.Please Restart the dialer or change opcode ")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                registrationFailed = true;
                return true;
            } else if (m.what == 0) {
                /* Notification Manager */
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // 0: exit. The ongoing notification is removed, the SIP engine stopped if it was
                // started, and the stored balance cleared before the process ends. If
                // ProxyManager.stopped is set, its error message is shown first and the process is
                // killed only when OK is pressed.
                nm.cancel(9999);
                if (SipEngine.started) {
                    sipEngine.stop();
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(storeBalanceKey, "");
                editor.commit();
                if (ProxyManager.stopped) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .create();
                    alertDialog.setMessage(ProxyManager.unexpectedErrorMessage);
                    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            Runtime rt = Runtime.getRuntime();
                            rt.gc();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    alertDialog.show();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                } else {
                    finish();
                    Runtime rt = Runtime.getRuntime();
                    rt.gc();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                // In the dialog branch this runs immediately, before OK is pressed; nulling the
                // field makes onDestroy skip a second unregister.
                unregisterReceiver(networkReceiver);
                networkReceiver = null;
                return true;
            } else if (m.what == 2) {
                // 2: call state from onCallState is relayed to CallActivity only while its handler
                // exists; otherwise it is dropped.
                CallInfo ci = (CallInfo) m.obj;
                if (CallActivity.callHandler != null) {
                    Message.obtain(CallActivity.callHandler, 2, ci).sendToTarget();
                }
                return true;
            } else if (m.what == 4) {
                // 4: buddy presence. The buddy's index in sipAccount.buddies is used as the row
                // index in statusList, so the update applies only when both lists have the same
                // length; onCallState is then rerun for the active call.
                BuddyEntry buddy = (BuddyEntry) m.obj;
                int index = sipAccount.buddies.indexOf(buddy);
                if ((index >= 0) && (sipAccount.buddies.size() == statusList.size())) {
                    statusList.get(index).put("status", buddy.presenceText());
                    statusAdapter.notifyDataSetChanged();
                    this.onCallState(activeCall);
                }
                return true;
            } else if (m.what == 3) {
                // 3: registration result from onRegState, stored before any comparison so
                // updateMenuStatus reads the new text.
                registrationStatus = (String) m.obj;
                LogDispatcher.instance.info(registrationStatus);
                // A timeout reapplies the proxy config, recreates the signal tunnel and registers
                // again at once when provisioning data exists; registrationFailed is set either
                // way.
                if (registrationStatus.equalsIgnoreCase("Registration failed: Request Timeout")) {
                    if (ProxyManager.torProxy != null) {
                        ProxyManager.torProxy.applyConfig(ProxyManager.torProxy);
                        LogDispatcher.instance.info(registrationStatus);
                        SettingsTunnel.createSignalTunnelAgain();
                        LogDispatcher.instance.info(registrationStatus + "hello");
                        registerAccount();
                    }

                    registrationFailed = true;
                }
                // Not Found or Forbidden is treated as bad credentials. The dialog is skipped if
                // the activity is finishing; OK clears both stored credentials through prefsEditor
                // and returns to the sign-up block.
                if (registrationStatus.equalsIgnoreCase("Registration failed: Not Found")
                        || registrationStatus.equalsIgnoreCase("Registration failed: Forbidden")) {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(this)
                                .setMessage("Invalid Login").setCancelable(false)
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // prefsEditor is whichever editor was last created in
                                        // onCreate, saveAccountPrefs or the network receiver;
                                        // apply persists everything pending in it along with these
                                        // two keys.
                                        prefsEditor.putString("pref_key_username", "").apply();
                                        prefsEditor.putString("pref_key_password", "").apply();
                                        usernameBlock.setVisibility(View.VISIBLE);
                                        splashView.setVisibility(View.GONE);
                                        getSupportActionBar().hide();
                                    }
                                }).show();
                    }
                    registrationFailed = true;
                }
                // On success the active signalling entry is saved to preferences by
                // saveAccountPrefs when signalCount is above 1; any other status marks
                // registration as failed.
                if (registrationStatus.equalsIgnoreCase("Registration successful")) {
                    if (ProxyManager.torProxy != null && ProxyManager.torProxy.signalCount > 1) {
                        saveAccountPrefs();
                    }
                    if (!callSettingsError) {
                        registrationFailed = false;
                    }

                } else {
                    registrationFailed = true;
                }
                // An empty username overrides any result: the status becomes Empty, which
                // updateMenuStatus shows as Registering..
                if (TextUtils.isEmpty(username)) {
                    registrationStatus = "Empty";
                    registrationFailed = true;
                }
                updateMenuStatus();
                return true;
            } else if (m.what == 1) {
                // 1: incoming call. A call arriving while activeCall is set is deleted without
                // being answered; otherwise 180 Ringing is sent, the call becomes activeCall and
                // CallActivity opens. An answer failure is ignored and the call is still taken as
                // active.
                SipCall call = (SipCall) m.obj;
                CallOpParam prm = new CallOpParam();
                if (activeCall != null) {
                    call.delete();
                    return true;
                }
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                try {
                    call.answer(prm);
                } catch (Exception e) {
                }
                activeCall = call;
                Intent i = new Intent(this, CallActivity.class);
                startActivity(i);
                return true;
            } else if (m.what == 14) {
                // 14: resends through signalWorker with ProvisionTask.bssCount while sendRequest
                // returns -1, at most 50 times: the pre-increment runs count 1 to 50 and stops at
                // 51.
                int count = 0;
                while (++count <= 50 && (signalWorker.sendRequest(ProvisionTask.bssCount) == -1))
                    ;
                return true;
            } else if (m.what == 17) {
                // 17: informational dialog only; registration state is untouched.
                new AlertDialog.Builder(this)
                        .setMessage("Call Limit Exceeded.Please contact service provider to upgrade package.")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                return true;
            } else if (m.what == 997) {
                // 997, 999 and 998 control TorService: a signal_hup action, a stop, and a start
                // followed by a status request.
                startTorAction("signal_hup");
                return true;
            } else if (m.what == 999) {
                stopTor();
                return true;
            } else if (m.what == 998) {
                startTorAction("org.torproject.android.intent.action.START");
                startTorStatus();
                torStarted = true;
                return true;
            } else {
                // Unknown codes, and the codes handled by the first chain, return false.
                return false;
            }
            // Reached only by codes 21, 30, 22, 15, 24 and 35: they block registerAccount until
            // message 12 clears the flag, and mark registration as failed.
            registrationInProgress = true;
            registrationFailed = true;
        } catch (Exception e) {
            // Exceptions in any branch, such as a null signalWorker, are logged and the message is
            // still reported as handled.
            Log.e(logTag, "handleMessage: " + Log.getStackTraceString(e));
        }
        return true;
    }

    /**
     * Creates the SipEngine lazily and initialises it while SipEngine.started is false, passing
     * callbackHost and the files directory. With no account yet, one is created with placeholder
     * identity sip:localhost, which registerAccount later overwrites; otherwise the first existing
     * account and its config are reused, so registerAccount edits the live account's config.
     */
    public void initAccount() {
        if (sipEngine == null) {
            sipEngine = new SipEngine();
        }
        if (!SipEngine.started) {
            LogDispatcher.instance.info("21");
            sipEngine.init(callbackHost, this.getFilesDir().getAbsolutePath());
        }

        /* Prepare account configuration */
        if (sipEngine.accounts.size() == 0) {
            LogDispatcher.instance.info("11");
            accountConfig = new AccountConfig();
            accountConfig.setIdUri("sip:localhost");
            accountConfig.getNatConfig().setIceEnabled(false);

            /* Create the account */
            sipAccount = sipEngine.createAccount(accountConfig);
        } else {
            LogDispatcher.instance.info("12");
            sipAccount = sipEngine.accounts.get(0);
            accountConfig = sipAccount.config;
        }
    }

    /**
     * Saves every field of the active signalling entry, index currentProvIndex - 1, to preferences
     * under fixed keys, committing synchronously. It relies on currentProvIndex being at least 1,
     * which registerAccount ensures before a successful registration can trigger this.
     */
    public void saveAccountPrefs() {
        if (ProxyManager.torProxy == null) {
            return;
        }
        prefsEditor = prefs.edit();
        prefsEditor.putString("nameKey", ProxyManager.torProxy.signallingIp[ProxyManager.torProxy.currentProvIndex - 1]);
        prefsEditor.putInt("bs_sig_port_start", ProxyManager.torProxy.signallingPortStart[ProxyManager.torProxy.currentProvIndex - 1]);
        prefsEditor.putInt("bs_sig_port_end", ProxyManager.torProxy.signallingPortEnd[ProxyManager.torProxy.currentProvIndex - 1]);
        prefsEditor.putInt("bs_sig_port3", ProxyManager.torProxy.signallingPort3[ProxyManager.torProxy.currentProvIndex - 1]);
        prefsEditor.putInt("bs_sig_port4", ProxyManager.torProxy.signallingPort4[ProxyManager.torProxy.currentProvIndex - 1]);
        prefsEditor.putInt("bs_sig_port5", ProxyManager.torProxy.signallingPort5[ProxyManager.torProxy.currentProvIndex - 1]);
        prefsEditor.putInt("enc_type", ProxyManager.torProxy.encryptionType[ProxyManager.torProxy.currentProvIndex - 1]);
        prefsEditor.putString("enc_key", ProxyManager.torProxy.encryptionKey[ProxyManager.torProxy.currentProvIndex - 1]);
        prefsEditor.putInt("bs_sig_app_mode", ProxyManager.torProxy.signallingAppMode[ProxyManager.torProxy.currentProvIndex - 1]);
        prefsEditor.putInt("signallingChildCount", ProxyManager.torProxy.childCount[ProxyManager.torProxy.currentProvIndex - 1]);
        prefsEditor.putInt("signallingPacketsPerChild", ProxyManager.torProxy.packetsPerChild[ProxyManager.torProxy.currentProvIndex - 1]);
        prefsEditor.putInt("signallingMode", ProxyManager.torProxy.signallingMode[ProxyManager.torProxy.currentProvIndex - 1]);
        prefsEditor.putInt("tp_mode", ProxyManager.torProxy.signallingTransportMode[ProxyManager.torProxy.currentProvIndex - 1]);
        prefsEditor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the country list; it is handled in two places, this permission
        // log and the country update further down.
        if (requestCode == 1) {
            LogDispatcher.instance.info("onActivityResult");
            if (PermissionChecker.hasPermission(this, android.Manifest.permission.READ_PHONE_STATE)) {
                LogDispatcher.instance.info("PermissionModel.isPermissionEnbled");
            } else {
                LogDispatcher.instance.info("!PermissionModel.isPermissionEnbled");
            }
        }
        // 88 comes from the OTP screen. A successful result starts signupWithFirebase and switches
        // to the main layout at once, before the sign-up reply arrives.
        if (requestCode == 88) {
            if (resultCode == Activity.RESULT_OK) {
                // result 1 is the only success value; a missing extra defaults to -1 and is
                // ignored.
                int result = data.getIntExtra("result", -1);
                if (result == 1) {
                    LogDispatcher.instance.info("tokenID : " + data.getStringExtra("tokenId"));
                    LogDispatcher.instance.info("userId : " + data.getStringExtra("userId"));
                    LogDispatcher.instance.info("mobileNumber : " + data.getStringExtra("mobileNumber"));
                    signupWithFirebase(
                            data.getStringExtra("mobileNumber"),
                            data.getStringExtra("userId"),
                            data.getStringExtra("tokenId")
                    );
                    Toast.makeText(this, "OTP Verified!", Toast.LENGTH_SHORT).show();
                    showMainLayout();
                }
            }
        }
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen country name and dial code replace the defaults set in onCreate;
                // nextStepButton prefixes the code to the mobile number.
                String newText = data.getStringExtra("country");
                countryButton.setText(newText);
                countryCode = data.getStringExtra("code");
                countryCodeField.setText(countryCode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; otherwise it asks before exiting.
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawers();
        else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Message 0 runs the exit sequence in handleMessage (stop SIP, clear
                            // balance, end the process); finish here only closes the activity in
                            // the meantime.
                            Message.obtain(uiHandler, 0).sendToTarget();
                            finish();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to exit " + getResources().getString(R.string.app_name) + "?")
                    .setTitle(" ").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).setIcon(R.drawable.ic_launcher)
                    .show();
        }
    }

    @Override
    public void onClick(final View view) {
        Intent intent;
        // Handles the drawer header entries; the drawer is closed again after the switch whatever
        // was chosen.
        switch (view.getId()) {
            case R.id.navigation_home_fragment:
                drawerLayout.closeDrawers();
                break;
            case R.id.navigation_recharge:
                intent = new Intent(MainActivity.this, RechargeActivity.class);
                startActivity(intent);
                break;
            case R.id.navigation_settings_fragment:
                drawerLayout.closeDrawers();
                openSettings();
                break;
            case R.id.navigation_invite:
                drawerLayout.closeDrawers();
                // The share text is built from this app's package name, so the link matches the
                // installed package.
                String shareBody = "Hey, I am using D4U Dialer for better experience Voip call. Download it from https://play" +
                        ".google" +
                        ".com/store/apps/details?id=" + getPackageName();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Install D4U Dialer for cheap calls");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                intent = Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using));
                startActivity(intent);
                break;
            case R.id.navigation_about_us_fragment:
                drawerLayout.closeDrawers();
                intent = new Intent(MainActivity.this, AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.navigation_exit_fragment:
                drawerLayout.closeDrawers();
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Same exit path as onBackPressed, but the notification is also
                                // cancelled here directly.
                                Message.obtain(uiHandler, 0).sendToTarget();
                                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                nm.cancel(9999);
                                finish();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Do you want to exit " + getResources().getString(R.string.app_name) + "?")
                        .setTitle(getResources().getString(R.string.app_name)).setPositiveButton("Yes",
                        dialogClickListener).setNegativeButton("No", dialogClickListener).setIcon(R.drawable.ic_launcher)
                        .show();
                break;
            default:
                // Any other view replaces flContent with a new DialerFragment created by
                // reflection; if creation fails, currentFragment keeps its previous value.
                fragmentClass = DialerFragment.class;
                try {
                    currentFragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fragmentManager.beginTransaction().replace(R.id.flContent,
                        currentFragment).commit();
                break;
        }
        drawerLayout.closeDrawers();
    }

    /**
     * Sets up logging, views, preferences and static shared state, computes the signature hash,
     * subscribes to push topics and registers receivers before the permission check starts Tor and
     * provisioning. Most steps sit in one try, so an exception skips the rest of that block but
     * not the steps after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_main);
        // The logger is installed before anything else logs, since code here and elsewhere writes
        // through LogDispatcher.instance.
        LogcatLogger logger = new LogcatLogger();
        LogDispatcher.setInstance(logger);
        LogDispatcher.setThreshold(logLevel);
        logger.start();
        packageNameCache = getApplicationContext().getPackageName();
        Log.d(logTag, "onCreate: TEST" + packageNameCache);
        // Subscribes to a push topic named after the package; a second topic named after the
        // version code is added further down.
        FirebaseMessaging.getInstance().subscribeToTopic(packageNameCache);
        Context context = getApplicationContext();
        filePath = context.getFilesDir().toString() + "/myfile.txt";
        logger.info("File Path : " + filePath);
        try {
            keyguardManager = ((KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE));
            powerManager = ((PowerManager) getApplicationContext().getSystemService(POWER_SERVICE));
            // The wake lock is created here but not acquired in this method.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
            logger.info("Opened again");
            firstLaunch = true;
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            usernameBlock = findViewById(R.id.username_block);
            splashView = findViewById(R.id.splash_view);
            drawerLayout = findViewById(R.id.drawerLayout);
            navigationView = findViewById(R.id.nvView);
            refreshButton = findViewById(R.id.refresh);
            signupButton = findViewById(R.id.button_signup);
            navigationView.setItemIconTintList(null);
            View header = navigationView.inflateHeaderView(R.layout.navigation_header);
            nextButton = findViewById(R.id.next_button);
            countryButton = findViewById(R.id.country_name);
            countryCodeField = findViewById(R.id.country_code);
            countryCodeField.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            mobileField = findViewById(R.id.et_mobile);
            mobileField.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            numberField = findViewById(R.id.numberfield);
            nextStepButton = findViewById(R.id.bt_next);
            mobileBlock = findViewById(R.id.mobile_block);
            // prefs is set here, before username is read and before any message handler or
            // registerAccount uses it.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            username = prefs.getString("pref_key_username", "");
            flagView = header.findViewById(R.id.navigation_header_flag);
            phoneNumberView = header.findViewById(R.id.navigation_view_phone_no);
            mainContainer = header.findViewById(R.id.mainContainer);
            homeItem = header.findViewById(R.id.navigation_home_fragment);
            homeItem.setOnClickListener(this);
            rechargeItem = header.findViewById(R.id.navigation_recharge);
            rechargeItem.setOnClickListener(this);
            settingsItem = header.findViewById(R.id.navigation_settings_fragment);
            settingsItem.setOnClickListener(this);
            aboutItem = header.findViewById(R.id.navigation_about_us_fragment);
            aboutItem.setOnClickListener(this);
            inviteItem = header.findViewById(R.id.navigation_invite);
            inviteItem.setOnClickListener(this);
            exitItem = header.findViewById(R.id.navigation_exit_fragment);
            exitItem.setOnClickListener(this);
            // Sign-up moves to the mobile-number step only with network access; without it a
            // snackbar is shown and the current block stays.
            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setMessage("Please Wait...");
                    progressDialog.show();
                    if (CommonUtils.isNetworkAvailable(MainActivity.this)) {
                        progressDialog.dismiss();
                        progressBar.setVisibility(View.GONE);
                        splashView.setVisibility(View.GONE);
                        usernameBlock.setVisibility(View.GONE);
                        mobileBlock.setVisibility(View.VISIBLE);
                    } else {
                        progressDialog.dismiss();
                        CommonUtils.showSnackbar(MainActivity.this, view, "No internet Connection");
                    }
                }
            });
            nextStepButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dial code from the country list or the SIM default is prepended to the
                    // typed number; the OTP screen answers with request code 88.
                    String mobile_tel = countryCode + mobileField.getText().toString().trim();
                    Intent intent = new Intent(MainActivity.this, EnterOtpActivity.class);
                    intent.putExtra("otp_mobile", mobile_tel);
                    startActivityForResult(intent, 88);
                }
            });
            countryCodeField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCountryList();
                }
            });
            // Runs before startSipService, which reads CallUtils.networkDialogShown to choose
            // between provisioning and a ConnectionTimer.
            CallUtils.showNetworkRequiredDialog(this);
            // These statics must be set before the SIP engine is initialised or messages are
            // posted: initAccount passes callbackHost to the engine, and code posting to
            // mainHandler reaches handleMessage through it.
            callbackHost = this;
            mainHandler = this.uiHandler;
            appContext = getApplicationContext();
            activityContext = this;
            opcode = prefs.getString("pref_key_opcode", "");
            fragmentManager = getSupportFragmentManager();
            fragmentClass = DialerFragment.class;
            try {
                currentFragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            prevNetworkType = prefs.getString("prevNetworkType", null);
            // On the first run a file in shared storage is deleted and the flag is committed as
            // false, so this happens once per install.
            firstRunFlag = prefs.getBoolean(firstRunKey, true);
            if (firstRunFlag) {
                File file = new File("/storage/emulated/0/myfile.txt");
                boolean deleted = file.delete();
                logger.info("[FILE DELETED] : " + deleted);
                prefs.edit().putBoolean(firstRunKey, false).commit();
            }
            // The notification and MyService start before the permission check, independent of its
            // outcome.
            this.showRunningNotification();
            startService(new Intent(this, MyService.class));
            // The reset task is scheduled only below API 21 and only when no VPN is up;
            // isVpnActive also records vpnActive here.
            if (!isVpnActive(appContext) && (Build.VERSION.SDK_INT < 21)) {
                TimerThread.schedule(new SignalTunnelResetTask(appContext));
            }
            if (sipEngine == null) {
                sipEngine = new SipEngine();
            }
            password = prefs.getString("pref_key_password", "");
            progressBar = findViewById(R.id.progress_bar);
            {
                // Scans installed applications for a package with the fixed name below and builds
                // hashBuffer when found; if none matches, hashBuffer stays null for provisioning.
                final PackageManager pm = this.getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(0);
                for (ApplicationInfo packageInfo : packages) {
                    final String currentPkgName = packageInfo.packageName;
                    if (currentPkgName.equals("com.app.d_for_u")) {
                        logger.info("Signature package: " + currentPkgName + ", sourceDir: " + packageInfo.sourceDir);
                        {
                            try {
                                this.storeEncryptedHash(packageInfo.sourceDir);
                            } catch (Exception ex) {
                                logger.error("ng : Exception: Main" + Log.getStackTraceString(ex));
                            }
                        }
                    }
                }
            }
            prefsEditor = prefs.edit();
        } catch (Exception e) {
            logger.error("ng : Provisioning Processing exception:" + Log.getStackTraceString(e));
        }
        // Package info supplies versionCodeString, versionName and packageNameValue for
        // ProvisionTask, so this must finish before startSipService below.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int code = pInfo.versionCode;
            FirebaseMessaging.getInstance().subscribeToTopic("" + code);
            versionCodeString = String.valueOf(code);
            versionName = pInfo.versionName;
            packageNameValue = pInfo.packageName;
            logger.info("ng", "Version code = " + versionName);
            networkReceiver = new NetworkChangeReceiver();
            // The connectivity receiver is registered here; if getPackageInfo throws first, the
            // null check further down registers it instead.
            this.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            logger.info(" Send 1 ");
        } catch (PackageManager.NameNotFoundException nnf) {
            nnf.printStackTrace();
        }
        // Clears the stored balance on every start so an old value is not shown.
        prefsEditor = prefs.edit();
        prefsEditor.putString(storeBalanceKey, "");
        prefsEditor.commit();

        // Tor broadcasts arrive through LocalBroadcastManager; the receiver is registered before
        // startSipService starts Tor so early status broadcasts are not missed.
        IntentFilter torFilter = new IntentFilter("log");
        torFilter.addAction("bandwidth");
        torFilter.addAction("org.torproject.android.intent.action.STATUS");
        LocalBroadcastManager.getInstance(this).registerReceiver(logReceiver, torFilter);
        // Same branch as refreshSplash: from API 23 the permission check decides when
        // startSipService runs.
        if (Build.VERSION.SDK_INT >= 23) {
            requestMissingPermissions();
        } else {
            startSipService();
        }
        // One receiver handles network changes, and onDestroy unregisters it.
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
            this.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        setupNavigation(navigationView);
        drawerToggle = createDrawerToggle();
        drawerToggle.syncState();

        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
        }
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        // The SIM country is read only when a SIM is present; without one, or if no code is found,
        // the default country is India.
        String simCountry = null;
        if (!(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT)) {
            simCountry = getSimCountry(this);
        }
        // getDisplayCountry names the country in the device's language, so a code of ae gives
        // United Arab Emirates on an English device; CountryList must find that name for a dial
        // code to be set.
        if (simCountry != null) {
            locale = new Locale("", simCountry);
            defaultCountry = locale.getDisplayCountry();
        } else {
            defaultCountry = "India";
        }

        countryList = CountryList.getCountries();
        countryCode = CountryList.getCountryCode(countryList, defaultCountry);
        countryButton.setText(defaultCountry);
        countryCodeField.setText(countryCode);
        mainHandler = uiHandler;
        try {
            // versionName is read again here with an empty fallback; the ProvisionTask started
            // above already received the earlier value.
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
            e.printStackTrace();
        }
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("DialerDev", "countryView onClick");
                openCountryList();
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshSplash();
            }
        });
        // number_to_dial from the launching intent, or an empty string when absent.
        dialNumber = intent.getStringExtra("number_to_dial");
        if (dialNumber == null) {
            dialNumber = "";
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Keeps the status item so static code such as updateMenuStatus can update it later.
        registerStatusItem = menu.findItem(R.id.register_status);
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // From API 11 the default implementation is used; below it, null tells the inflater to
        // create the view itself.
        if (Build.VERSION.SDK_INT >= 11) {
            return super.onCreateView(parent, name, context, attrs);
        } else {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the Tor receiver registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logReceiver);
        // The exit path may have unregistered it already.
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Each of the four permissions starts at 0, which equals PERMISSION_GRANTED, and is
            // overwritten by the returned results. Permissions not requested because they were
            // already granted thus count as granted; an interrupted request with empty arrays also
            // passes.
            case permissionRequestCode: {
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(android.Manifest.permission.READ_CONTACTS, 0);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
                perms.put(android.Manifest.permission.READ_PHONE_STATE, 0);
                perms.put(android.Manifest.permission.RECORD_AUDIO, 0);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // All four granted starts Tor and provisioning; any denial starts the
                // PermissionRequester chain and shows the refresh button for a retry.
                if (perms.get(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // All Permissions Granted
                    startSipService();
                } else {
                    // Permission Denied
                    permissionDialog = new PermissionRequester(
                            this, 2
                            , new FirstStepCallback());
                    // The chain starts with code 2 and, through the step callbacks, continues with
                    // codes 7, 1, 6 and 6, each step moving on whether the previous one was
                    // granted or denied, and ends at NoOpCallback.
                    permissionDialog.checkAndRequest();
                    refreshButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the username on each resume so the drawer label reflects credentials changed
        // while the activity was paused.
        username = prefs.getString("pref_key_username", "");
        setPhoneLabel(username);
    }

    /**
     * Final step of the permission chain; both outcomes end it.
     */
    private class NoOpCallback implements PermissionRequester.PermissionCallback {
        @Override
        public void onGranted() {
        }

        @Override
        public void onDenied() {
        }
    }

    /**
     * Fourth step: either outcome opens a last requester with code 6 and NoOpCallback.
     */
    private class FallbackCallback implements PermissionRequester.PermissionCallback {
        @Override
        public void onGranted() {
            permissionDialog = new PermissionRequester(MainActivity.this,
                    6, new NoOpCallback());
            permissionDialog.checkAndRequest();
        }

        @Override
        public void onDenied() {
            permissionDialog = new PermissionRequester(MainActivity.this,
                    6, new NoOpCallback());
            permissionDialog.checkAndRequest();
        }
    }

    /**
     * Third step: either outcome opens requester code 6 with FallbackCallback.
     */
    private class ThirdStepCallback implements PermissionRequester.PermissionCallback {
        @Override
        public void onGranted() {
            permissionDialog = new PermissionRequester(MainActivity.this,
                    6, new FallbackCallback());
            permissionDialog.checkAndRequest();
        }

        @Override
        public void onDenied() {
            permissionDialog = new PermissionRequester(MainActivity.this,
                    6, new FallbackCallback());
            permissionDialog.checkAndRequest();
        }
    }

    /**
     * Second step: either outcome opens requester code 1 with ThirdStepCallback.
     */
    private class SecondStepCallback implements PermissionRequester.PermissionCallback {
        @Override
        public void onGranted() {
            permissionDialog = new PermissionRequester(MainActivity.this,
                    1, new ThirdStepCallback());
            permissionDialog.checkAndRequest();
        }

        @Override
        public void onDenied() {
            permissionDialog = new PermissionRequester(MainActivity.this,
                    1, new ThirdStepCallback());
            permissionDialog.checkAndRequest();
        }
    }

    /**
     * First step after a denial: either outcome opens requester code 7 with SecondStepCallback.
     */
    private class FirstStepCallback implements PermissionRequester.PermissionCallback {
        @Override
        public void onGranted() {
            permissionDialog = new PermissionRequester(MainActivity.this,
                    7, new SecondStepCallback());
            permissionDialog.checkAndRequest();
        }

        @Override
        public void onDenied() {
            permissionDialog = new PermissionRequester(MainActivity.this,
                    7, new SecondStepCallback());
            permissionDialog.checkAndRequest();
        }
    }

    /**
     * Reacts to connectivity broadcasts. It persists the active network type, tears down the
     * signal tunnel when the type changes to a non-mobile one or mobile stays active under a VPN,
     * and updates the media socket's local IP when Wi-Fi or mobile reconnects after a disconnect.
     * lastConnState tracks one state shared by both types.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * One of NULL, CONNECTED or DISCONNECTED; only a DISCONNECTED to CONNECTED transition
         * triggers a media socket update, and the first broadcast just records the state.
         */
        String lastConnState = "NULL";

        /**
         * Returns the first non-loopback address of the wanted family across all interfaces,
         * uppercased, or an empty string if none is found or enumeration fails. IPv6 results lose
         * their zone suffix, so FE80::1%WLAN0 becomes FE80::1.
         */
        public String getLocalIpAddress(boolean isV4) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String sAddr = inetAddress.getHostAddress().toUpperCase();
                            boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                            if (isV4) {
                                if (isIPv4)
                                    return sAddr;
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                    return delim < 0 ? sAddr : sAddr.substring(0, delim);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } // for now eat exceptions
            return "";
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            LogDispatcher.instance.info("[NETWORK] : " + activeNetwork);
            // With no active network the type comparison is skipped, but the stored type is still
            // written below.
            if (activeNetwork != null) {
                LogDispatcher.instance.info("[NETWORK] : " + prevNetworkType + " -> " + activeNetwork.getTypeName());
                // The first broadcast with no stored type only records it; later ones compare with
                // it, ignoring case.
                if (prevNetworkType == null) {
                    prevNetworkType = activeNetwork.getTypeName();
                } else {
                    if (!prevNetworkType.equalsIgnoreCase(activeNetwork.getTypeName())) {
                        // Switching to any non-mobile type, such as MOBILE to WIFI, tears down the
                        // signal tunnel on a background thread, but only after provisioning and
                        // when either tunnel flag allows it.
                        if (!activeNetwork.getTypeName().equalsIgnoreCase("MOBILE")) {
                            final Thread destroyTunnel = new Thread() {
                                public void run() {
                                    try {
                                        SettingsTunnel.destroySignalTunnel();
                                    } catch (Exception e) {
                                        LogDispatcher.instance.info(Log.getStackTraceString(e));
                                    }
                                }
                            };
                            if (ProvisionParser.responseSeen && (tunnelAllowedB || tunnelAllowedA)) {
                                destroyTunnel.start();
                            }
                        }
                    } else {
                        final Thread destroyTunnel = new Thread() {
                            public void run() {
                                try {
                                    SettingsTunnel.destroySignalTunnel();
                                } catch (Exception e) {
                                    LogDispatcher.instance.info(Log.getStackTraceString(e));
                                }
                            }
                        };
                        // An unchanged type tears down the tunnel only when it is MOBILE and a VPN
                        // is active, under the same provisioning and flag conditions.
                        if (ProvisionParser.responseSeen && isVpnActive(context) && (tunnelAllowedB || tunnelAllowedA)
                                && activeNetwork.getTypeName().equalsIgnoreCase("MOBILE")) {
                            LogDispatcher.instance.info("[NETWORK] : About to destroy signal tunnel");
                            destroyTunnel.start();
                        }
                    }
                }
                // Updated after the comparison so the next broadcast compares against this one.
                prevNetworkType = activeNetwork.getTypeName();
            }
            // Written with commit on every broadcast, null included, so onCreate restores it after
            // a restart.
            prefsEditor = prefs.edit();
            prefsEditor.putString("prevNetworkType", prevNetworkType);
            prefsEditor.commit();
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            String networkName = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
            NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            LogDispatcher.instance.info("ng", "Network Changed" + noConnectivity);
            LogDispatcher.instance.info("ng", "Network Changed" + reason);
            LogDispatcher.instance.info("ng", "Network Changed" + isFailover);
            LogDispatcher.instance.info("ng", "Network Changed" + networkName);
            // A missing extra-info string becomes empty so the carrier checks below never see
            // null.
            if (networkName == null) {
                networkName = "";
            }
            if (currentNetworkInfo != null) {
                networkInfoText = currentNetworkInfo.toString();
                LogDispatcher.instance.info("ng", "Network Changed world" + networkInfoText);
                LogDispatcher.instance.info("ng", networkName + " Detected.");
                // The first check ignores case and wins, so a name matching it clears duNetwork
                // even if it also contains the two-letter text; the second accepts that text only
                // in all lower or all upper case, so a mixed-case spelling leaves the flag false.
                if (networkName.toLowerCase().contains("etisalat")) {
                    duNetwork = false;
                } else if (networkName.contains("du") || networkName.contains("DU")) {
                    duNetwork = true;
                } else {
                    duNetwork = false;
                }
            }
            if (currentNetworkInfo != null) {
                // Wi-Fi and mobile follow the same pattern; other network types are ignored after
                // the carrier check.
                if (currentNetworkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                    // A connection after the network-required dialog clears its flag and posts
                    // message 31 so provisioning starts; this runs before the state check, so it
                    // also happens on the first broadcast.
                    if (currentNetworkInfo.isConnected() && CallUtils.networkDialogShown) {
                        CallUtils.networkDialogShown = false;
                        Message.obtain(mainHandler, 31).sendToTarget();
                    }
                    if (currentNetworkInfo.isConnected()) {
                        if (lastConnState.equals("NULL")) {
                            lastConnState = "CONNECTED";
                            return;
                        } else if (lastConnState.equals("CONNECTED")) {
                            return;
                        } else if (lastConnState.equals("DISCONNECTED")) {
                            // Wi-Fi reconnect: WifiManager gives the address as an int with the
                            // first octet in the lowest byte, so the shifts print the bytes from
                            // low to high; the dotted string and its length go to
                            // SettingsTunnel.updateMediaSocket.
                            lastConnState = "CONNECTED";
                            WifiManager wm = (WifiManager) MainActivity.this.getApplicationContext().getSystemService(WIFI_SERVICE);
                            WifiInfo connectionInfo = wm.getConnectionInfo();
                            int ipAddress = connectionInfo.getIpAddress();
                            String ip = String.format(Locale.US, "%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
                            LogDispatcher.instance.info("ng", "IP=" + ip);
                            SettingsTunnel.updateMediaSocket(ip, ip.length());
                            return;
                        }
                    } else {
                        if (lastConnState.equals("NULL")) {
                            lastConnState = "DISCONNECTED";
                            return;
                        } else if (lastConnState.equals("CONNECTED")) {
                            lastConnState = "DISCONNECTED";
                            return;
                        } else if (lastConnState.equals("DISCONNECTED")) {
                            return;
                        }
                    }
                } else if (currentNetworkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                    if (currentNetworkInfo.isConnected() && CallUtils.networkDialogShown) {
                        CallUtils.networkDialogShown = false;
                        Message.obtain(mainHandler, 31).sendToTarget();
                    }
                    if (currentNetworkInfo.isConnected()) {
                        if (lastConnState.equals("NULL")) {
                            lastConnState = "CONNECTED";
                            return;
                        } else if (lastConnState.equals("CONNECTED")) {
                            return;
                        } else if (lastConnState.equals("DISCONNECTED")) {
                            lastConnState = "CONNECTED";
                            // Mobile reconnect: the first non-loopback IPv4 address found across
                            // all interfaces is used as the media address.
                            String ifcIp = this.getLocalIpAddress(true);
                            LogDispatcher.instance.info("ng", "IP Mobile =" + ifcIp);
                            // The update is skipped when a VPN is up and tunnelAllowedB is set, or
                            // before provisioning; lastConnState has already moved to CONNECTED
                            // either way.
                            if ((isVpnActive(context) && tunnelAllowedB) || !ProvisionParser.responseSeen) {
                                return;
                            }
                            SettingsTunnel.updateMediaSocket(ifcIp, ifcIp.length());
                            return;
                        }
                    } else {
                        if (lastConnState.equals("NULL")) {
                            lastConnState = "DISCONNECTED";
                            return;
                        } else if (lastConnState.equals("CONNECTED")) {
                            lastConnState = "DISCONNECTED";
                            return;
                        } else if (lastConnState.equals("DISCONNECTED")) {
                            return;
                        }
                    }
                }
            }
        }
    }
}
