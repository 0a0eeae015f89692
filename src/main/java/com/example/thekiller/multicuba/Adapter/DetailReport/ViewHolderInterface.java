/*
 * Binding contract implemented by the date and recharge view holders, taking the entry to show and
 * a Context used for resource lookups.
 */
package com.example.thekiller.multicuba.Adapter.DetailReport;

import android.content.Context;

public interface ViewHolderInterface {
    void bind(ItemList item, Context ctx);
}
