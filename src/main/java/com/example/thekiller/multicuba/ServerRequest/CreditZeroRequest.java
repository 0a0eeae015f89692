/*
 * Sends only a user's email under the subject "credit_0", with the imei appended by
 * getSubject(String). The response hook is empty, so nothing is closed on response.
 */
package com.example.thekiller.multicuba.ServerRequest;

import com.example.thekiller.multicuba.Entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditZeroRequest implements ServerRequest {
    private User user;

    public CreditZeroRequest(User user) {
        this.user = user;
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The user must be non-null when the body is built.
        jsonObject.put("user", user.getEmail());
        return jsonObject.toString();
    }

    @Override
    public String getSubject(String imei) {
        return getSubject() + ":" + imei;
    }

    @Override
    public String getSubject() {
        return "credit_0";
    }

    @Override
    public void onServerResponse() {}
}
