/*
 * Defines the recharge status names and the display data for each. STATUSES, STATUS_IDS,
 * STATUS_COLORS, STATUS_MENU_ICONS and STATUS_ICONS are parallel arrays of seven entries. index
 * turns a status name into the position used to read all of them, and convert gives the Spanish
 * label for a status.
 */
package com.example.thekiller.multicuba.Configuration;

import com.example.thekiller.multicuba.R;

public class RechargeConfiguration {
    public static final String STATUS_UNSENT ="Unsent";
    public static final String STATUS_SENT ="Sent";
    public static final String STATUS_PROCESSING ="Processing";
    public static final String STATUS_AUDITING ="Auditing";
    public static final String STATUS_COMPLETED ="Completed";
    public static final String STATUS_FAILED ="Failed";
    public static final String STATUS_CANCELED ="Canceled";
    /**
     * STATUS_CREATED is not in STATUSES, so index returns -1 for it, although convert has a label
     * for it.
     */
    public final static String STATUS_CREATED="Created";

    public static final String[] STATUSES = new String[]{
            STATUS_UNSENT,
            STATUS_SENT,
            STATUS_PROCESSING,
            STATUS_AUDITING,
            STATUS_COMPLETED,
            STATUS_FAILED,
            STATUS_CANCELED
    };

    /**
     * String.hashCode is fixed by the Java specification, so each id stays the same on every run
     * and every device.
     */
    public static final int[] STATUS_IDS = new int[]{
            STATUS_UNSENT.hashCode(),
            STATUS_SENT.hashCode(),
            STATUS_PROCESSING.hashCode(),
            STATUS_AUDITING.hashCode(),
            STATUS_COMPLETED.hashCode(),
            STATUS_FAILED.hashCode(),
            STATUS_CANCELED.hashCode()
    };

    /**
     * The order must match STATUSES: index("Failed") is 5, which picks R.color.red_700 here and
     * the failed entries in both icon arrays below.
     */
    public static final int[] STATUS_COLORS = new int[]{
            R.color.black,
            R.color.orange_700,
            R.color.blue_700,
            R.color.yellow_700,
            R.color.green_700,
            R.color.red_700,
            R.color.grey_500
    };

    public static final int[] STATUS_MENU_ICONS = new int[]{
            R.drawable.ic_menu_unsent,
            R.drawable.ic_menu_sent,
            R.drawable.ic_menu_processing,
            R.drawable.ic_menu_auditing,
            R.drawable.ic_menu_completed,
            R.drawable.ic_menu_failed,
            R.drawable.ic_menu_canceled
    };

    public static final int[] STATUS_ICONS = new int[]{
            R.drawable.ic_status_unsent,
            R.drawable.ic_status_sent,
            R.drawable.ic_status_processing,
            R.drawable.ic_status_auditing,
            R.drawable.ic_status_completed,
            R.drawable.ic_status_failed,
            R.drawable.ic_status_canceled
    };

    public static final String UNSENT_MESSAGE = "La recarga no pudo ser enviada";
    public static final String SENT_MESSAGE = "Recarga enviada al servidor satisfactoriamente";

    /**
     * Returns -1 for any unknown name, which throws ArrayIndexOutOfBoundsException if used
     * directly as an array index. A null status throws NullPointerException, because switch on a
     * null String does.
     */
    public static int index(String status){
        switch (status){
            case STATUS_UNSENT:return 0;
            case STATUS_SENT:return 1;
            case STATUS_PROCESSING:return 2;
            case STATUS_AUDITING:return 3;
            case STATUS_COMPLETED:return 4;
            case STATUS_FAILED:return 5;
            case STATUS_CANCELED:return 6;
        }
        return -1;
    }

    /**
     * Unknown names return null, and a null argument throws NullPointerException.
     */
    public static String convert(String status){
        switch (status){
            case STATUS_UNSENT:return "No Enviada";
            case STATUS_SENT:return "Enviada";
            case STATUS_PROCESSING:return "Procesando";
            case STATUS_AUDITING:return "Revisión";
            case STATUS_COMPLETED:return "Completada";
            case STATUS_FAILED:return "Fallida";
            case STATUS_CANCELED:return "Cancelada";
            case STATUS_CREATED:return "Creada";
        }
        return null;
    }
}
