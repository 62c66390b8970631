/*
 * Builds the body of a login request as a JSON object with two string fields; on a JSON error the
 * trace is printed and the object is returned as far as it was filled.
 */
package com.app.dialforyou.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginJsonBuilder
{
    private static String apiUrl 			= CommonUtils.getApiUrl();
    private static String apiVersion	  	= "1.0";
    
    
    public static JSONObject buildLoginJson(String appVersion,String deviceDescription)
    {
        CommonUtils.logMessage("prepare_json", "prepareloginCreateUser("+appVersion+"   )");
        JSONObject object = new JSONObject();
        try
        {
            // appVersion goes under "tnumber" and deviceDescription under "versionId".
            object.put("tnumber", appVersion);
            object.put("versionId", deviceDescription);
            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return object;
    }
}
