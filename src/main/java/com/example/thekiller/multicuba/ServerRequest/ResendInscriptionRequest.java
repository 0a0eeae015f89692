/*
 * Holds a user and sends just that user's email under the subject "re_inscript", with the imei
 * joined on by a colon. onServerResponse does nothing.
 */
package com.example.thekiller.multicuba.ServerRequest;

import com.example.thekiller.multicuba.Entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendInscriptionRequest implements ServerRequest {
    private User user;

    public ResendInscriptionRequest(User user) {
        this.user = user;
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The inscription code is not included, unlike in the restart and update-code requests.
        jsonObject.put("user", user.getEmail());
        return jsonObject.toString();
    }

    @Override
    public String getSubject(String imei) {
        return getSubject() + ":" + imei;
    }

    @Override
    public String getSubject() {
        return "re_inscript";
    }

    @Override
    public void onServerResponse() {}
}
