/*
 * Gson reads the top-up reply into this class, with a status and a message. Only status has a
 * getter; toString shows both.
 */
package com.app.d_for_u.mtu.topup;

import com.google.gson.annotations.SerializedName;

public class TopupResponse {

    @SerializedName("status")
    private String status;
    @SerializedName("message")
    private String message;

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "MTUResponseModel{" +
                "status='" + status + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
