/*
 * Shows a single-choice dialog for the connection type and stores the pick under "connection_type"
 * in the private "MultiCuba" preferences file. getPreferences and getConnection read that setting
 * and fall back to DefaultConfiguration.EMAIL_CONNECTION when nothing is stored.
 */
package com.example.thekiller.multicuba.Util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.example.thekiller.multicuba.Activity.RechargeActivity;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.R;

public class ConfigUtil {

    public static void changeConnectionType(final Context context) {
        final SharedPreferences preferences = getPreferences(context);

        String connection = getConnection(preferences);

        final String[] array = context.getResources().getStringArray(R.array.pref_connection_values);
        // indexOf returns -1 when the stored value is not in the values array, and the dialog then
        // opens with no item checked.
        int selected = indexOf(array, connection);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
            .setTitle(R.string.pref_title_connection)
            .setSingleChoiceItems(R.array.pref_connection_titles, selected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // which indexes the titles shown in the dialog, so pref_connection_titles and
                    // pref_connection_values must list the same entries in the same order.
                    editor.putString("connection_type", array[which]);
                    editor.apply();

                    // An open RechargeActivity also gets the new value in its field, so it sees
                    // the change without rereading preferences.
                    if(context instanceof RechargeActivity)
                        ((RechargeActivity) context).connectionType = array[which];

                    dialog.dismiss();
                }
            });
        builder.show();
    }

    public static String getConnection(SharedPreferences preferences) {
        return preferences.getString("connection_type", DefaultConfiguration.EMAIL_CONNECTION);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("MultiCuba", Context.MODE_PRIVATE);
    }

    private static int indexOf(String[] array, String value) {
        for (int i = 0; i < array.length; i++){
            if(array[i].equals(value))
                return i;
        }
        return -1;
    }
}
