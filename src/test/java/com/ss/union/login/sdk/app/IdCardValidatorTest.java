package com.ss.union.login.sdk.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IdCardValidatorTest {

    // The real-name screen accepts only a well-formed GB 11643 number: 18 characters, digits with
    // an optional final X, a real birth date not in the future and the MOD 11-2 check character.
    @Test
    public void acceptsOnlyWellFormedIdNumbers() {
        assertTrue(IdCardValidator.isValid("11010519491231002X"));
        assertTrue(IdCardValidator.isValid("11010519491231002x"));
        assertTrue(IdCardValidator.isValid("440524188001010014"));
        assertTrue(IdCardValidator.isValid(withCheck("11010520000229123")));
        assertFalse(IdCardValidator.isValid("110105194912310021"));
        assertFalse(IdCardValidator.isValid("440524188001010015"));
        assertFalse(IdCardValidator.isValid("11010519491231002"));
        assertFalse(IdCardValidator.isValid("11010519491231002X0"));
        assertFalse(IdCardValidator.isValid("110105491231002"));
        assertFalse(IdCardValidator.isValid(withCheck("1101051949123100X")));
        assertFalse(IdCardValidator.isValid(withCheck("11010519491231A02")));
        assertFalse(IdCardValidator.isValid(withCheck("11010519990229123")));
        assertFalse(IdCardValidator.isValid(withCheck("11010519491301123")));
        assertFalse(IdCardValidator.isValid(withCheck("11010519490132123")));
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        long now = System.currentTimeMillis();
        assertTrue(IdCardValidator.isValid(withCheck("110105" + day.format(new Date(now)) + "123")));
        assertFalse(IdCardValidator.isValid(withCheck("110105" + day.format(new Date(now + 2 * 86400000L)) + "123")));
    }

    // Appends the MOD 11-2 check character: weight of position i is 2^(17-i) mod 11.
    private static String withCheck(String body) {
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += Character.getNumericValue(body.charAt(i)) * ((1 << (17 - i)) % 11);
        }
        return body + "10X98765432".charAt(sum % 11);
    }
}
