/*
 * Reads an inscription reply into credit, a key string, a recharge count, six rate values and a
 * server URL, then writes all but the count into SharedPreferences. Every key is optional: an
 * absent key gives 0 for numbers and null for strings. A present key of the wrong type still
 * throws JSONException. The count is only returned through its getter.
 */
package com.example.thekiller.multicuba.ServerResponse;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class InscriptionResponse {

    private float credit;
    private String encryptionKey;
    private int countRecharge;

    private float rate10;
    private float rate15;
    private float rate20;
    private float rate30;
    private float rate40;
    private float rate50;

    private String urlServer;

    public InscriptionResponse(JSONObject response) throws JSONException {
        credit = response.has("credit") ? (float) response.getDouble("credit") : 0f;
        encryptionKey = response.has("text") ? response.getString("text") : null;
        countRecharge = response.has("count_recharge") ? response.getInt("count_recharge") : 0;
        rate10 = response.has("rate_10") ? (float) response.getDouble("rate_10") : 0f;
        rate15 = response.has("rate_15") ? (float) response.getDouble("rate_15") : 0f;
        rate20 = response.has("rate_20") ? (float) response.getDouble("rate_20") : 0f;
        rate30 = response.has("rate_30") ? (float) response.getDouble("rate_30") : 0f;
        rate40 = response.has("rate_40") ? (float) response.getDouble("rate_40") : 0f;
        rate50 = response.has("rate_50") ? (float) response.getDouble("rate_50") : 0f;
        urlServer = response.has("url_server") ? response.getString("url_server") : null;
    }

    public void save(SharedPreferences.Editor editor){
        editor.putFloat("credit", credit);
        // A null passed to putString removes that preference, so a reply without "text" or
        // "url_server" clears the stored value.
        editor.putString("encryption_key", encryptionKey);
        editor.putFloat("rate_10", rate10);
        editor.putFloat("rate_15", rate15);
        editor.putFloat("rate_20", rate20);
        editor.putFloat("rate_30", rate30);
        editor.putFloat("rate_40", rate40);
        editor.putFloat("rate_50", rate50);
        editor.putString("url_server", urlServer);
        // apply makes the values visible in memory at once but writes them to disk asynchronously.
        editor.apply();
    }

    public int getCountRecharge() {
        return countRecharge;
    }
}
