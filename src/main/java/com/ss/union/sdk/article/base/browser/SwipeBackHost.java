package com.ss.union.sdk.article.base.browser;

/**
 * A screen whose swipe-to-go-back a page can turn off.
 */
public interface SwipeBackHost {
    void disableSwipeBack();
}
