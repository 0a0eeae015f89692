/*
 * A bottom sheet that shows one stored user's name and a card of detail rows. newInstance places
 * the user id in the arguments, and onCreate loads the User from the activity's DAO by that id.
 * onCreateView then shows the name and calls addDetails to build one inflated row per detail. The
 * host must be a UserActivity, which provides both the database helper and the layout inflater.
 */
package com.example.thekiller.multicuba.Fragment.User;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.thekiller.multicuba.Activity.UserActivity;
import com.example.thekiller.multicuba.Entity.User;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Util.ErrorUtil;
import com.example.thekiller.multicuba.Util.NotifyUtil;

import java.sql.SQLException;

public class DetailUserFragment extends BottomSheetDialogFragment  {

	private static final String ARG_USER_ID = "user_id";

	private User user;
	private UserActivity activity;

	public DetailUserFragment() {

	}

	/**
	 * The id goes into the arguments rather than a field, so it survives when the framework
	 * recreates the fragment.
	 */
	public static DetailUserFragment newInstance(String userId) {
		DetailUserFragment fragment = new DetailUserFragment();

		Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (UserActivity) getActivity();

		String userId = getArguments().getString(ARG_USER_ID);

		// A database error is shown as a toast instead of being thrown, and user keeps its
		// previous value.
		try {
			user = activity.getHelper().getUserDao().queryForId(userId);
		} catch (SQLException e) {
			NotifyUtil.showToast(activity, ErrorUtil.getMessage(e));
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_detail_user, container, false);

		TextView nameTextView = view.findViewById(R.id.text_name);
		LinearLayout detailCard = view.findViewById(R.id.card_details);

		nameTextView.setText(user.getName());

		addDetails(detailCard);

		return view;
	}

	/**
	 * The three arrays run in parallel, so index i in each must describe the same detail. For
	 * example, index 1 pairs the "credit" key with the label "Saldo" and the money icon. The key
	 * then picks the getter in the switch.
	 */
	private void addDetails(LinearLayout detailCard) {
        String[] detailValues = {"email", "credit", "cost", "enabled", "resumen"};
		String[] detailNames = {"Correo", "Saldo", "Costo", "Activo", "Resumen de Recargas"};
		int[] icons = {
		        R.drawable.ic_email_black_24dp,
                R.drawable.ic_monetization_on_black_24dp,
                R.drawable.ic_attach_money_black_24dp,
                R.drawable.ic_check_black_24dp,
                R.drawable.ic_menu_today
        };

		LayoutInflater inflater = activity.getLayoutInflater();

		for (int i =0;i < detailValues.length;i++) {
			// The row is inflated with no parent and only added to the card at the end of each
			// pass.
			View detailRow = inflater.inflate(R.layout.card_recharge_row,null);

			ImageView iconView = detailRow.findViewById(R.id.detail_icon);
			TextView valueTextView = detailRow.findViewById(R.id.text_detail_value);
			TextView nameTextView = detailRow.findViewById(R.id.text_detail_label);

			nameTextView.setText(detailNames[i]);
			iconView.setImageResource(icons[i]);

			// Cost and credit go through String.valueOf, because setText needs a String.
			switch (detailValues[i]) {
				case "email" : valueTextView.setText(user.getEmail()); break;
				case "cost" : valueTextView.setText(String.valueOf(user.getCost())); break;
				case "credit" : valueTextView.setText(String.valueOf(user.getCredit())); break;
				case "enabled" : valueTextView.setText(user.isEnabled()?"Sí":"No"); break;
				case "resumen" : valueTextView.setText(user.getRechargeResume()); break;
			}

			// With five rows, only row index 4 loses its divider, so no line is drawn below the
			// last entry.
			if (i == detailValues.length - 1) {
				detailRow.findViewById(R.id.divider).setVisibility(View.GONE);
			}

			detailCard.addView(detailRow);
		}
	}
}
