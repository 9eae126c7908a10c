/*
 * Checks AppUtil.classifyError, which turns an exception and the device's connectivity into an int
 * code, on the Robolectric application context.
 */
package com.ss.union.sdk.article.base.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    // classifyError: each exception type gives its code; offline, timeouts and network errors become 12.
    @Test
    public void classifyErrorMapsExceptionTypes() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(13, AppUtil.classifyError(ctx, new ConnectTimeoutException()));
        assertEquals(14, AppUtil.classifyError(ctx, new SocketTimeoutException()));
        assertEquals(15, AppUtil.classifyError(ctx, new SocketException()));
        assertEquals(21, AppUtil.classifyError(ctx, new SSLPeerUnverifiedException("peer")));
        // A 503 status gets its own code 19; other statuses such as 500 give 16.
        assertEquals(19, AppUtil.classifyError(ctx, new HttpResponseException(503, "busy")));
        assertEquals(16, AppUtil.classifyError(ctx, new HttpResponseException(500, "error")));
        // A plain IOException shares code 15 with SocketException.
        assertEquals(15, AppUtil.classifyError(ctx, new IOException()));
        assertEquals(18, AppUtil.classifyError(ctx, new IllegalStateException()));
        // With no active network the device is offline, which turns socket timeouts and plain I/O
        // errors into 12 but leaves connect timeouts at 13 and HTTP errors at 16.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(12, AppUtil.classifyError(ctx, new SocketTimeoutException()));
        assertEquals(12, AppUtil.classifyError(ctx, new IOException()));
        assertEquals(13, AppUtil.classifyError(ctx, new ConnectTimeoutException()));
        assertEquals(16, AppUtil.classifyError(ctx, new HttpResponseException(500, "error")));
        // With a null context the offline state set above is not applied, so the plain I/O error
        // keeps 15.
        assertEquals(15, AppUtil.classifyError(null, new IOException()));
    }
}
