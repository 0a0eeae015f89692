/*
 * Fills one recharge row of the detail report: phone number, client name, amount, time of day, a
 * status icon tinted with the status color, and a green or red money icon for paid or unpaid. The
 * status string goes through RechargeConfiguration.index to a position used in both the
 * STATUS_COLORS and STATUS_ICONS arrays. bind reads getRecharge() directly, so it needs a
 * recharge-type ItemList; a date entry would throw a NullPointerException.
 */
package com.example.thekiller.multicuba.Adapter.DetailReport;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.thekiller.multicuba.Configuration.RechargeConfiguration;
import com.example.thekiller.multicuba.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class RechargeViewHolder extends RecyclerView.ViewHolder implements ViewHolderInterface {
    private ImageView statusImageView;
    public ImageView payoutImageView;
    private TextView phoneTextView, nameTextView, mountTextView, dateTextView;
    /**
     * This public field hides RecyclerView.ViewHolder's own itemView and refers to the
     * recharge_layout child rather than the whole row view.
     */
    public View itemView;

    public RechargeViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView.findViewById(R.id.recharge_layout);
        statusImageView = itemView.findViewById(R.id.status_icon);

        phoneTextView = itemView.findViewById(R.id.text_phone_number);
        nameTextView = itemView.findViewById(R.id.text_client_name);
        mountTextView = itemView.findViewById(R.id.text_mount);
        dateTextView = itemView.findViewById(R.id.text_date);
        payoutImageView = itemView.findViewById(R.id.image_payout);
    }

    @Override
    public void bind(ItemList item, Context ctx) {
        // set phone number
        phoneTextView.setText(String.valueOf(item.getRecharge().getNumber()));

        // set name
        nameTextView.setText(item.getRecharge().getName());

        // set mount
        mountTextView.setText(String.format(Locale.ENGLISH, "%d.00 CUC", item.getRecharge().getMount()));

        // set drawable
        setBackgroundDrawable(item.getRecharge().getStatus(), ctx);

        // set date
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        dateTextView.setText(sdf.format(item.getRecharge().getDate()));

        // set payout image
        int resource = item.getRecharge().isPaid() ? R.drawable.ic_monetization_on_green_24dp : R.drawable.ic_monetization_on_red_24dp;
        payoutImageView.setImageResource(resource);

    }

    /**
     * Método que establece el ícono y el color correspondiente al estado de la recarga
     */
    private void setBackgroundDrawable(String status, Context ctx) {
        // The returned index must be valid for both STATUS_COLORS and STATUS_ICONS, which are read
        // at the same position.
        int index = RechargeConfiguration.index(status);
        int color = ContextCompat.getColor(ctx, RechargeConfiguration.STATUS_COLORS[index]);

        // SRC_IN paints the status color over the background drawable while keeping that
        // drawable's shape, so the icon sits on a colored badge.
        statusImageView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        statusImageView.setImageResource(RechargeConfiguration.STATUS_ICONS[index]);
    }
}
