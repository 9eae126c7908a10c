/*
 * Collects query parameters in insertion order and appends them to a base url; put, add and
 * addParam all append, and build, buildUrl and toString all yield the same string.
 */
package com.ss.union.network;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

// A url with an ordered list of query parameters.
public class RequestBuilder {
    private final String url;
    private final List<BasicNameValuePair> params = new ArrayList<>();

    public RequestBuilder(String url) {
        this.url = url;
    }

    public void put(String name, Object value) {
        // Values become text through String.valueOf, so null is sent as "null"; a repeated name is
        // kept as a second pair.
        params.add(new BasicNameValuePair(name, String.valueOf(value)));
    }

    public void add(String name, Object value) {
        put(name, value);
    }

    public void addParam(String name, Object value) {
        put(name, value);
    }

    // The url followed by the UTF-8 encoded parameters.
    public String build() {
        if (params.isEmpty()) {
            return url;
        }
        return url + (url.indexOf('?') >= 0 ? '&' : '?') + URLEncodedUtils.format(params, "UTF-8");
    }

    public String buildUrl() {
        return build();
    }

    @Override
    public String toString() {
        return build();
    }

    public String getUrl() {
        return url;
    }

    public List<BasicNameValuePair> getParams() {
        // The list itself is returned, so pairs added to it show up in later builds.
        return params;
    }
}
