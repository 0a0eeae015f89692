/*
 * Backs user lists in two modes fixed at construction: autocomplete rows showing name and email,
 * or tree rows with an expand arrow, indentation by level, red text below a minimum credit,
 * strike-through for disabled users and a highlight for the selected one. minCredit comes from the
 * UserActivity's preferences, so the context must be a UserActivity holding an integer string
 * there. In autocomplete mode, tempItems keeps a full copy of the items, and myFilter matches
 * typed text against it and replaces the shown items with up to seven hits. paintFlags holds the
 * normal text flags, which restore recycled rows.
 */
package com.example.thekiller.multicuba.Adapter.User;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.thekiller.multicuba.Activity.UserActivity;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.R;

import java.util.ArrayList;
import java.util.List;

public class UserArrayAdapter extends ArrayAdapter<UserItem> {
    private int minCredit;
    private boolean autoComplete;
    /**
     * -1 marks that no flags have been captured yet.
     */
    private int paintFlags = -1;
    private LayoutInflater inflater;

    /**
     * The adapter's own list is cleared by publishResults, so filtering reads from this separate
     * copy to keep seeing every user.
     */
    private ArrayList<UserItem> tempItems;
    private ArrayList<UserItem> suggestions;

    public UserArrayAdapter(Context context, List<UserItem> items, boolean autoComplete) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.inflater = LayoutInflater.from(getContext());

        // Throws NumberFormatException if the stored value is not an integer, and
        // ClassCastException if the context is not a UserActivity.
        this.minCredit = Integer.parseInt(((UserActivity)context).preferences.getString("user_min_credit", DefaultConfiguration.DEFAULT_USER_MIN_CREDIT));
        this.autoComplete = autoComplete;

        if (autoComplete){
            // Set only in autocomplete mode; the filter reads tempItems, so it works only in that
            // mode.
            this.tempItems = new ArrayList<>(items);
            this.suggestions = new ArrayList<>(items);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserItem userItem = getItem(position);

        if (autoComplete){
            if(convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_auto_row, parent, false);

            TextView tv_name = convertView.findViewById(R.id.ccontName);
            TextView tv_cont = convertView.findViewById(R.id.ccontNo);

            tv_name.setText(userItem.getUser().getName());
            tv_cont.setText(userItem.getUser().getEmail());
        }else {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.listview_user_row, parent, false);

            ImageView userArrow = convertView.findViewById(R.id.user_tree_arrow);
            TextView userName = convertView.findViewById(R.id.user_tree_name);
            TextView userEmail = convertView.findViewById(R.id.user_tree_email);

            // Captures the flags of the first view whose flags are not STRIKE_THRU_TEXT_FLAG alone,
            // so they can restore recycled rows later.
            if (paintFlags == -1 && userName.getPaintFlags() != Paint.STRIKE_THRU_TEXT_FLAG)
                paintFlags = userName.getPaintFlags();

            userName.setText(userItem.getUser().getName());
            userEmail.setText("(" + userItem.getUser().getEmail() + ")");

            if (!userItem.isLeaf()) {
                userArrow.setVisibility(View.VISIBLE);
                userArrow.setImageResource(userItem.isExpand() ? R.drawable.ic_keyboard_arrow_down_black_24dp : R.drawable.ic_keyboard_arrow_right_black_24dp);
            } else
                userArrow.setVisibility(View.INVISIBLE);

            // With minCredit 10, an enabled user with credit 5 turns red_800; a disabled user
            // stays black and is marked by the strike-through instead.
            int textColor = (userItem.getUser().getCredit() < minCredit && userItem.getUser().isEnabled()) ? R.color.red_800 : R.color.black;

            int color = ContextCompat.getColor(getContext(), textColor);
            userName.setTextColor(color);
            userEmail.setTextColor(color);

            // Strike-through is ORed onto the current flags, while enabled rows get the saved
            // paintFlags back, which removes strike-through left by a recycled disabled row.
            if (!userItem.getUser().isEnabled()){
                userName.setPaintFlags(userName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                userEmail.setPaintFlags(userEmail.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else {
                userName.setPaintFlags(paintFlags);
                userEmail.setPaintFlags(paintFlags);
            }

            convertView.setBackgroundResource((userItem.isSelected()) ? R.drawable.highlight_user : R.drawable.background_list_ripple);
            // Each tree level indents 20 dp, so level 2 gets 40 dp of left padding; the other
            // sides are set to zero.
            convertView.setPadding(dpToPx(userItem.getLevel() * 20), 0, 0, 0);
        }
        return convertView;
    }

    private int dpToPx(int dp) {
        // Converts by screen density: at density 2.0, 40 dp becomes 80 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics()));
    }

    private Filter myFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // Picking a suggestion puts the user's name into the text field.
            return ((UserItem)(resultValue)).getUser().getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint returns empty results with count 0, which publishResults handles
            // by clearing the list.
            if(constraint != null) {
                // A new list each pass, since the previous one may still be published.
                suggestions = new ArrayList<>();
                int count = 0;
                for (UserItem item : tempItems) {
                    String name = item.getUser().getName();
                    String email = item.getUser().getEmail();
                    // Case-insensitive substring match on either the name or the email.
                    if (name.toLowerCase().contains(constraint.toString().toLowerCase()) || email.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(item);
                        // count is checked after the add, so the loop stops after the seventh
                        // match, capping the suggestions at seven.
                        if (count++ == 6) break;
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // values is null for a null constraint, but count is then 0, so filterList is never
            // iterated.
            ArrayList<UserItem> filterList = (ArrayList<UserItem>) results.values;
            if (results.count > 0) {
                // Replaces the shown items with the matches of this pass.
                clear();
                for (UserItem item : filterList) {
                    add(item);
                    notifyDataSetChanged();
                }
            } else {
                clear();
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public Filter getFilter() {
        return myFilter;
    }
}
