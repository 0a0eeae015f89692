/*
 * Shows a list of Recharge entries in a RecyclerView, one inflated row per entry, and keeps the
 * owning RechargeActivity told of the list size through setTotal. The adapter owns the backing
 * ArrayList: addItems, changeItem, removeItem and removeAllItems change it and then fire the
 * matching notify call, so the rows stay in step with the list. Binding fills each row from its
 * Recharge and wires the payout icon to flip the paid flag and save it through the activity.
 * removeItem deletes from the database before touching the list, so a failing delete leaves both
 * the list and the screen as they were.
 */
package com.example.thekiller.multicuba.Adapter.Recharge;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.thekiller.multicuba.Activity.RechargeActivity;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Util.ColorUtil;
import com.example.thekiller.multicuba.Util.ErrorUtil;
import com.example.thekiller.multicuba.Util.NotifyUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RechargeAdapter extends RecyclerView.Adapter {
    private RechargeActivity activity;
    private ArrayList<Recharge> recharges;

    public RechargeAdapter(RechargeActivity activity){
        this.activity = activity;
        recharges = new ArrayList<>();
    }

    /**
     * Returns the live list itself; changes made through it skip the notify calls and setTotal.
     */
    public ArrayList<Recharge> getRecharges() {
        return recharges;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RechargeViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, int position) {
        final RechargeViewHolder viewHolder = (RechargeViewHolder) holder;
        final Recharge recharge = recharges.get(position);

        // Resets the background and visibility on every bind, since a recycled row may still carry
        // state from an earlier use.
        viewHolder.itemView.setBackgroundColor(Color.WHITE);
        viewHolder.rechargeLayout.setVisibility(View.VISIBLE);

        // Assumes a non-empty name, as charAt(0) throws on an empty one; the icon colour is chosen
        // by ColorUtil from the same name.
        viewHolder.iconRecharge.setText(String.valueOf(recharge.getName().charAt(0)).toUpperCase());
        ColorUtil.setColorToBackground(activity, recharge.getName(), (GradientDrawable) viewHolder.iconRecharge.getBackground());

        viewHolder.phoneTextView.setText(String.valueOf(recharge.getNumber()));
        viewHolder.nameTextView.setText(recharge.getName());
        // Locale.ENGLISH keeps the digits the same on every device; a mount of 25 shows as "25.00
        // CUC".
        viewHolder.mountTextView.setText(String.format(Locale.ENGLISH, "%d.00 CUC", recharge.getMount()));

        if (recharge.isPaid())
            viewHolder.payoutImageView.setImageResource(R.drawable.ic_monetization_on_green_24dp);
        else
            viewHolder.payoutImageView.setImageResource(R.drawable.ic_monetization_on_red_24dp);


        // The listener closes over this bind's recharge, and rebinding replaces it because a view
        // keeps only one click listener.
        viewHolder.payoutImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recharge.setPaid(!recharge.isPaid());
                    try {
                        // The position is read at click time rather than taken from bind time,
                        // since the row may have moved since it was bound.
                        activity.updateRecharge(holder.getAdapterPosition(), recharge);
                    } catch (SQLException e) {
                        // Not saved, so the row keeps the stored value.
                        recharge.setPaid(!recharge.isPaid());
                        NotifyUtil.showToast(activity, ErrorUtil.getMessage(e));
                    }
                }
            }
        );
    }

    @Override
    public int getItemCount() {
        return this.recharges.size();
    }

    /**
     * Replaces in place and redraws only that row; the index must already exist or set throws.
     */
    public void changeItem(int index, Recharge recharge){
        recharges.set(index, recharge);
        notifyItemChanged(index);
    }

    Recharge getItem(int position){
        return this.recharges.get(position);
    }

    /**
     * If delete throws, the list and the screen are left as they were, because nothing else has
     * run yet.
     */
    void removeItem(int index) throws SQLException {
        activity.rechargeDao().delete(recharges.get(index));
        recharges.remove(index);
        notifyItemRemoved(index);
        activity.setTotal(recharges.size());
    }

    public void removeAllItems(){
        recharges.clear();
        notifyDataSetChanged();
        activity.setTotal(0);
    }

    /**
     * Appends rather than replaces, so adding the same entries twice shows them twice; the total
     * passed on is the full list size, not the count added.
     */
    public void addItems(List<Recharge> recharges){
        this.recharges.addAll(recharges);
        notifyDataSetChanged();
        activity.setTotal(this.recharges.size());
    }

    private static class RechargeViewHolder extends RecyclerView.ViewHolder{
        RelativeLayout rechargeLayout;
        TextView iconRecharge;
        TextView phoneTextView;
        TextView nameTextView;
        TextView mountTextView;
        ImageView payoutImageView;

        RechargeViewHolder(ViewGroup parent){
            // attachToRoot is false because RecyclerView attaches the row itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_recharge_row, parent, false));
            rechargeLayout = itemView.findViewById(R.id.recharge_layout);
            iconRecharge = itemView.findViewById(R.id.icon_recharge);
            phoneTextView = itemView.findViewById(R.id.text_phone_number);
            nameTextView = itemView.findViewById(R.id.text_client_name);
            mountTextView = itemView.findViewById(R.id.text_mount);
            payoutImageView = itemView.findViewById(R.id.image_payout);
        }
    }
}
