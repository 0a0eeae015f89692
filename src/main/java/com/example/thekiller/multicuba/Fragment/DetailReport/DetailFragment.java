/*
 * Shows one recharge in a bottom sheet. newInstance puts the id in the arguments, onCreate loads
 * the recharge through the host DetailReportActivity's helper, and onCreateView fills a card with
 * one labelled row per field. The host must be a DetailReportActivity, because onCreate casts to
 * it. Labels, values and icons are parallel arrays read by the same index, so they must keep the
 * same order and length.
 */
package com.example.thekiller.multicuba.Fragment.DetailReport;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.thekiller.multicuba.Activity.DetailReportActivity;
import com.example.thekiller.multicuba.Configuration.RechargeConfiguration;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Util.ErrorUtil;
import com.example.thekiller.multicuba.Util.NotifyUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Bottom sheet with one recharge's fields, looked up by the id in the arguments.
 */
public class DetailFragment extends BottomSheetDialogFragment {

    /**
     * The argument key that newInstance and onCreate share.
     */
    private static final String ARG_RECHARGE_ID = "recharge_id";

    /**
     * Null when the query throws, or when queryForId finds no row with that id.
     */
    private Recharge recharge;

    public static DetailFragment newInstance(int rechargeId) {
        DetailFragment fragment = new DetailFragment();
        // Kept in the arguments so the system can recreate the fragment with the same id.
        Bundle args = new Bundle();
        args.putInt(ARG_RECHARGE_ID, rechargeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DetailReportActivity activity = (DetailReportActivity) getActivity();
        try {
            recharge = activity.getHelper().getRechargeDao().queryForId(getArguments().getInt(ARG_RECHARGE_ID));
        } catch (SQLException e) {
            NotifyUtil.showToast(activity, ErrorUtil.getMessage(e));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_user, container, false);
        ((TextView) view.findViewById(R.id.text_name)).setText(recharge.getName());
        LinearLayout detailCard = view.findViewById(R.id.card_details);

        String[] names = {"Número", "Monto", "Estado", "Fecha", "Pagada", "Mensaje"};
        // Example: mount 10 shows as "10.00 CUC". The date pattern uses a 12-hour clock with
        // AM/PM, so a time of 14:05 shows as "02:05 PM".
        String[] values = {
                recharge.getNumber(),
                String.format(Locale.ENGLISH, "%d.00 CUC", recharge.getMount()),
                RechargeConfiguration.convert(recharge.getStatus()),
                new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH).format(recharge.getDate()),
                recharge.isPaid() ? "Sí" : "No",
                recharge.getMessage()
        };
        int[] icons = {
                R.drawable.ic_email_black_24dp,
                R.drawable.ic_attach_money_black_24dp,
                R.drawable.ic_check_black_24dp,
                R.drawable.ic_menu_today,
                R.drawable.ic_monetization_on_black_24dp,
                R.drawable.ic_menu_sent
        };
        for (int i = 0; i < names.length; i++) {
            // Inflated without a parent, then added to the card below.
            View row = inflater.inflate(R.layout.card_recharge_row, null);
            ((ImageView) row.findViewById(R.id.detail_icon)).setImageResource(icons[i]);
            ((TextView) row.findViewById(R.id.text_detail_label)).setText(names[i]);
            ((TextView) row.findViewById(R.id.text_detail_value)).setText(values[i]);
            // The last row hides its divider, so the card does not end with a separator line.
            if (i == names.length - 1)
                row.findViewById(R.id.divider).setVisibility(View.GONE);
            detailCard.addView(row);
        }
        return view;
    }
}
