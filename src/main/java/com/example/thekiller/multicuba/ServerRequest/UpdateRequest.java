/*
 * Sends each recharge's id and state under the subject "update" plus the imei. Unlike the other
 * requests, the body is a bare JSON array rather than an object, with one {id, state} entry per
 * recharge. onServerResponse does nothing.
 */
package com.example.thekiller.multicuba.ServerRequest;

import com.example.thekiller.multicuba.Entity.Recharge;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRequest implements ServerRequest {
    private List<Recharge> recharges;

    public UpdateRequest(List<Recharge> updatedRecharges) {
        this.recharges = updatedRecharges;
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        for (Recharge r : recharges) {
            jsonObject = new JSONObject();
            jsonObject.put("id", r.getId());
            jsonObject.put("state", r.getStatus());
            jsonArray.put(jsonObject);
        }
        // An empty list gives "[]"; two recharges give a two-element array in list order.
        return jsonArray.toString();
    }

    @Override
    public String getSubject(String imei) {
        return getSubject() + ":" + imei;
    }

    @Override
    public String getSubject() {
        return "update";
    }

    @Override
    public void onServerResponse() {}
}
