/*
 * Stand-in for the recharge company's server (not part of the app): one seller or sub-user
 * account as the stand-in keeps it in memory.
 */
package rechargeserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {
    public final List<Account> children = new ArrayList<>();
    public String mail, name, phone = "", cost = "0", code, passw, periodo = "";
    public double credit;
    public double[] rates = {0.9, 0.9, 0.9, 0.9, 0.9, 0.9};
    public boolean enabled = true, creditActive = true;
    public Account parent;
    /** The key issued at inscription; null until the account registers. */
    public String key;

    public Account(String mail, String name, String code, double credit) {
        this.mail = mail;
        this.name = name;
        this.code = code;
        this.credit = credit;
    }

    public boolean isUnder(Account ancestor) {
        for (Account a = this; a != null; a = a.parent)
            if (a == ancestor)
                return true;
        return false;
    }

    public List<Account> subtree() {
        List<Account> list = new ArrayList<>();
        list.add(this);
        for (Account child : children)
            list.addAll(child.subtree());
        return list;
    }

    /** The node of an "updated_tree" reply: this account with its children under "hijos". */
    public JSONObject toTree() throws JSONException {
        JSONArray hijos = new JSONArray();
        for (Account child : children)
            hijos.put(child.toTree());
        return new JSONObject().put("mail", mail).put("name", name).put("phone", phone)
                .put("credit", credit).put("cost", cost).put("enabled", enabled).put("hijos", hijos);
    }

    /** Credit and rates as the inscription and update replies carry them. */
    public JSONObject money(String urlServer) throws JSONException {
        JSONObject object = new JSONObject().put("credit", credit).put("url_server", urlServer);
        String[] names = {"rate_10", "rate_15", "rate_20", "rate_30", "rate_40", "rate_50"};
        for (int i = 0; i < names.length; i++)
            object.put(names[i], rates[i]);
        return object;
    }
}
