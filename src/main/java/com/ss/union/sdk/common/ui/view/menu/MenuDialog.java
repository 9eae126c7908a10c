/*
 * Collects menu items in a MenuImpl, filled by inflateMenu or through getMenu, and shows the
 * enabled and visible ones as a list in an AlertDialog when show() is called. A tap goes to the
 * listener set on the dialog, or to the tapped item's own listener when none is set. Items and
 * listener must be in place before show(), because show() builds the list.
 */
package com.ss.union.sdk.common.ui.view.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

class MenuDialog extends MenuDialogBase {
    private MenuImpl menu;
    private OnMenuItemClickListener clickListener;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    public MenuDialog(Context context) {
        super(context);
        menu = new MenuImpl(context);
        // One builder serves the dialog's whole life: each show() replaces its item list and makes
        // a new dialog.
        dialogBuilder = new AlertDialog.Builder(context);
    }

    public Menu getMenu() {
        return menu;
    }

    @Override
    public void inflateMenu(int resId) {
        getMenuInflater().inflate(resId, getMenu());
    }

    @Override
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        clickListener = listener;
    }

    public MenuInflater getMenuInflater() {
        // A new inflater is created on each call, using the dialog's context.
        return new MenuInflater(getContext());
    }

    @Override
    public void show() {
        List<MenuItem> menuItems = menu.getItems();
        List<CharSequence> itemTexts = new ArrayList<>();
        // Row positions match this filtered list, not the full menu: with A hidden and B, C shown,
        // tapping row 0 yields B.
        final List<MenuItem> visibleItems = new ArrayList<>();
        for (MenuItem item : menuItems) {
            if (item.isEnabled() && item.isVisible()) {
                itemTexts.add(item.getTitle());
                visibleItems.add(item);
            }
        }
        dialogBuilder.setItems(itemTexts.toArray(new CharSequence[itemTexts.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cast holds only for items that MenuImpl created.
                MenuImpl.MenuItemImpl item = (MenuImpl.MenuItemImpl) visibleItems.get(which);
                // The item's own listener is used only when no dialog-wide listener is set
                if (clickListener == null && item.clickListener != null) {
                    item.clickListener.onMenuItemClick(item);
                } else {
                    if (clickListener != null) {
                        clickListener.onMenuItemClick(item);
                    }
                }
            }
        });
        dialog = dialogBuilder.show();
        dialog.setCanceledOnTouchOutside(true);
    }
}
