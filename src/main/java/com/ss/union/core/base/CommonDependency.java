/*
 * Callbacks the host supplies to rewrite request URLs and to report image loads, image errors and
 * network type, each given the URL concerned.
 */
package com.ss.union.core.base;

// Host hooks, reached through CommonDependencyManager.getProxy().
public interface CommonDependency {
    String rewriteUrl(String url);

    void reportImageLoad(String url, long ms, int length, int status, String host, Throwable err);

    void onImageSuccess();

    void onImageFailure();

    void reportNetworkType(String url, int netType, long ms);

    void reportImageError(String url, int netType, int errorNo);
}
