/*
 * Carries a phone number and a key, and turns them into form parameters for the operator lookup
 * POST in TopupService.
 */
package com.app.d_for_u.mtu.topup;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class NumberRequest {
    @SerializedName("number")
    private String number;
    @SerializedName("key")
    private String key;

    public NumberRequest(String number, String key) {
        this.number = number;
        this.key = key;
    }

    Map<String, String> toMap() {
        Gson gson = new Gson();
        String jsonString = gson.toJson(this);
        // The round trip through JSON makes the map keys follow the SerializedName values, number
        // and key; Gson leaves out null fields, so a null field gets no entry.
        Map<String, String> map = gson.fromJson(jsonString, new HashMap<String, String>().getClass());

        // Only the parameter names are logged; the values include the key.
        Log.d("converted map=", map.keySet().toString());
        return map;
    }
}
