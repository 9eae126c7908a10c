/*
 * Loads large images in the background for a full-screen viewer: each request goes into a
 * TaskQueue keyed by the url hash, and the worker takes the image from the local file store or
 * downloads it, decodes it into a smaller bitmap and hands it to the ImageLoadListener with the
 * original url. Download progress goes to the ProgressCallback given at construction. stop turns
 * off requests and delivery and cancels work through the CancelChecker until resume is called;
 * pause only pauses the queue.
 */
package com.ss.union.sdk.article.base.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ss.union.lib.cache.TaskQueue;
import com.ss.union.network.BitmapLoader;
import com.ss.union.network.CancelChecker;
import com.ss.union.network.Logger;
import com.ss.union.network.ProgressCallback;
import com.ss.union.network.UrlUtil;
import com.ss.union.sdk.article.base.BrowserContext;
import com.ss.union.sdk.article.base.download.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageLoader {
    public interface ImageLoadListener
    {
        void onImageLoaded(String url, Bitmap bitmap);
    }

    public ImageLoader(Context context, CancelChecker cancelChecker, BrowserContext fileStore, ProgressCallback<String> callback, ImageLoadListener listener) {
        // Uses 16 as capacity and 2 as concurrent for the TaskQueue.
        this(context, cancelChecker, fileStore, callback, listener, 16, 2);
    }

    public ImageLoader(Context context, CancelChecker cancelChecker, BrowserContext fileStore, ProgressCallback<String> callback, ImageLoadListener listener, int capacity, int concurrent) {
        // Only the application context is kept, so a caller's activity is not held by the loader.
        appContext = context.getApplicationContext();
        this.cancelChecker = cancelChecker;
        this.fileStore = fileStore;
        this.listener = listener;
        progressCallback = callback;
        taskCallback = new TaskQueue.TaskCallback<String, String, String, Void, Object>() {
            @Override
            public Object doInBackground(String key, String url, String urlListJson) {
                return loadImage(key, url, urlListJson);
            }

            @Override
            public void onPostExecute(String key, String url, String urlListJson, Void extra, Object result) {
                // A failed load returns null, delivered as a null bitmap so the page offers retry.
                deliver(url, result instanceof Bitmap ? (Bitmap) result : null);
            }
        };
        taskQueue = new TaskQueue<String, String, String, Void, Object>(capacity, concurrent, taskCallback);
        enabled = true;
    }

    /**
     * Runs on the queue's worker with key as the url hash. A file already at getImagePath(key) is
     * used directly; otherwise the image is downloaded into the primary or fallback directory, and
     * after a successful download the internal path is read when getImagePath(key) still holds no
     * file. Any failure returns null.
     */
    Object loadImage(String key, String url, String urlListJson) {
        try {
            String srcFileName = fileStore.getImagePath(key);
            String destPath = fileStore.getInternalImagePath(key);
            boolean cached = false;
            {
                File cachedFile = new File(srcFileName);
                File check = new File(srcFileName);
                if (cachedFile.isFile() || check.isFile())
                    cached = true;
            }
            if (!cached) {
                String primaryDir = fileStore.getPrimaryDir(key);
                String fileName = fileStore.getFileName(key);
                String fallbackDir = fileStore.getFallbackDir(key);
                cached = AppUtil.downloadImage(appContext, -1, url,
                        urlListJson, primaryDir, fallbackDir, fileName,
                        progressCallback,
                        cancelChecker);
            }
            if (cached) {
                if (!new File(srcFileName).isFile()) {
                    new File(destPath);
                    srcFileName = destPath;
                }
                return loadLocal(srcFileName);
            }
        } catch (Throwable e) {
            Logger.error("LargeImageLoader", "loadImage exception " + e);
        }
        return null;
    }

    /**
     * Decodes the file, re-encodes it as JPEG at quality 80 and decodes that again as RGB_565 at 2
     * bytes per pixel, so a 1000x1000 image takes about 2 MB. The first bitmap is recycled as soon
     * as it is encoded.
     */
    Bitmap loadLocal(String path) {
        try {
            Bitmap bitmap = BitmapLoader.decode(path, -1);
            if (bitmap == null)
                return null;
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
            bitmap.recycle();
            byte[] data = os.toByteArray();
            os.close();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            Logger.debug("LargeImageLoader", "loadLocal exception " + e);
            return null;
        } catch (Throwable e) {
            Logger.error("LargeImageLoader", "loadLocal oom:" + e);
            return null;
        }
    }

    void deliver(String url, Bitmap bitmap) {
        // Results that finish after stop are dropped.
        if (!enabled)
            return;
        listener.onImageLoaded(url, bitmap);
    }

    public void load(String url, String urlListJson) {
        // While stopped, requests are ignored with no callback.
        if (!enabled)
            return;
        String urlHash = UrlUtil.hash(url);
        // A url with no hash gets an immediate null result, so the caller learns at once that it
        // failed.
        if (urlHash == null) {
            listener.onImageLoaded(url, null);
            return;
        }
        taskQueue.add(urlHash, url, urlListJson, null);
    }

    /**
     * Also cancels running downloads through cancelChecker; the loader accepts work again only
     * after resume.
     */
    public void stop() {
        enabled = false;
        taskQueue.stop();
        if (cancelChecker != null) {
            cancelChecker.cancel();
        }
    }

    public void resume() {
        enabled = true;
        taskQueue.resume();
    }

    public void pause() {
        // Leaves enabled set, so tasks that finish are still delivered.
        taskQueue.pause();
    }

    final Context appContext;
    final CancelChecker cancelChecker;
    final ProgressCallback<String> progressCallback;
    final BrowserContext fileStore;
    final ImageLoadListener listener;
    TaskQueue.TaskCallback<String, String, String, Void, Object> taskCallback;
    TaskQueue<String, String, String, Void, Object> taskQueue;
    boolean enabled;
}
