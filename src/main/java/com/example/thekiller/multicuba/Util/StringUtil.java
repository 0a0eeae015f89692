/*
 * Builds the text pieces of messages sent to the server. These are "prefix:value" subjects, a JSON
 * inscription body, random digit codes and UUIDs, a key transform and an HMAC-SHA256 hex digest.
 * Each method is static and keeps no state.
 */
package com.example.thekiller.multicuba.Util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {

    public static String getSubjectInscription(String code) {
        return "inscription:" + code;
    }

    public static String getBodyInscription(String code) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("code", code);
        object.put("version", "3.1");

        return object.toString();
    }

    public static String getSubjectRecharge(String phone) {
        return "recharge:" + phone;
    }

    public static String getSubjectUpdateTree(String phone) {
        return "update_tree:" + phone;
    }

    public static String getUser(String email) {
        // Returns the text before the first "@", or the whole string if there is none.
        return email.split("@")[0];
    }


    /**
     * Each of the length digits is drawn uniformly with SecureRandom. A length of 6 gives the form
     * ValidatorUtil's code checks accept, and 0 gives an empty string.
     */
    public static String generateInscriptionCode(int length) {
        String chars = "1234567890";
        String pass = "";
        Random r = new SecureRandom();

        for (int x = 0; x < length; x++) {
            int i = r.nextInt(chars.length());
            pass += chars.charAt(i);
        }

        return pass;
    }

    public static String generateUUID(){
        return UUID.randomUUID().toString();
    }

    // Reverses each half of the key separately and upper-cases the result
    public static String getKeyForInternet(String key){
        // With an odd length the extra character goes to the second half: "abcde" splits into "ab"
        // and "cde" and gives "BAEDC", while "abcdef" gives "CBAFED".
        int length = key.length();
        String keyA = key.substring(0, length/2);
        String keyB = key.substring( length/2, length);

        keyA = new StringBuilder(keyA).reverse().toString();
        keyB = new StringBuilder(keyB).reverse().toString();

        keyA = keyA.toUpperCase();
        keyB = keyB.toUpperCase();

        return keyA + keyB;
    }

    public static String hmacSHA256(String key, String message) throws NoSuchAlgorithmException,
            UnsupportedEncodingException, InvalidKeyException {

        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
        Mac messageAuthenticationCode = Mac.getInstance("HmacSHA256");
        messageAuthenticationCode.init(secretKeySpec);

        // The message is encoded as ASCII, so a non-ASCII character becomes "?" before hashing;
        // the key uses UTF-8.
        byte[] bytes = messageAuthenticationCode.doFinal(message.getBytes("ASCII"));

        StringBuilder hash = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns a negative byte into 0..255, and the zero pad keeps two
            // digits per byte: 0x0a becomes "0a". The result is therefore 64 lowercase hex
            // characters.
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                hash.append('0');
            }
            hash.append(hex);
        }
        return hash.toString();
    }
}
