/*
 * Posts a JSON object to a URL on a background thread and hands the response body back on the main
 * thread. execute checks connectivity and starts a task on the thread pool executor. onPreExecute
 * shows the optional progress dialog and doInBackground calls postJson. onPostExecute then
 * dismisses the dialog and calls the callback with a failure flag and the body. postJson can also
 * be called directly and blocks until the whole response is read.
 */
package com.app.dialforyou.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class HttpPostTask extends AsyncTask<String, Integer, String>
{
	public interface ResultCallback 
		{
			/**
			 * failed is true when doInBackground caught an exception, and result is then null.
			 */
			void onResult(boolean failed,String result);
		} 
	Context context;
    JSONObject payload;
    ProgressDialog progressDialog;
    ResultCallback callback;
    /**
     * Set by doInBackground on the worker thread and read in onPostExecute; onPreExecute resets it
     * before each run.
     */
    boolean failed = false;

    private HttpPostTask(Context context, ResultCallback callback, ProgressDialog progressDialog,
                         JSONObject payload)
    {
        this.context = context;
        this.callback = callback;
        this.progressDialog=progressDialog;
        this.payload = payload;
    }

    /**
     * Non-cancelable, so the user cannot dismiss it while the request runs; the task shows and
     * dismisses it itself.
     */
    public static ProgressDialog createProgressDialog(Context context)
    {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(false);
        return progressDialog;
       
    }

    public static String postJson(Context context, String apiUrl,
	           JSONObject payload) throws IOException
	 {
	       URL url = new URL(apiUrl);

	       HttpURLConnection conn = (HttpURLConnection) url.openConnection();

	       // Both connecting and reading wait up to 60 seconds.
	       conn.setReadTimeout(60000);
	       conn.setConnectTimeout(60000);

	       String dataToSend = payload.toString();
	       
	       byte [] dataToSend_byte = new byte[0];
           if (Build.VERSION.SDK_INT >= 19)
               dataToSend_byte = dataToSend.getBytes(StandardCharsets.UTF_8);
	       int postDataLength = dataToSend_byte.length;
	       conn.setInstanceFollowRedirects(false);
	       conn.setRequestMethod("POST");
	       conn.setRequestProperty("Content-Type", "application/json");
	       conn.setDoOutput(true);
	       conn.setRequestProperty("charset", "utf-8");
	       conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
	       conn.setUseCaches(false);
	       DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
	       wr.write(dataToSend_byte);
	       wr.flush();
	       wr.close();
	       conn.connect();
	       // getInputStream throws for error status codes, so those reach the caller as an
	       // IOException rather than as a body.
	       InputStream in = conn.getInputStream();
	       if (in != null)
	       {
	           try
	           {
	           BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
	           StringBuilder result = new StringBuilder();
	           String line = "";

	           // Lines are joined without their line breaks.
	           while ((line = bufferedReader.readLine()) != null)
	               result = new StringBuilder(result.toString() + line);

	           return result.toString();
	           } finally
	           {
	               // Closes the stream and the connection whether reading finished or failed.
	               in.close();
	               conn.disconnect();
	           }
	       }

	       return null;
	   }

    
    public static void execute(Context context, ResultCallback callback,ProgressDialog progressDialog,
                                                       JSONObject payload,final String apiUrl)
    {
        // Without a network no task starts and the callback is never called; the alert appears
        // only when a progress dialog was passed.
        if(CommonUtils.isNetworkAvailable(context))
        {
        	CommonUtils.logMessage("HTTPPostTask", "url :"+apiUrl);
            new HttpPostTask(context,callback,progressDialog,payload).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                                                                       apiUrl);
           
        }else
        {
            if(progressDialog != null)
            {
                CommonUtils.showInfoDialog(context, "Alert", "Internet not Available.");
                
            }
        }
        
    }

    @Override
    protected String doInBackground(String... urls) 
    {
    	CommonUtils.logMessage("HTTPPostTask", "doInBackground");
        try
        {
            CommonUtils.logMessage("HTTPPostTask", urls[0]);
        	CommonUtils.logMessage("HTTPPostTask", "Data to send  : "+payload);
        	return postJson(context, urls[0], payload);
           
        }catch(Exception e)
        {
            CommonUtils.logError("HTTPPostTask", e);
            failed = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        CommonUtils.logMessage("HTTPPostTask", "onPostExecute:"+result);
        if (progressDialog!=null) 
        {
        	CommonUtils.logMessage("HTTPPostTask", "cancel progress dialog");
        	progressDialog.dismiss();
        }
        // The callback must be non-null; it runs on the main thread after the dialog is dismissed.
        callback.onResult(failed, result);
    }

    @Override
    protected void onPreExecute()
    {
        CommonUtils.logMessage("HTTPPostTask", "onPreExecute");
        failed = false;
        if (progressDialog!=null)
        {
        	CommonUtils.logMessage("HTTPPostTask", "showing progress dialog");
        	progressDialog.show();
        }
        super.onPreExecute();
        CommonUtils.logMessage("HTTPPostTask", "after PreExecute super");
    }

 }
