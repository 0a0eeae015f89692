/*
 * Maps exceptions to fixed Spanish user messages and HTTP status codes to string resources. Codes
 * 500 and 406 have their own resources, and every other code shares one generic resource.
 */
package com.example.thekiller.multicuba.Util;

import com.example.thekiller.multicuba.R;
import com.sun.mail.util.MailConnectException;

import java.sql.SQLException;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

public class ErrorUtil {
    public static String getMessage(Exception e) {
        // Order matters: AuthenticationFailedException and MailConnectException both extend
        // MessagingException, so they must be tested before it or they would get its generic
        // message.
        if(e instanceof SQLException)
            return "Error con la base de datos.";
        else if (e instanceof AuthenticationFailedException)
            return "Correo o contrase\u00f1a no v\u00e1lidos";
        else if (e instanceof MailConnectException)
            return "No se pudo conectar, tiempo de espera agotado";
        else if(e instanceof MessagingException)
            return "Error intentando conectar";
        else
            return "Se ha producido un error en el sistema.";
    }


    public static int getInternetError(int code) {
        switch (code) {
            case 500:
                return R.string.error_500;
            case 406:
                return R.string.error_406;
            default:
                return R.string.error_internet_sending;
        }
    }
}
