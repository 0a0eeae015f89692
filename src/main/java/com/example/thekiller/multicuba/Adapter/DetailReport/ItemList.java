/*
 * One entry of the detail report list, holding either a date header or a recharge. The constructor
 * chosen fixes type and sets only its matching field, so a date entry's recharge is null and a
 * recharge entry's date is null.
 */
package com.example.thekiller.multicuba.Adapter.DetailReport;

import com.example.thekiller.multicuba.Entity.Recharge;

import java.util.Date;

public class ItemList {
    public static final int TYPE_LOADING = 0;
    public static final int TYPE_DATE = 1;
    public static final int TYPE_RECHARGE = 2;

    /**
     * There is no setter for type, so setDate and setRecharge change an entry's content but never
     * its kind.
     */
    private int type;
    private Date date;
    private Recharge recharge;

    public ItemList(Recharge recharge) {
        this.recharge = recharge;
        this.type = TYPE_RECHARGE;
    }

    public ItemList(Date date) {
        this.date = date;
        this.type = TYPE_DATE;
    }

    public int getType() {
        return type;
    }

    public Recharge getRecharge() {
        return recharge;
    }

    public void setRecharge(Recharge recharge) {
        this.recharge = recharge;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
