/*
 * Turns the server's nested user tree into a flat list of User objects and stores them. The
 * constructor walks the JSON depth-first, adding each parent before its children. save writes each
 * user with createOrUpdate, so a user already stored under the same mail is overwritten rather
 * than duplicated.
 */
package com.example.thekiller.multicuba.ServerResponse;

import com.example.thekiller.multicuba.Entity.User;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTreeResponse {

    private List<User> users = new ArrayList<>();

    /**
     * Walks the "hijos" tree. Each node becomes one User whose responsable is its parent's mail;
     * top nodes get the text "null".
     */
    public UpdateTreeResponse(JSONObject response) throws JSONException {
        readChildren(response, "null");
    }

    private void readChildren(JSONObject node, String responsable) throws JSONException {
        // A node without "hijos" ends the recursion, and an empty array ends it too.
        if (!node.has("hijos"))
            return;
        JSONArray array = node.getJSONArray("hijos");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            User user = new User();
            // getString throws when a field is missing, so one incomplete node rejects the whole
            // reply.
            user.setEmail(obj.getString("mail"));
            user.setName(obj.getString("name"));
            user.setPhone(obj.getString("phone"));
            // credit arrives as a double and is narrowed to User's float field.
            user.setCredit((float) obj.getDouble("credit"));
            user.setCost(obj.getString("cost"));
            user.setEnabled(obj.getBoolean("enabled"));
            user.setResponsable(responsable);
            users.add(user);
            readChildren(obj, user.getEmail());
        }
    }

    /**
     * Each user is written separately, so a failure partway through leaves the earlier users
     * saved.
     */
    public void save(Dao<User, String> userDao) throws SQLException {
        for (User user : users)
            userDao.createOrUpdate(user);
    }
}
