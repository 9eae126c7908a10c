package com.ss.union.sdk.article.base.util;

import com.ss.union.network.StringUtils;
import com.ss.union.network.UrlUtil;
import com.ss.union.sdk.article.base.download.AppUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An image a page shows: its url, the page's url_list JSON of other copies (may be null) and the
 * key it is stored under.
 */
public class ImageExtractor {
    public final String url;
    public final String urlListJson;
    public final String imageKey;

    public ImageExtractor(String url, String urlListJson) {
        this.url = url;
        this.urlListJson = urlListJson;
        this.imageKey = UrlUtil.hash(url);
    }

    /**
     * Reads {"url": ..., "url_list": [{"url": ...}, ...]}. A strict read throws when url is missing.
     */
    public static ImageExtractor fromJson(JSONObject json, boolean strict) throws JSONException {
        String url = strict ? json.getString("url") : json.optString("url");
        JSONArray urlList = json.optJSONArray("url_list");
        return new ImageExtractor(url, urlList != null ? urlList.toString() : null);
    }

    public boolean isValid() {
        return AppUtil.isHttpUrl(url);
    }

    /**
     * The url first, then each other url of the url_list JSON, without repeats.
     */
    public static List<ImageItem> parseImageItems(String url, String urlListJson) {
        Set<String> urls = new LinkedHashSet<>();
        urls.add(url);
        if (!StringUtils.isEmpty(urlListJson)) {
            try {
                JSONArray list = new JSONArray(urlListJson);
                for (int i = 0; i < list.length(); i++) {
                    String item = list.getJSONObject(i).optString("url");
                    if (!StringUtils.isEmpty(item)) {
                        urls.add(item);
                    }
                }
            } catch (JSONException e) {
                // keeps the urls read so far
            }
        }
        List<ImageItem> items = new ArrayList<>();
        for (String item : urls) {
            items.add(new ImageItem(item));
        }
        return items;
    }
}
