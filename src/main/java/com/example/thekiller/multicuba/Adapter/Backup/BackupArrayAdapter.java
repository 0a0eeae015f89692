/*
 * Shows a list of backup entries, each row giving the backup file's path and its date in the
 * device locale. getView reuses a recycled row when one is passed in and inflates
 * listview_backup_row only otherwise, using an inflater created once in the constructor.
 */
package com.example.thekiller.multicuba.Adapter.Backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.thekiller.multicuba.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BackupArrayAdapter extends ArrayAdapter<BackupItem> {

    private LayoutInflater inflater;
    /**
     * One formatter shared by every row, producing weekday, day, the literal "de", abbreviated
     * month, year and a 12-hour time with am/pm marker.
     */
    private SimpleDateFormat format = new SimpleDateFormat("E, d 'de' MMM yyyy hh:mm a", Locale.getDefault());

    public BackupArrayAdapter(Context context, List<BackupItem> objects) {
        // The layout passed here is never used for rows, because getView always supplies its own
        // listview_backup_row view.
        super(context, android.R.layout.simple_list_item_1, objects);

        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BackupItem item = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_backup_row, parent, false);
        }

        TextView dTxt = convertView.findViewById(R.id.text_date);
        TextView pTxt = convertView.findViewById(R.id.text_path);

        pTxt.setText(item.getFile().getPath());
        dTxt.setText(format.format(item.getDate()));

        return convertView;

    }
}
