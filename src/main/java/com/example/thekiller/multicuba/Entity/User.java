/*
 * Maps one user of the seller's tree to the "user" table. The e-mail is the primary key, so
 * createOrUpdate with a known mail replaces the stored row. The other fields are plain stored
 * values read and written through accessors: credit is a float, and cost is kept as the text the
 * server sends. Only updatePassw lacks an annotation, so it is false again whenever a user is read
 * back from the database.
 */
package com.example.thekiller.multicuba.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user of the seller's tree, keyed by e-mail. Top users hold the text "null" as responsable.
 * updatePassw lives only in memory and marks an edited password.
 */
@DatabaseTable(tableName = "user")
public class User {
    /**
     * The caller supplies this key instead of ORMLite generating it, and queries and
     * createOrUpdate match users by it.
     */
    @DatabaseField(id = true)
    private String email;
    @DatabaseField
    private String name;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String cost;
    /**
     * Filled from a JSON double narrowed to float, so some precision can be lost.
     */
    @DatabaseField
    private float credit;
    @DatabaseField
    private String passw;
    @DatabaseField
    private String inscriptionCode;
    /**
     * UpdateTreeResponse writes the parent's mail here, so the tree is rebuilt by matching this
     * value against email.
     */
    @DatabaseField
    private String responsable;
    @DatabaseField
    private String rechargeResume;
    @DatabaseField
    private boolean enabled;

    private boolean updatePassw;

    /**
     * ORMLite needs this constructor to build users from query rows.
     */
    public User() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public float getCredit() {
        return credit;
    }

    public void setCredit(float credit) {
        this.credit = credit;
    }

    public String getPassw() {
        return passw;
    }

    public void setPassw(String passw) {
        this.passw = passw;
    }

    public String getInscriptionCode() {
        return inscriptionCode;
    }

    public void setInscriptionCode(String inscriptionCode) {
        this.inscriptionCode = inscriptionCode;
    }

    public String getResponsable() {
        return responsable;
    }

    public void setResponsable(String responsable) {
        this.responsable = responsable;
    }

    public String getRechargeResume() {
        return rechargeResume;
    }

    public void setRechargeResume(String rechargeResume) {
        this.rechargeResume = rechargeResume;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isUpdatePassw() {
        return updatePassw;
    }

    public void setUpdatePassw(boolean updatePassw) {
        this.updatePassw = updatePassw;
    }
}
