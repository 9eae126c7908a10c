package com.ss.union.sdk.article.base.browser;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.ss.union.network.Logger;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.network.ToastUtil;

import java.io.File;
import java.util.List;

import org.apache.http.Header;

/**
 * Enqueues a download with the system DownloadManager into the public Downloads directory.
 */
@TargetApi(9)
public class SystemDownloader {

    /**
     * Returns the DownloadManager id. Any failure, including a missing context or service, returns
     * -1.
     */
    public static long download(String url, String title, boolean forceApk,
            Context context, String mimeType, List<Header> headers, boolean showToast) {
        if (context == null) {
            return -1;
        }

        DownloadManager dm;

        try {
            dm = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
        } catch (Exception e) {
            return -1;
        }
        if (dm == null) {
            return -1;
        }
        try {
            Uri uri = Uri.parse(url);
            // The name comes from the last path segment, then the title, each cut to its last name
            // part so the file stays inside Downloads. With neither, forceApk falls back to
            // "default.apk" and otherwise gives up.
            String fileName = nameInDownloads(uri.getLastPathSegment());
            if (StringUtils.isEmpty(fileName)) {
                if (!StringUtils.isEmpty(nameInDownloads(title))) {
                    fileName = nameInDownloads(title);
                } else {
                    if (!forceApk)
                        return -1;
                    fileName = "default.apk";
                }
            }
            if (StringUtils.isEmpty(title))
                title = fileName;
            DownloadManager.Request request = new DownloadManager.Request(uri);
            if (headers != null) {
                for (Header header : headers) {
                    request.addRequestHeader(header.getName(),
                            header.getValue());
                }
            }
            if (Build.VERSION.SDK_INT >= 11) {
                // Call compatibility layer class. It won't load unless needed
                new RequestConfigurer().configure(request);
            }

            // forceApk forces an .apk name, so "game" becomes "game.apk". Any .apk name gets
            // the package MIME type, overriding mimeType.
            if (forceApk && !fileName.endsWith(".apk"))
                fileName = fileName + ".apk";
            if (forceApk || fileName.endsWith(".apk"))
                mimeType = "application/vnd.android.package-archive";
            if (!StringUtils.isEmpty(mimeType)) {
                request.setMimeType(mimeType);
            }
            request.setTitle(title);
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // A null directory skips creation. A directory that cannot be created returns -1.
            if (dir != null && !dir.exists()) {
                if (!dir.mkdirs())
                    return -1;
            }
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setAllowedOverRoaming(false);
            long id = dm.enqueue(request);
            if (showToast) {
                ToastUtil.show(context, ResourceLookup.getInstance().getId("string", "toast_download_app"));
            }
            return id;
        } catch (Throwable e) {
            Logger.error("MyDownloadManager",
                    "add download task error:" + e);
        }

        return -1;
    }

    /**
     * The part of name after its last '/'; null for a null name, "." or "..". So a decoded segment
     * or a title cannot lead out of the Downloads directory.
     */
    private static String nameInDownloads(String name) {
        if (name == null) {
            return null;
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.equals(".") || name.equals("..") ? null : name;
    }

    /**
     * Only referenced behind the SDK 11 check, so setNotificationVisibility is never reached on
     * older versions.
     */
    @TargetApi(11)
    private static class RequestConfigurer {

        public void configure(DownloadManager.Request request) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
    }
}
