package com.ss.union.sdk.article.base.util;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * One image to download, with the request headers to send (none when null).
 */
public class ImageItem {
    public final String url;
    public List<BasicNameValuePair> params;

    public ImageItem(String url) {
        this.url = url;
    }
}
