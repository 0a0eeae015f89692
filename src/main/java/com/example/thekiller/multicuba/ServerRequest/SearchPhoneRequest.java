/*
 * Sends a phone number and a day to search on under "search_f" plus the imei, with the day as a
 * yyyy-MM-dd string. onServerResponse dismisses the SearchPhoneFragment passed in, and getPhone
 * returns the number as given.
 */
package com.example.thekiller.multicuba.ServerRequest;

import com.example.thekiller.multicuba.Fragment.Main.SearchPhoneFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPhoneRequest implements ServerRequest {
    private Date date;
    private String phone;
    private SearchPhoneFragment phoneFragment;

    public SearchPhoneRequest(Date date, String phone, SearchPhoneFragment phoneFragment) {
        this.date = date;
        this.phone = phone;
        this.phoneFragment = phoneFragment;
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // A fresh formatter is built on each call, using Locale.ENGLISH so the digits stay ASCII.
        // The date, which must be non-null, is cut to its day in the default time zone.
        jsonObject.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date));
        jsonObject.put("phone", phone);
        return jsonObject.toString();
    }

    @Override
    public String getSubject(String imei) {
        return getSubject() + ":" + imei;
    }

    @Override
    public void onServerResponse() {
       phoneFragment.dismiss();
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public String getSubject() {
        return "search_f";
    }
}
