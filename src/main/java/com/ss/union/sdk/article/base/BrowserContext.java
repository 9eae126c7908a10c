/*
 * Maps an image key to a file in a browser_images subdirectory of the external cache, or of the
 * internal cache when no external one exists, and copies a cached image into the shared Pictures
 * collection. saveImage looks at the primary path, then the internal one, and hands the url to
 * AppUtil.download when neither is a file.
 */
package com.ss.union.sdk.article.base;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.ss.union.network.Logger;
import com.ss.union.sdk.article.base.download.AppUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the browser keeps downloaded images. The key is UrlUtil.hash(url) and is also the file name.
 * getPrimaryDir gives the external cache directory, getFallbackDir the internal one.
 */
public class BrowserContext {
    private static final String DIR_NAME = "browser_images";
    private final Context context;

    public BrowserContext(Context context) {
        // Keeping the application context means no Activity is held.
        this.context = context.getApplicationContext();
    }

    public String getPrimaryDir(String key) {
        // getExternalCacheDir returns null when external storage is unavailable.
        File cacheDir = context.getExternalCacheDir();
        // Without external storage the internal cache is the primary directory too.
        if (cacheDir == null) {
            return getFallbackDir(key);
        }
        return new File(cacheDir, DIR_NAME).getPath();
    }

    public String getFallbackDir(String key) {
        // The key is not used: every key shares one directory.
        return new File(context.getCacheDir(), DIR_NAME).getPath();
    }

    public String getFileName(String key) {
        return key;
    }

    public String getImagePath(String key) {
        // With external cache /c and key "k" this is /c/browser_images/k.
        return new File(getPrimaryDir(key), getFileName(key)).getPath();
    }

    public String getInternalImagePath(String key) {
        return new File(getFallbackDir(key), getFileName(key)).getPath();
    }

    /**
     * Copies the downloaded image into the public Pictures collection. When it is not downloaded
     * yet, the url goes to the system downloader instead.
     */
    public void saveImage(Context context, String fileName, String url) {
        File file = new File(getImagePath(fileName));
        // isFile is false for a missing path or a directory, so the internal copy is tried next.
        if (!file.isFile()) {
            file = new File(getInternalImagePath(fileName));
        }
        if (!file.isFile()) {
            AppUtil.download(url, null, context, false);
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no bitmap is allocated; outMimeType stays null for an
        // undecodable file, and JPEG is then assumed.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        String mimeType = options.outMimeType != null ? options.outMimeType : "image/jpeg";
        try {
            OutputStream out;
            // From API 29 the image goes through MediaStore with RELATIVE_PATH, added in that
            // release; older releases write the file straight into the public Pictures directory.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                out = context.getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // mkdirs returns false when the directory already exists, which is harmless here.
                dir.mkdirs();
                // An existing file of the same name is overwritten.
                out = new FileOutputStream(new File(dir, fileName));
            }
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (Exception e) {
            // Failures are only logged; the caller gets no result.
            Logger.e("BrowserContext", "save image failed: " + e);
        }
    }
}
