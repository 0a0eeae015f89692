/*
 * Sends a cancel for one recharge, identified by its id and number, under "cancel_r" plus the
 * imei. position is stored only to be read back through getPosition and never enters the body.
 * onServerResponse does nothing.
 */
package com.example.thekiller.multicuba.ServerRequest;

import com.example.thekiller.multicuba.Entity.Recharge;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelRechargeRequest implements ServerRequest {
    private Recharge recharge;
    private int position;

    public CancelRechargeRequest(Recharge recharge, int position) {
        this.recharge = recharge;
        this.position = position;
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The recharge must be non-null here; these two fields are all the body carries.
        jsonObject.put("recharge_id", recharge.getId());
        jsonObject.put("number", recharge.getNumber());
        return jsonObject.toString();
    }

    @Override
    public String getSubject(String imei) {
        return getSubject() + ":" + imei;
    }

    @Override
    public void onServerResponse() {}

    public int getPosition() {
        return position;
    }

    @Override
    public String getSubject() {
        return "cancel_r";
    }
}
