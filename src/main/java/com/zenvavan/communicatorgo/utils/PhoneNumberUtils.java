/*
 * Validates, formats and normalizes phone numbers with libphonenumber. The countryCode argument
 * serves as the region for numbers written without an international prefix.
 */
package com.zenvavan.communicatorgo.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberUtils {

    public static boolean isValidNumberForCountry(String number, String countryCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The quick length-based check runs first. Only possible numbers are parsed and fully
        // validated.
        boolean validNumber = phoneUtil.isPossibleNumber(number, countryCode);
        Phonenumber.PhoneNumber numberProto = null;
        if (validNumber) {
            try {
                numberProto = phoneUtil.parse(number, countryCode);
            } catch (NumberParseException e) {
                e.toString();
                // A number that cannot be parsed counts as invalid.
                return false;
            }

            validNumber = phoneUtil.isValidNumber(numberProto);
        }
        return validNumber;
    }



    public static String formatNumber(String number, String countryCode) {
        PhoneNumberUtil pu = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber numberProto = null;
        try {
            numberProto = pu.parse(number, countryCode);
            // Formats the number as it would be dialed from the "CH" region. On a parse failure
            // the input is returned unchanged.
            return pu.formatOutOfCountryCallingNumber(numberProto, "CH");
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            e.printStackTrace();
        }
        return number;
    }

    public static String normalize(String number) {
        // Example: "+41 79-123" becomes "0041 79123" after the replacements, then "004179123" once
        // spaces go. normalizeDigitsOnly then keeps only digits, so a leading "*" is lost and
        // restored below, making "*100#" come out as "*100".
        String normalizedNumber = PhoneNumberUtil.normalizeDigitsOnly(number.replace("+", "00").replace("-", "").replace(" ",""));
        if (number.startsWith("*")) {
            normalizedNumber = "*" + normalizedNumber;
        }
        return normalizedNumber;
    }
}
