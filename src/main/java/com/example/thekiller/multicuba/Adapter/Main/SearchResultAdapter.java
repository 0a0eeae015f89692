/*
 * Shows search results, each row listing phone, client, seller, message, amount, the requested and
 * processed timestamps, and a status icon tinted with the status color. Each timestamp is a
 * device-locale date part joined to an English 12-hour time. Status works as in the recharge rows:
 * one RechargeConfiguration.index lookup selects both the color and the icon. Every getView call
 * looks up its views and builds new formatters afresh, with no holder kept on the row.
 */
package com.example.thekiller.multicuba.Adapter.Main;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.thekiller.multicuba.Configuration.RechargeConfiguration;
import com.example.thekiller.multicuba.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SearchResultAdapter extends ArrayAdapter<SearchResultItem> {

    public SearchResultAdapter(Context context, ArrayList<SearchResultItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        SearchResultItem item = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_phone_row, parent, false);
        }

        ImageView statusImage = convertView.findViewById(R.id.status_icon);
        TextView phone_number = convertView.findViewById(R.id.text_phone_number);
        TextView client_name = convertView.findViewById(R.id.text_client_name);
        TextView seller_name = convertView.findViewById(R.id.text_seller);
        TextView message = convertView.findViewById(R.id.text_message);
        TextView solicited_date = convertView.findViewById(R.id.text_solicited_date);
        TextView processed_date = convertView.findViewById(R.id.text_processed_date);
        TextView mount = convertView.findViewById(R.id.text_mount);

        // The date part follows the device locale for day and month names, while the time part is
        // fixed to English so the AM/PM markers do not vary.
        SimpleDateFormat dt = new SimpleDateFormat("E d MMM yyyy", Locale.getDefault());
        SimpleDateFormat dh = new SimpleDateFormat("h:mm a", Locale.ENGLISH);

        phone_number.setText(item.getPhone());
        client_name.setText(item.getName());
        seller_name.setText(item.getSeller());
        message.setText(item.getMessage());
        // Whole-number amount with a literal ".00", so 15 shows as "15.00 CUC".
        mount.setText(String.format(Locale.ENGLISH, "%d.00 CUC", item.getMount()));

        // Both formatters read the same Date, giving text such as "<date part>, 3:05 PM".
        String sd = dt.format(item.getSolicitedDate()) + ", " + dh.format(item.getSolicitedDate());
        solicited_date.setText(sd);

        String ps = dt.format(item.getProcessedDate()) + ", " + dh.format(item.getProcessedDate());
        processed_date.setText(ps);

        // Color and icon come from the same index so they always describe the same state.
        int statusIndex = RechargeConfiguration.index(item.getState());
        int colorResource = RechargeConfiguration.STATUS_COLORS[statusIndex];
        int color = ContextCompat.getColor(getContext(), colorResource);

        // SRC_IN fills the background drawable's shape with the status color beneath the icon set
        // next.
        statusImage.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        statusImage.setImageResource(RechargeConfiguration.STATUS_ICONS[statusIndex]);

        return convertView;
    }
}
