/*
 * Builds one search result from a JSON object, reading every field up front. A missing key throws
 * JSONException, and a date not matching "yyyy-MM-dd HH:mm:ss" throws ParseException, so a
 * half-filled item is never returned. There are no setters, so fields stay as parsed.
 */
package com.example.thekiller.multicuba.Adapter.Main;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultItem implements Serializable {
    private String name, phone, seller, state, message;
    private Date solicitedDate, processedDate;
    private int mount;

    public SearchResultItem(JSONObject obj) throws JSONException, ParseException {
        // HH is the 24-hour clock, so "14:30:00" parses as 2:30 PM; parsing uses the device's
        // default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        name = obj.getString("name");
        phone = obj.getString("phone");
        seller = obj.getString("seller");
        solicitedDate = dateFormat.parse(obj.getString("solicited_date"));
        processedDate = dateFormat.parse(obj.getString("processed_date"));
        mount = obj.getInt("mount");
        state = obj.getString("state");
        // The message is read from the key "mensaje", unlike the English names of the other keys.
        message = obj.getString("mensaje");

    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Package-private getters like this one are read by SearchResultAdapter in the same package.
     */
    Date getSolicitedDate() {
        return solicitedDate;
    }

    Date getProcessedDate() {
        return processedDate;
    }

    public int getMount() {
        return mount;
    }

    String getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    String getSeller() {
        return seller;
    }
}
