/*
 * Builds one FormValidator over a mobile field, a password field and an agreement box on a
 * Robolectric activity, then changes the inputs between calls to validate and checks the toast
 * text and focus each call leaves. The same validator is reused throughout, so each rule reads its
 * field's current contents at validate time, not when the chain was built. assertFailure resets
 * the toast shadow before every call, so its count of one shows that a failing validate stops at
 * its first failing rule.
 */
package com.ss.union.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FormValidatorTest {

    // The login and bind forms: rules run in order, the first failing one toasts its message and
    // takes the focus; only a form passing every rule goes on.
    @Test
    public void firstFailingRuleToastsAndFocuses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        EditText mobile = new EditText(activity);
        EditText password = new EditText(activity);
        CheckBox agree = new CheckBox(activity);
        layout.addView(mobile);
        layout.addView(password);
        layout.addView(agree);
        activity.setContentView(layout);
        // The android.R strings serve only as five distinct message ids, so the toast text
        // identifies which rule failed; the chain order is mobile not empty, mobile length 11,
        // password not empty, password without Chinese, box checked.
        FormValidator validator = FormValidator.with(activity)
                .notEmpty(mobile, android.R.string.ok)
                .length(mobile, 11, android.R.string.cancel)
                .notEmpty(password, android.R.string.copy)
                .noChinese(password, android.R.string.paste)
                .checked(agree, android.R.string.cut);

        // Mobile has exactly 11 digits and the password is non-empty, so the first failure is the
        // Chinese character and its paste message.
        mobile.setText("13800000000");
        password.setText("ab中c");
        assertFailure(validator, android.R.string.paste, password);
        // " 123 " is not blank, but it has neither 11 characters raw nor 11 trimmed, so the length
        // rule fails.
        mobile.setText(" 123 ");
        assertFailure(validator, android.R.string.cancel, mobile);
        // Twelve digits also fail, so the length rule requires an exact count, not a minimum.
        mobile.setText("138000000001");
        assertFailure(validator, android.R.string.cancel, mobile);
        // A field of spaces counts as empty, and the mobile rule fails before the empty password
        // is reached.
        mobile.setText("   ");
        password.setText("");
        assertFailure(validator, android.R.string.ok, mobile);
        // Thirteen raw characters pass the length 11 rule, so the length is measured after
        // trimming; the blank password then fails its not-empty rule.
        mobile.setText(" 13800000000 ");
        password.setText("  ");
        assertFailure(validator, android.R.string.copy, password);
        password.setText("abc");
        assertFailure(validator, android.R.string.cut, agree);
        agree.setChecked(true);
        // The count is taken before the passing call so the next check shows validate raised no
        // toast at all.
        int toasts = ShadowToast.shownToastCount();
        assertTrue(validator.validate());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private static void assertFailure(FormValidator validator, int msg, View field) {
        ShadowToast.reset();
        assertFalse(validator.validate());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(field.getContext().getString(msg), ShadowToast.getTextOfLatestToast());
        assertTrue(field.isFocused());
    }
}
