/*
 * Builds the "cr_tree" request with a user's email and a credit amount, and appends the imei to
 * the subject. The body has the same shape as the assign-credit request; only the subject differs.
 * onServerResponse dismisses the dialog given at construction, and setCredit alters the amount for
 * later serializations.
 */
package com.example.thekiller.multicuba.ServerRequest;

import android.content.DialogInterface;

import com.example.thekiller.multicuba.Entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditTreeRequest implements ServerRequest {
    private User user;
    private double credit;
    private DialogInterface dialog;

    public CreditTreeRequest(User user, double credit, DialogInterface dialog) {
        this.user = user;
        this.credit = credit;
        this.dialog = dialog;
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user", user.getEmail());
        // A NaN or infinite credit makes put throw JSONException.
        jsonObject.put("credit", credit);
        return jsonObject.toString();
    }

    @Override
    public String getSubject(String imei) {
        return getSubject() + ":" + imei;
    }

    @Override
    public void onServerResponse() {
        // Throws NullPointerException if the request was built with a null dialog.
        dialog.dismiss();
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    @Override
    public String getSubject() {
        return "cr_tree";
    }
}
