/*
 * Returns the text after the first "@", or the whole string when there is no "@".
 */
package com.example.thekiller.multicuba.Util;

public class EmailUtil {

    public static String extractServerFromEmail(String email) {
        int start = email.indexOf("@") + 1;
        int end = email.length();
        email = email.substring(start, end);

        return email;
    }
}
