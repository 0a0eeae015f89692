/*
 * Serializes changes to an existing user under "edit_u". The current email and the new field
 * values go into one nested "user" object. The password is added only when the User marks it for
 * update, and onServerResponse dismisses the AddUserFragment given at construction.
 */
package com.example.thekiller.multicuba.ServerRequest;

import com.example.thekiller.multicuba.Entity.User;
import com.example.thekiller.multicuba.Fragment.User.AddUserFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserRequest implements ServerRequest {
    private String currentEmail;
    private User user;
    private AddUserFragment addUserFragment;

    public EditUserRequest(String currentEmail, User user, AddUserFragment addUserFragment) {
        this.currentEmail = currentEmail;
        this.user = user;
        this.addUserFragment = addUserFragment;
    }

    @Override
    public String getJsonString() throws JSONException {
        // The outer object holds nothing but "user", giving {"user":{...}}.
        JSONObject jsonObject = new JSONObject();

        JSONObject userObject = new JSONObject();
        // The old email goes under "email" and the edited one under "new_email", so an unchanged
        // email is sent twice with the same value.
        userObject.put("email", currentEmail);
        userObject.put("new_email", user.getEmail());
        userObject.put("name", user.getName());
        userObject.put("phone", user.getPhone());
        userObject.put("cost", user.getCost());
        // When isUpdatePassw is false, the "passw" key is left out entirely rather than sent
        // empty.
        if (user.isUpdatePassw())
            userObject.put("passw", user.getPassw());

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
        return "edit_u";
    }
}
