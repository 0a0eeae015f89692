/*
 * Parses an update reply carrying credit, six rates, an optional server URL and an optional list
 * of recharge status changes. save stores them in two places: the numbers in SharedPreferences and
 * the recharges through the repository. An absent numeric key becomes 0, so save overwrites the
 * stored credit or rate with 0 when the server omits it.
 */
package com.example.thekiller.multicuba.ServerResponse;

import android.content.SharedPreferences;

import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.Repository.RechargeRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateResponse {

    private float credit;

    private float rate10;
    private float rate15;
    private float rate20;
    private float rate30;
    private float rate40;
    private float rate50;

    private String urlServer;

    private List<Recharge> recharges;

    public UpdateResponse(JSONObject response) throws JSONException {
        credit = response.has("credit") ? (float) response.getDouble("credit") : 0f;
        rate10 = response.has("rate_10") ? (float) response.getDouble("rate_10") : 0f;
        rate15 = response.has("rate_15") ? (float) response.getDouble("rate_15") : 0f;
        rate20 = response.has("rate_20") ? (float) response.getDouble("rate_20") : 0f;
        rate30 = response.has("rate_30") ? (float) response.getDouble("rate_30") : 0f;
        rate40 = response.has("rate_40") ? (float) response.getDouble("rate_40") : 0f;
        rate50 = response.has("rate_50") ? (float) response.getDouble("rate_50") : 0f;
        urlServer = response.has("url_server") ? response.getString("url_server") : null;

        // recharges stays null unless this key is present, and an empty array gives an empty list.
        // save forwards whichever of these it holds.
        if(response.has("recharges")){
            recharges = new ArrayList<>();
            Recharge recharge;
            JSONArray array = response.getJSONArray("recharges");
            JSONObject object;

            for (int i = 0; i < array.length(); i++) {
                object = array.getJSONObject(i);
                recharge = new Recharge();
                recharge.setId(object.getInt("id"));
                recharge.setStatus(object.getString("state"));
                recharge.setMessage(object.getString("mensaje"));
                recharges.add(recharge);
            }
        }
    }

    /**
     * Values only go into the editor and nothing applies or commits it here, so the caller must do
     * that for the preferences to persist.
     */
    public void save(SharedPreferences.Editor editor, RechargeRepository rechargeRepository) throws SQLException {
        editor.putFloat("credit", credit);
        editor.putFloat("rate_10", rate10);
        editor.putFloat("rate_15", rate15);
        editor.putFloat("rate_20", rate20);
        editor.putFloat("rate_30", rate30);
        editor.putFloat("rate_40", rate40);
        editor.putFloat("rate_50", rate50);
        // Unlike the credit and rates, a missing URL leaves the stored one untouched instead of
        // overwriting it.
        if(urlServer != null)
            editor.putString("url_server", urlServer);

        rechargeRepository.updateRechargesFromServer(recharges);
    }

}
