/*
 * Gson reads the operator lookup reply into this class. It holds a status, a total, a list of rate
 * rows, and the country, operator, destination currency and logo for the number. Fields missing
 * from the JSON stay null, so callers must check each one before use.
 */
package com.app.d_for_u.mtu.topup;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OperatorResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("total")
    private Integer total;

    /**
     * Stays null when the reply has no rates entry, so check it before iterating.
     */
    @SerializedName("rates")
    private List<RateModel> rates = null;

    @SerializedName("country")
    private String country;

    @SerializedName("operator")
    private String operator;

    @SerializedName("dest_currency")
    private String destCurrency;

    @SerializedName("operator_logo")
    private String operatorLogo;

    /**
     * Has no getter and is read only by toString, so callers see the server's message only through
     * logging or debugging output.
     */
    @SerializedName("message")
    private String message;

    public String getStatus() {
        return status;
    }

    /**
     * Uses Integer rather than int, so a missing total reads as null and not as zero.
     */
    public Integer getTotal() {
        return total;
    }

    public List<RateModel> getRates() {
        return rates;
    }

    public String getCountry() {
        return country;
    }

    public String getOperator() {
        return operator;
    }

    public String getDestCurrency() {
        return destCurrency;
    }

    public String getOperatorLogo() {
        return operatorLogo;
    }

    @Override
    public String toString() {
        return "OperatorResponseModel{" +
                "status='" + status + '\'' +
                ", total=" + total +
                ", rates=" + rates +
                ", country='" + country + '\'' +
                ", operator='" + operator + '\'' +
                ", destCurrency='" + destCurrency + '\'' +
                ", operatorLogo='" + operatorLogo + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
