package com.ss.union.core.network;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MoneyFormatter {

    // Rounds half up to scale decimals ("6.0" -> "6.00"); input that is not a number comes back
    // unchanged.
    public static String format(String amount, int scale) {
        try {
            return new BigDecimal(amount).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception e) {
            return amount;
        }
    }
}
