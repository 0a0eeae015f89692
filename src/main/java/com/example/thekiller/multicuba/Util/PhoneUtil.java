/*
 * Makes a new random UUID string without hyphens, 32 hex characters, each call.
 */
package com.example.thekiller.multicuba.Util;

import java.util.UUID;

public class PhoneUtil {

    public static String getImeiCode() {
        return UUID.randomUUID().toString().replaceAll("-", "").trim();
    }
}
