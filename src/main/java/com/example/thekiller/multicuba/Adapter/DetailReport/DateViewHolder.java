/*
 * Row holder for a date header in the detail report. bind writes the item's date as weekday, day,
 * full month name and year in the device locale, with the literal "de" between the parts.
 */
package com.example.thekiller.multicuba.Adapter.DetailReport;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.thekiller.multicuba.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateViewHolder extends RecyclerView.ViewHolder implements ViewHolderInterface {
    private TextView dateTextView;

    public DateViewHolder(View itemView) {
        super(itemView);
        dateTextView = itemView.findViewById(R.id.text_date);

    }

    @Override
    public void bind(ItemList item, Context ctx) {
        SimpleDateFormat dt = new SimpleDateFormat("E, d 'de' MMMM 'de' yyyy", Locale.getDefault());
        dateTextView.setText(dt.format(item.getDate()));
    }
}
