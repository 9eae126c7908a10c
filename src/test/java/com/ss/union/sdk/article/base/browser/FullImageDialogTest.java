/*
 * Tests the full-screen image viewer that BrowserFragment.showImages opens, against a JDK
 * HttpServer on a free loopback port serving a generated 4x3 PNG. showTwoImages must run first in
 * each test: it sets png, images, a, b and dialog, and stopImages after every test relies on
 * images being set. serveB is volatile because the server's handler thread reads it while the test
 * thread sets it, so b.png first answers 404 and can be made to succeed for the retry case. Image
 * loads run asynchronously over real HTTP, so visibility changes are awaited with waitFor instead
 * of asserted at once.
 */
package com.ss.union.sdk.article.base.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.union.SdkTestBase;
import com.ss.union.network.UrlUtil;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.util.ImageExtractor;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class FullImageDialogTest extends SdkTestBase {
    private HttpServer images;
    private byte[] png;
    /**
     * Until set, every path other than /a.png gets a 404.
     */
    private volatile boolean serveB;
    private FullImageDialog dialog;
    private String a;
    private String b;

    @After
    public void stopImages() {
        // A delay of 0 stops the server at once so the next test can start its own.
        images.stop(0);
    }

    /** A page of the pager, found by the order the pager added it. */
    private View page(int index, String name) {
        // The index is the pager's child order, which need not match the item's adapter position.
        return view(dialog.pager.getChildAt(index), name);
    }

    /** Serves a.png (and b.png once serveB is set) on loopback; the browser shows both. */
    private void showTwoImages() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4-pixel-wide image lets the shown drawable be identified later by an intrinsic width
        // of 4.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", out);
        png = out.toByteArray();
        // Port 0 lets the system choose a free port, which is read back when building the base
        // URL.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/a.png") || serveB;
            // A length of -1 tells HttpServer to send no body with the 404.
            ex.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) {
                ex.getResponseBody().write(png);
            }
            ex.close();
        });
        images.start();
        String base = "http://127.0.0.1:" + images.getAddress().getPort();
        System.setProperty("ss.union.server", base);
        a = base + "/a.png";
        b = base + "/b.png";
        Intent intent = new Intent(app, BrowserActivity.class).setData(Uri.parse(base + "/page"));
        BrowserActivity screen = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        BrowserFragment browser = (BrowserFragment) screen.getSupportFragmentManager().findFragmentById(id("browser_fragment"));
        // Start index 0 puts a.png on the first page.
        browser.showImages(Arrays.asList(new ImageExtractor(a, null), new ImageExtractor(b, null)), 0);
        // The viewer is shown through posted work, so the looper must run before browserDialog is
        // read.
        idle();
        dialog = browser.browserDialog;
    }

    // Job 17: the viewer numbers its pages, shows an image the loader fetched, and saves it to Pictures;
    // an image not fetched yet is saved by a system download
    @Test
    public void pagesLoadAndSave() throws Exception {
        showTwoImages();
        TextView number = view(dialog, "page_number");
        // The counter is 1-based: current page, slash, item count.
        assertEquals("1/2", number.getText().toString());
        waitFor(() -> page(0, "full_image").getVisibility() == View.VISIBLE);
        assertEquals(4, ((ImageView) page(0, "full_image")).getDrawable().getIntrinsicWidth());
        assertEquals(View.GONE, page(0, "progress").getVisibility());

        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The first media insert yields row 1, so the bytes the viewer writes to that URI collect
        // in saved.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        view(dialog, "download").performClick();
        // The saved bytes equal the served bytes, so the fetched file is written unchanged rather
        // than re-encoded.
        assertArrayEquals(png, saved.toByteArray());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(UrlUtil.hash(a), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // b.png was never fetched (it answered 404), so its save goes through DownloadManager with
        // b's URL instead of the media store.
        dialog.pager.setCurrentItem(1);
        assertEquals("2/2", number.getText().toString());
        view(dialog, "download").performClick();
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(b, shadowOf(request).getUri().toString());
    }

    // Job 17: items set while the viewer shows reach its pages only at the next show
    @Test
    public void itemsSetWhileShowing() throws Exception {
        showTwoImages();
        dialog.dismiss();
        // The query part makes c a distinct URL for the same image, giving a third item.
        String c = a + "?3";
        dialog.setItems(Arrays.asList(new ImageExtractor(a, null), new ImageExtractor(b, null), new ImageExtractor(c, null)), 0);
        dialog.show();
        idle();
        // Clearing the items while the viewer shows leaves its three pages in place, as the page
        // counter and findHolder(c) below show.
        dialog.setItems(null, 0);
        dialog.pager.setCurrentItem(2);
        assertEquals("3/3", ((TextView) view(dialog, "page_number")).getText().toString());
        assertNotNull(dialog.findHolder(c));
    }

    // Job 17: an image that fails to load offers retry, and retry loads it
    @Test
    public void failedImageRetries() throws Exception {
        showTwoImages();
        // b.png answers 404 at first, so the second page ends on its retry view.
        waitFor(() -> page(1, "retry").getVisibility() == View.VISIBLE);
        serveB = true;
        page(1, "retry").performClick();
        waitFor(() -> page(1, "full_image").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page(1, "retry").getVisibility());
    }
}
