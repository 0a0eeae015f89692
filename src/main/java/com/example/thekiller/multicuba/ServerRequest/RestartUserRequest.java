/*
 * Sends a user's email together with their inscription code under "restart_u" plus the imei.
 * onServerResponse dismisses the dialog supplied at construction. The body has the same shape as
 * the update-code request, so only the subject tells them apart.
 */
package com.example.thekiller.multicuba.ServerRequest;

import android.content.DialogInterface;

import com.example.thekiller.multicuba.Entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class RestartUserRequest implements ServerRequest {
    private User user;
    private DialogInterface dialog;

    public RestartUserRequest(User user, DialogInterface dialog) {
        this.user = user;
        this.dialog = dialog;
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user", user.getEmail());
        // The code is read from the User when the body is built, not at construction, so later
        // changes to the User are picked up.
        jsonObject.put("code", user.getInscriptionCode());
        return jsonObject.toString();
    }

    @Override
    public String getSubject(String imei) {
        return getSubject() + ":" + imei;
    }

    @Override
    public void onServerResponse() {
        dialog.dismiss();
    }

    @Override
    public String getSubject() {
        return "restart_u";
    }
}
