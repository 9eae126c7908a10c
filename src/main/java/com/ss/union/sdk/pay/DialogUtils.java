package com.ss.union.sdk.pay;

import android.app.AlertDialog;
import android.content.Context;

import com.ss.union.sdk.article.base.download.AppUtil;

/**
 * Builds the pay module's plain dialogs, always in day mode.
 */
final class DialogUtils {

    private DialogUtils() {
    }

    static AlertDialog.Builder createBuilder(Context context) {
        return AppUtil.createBuilder(context, false);
    }
}
