/*
 * Checks user input (phone numbers, search text length, email shape and numeric codes) and
 * normalizes a phone string to at most its last eight digits.
 */
package com.example.thekiller.multicuba.Util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidatorUtil {

    public static boolean isPhoneNumberValid(String phoneNumber) {
        // Only the length and first character are checked, so "5abcdefg" passes; isPhone adds the
        // all-digits test. Empty input returns false before charAt runs.
        return phoneNumber.length() == 8 && phoneNumber.charAt(0) == '5';
    }

    public static boolean isFieldValidSearchPhone(String phoneNumber) {
        return phoneNumber.length() >= 3 && phoneNumber.length() <= 50;
    }

    public static boolean isPhone(String phone) {
        return isPhoneNumberValid(phone) && TextUtils.isDigitsOnly(phone);
    }

    // Strips non-digits and keeps at most the last 8 digits
    public static String transformPhoneNumber(String phone) {
        StringBuilder phoneNumber = new StringBuilder(phone);

        // Walking backwards means a deletion never shifts an index still to be visited. For
        // example, "+53 5123-4567" becomes "5351234567" and then its last eight digits,
        // "51234567".
        for(int i=phoneNumber.length()-1; i!=-1; i--){
            if(!Character.isDigit(phoneNumber.charAt(i)))
                phoneNumber.deleteCharAt(i);
        }

        phone = phoneNumber.toString();
        if(phone.length() > 8)
            phone = phone.substring(phone.length()-8) ;

        return phone;
    }

    public static boolean isEmailValid(String email) {
        String expression = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z0-9]{1,6}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.find();
    }

    public static boolean isCodeFormatValid(String code) {
        // An empty code passes this check; only isCodeLengthValid rejects it.
        for(int i=0; i<code.length(); i++){
            char c = code.charAt(i);
            if(c < '0' || c > '9')
                return false;
        }

        return true;
    }

    public static boolean isCodeLengthValid(String code) {
        return code.length() == 6;
    }
}
