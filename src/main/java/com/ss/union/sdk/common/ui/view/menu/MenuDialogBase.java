package com.ss.union.sdk.common.ui.view.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

/**
 * A menu shown from an anchor view; create gives the dialog-list implementation.
 */
public abstract class MenuDialogBase {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final Context context;

    protected MenuDialogBase(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    // The anchor is not used: the menu shows as a dialog list.
    public static MenuDialogBase create(Context context, View anchor) {
        return new MenuDialog(context);
    }

    public abstract void inflateMenu(int resId);

    public abstract void setOnMenuItemClickListener(OnMenuItemClickListener listener);

    public abstract void show();
}
