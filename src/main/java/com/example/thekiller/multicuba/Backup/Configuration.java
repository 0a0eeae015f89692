/*
 * Holds three backup settings and converts them to and from a JSONObject under the keys
 * minCreditTree, defaultMount and defaultPaid. The JSON constructor and toJSON use the same keys,
 * so an object written by toJSON reads back with equal values.
 */
package com.example.thekiller.multicuba.Backup;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {
    private String minCreditTree;
    private String defaultMount;
    private boolean defaultPaid;

    public Configuration(String minCreditTree, String defaultMount, boolean defaultPaid) {
        this.minCreditTree = minCreditTree;
        this.defaultMount = defaultMount;
        this.defaultPaid = defaultPaid;
    }

    /**
     * getString and getBoolean throw JSONException when a key is missing, so all three keys must
     * be present.
     */
    public Configuration(JSONObject jsonConfiguration) throws JSONException {
        this.minCreditTree = jsonConfiguration.getString("minCreditTree");
        this.defaultMount = jsonConfiguration.getString("defaultMount");
        this.defaultPaid = jsonConfiguration.getBoolean("defaultPaid");
    }

    JSONObject toJSON() throws JSONException {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("minCreditTree",this.minCreditTree);
        jsonObject.put("defaultMount",this.defaultMount);
        jsonObject.put("defaultPaid",this.defaultPaid);
        return jsonObject;
    }
}
