/*
 * Supplies contact suggestions whose filter matches the typed text against each name, ignoring
 * case, or against the phone with whitespace removed. It keeps at most seven matches and swaps
 * them into the adapter's displayed list. Rows show name and phone, and convertResultToString
 * makes the contact's name the text that represents a chosen suggestion.
 */
package com.example.thekiller.multicuba.Adapter.Contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.example.thekiller.multicuba.R;

import java.util.ArrayList;

public class ContactArrayAdapter extends ArrayAdapter<Contact> {

    private ArrayList<Contact> tempContacts;
    private ArrayList<Contact> suggestions;

    public ContactArrayAdapter(Context context, ArrayList<Contact> contacts) {
        super(context, android.R.layout.simple_list_item_1, contacts);

        // clear() and add() change the adapter's own list. Filtering therefore always searches
        // tempContacts, the full copy taken here.
        tempContacts = new ArrayList<>(contacts);
        // Each filter pass replaces this list and hands it to publishResults by reference.
        suggestions = new ArrayList<>(contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Contact contact = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_auto_row, parent, false);
        }

        TextView contactNameTextView = convertView.findViewById(R.id.ccontName);
        TextView contactNumberTextView = convertView.findViewById(R.id.ccontNo);

        contactNameTextView.setText(contact.getName());
        contactNumberTextView.setText(contact.getPhone());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // The same filter instance is returned on every call, so each pass searches the full
        // tempContacts copy and never the narrowed displayed list.
        return myFilter;
    }

    private Filter myFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // A picked suggestion becomes its name only; the phone is not part of the resulting
            // text.
            return ((Contact) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // A new list each pass, since the previous one may still be published.
                suggestions = new ArrayList<>();
                int count = 0;
                for (Contact contact : tempContacts) {
                    // Whitespace is stripped from the phone but not from the typed text, so "53
                    // 12" matches neither a stored "5312…" nor "53 12…", while "5312" matches
                    // both.
                    if (contact.getName().toLowerCase().contains(constraint.toString().toLowerCase())
                            || contact.getPhone().replaceAll("\\s+", "").contains(constraint.toString())) {
                        suggestions.add(contact);
                        // The cap is checked after adding and before incrementing: count is 0 for
                        // the first match and 6 for the seventh, which is added and then ends the
                        // loop, so at most seven contacts are kept.
                        if (count == 6) {
                            break;
                        }
                        count++;
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            }
            else {
                // A null constraint yields results with count 0 and null values, which
                // publishResults treats like no matches and empties the list.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            @SuppressWarnings("unchecked")
            ArrayList<Contact> contactList = (ArrayList<Contact>) filterResults.values;
            if (filterResults.count > 0) {
                // Removes the previous suggestions before the new matches are added, so the list
                // never mixes results from two passes.
                clear();
                for (Contact contact : contactList) {
                    add(contact);
                    notifyDataSetChanged();
                }
            }
            else {
                clear();
                notifyDataSetChanged();
            }
        }
    };
}
