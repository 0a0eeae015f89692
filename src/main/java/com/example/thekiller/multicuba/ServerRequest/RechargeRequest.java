/*
 * Batches one user's recharges into a single "recharge" request, with each recharge becoming an
 * object in the "recharges" array. Recharges whose state is to be updated can go along in an
 * optional "need_update" array. The two-argument constructor starts with an empty update list, so
 * that array is omitted; the three-argument one uses the caller's list as given. onServerResponse
 * does nothing.
 */
package com.example.thekiller.multicuba.ServerRequest;

import com.example.thekiller.multicuba.Entity.Recharge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeRequest implements ServerRequest {
    private String username;
    private List<Recharge> recharges;
    /**
     * Non-null after the short constructor. The long constructor stores whatever it is passed, and
     * a null list would fail at isEmpty in getJsonString.
     */
    private List<Recharge> rechargesToUpdated;

    public RechargeRequest(String username, List<Recharge> recharges) {
        this.username = username;
        this.recharges = recharges;
        this.rechargesToUpdated = new ArrayList<>();
    }

    public RechargeRequest(String username, List<Recharge> recharges, List<Recharge> rechargesToUpdated) {
        this.username = username;
        this.recharges = recharges;
        this.rechargesToUpdated = rechargesToUpdated;
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user", username);

        // An empty recharges list still yields "recharges":[] rather than dropping the key.
        JSONArray jsonArray = new JSONArray();
        JSONObject rechargeObject;
        for (Recharge r : recharges) {
            rechargeObject = new JSONObject();
            // The amount comes from getMount and the client name from getName; the JSON keys
            // differ from the getter names.
            rechargeObject.put("amount", r.getMount());
            rechargeObject.put("client", r.getName());
            rechargeObject.put("id", r.getId());
            rechargeObject.put("number", r.getNumber());
            jsonArray.put(rechargeObject);
        }
        jsonObject.put("recharges", jsonArray);

        // With nothing to update, the body stays {"user":..., "recharges":[...]}; two entries
        // instead add "need_update" holding two {id, state} objects in list order.
        if (!rechargesToUpdated.isEmpty()) {
            JSONArray array = new JSONArray();
            JSONObject object;
            for (Recharge recharge : rechargesToUpdated) {
                object = new JSONObject();
                object.put("id", recharge.getId());
                object.put("state", recharge.getStatus());
                array.put(object);
            }
            jsonObject.put("need_update", array);
        }
        return jsonObject.toString();
    }

    @Override
    public String getSubject(String imei) {
        return getSubject() + ":" + imei;
    }

    @Override
    public String getSubject() {
        return "recharge";
    }

    @Override
    public void onServerResponse() {}
}
