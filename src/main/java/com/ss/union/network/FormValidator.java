/*
 * Collects field rules through chained builder calls and checks them in validate. Each Rule pairs
 * a view with a kind code, an expected length and a message resource id. require and rejectChinese
 * are aliases for the four adding methods. The Context is kept only for the toast.
 */
package com.ss.union.network;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks form fields in the order the rules were added. The first failing rule toasts its message
 * and takes the focus.
 */
public class FormValidator {
    private static final int NOT_EMPTY = 0;
    private static final int LENGTH = 1;
    private static final int NO_CHINESE = 2;
    private static final int CHECKED = 3;
    /**
     * Matches one character in U+4E00..U+9FA5; find makes a single such character anywhere fail
     * the rule.
     */
    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

    private final Context context;
    private final List<Rule> rules = new ArrayList<>();

    private FormValidator(Context context) {
        this.context = context;
    }

    public static FormValidator with(Context context) {
        return new FormValidator(context);
    }

    public FormValidator notEmpty(EditText field, int msg) {
        // The length slot is unused by every kind except LENGTH.
        return add(field, NOT_EMPTY, 0, msg);
    }

    // The trimmed text must be exactly length characters long.
    public FormValidator length(EditText field, int length, int msg) {
        return add(field, LENGTH, length, msg);
    }

    public FormValidator noChinese(EditText field, int msg) {
        return add(field, NO_CHINESE, 0, msg);
    }

    public FormValidator checked(CheckBox box, int msg) {
        return add(box, CHECKED, 0, msg);
    }

    public FormValidator require(EditText field, int msg) {
        return notEmpty(field, msg);
    }

    public FormValidator require(EditText field, int length, int msg) {
        return length(field, length, msg);
    }

    public FormValidator require(CheckBox box, int msg) {
        return checked(box, msg);
    }

    public FormValidator rejectChinese(EditText field, int msg) {
        return noChinese(field, msg);
    }

    public boolean validate() {
        for (Rule rule : rules) {
            // The text is trimmed first, so "  " fails NOT_EMPTY and " abc " counts as 3 for
            // LENGTH. For a CheckBox the label is read too, but CHECKED ignores it.
            String text = rule.field.getText().toString().trim();
            boolean ok;
            switch (rule.kind) {
                case NOT_EMPTY:
                    ok = text.length() > 0;
                    break;
                case LENGTH:
                    ok = text.length() == rule.length;
                    break;
                case NO_CHINESE:
                    ok = !CHINESE.matcher(text).find();
                    break;
                // Only CHECKED reaches here, and checked() adds that kind only with a CheckBox, so
                // the cast holds.
                default:
                    ok = ((CheckBox) rule.field).isChecked();
                    break;
            }
            if (!ok) {
                ToastUtil.show(context, rule.msg);
                rule.field.requestFocus();
                return false;
            }
        }
        // Also true when no rules were added.
        return true;
    }

    private FormValidator add(TextView field, int kind, int length, int msg) {
        // Rules are never removed, so each validate call checks all of them again.
        rules.add(new Rule(field, kind, length, msg));
        return this;
    }

    private static class Rule {
        final TextView field;
        final int kind;
        final int length;
        final int msg;

        Rule(TextView field, int kind, int length, int msg) {
            this.field = field;
            this.kind = kind;
            this.length = length;
            this.msg = msg;
        }
    }
}
