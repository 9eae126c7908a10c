package com.ss.union.core.network;

import android.telephony.TelephonyManager;

public class PhoneUtils {

    // The line 1 number without a leading +86; "" when unknown.
    public static String getPhoneNumber(TelephonyManager manager) {
        String number = manager.getLine1Number();
        if (number == null) {
            return "";
        }
        return number.startsWith("+86") ? number.substring(3) : number;
    }
}
