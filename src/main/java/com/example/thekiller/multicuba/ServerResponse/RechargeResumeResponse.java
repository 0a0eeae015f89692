/*
 * Turns the optional "hijos" array of a server reply into User objects that hold only an email
 * ("mail") and a resume string ("resumen"), then passes the whole list to the user repository.
 * Without "hijos" the list stays empty rather than null. An element missing either key makes the
 * constructor throw JSONException.
 */
package com.example.thekiller.multicuba.ServerResponse;

import com.example.thekiller.multicuba.Entity.User;
import com.example.thekiller.multicuba.Repository.UserRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeResumeResponse {

    private List<User> users = new ArrayList<>();

    public RechargeResumeResponse(JSONObject response) throws JSONException {
        if(response.has("hijos")){
            JSONArray array = response.getJSONArray("hijos");
            JSONObject obj;
            User user;

            for (int i = 0; i < array.length(); i++) {
                obj = array.getJSONObject(i);
                user = new User();
                user.setEmail(obj.getString("mail"));
                user.setRechargeResume(obj.getString("resumen"));
                users.add(user);
            }
        }
    }

    public void save(UserRepository repository) throws SQLException {
        repository.updateUserRechargesResumeFromServer(users);
    }
}
