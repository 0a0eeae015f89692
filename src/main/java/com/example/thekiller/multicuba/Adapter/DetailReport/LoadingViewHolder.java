package com.example.thekiller.multicuba.Adapter.DetailReport;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The row shown at the end of the list while a page loads; it has nothing to bind.
 */
public class LoadingViewHolder extends RecyclerView.ViewHolder implements ViewHolderInterface {

    public LoadingViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(ItemList item, Context ctx) {
    }
}
