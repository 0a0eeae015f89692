/*
 * Turns incoming SMS and Wi-Fi state broadcasts into a toast plus a system notification. For an
 * SMS broadcast, the PDU array in the extras is decoded into messages, their bodies are joined
 * into one text, and the sender of the first part becomes the title. A Wi-Fi state change produces
 * a notification with fixed text. Both paths build the notification with the app icon, a vibration
 * pattern and the default notification sound, then post it through the NotificationManager.
 */
package com.example.thekiller.multicuba.Receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.example.thekiller.multicuba.R;

/**
 * Handles two actions in one receiver; any other action matches neither branch and does nothing.
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String WIFI_STATE_CHANGED =
            "android.net.wifi.WIFI_STATE_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(SMS_RECEIVED)){
            Bundle bundle = intent.getExtras();
            if (bundle != null){
                // get sms objects
                Object[] pdus = (Object[]) bundle.get("pdus");
                // A missing or empty PDU array ends handling before any toast or notification is
                // shown.
                if (pdus == null) {
                    return;
                }
                if (pdus.length == 0) {
                    return;
                }
                // large message might be broken into many
                SmsMessage[] messages = new SmsMessage[pdus.length];
                StringBuilder sb = new StringBuilder();
                // Each PDU is one part of a possibly multipart message, so appending the bodies in
                // array order rebuilds the full text; for example, parts "Hola " and "mundo" give
                // "Hola mundo".
                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                    sb.append(messages[i].getMessageBody());
                }
                Toast.makeText(context, "Notificando", Toast.LENGTH_LONG).show();

                        // Seteamos los valores del notification
                NotificationCompat.Builder notificacion =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("Nuevo mensaje de " +
                                        messages[0].getOriginatingAddress())
                                .setContentText(sb.toString())
                                .setVibrate(new long[]{500, 1000})
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

// Obtenemos una referencia al servicio de notificaciones
                String ns = Context.NOTIFICATION_SERVICE;
                // The id passed to notify below is the current time in milliseconds modulo 100000,
                // so it ranges from 0 to 99999; a time ending in 1234567 gives 34567, and a fresh
                // id usually adds a notification instead of replacing an earlier one.
                NotificationManager nm =
                        (NotificationManager) context.getSystemService(ns);

// Construimos el Notification y se lo pasamos al Notification Manager


                nm.notify((int) (System.currentTimeMillis()%100000), notificacion.build());


            }
        }
        // This is checked separately rather than as an else, but an action can equal only one of
        // the two constants, so at most one branch runs.
        if(intent.getAction().equals(WIFI_STATE_CHANGED)){
            Toast.makeText(context, "Notificando", Toast.LENGTH_LONG).show();

            // Seteamos los valores del notification
            NotificationCompat.Builder notificacion =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("La wifi cambioooo")
                            .setContentText("Este es su mensaje")
                            .setVibrate(new long[]{500, 1000})
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

// Obtenemos una referencia al servicio de notificaciones
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(ns);

// Construimos el Notification y se lo pasamos al Notification Manager


            nm.notify((int) (System.currentTimeMillis()%100000), notificacion.build());
        }
    }
}
