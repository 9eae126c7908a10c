/*
 * Implements Menu just far enough to be filled from a menu resource. Every add overload ends in
 * add(groupId, itemId, order, title), which creates a MenuItemImpl and appends it in insertion
 * order. Group ids and order values are dropped, no sub-menus are built, and the group, shortcut
 * and intent operations do nothing. getItems returns the live list, so its holders see later
 * additions and clear calls.
 */
package com.ss.union.sdk.common.ui.view.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain list of menu items, filled by MenuInflater and shown by MenuDialog.
 */
public class MenuImpl implements Menu {
    private final Context context;
    /**
     * Insertion order is display order, and duplicate ids are kept side by side.
     */
    private final List<MenuItem> items = new ArrayList<>();

    public MenuImpl(Context context) {
        this.context = context;
    }

    public List<MenuItem> getItems() {
        return items;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Items added by title alone get id 0, so findItem(0) returns the first of them.
        return add(0, 0, 0, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        // Resource titles are resolved into strings at once, using the context given at
        // construction.
        return add(0, 0, 0, context.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        // groupId and order are not stored, so the item's getGroupId and getOrder always return 0.
        MenuItemImpl item = new MenuItemImpl(context, itemId, title);
        items.add(item);
        return item;
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, context.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        // Every addSubMenu overload returns null, so callers get no sub-menu object to fill.
        return null;
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return null;
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        // No intent items are added, and the returned count of 0 says so.
        return 0;
    }

    /**
     * Removing by id or by group does nothing; only clear empties the list.
     */
    @Override
    public void removeItem(int id) {
    }

    @Override
    public void removeGroup(int groupId) {
    }

    @Override
    public void clear() {
        // Empties the same list object that getItems hands out.
        items.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
    }

    @Override
    public boolean hasVisibleItems() {
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        // Linear search returning the first match, or null when no item has the id.
        for (MenuItem item : items) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int size() {
        // Counts every item, visible or not.
        return items.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // Indices follow insertion order; an out-of-range index throws IndexOutOfBoundsException
        // from the list.
        return items.get(index);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        // Shortcuts and identifier actions are not handled and always report false.
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }

    /**
     * Keeps the id, title, state and click listener MenuDialog reads; the rest of what MenuInflater
     * sets is dropped.
     */
    static class MenuItemImpl implements MenuItem {
        private final Context context;
        private final int itemId;
        private CharSequence title;
        /**
         * Items start visible and enabled until the setters change them.
         */
        private boolean visible = true;
        private boolean enabled = true;
        /**
         * Package-private so code in this package can read it without a getter;
         * setOnMenuItemClickListener is its only writer.
         */
        MenuItem.OnMenuItemClickListener clickListener;

        MenuItemImpl(Context context, int itemId, CharSequence title) {
            this.context = context;
            this.itemId = itemId;
            this.title = title;
        }

        @Override
        public int getItemId() {
            // The id as passed to add, which is 0 for items added by title only.
            return itemId;
        }

        @Override
        public int getGroupId() {
            return 0;
        }

        @Override
        public int getOrder() {
            return 0;
        }

        @Override
        public MenuItem setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        @Override
        public MenuItem setTitle(int title) {
            // Resolves the resource at once and stores the resulting string as the title.
            return setTitle(context.getString(title));
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public MenuItem setTitleCondensed(CharSequence title) {
            // The condensed title is not kept; getTitleCondensed returns the full title instead.
            return this;
        }

        @Override
        public CharSequence getTitleCondensed() {
            return title;
        }

        @Override
        public MenuItem setIcon(Drawable icon) {
            // Icons, intents, shortcuts and checkable state are accepted for chaining but not
            // stored, so their getters return null, 0 or false.
            return this;
        }

        @Override
        public MenuItem setIcon(int iconRes) {
            return this;
        }

        @Override
        public Drawable getIcon() {
            return null;
        }

        @Override
        public MenuItem setIntent(Intent intent) {
            return this;
        }

        @Override
        public Intent getIntent() {
            return null;
        }

        @Override
        public MenuItem setShortcut(char numericChar, char alphaChar) {
            return this;
        }

        @Override
        public MenuItem setNumericShortcut(char numericChar) {
            return this;
        }

        @Override
        public char getNumericShortcut() {
            return 0;
        }

        @Override
        public MenuItem setAlphabeticShortcut(char alphaChar) {
            return this;
        }

        @Override
        public char getAlphabeticShortcut() {
            return 0;
        }

        @Override
        public MenuItem setCheckable(boolean checkable) {
            return this;
        }

        @Override
        public boolean isCheckable() {
            return false;
        }

        @Override
        public MenuItem setChecked(boolean checked) {
            return this;
        }

        @Override
        public boolean isChecked() {
            return false;
        }

        @Override
        public MenuItem setVisible(boolean visible) {
            // Visible and enabled are the only flags stored besides the title and listener.
            this.visible = visible;
            return this;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public MenuItem setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean hasSubMenu() {
            // Never has a sub-menu, consistent with MenuImpl returning null from addSubMenu.
            return false;
        }

        @Override
        public SubMenu getSubMenu() {
            return null;
        }

        @Override
        public MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
            this.clickListener = listener;
            return this;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        /**
         * Action-bar placement, action views and providers are ignored, and the expand and
         * collapse calls report false.
         */
        @Override
        public void setShowAsAction(int actionEnum) {
        }

        @Override
        public MenuItem setShowAsActionFlags(int actionEnum) {
            return this;
        }

        @Override
        public MenuItem setActionView(View view) {
            return this;
        }

        @Override
        public MenuItem setActionView(int resId) {
            return this;
        }

        @Override
        public View getActionView() {
            return null;
        }

        @Override
        public MenuItem setActionProvider(ActionProvider actionProvider) {
            return this;
        }

        @Override
        public ActionProvider getActionProvider() {
            return null;
        }

        @Override
        public boolean expandActionView() {
            return false;
        }

        @Override
        public boolean collapseActionView() {
            return false;
        }

        @Override
        public boolean isActionViewExpanded() {
            return false;
        }

        @Override
        public MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener listener) {
            return this;
        }
    }
}
