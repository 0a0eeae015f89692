/*
 * Maps one recharge to the "recharge" table through ORMLite annotations, and converts it to and
 * from a JSON object that uses the same field names. toJSON writes the date as epoch milliseconds
 * and leaves it out when null, and the JSON constructor reverses this, so a round trip keeps every
 * stored field. mountIndex is neither stored nor written to JSON, so it comes back as 0.
 */
package com.example.thekiller.multicuba.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One phone or Nauta recharge. mountIndex is the amount's position in DefaultConfiguration.MOUNTS
 * and lives only in memory.
 */
@DatabaseTable(tableName = "recharge")
public class Recharge {
    /**
     * allowGeneratedIdInsert lets a row that already has an id, such as one read from a backup,
     * keep it instead of taking the next sequence value.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String number;
    /**
     * A whole amount; DetailFragment prints it as "%d.00 CUC".
     */
    @DatabaseField
    private int mount;
    @DatabaseField
    private String status;
    @DatabaseField
    private String message;
    @DatabaseField
    private Date date;
    @DatabaseField
    private boolean paid;

    private int mountIndex;

    /**
     * ORMLite needs this no-argument constructor to build rows from queries.
     */
    public Recharge() {
    }

    /**
     * Reads the object written by toJSON, as a backup holds it.
     */
    public Recharge(JSONObject object) throws JSONException {
        id = object.getInt("id");
        name = object.getString("name");
        number = object.getString("number");
        mount = object.getInt("mount");
        status = object.getString("status");
        // When message is null, Android's JSONObject.put in toJSON removes the key, and the null
        // fallback of optString restores null here.
        message = object.optString("message", null);
        // The has check covers the key that toJSON leaves out for a null date; getLong would throw
        // on it.
        date = object.has("date") ? new Date(object.getLong("date")) : null;
        // getBoolean throws when paid is missing, so the whole object is rejected.
        paid = object.getBoolean("paid");
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("name", name);
        object.put("number", number);
        object.put("mount", mount);
        object.put("status", status);
        object.put("message", message);
        // A null date is left out instead of written, which matches the has check in the JSON
        // constructor.
        if (date != null)
            object.put("date", date.getTime());
        object.put("paid", paid);
        return object;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getMount() {
        return mount;
    }

    public void setMount(int mount) {
        this.mount = mount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public int getMountIndex() {
        return mountIndex;
    }

    public void setMountIndex(int mountIndex) {
        this.mountIndex = mountIndex;
    }
}
