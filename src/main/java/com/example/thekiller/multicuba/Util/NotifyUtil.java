/*
 * Shows user messages as a long toast or as an AlertDialog whose single close button only
 * dismisses it. The plain dialogs take a message and an optional title. The typed dialog inflates
 * alert_dialog_view, puts the code in its title view and the message below it, and tints the title
 * background by a DIALOG_TYPE constant. getAlertDialog builds that dialog without showing it, and
 * the four-argument showAlertDialog shows it.
 */
package com.example.thekiller.multicuba.Util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.thekiller.multicuba.R;

public class NotifyUtil {

    /**
     * Type values for getAlertDialog; getColor maps error, success and info to red, green and
     * yellow color resources.
     */
    public static final int DIALOG_TYPE_ERROR = 1;
    public static final int DIALOG_TYPE_SUCCESS = 2;
    public static final int DIALOG_TYPE_INFO = 3;

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showAlertDialog(Context context, String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null listener on the neutral button means a tap only closes the dialog.
        builder
            .setTitle(title)
            .setMessage(message)
            .setNeutralButton(R.string.close, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showAlertDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.close, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showAlertDialog(Context context, String code, String message, int type) {
        getAlertDialog(context, code, message, type).show();
    }

    public static AlertDialog getAlertDialog(Context context, String code, String message, int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_view, null);

        TextView textView = view.findViewById(R.id.text_title);
        textView.setText(code);

        TextView messageView = view.findViewById(R.id.text_message);
        messageView.setText(message);

        // The title background is tinted by dialog type
        // Requires text_title in the layout to have a ColorDrawable background. Any other drawable
        // type throws ClassCastException here.
        ColorDrawable drawable = (ColorDrawable) textView.getBackground();
        // getColor falls back to green_700 for any other type, so 0 or 4 looks like a success
        // dialog.
        drawable.setColor(ContextCompat.getColor(context, getColor(type)));

        builder.setView(view);
        builder.setNeutralButton(R.string.close, null);

        return builder.create();
    }

    private static int getColor(int type) {
        switch (type) {
            case DIALOG_TYPE_SUCCESS:
                return R.color.green_700;
            case DIALOG_TYPE_ERROR:
                return R.color.red_700;
            case DIALOG_TYPE_INFO:
                return R.color.yellow_700;
            default:
                return R.color.green_700;
        }
    }
}
