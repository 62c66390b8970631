/*
 * Static helpers for the SIP calling flow: a timestamp in the pattern CallLogFragment parses
 * date_time with, a network check with a settings dialog, and placing an outgoing call.
 * showPendingCall asks PermissionRequester for permission; once it is granted, PendingCallAction
 * shows a transparent dialog, waits half a second on a worker thread, then places the call on the
 * UI thread. placeCall builds a SIP URI from MainActivity's server address and port, dials
 * audio-only on the shared account, and stores the call in MainActivity.activeCall before opening
 * CallActivity. callInProgress and networkDialogShown are process-wide static flags.
 */
package com.app.call_for_user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;

import app.logging.LogDispatcher;

public class CallUtils {

	
	public static boolean  callInProgress = false;
	
	public static boolean networkDialogShown = false;
	
	public static String getCurrentTimestamp(){
		
		String pattern = "yyyy-MM-dd HH:mm:ss";
    	
    	// Formats the current time with the default locale.
    	SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
    	Date now = new Date();
    	String dateToCall = format.format(now);
    	return dateToCall;
	}
	
	/**
	 * Only acts when the context is MainActivity, which keeps the requester in its
	 * permissionDialog field; any other context, or any exception, silently does nothing.
	 */
	public static void showPendingCall(final String number,Context context){

		try{
			if(context instanceof MainActivity){
				MainActivity activity = (MainActivity)context;
				activity.permissionDialog = new PermissionRequester(activity, 7, new PendingCallAction(context,number));   
				activity.permissionDialog.checkAndRequest();
			}
		}catch (Exception e) {
			
		}
		

		
	}
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // False when there is no active network or it is not connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	public static void showNetworkRequiredDialog(final Context context){
		if(!isNetworkAvailable(context)){
			// Set each time the dialog is shown; Settings opens the wireless settings screen and
			// Work Offline just dismisses it.
			networkDialogShown = true;
			final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						context.startActivity(i);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						dialog.dismiss();
						break;
					}
				}
			};

			   new AlertDialog.Builder(context).setMessage("You need a network connection to use this application. Please turn on mobile network or Wi-Fi in Settings.").setPositiveButton("Settings", dialogClickListener)
			   .setNeutralButton("Work Offline",dialogClickListener)
			   .setTitle(context.getResources().getString(R.string.app_name)).setIcon(R.drawable.ic_launcher).show();
			   
		}
	}
	
	
	
	private static void placeCall(Context context, String number){
		LogDispatcher.instance.info("Cdfbgdsffffffffffffffffff");
		// Returns without dialing if registration failed or no SIP account exists. With number 100
		// and port 5060, the URI is sip:100@ followed by the address, a colon and 5060.
		if (MainActivity.registrationFailed)  
			return;
			
				String sip_uri = "sip:" + number + "@" + MainActivity.bssAddress + ":" + MainActivity.bssPort;
				
				if (MainActivity.sipAccount == null)  
					return;
				
				SipCall call  = new SipCall(MainActivity.sipAccount, -1);
				CallOpParam prm = new CallOpParam();  
				CallSetting opt = prm.getOpt();
				// One audio stream and no video for the outgoing call.
				opt.setAudioCount(1);
				opt.setVideoCount(0);

				try{
					// callInProgress is set only if makeCall succeeds; on failure the call object
					// is deleted and no activity starts.
					call.makeCall(sip_uri, prm);
					callInProgress = true;

				}catch(Exception e){
					call.delete();
					return;
				}
			
				// Stored in MainActivity before CallActivity is started for this number.
				MainActivity.activeCall = call;
				
				Intent intent = new Intent(context,CallActivity.class);
				intent.putExtra("number", number);
				context.startActivity(intent);
	}
	
	
	private static class PendingCallAction implements PermissionRequester.PermissionCallback{

		private String number;
		private Context context;
		
		public PendingCallAction(Context context,String number) {
			this.context = context;
			this.number = number;
		}
		
		@Override
		public void onGranted() {

			// The transparent dialog stays up during the half-second delay and is dismissed after
			// placeCall returns.
			final Dialog dialog = new Dialog(context);			
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));	
			LogDispatcher.instance.info("showing dialog");
			dialog.show();
			
			  new Thread(new Runnable() {
				    @Override
				    public void run() {
				        try {
				            // The delay runs on a worker thread so the UI thread stays free; the
				            // cast below needs an Activity context, which showPendingCall only
				            // supplies as MainActivity.
				            Thread.sleep(500);
				        } catch (Exception e) {
				        }
				        ((Activity) context).runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
								CallUtils.placeCall(context, number);
								LogDispatcher.instance.info("dismissing dialog");
								dialog.dismiss();
				            }
				        });            
				    }
				}).start();
		
		}

		@Override
		public void onDenied() {
			
		} 
	}
}
