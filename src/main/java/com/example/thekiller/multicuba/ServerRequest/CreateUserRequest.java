/*
 * Serializes a new user under the subject "create_u". The top level holds the responsable value,
 * and a nested "user" object holds the account fields. onServerResponse dismisses the
 * AddUserFragment given at construction, and getUser returns the same User instance.
 */
package com.example.thekiller.multicuba.ServerRequest;

import com.example.thekiller.multicuba.Entity.User;
import com.example.thekiller.multicuba.Fragment.User.AddUserFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserRequest implements ServerRequest {
    private User user;
    private AddUserFragment addUserFragment;

    public CreateUserRequest(User user, AddUserFragment addUserFragment) {
        this.user = user;
        this.addUserFragment = addUserFragment;
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Placed beside the nested object rather than inside it, giving {"responsable":...,
        // "user":{...}}.
        jsonObject.put("responsable", user.getResponsable());

        JSONObject userObject = new JSONObject();
        userObject.put("email", user.getEmail());
        userObject.put("name", user.getName());
        // The password is always included here, whereas EditUserRequest adds it only on request.
        userObject.put("passw", user.getPassw());
        userObject.put("phone", user.getPhone());
        userObject.put("credit", user.getCredit());
        userObject.put("cost", user.getCost());
        // The inscription code goes out under the shorter key "code".
        userObject.put("code", user.getInscriptionCode());

        jsonObject.put("user", userObject);
        return jsonObject.toString();
    }

    @Override
    public String getSubject(String imei) {
        return getSubject() + ":" + imei;
    }

    @Override
    public void onServerResponse() {
        addUserFragment.dismiss();
    }

    public User getUser() {
        return user;
    }

    @Override
    public String getSubject() {
        return "create_u";
    }
}
