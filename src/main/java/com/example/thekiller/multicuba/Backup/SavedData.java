/*
 * Bundles the recharge list with the backup Configuration and converts the pair to and from one
 * JSON object holding a "configuration" object and a "recharges" array. BackupUtil.load builds
 * instances through the package-private JSON constructor, and toJSON produces the same shape for a
 * caller to store.
 */
package com.example.thekiller.multicuba.Backup;

import com.example.thekiller.multicuba.Entity.Recharge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedData {
    private List<Recharge> recharges;
    private Configuration configuration;

    public SavedData(List<Recharge> recharges, Configuration configuration) {
        this.recharges = recharges;
        this.configuration = configuration;
    }

    /**
     * Recharges are rebuilt in array order, so list order survives a round trip; a missing key
     * anywhere throws JSONException.
     */
    SavedData(JSONObject jsonObject) throws JSONException {
        this.configuration=new Configuration(jsonObject.getJSONObject("configuration"));
        this.recharges=new ArrayList<>();
        JSONArray jsonArray=jsonObject.getJSONArray("recharges");
        for (int i = 0; i < jsonArray.length(); i++) {
            this.recharges.add(new Recharge(jsonArray.getJSONObject(i)));
        }
    }

    /**
     * Returns the held list itself, so changes made by a caller alter this object.
     */
    public List<Recharge> getRecharges() {
        return recharges;
    }

    public void setRecharges(List<Recharge> recharges) {
        this.recharges = recharges;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Both fields must be non-null here; an empty list gives an empty "recharges" array.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject=new JSONObject();
        JSONObject jsonConfiguration=configuration.toJSON();
        jsonObject.put("configuration",jsonConfiguration);
        JSONArray jsonArray=new JSONArray();
        for (Recharge recharge : recharges) {
            jsonArray.put(recharge.toJSON());
        }
        jsonObject.put("recharges",jsonArray);
        return jsonObject;
    }

}
