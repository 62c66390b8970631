package com.app.d_for_u.mtu.topup;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * A top-up: who pays, the number to recharge, the amount deducted in USD and the local amount the
 * number receives, with the operator and country from the lookup.
 */
public class RechargeRequest {
    @SerializedName("username")
    private String username;
    @SerializedName("number")
    private String number;
    @SerializedName("key")
    private String key;
    @SerializedName("deduct")
    private String deduct;
    @SerializedName("local")
    private String local;
    @SerializedName("operator")
    private String operator;
    @SerializedName("country")
    private String country;

    /**
     * Every value is kept as a string, exactly as it will be sent.
     */
    public RechargeRequest(String username, String number, String key, String deduct, String local, String operator, String country) {
        this.username = username;
        this.number = number;
        this.key = key;
        this.deduct = deduct;
        this.local = local;
        this.operator = operator;
        this.country = country;
    }

    Map<String, String> toMap() {
        Gson gson = new Gson();
        // Round-trips through JSON, so the map's keys are the serialized names ("username",
        // "number" and so on); Gson leaves out null fields by default, so a null argument gives no
        // key.
        return gson.fromJson(gson.toJson(this), new HashMap<String, String>().getClass());
    }
}
