package com.ss.union.sdk.article.base.browser;

import com.ss.union.sdk.article.base.util.ImageExtractor;

import java.util.List;

/**
 * Receives the image lists a page asks to show, starting at index.
 */
public interface BrowserListener {
    void showImages(List<ImageExtractor> images, int index);
}
