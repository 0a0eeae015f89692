/*
 * Parses a server reply holding one "recharge" object into a Recharge with its id, state and
 * "mensaje" text, then passes it to the repository. The constructor must run first. save puts the
 * single recharge in a one-element list so it can reuse the repository's batch update.
 */
package com.example.thekiller.multicuba.ServerResponse;

import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.Repository.RechargeRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelRechargeResponse {

    private Recharge recharge;

    public CancelRechargeResponse(JSONObject response) throws JSONException {
        // If any of these keys is missing or has the wrong type, the getters throw JSONException,
        // so a partial reply fails construction.
        JSONObject object = response.getJSONObject("recharge");

        recharge = new Recharge();
        recharge.setId(object.getInt("id"));
        recharge.setStatus(object.getString("state"));
        recharge.setMessage(object.getString("mensaje"));
    }

    public void save(RechargeRepository rechargeRepository) throws SQLException {
        List<Recharge> rechargeList = new ArrayList<>();
        rechargeList.add(recharge);

        rechargeRepository.updateRechargesFromServer(rechargeList);
    }

    public Recharge getRecharge() {
        return recharge;
    }
}
