/*
 * Builds the JSON body and subject for activating or deactivating a user identified by email. The
 * subject gets the imei appended, and onServerResponse does nothing.
 */
package com.example.thekiller.multicuba.ServerRequest;

import com.example.thekiller.multicuba.Entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateUserRequest implements ServerRequest {
    private User user;
    private int action;

    public ActivateUserRequest(User user, int action) {
        this.user = user;
        this.action = action;
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user", user.getEmail());
        // Only action 0 gives "activate"; every other value, e.g. 2, gives "deactivate", so
        // activation needs exactly 0.
        jsonObject.put("action", action == 0 ? "activate" : "deactivate");
        return jsonObject.toString();
    }

    @Override
    public String getSubject(String imei) {
        // Joins subject and imei with a colon, e.g. imei "x" gives "activate_u:x".
        return getSubject() + ":" + imei;
    }

    @Override
    public void onServerResponse() {}

    /**
     * Returns the raw int as given, not the "activate"/"deactivate" text put in the body.
     */
    public int getAction() {
        return action;
    }

    @Override
    public String getSubject() {
        return "activate_u";
    }
}
