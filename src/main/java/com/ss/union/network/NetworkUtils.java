package com.ss.union.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ss.union.sdk.article.base.download.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP over HttpURLConnection. Failures throw the exception types AppUtil.classifyError tells
 * apart. When the system property ss.union.server is set (e.g. http://127.0.0.1:8765), it replaces
 * each request's scheme, host and port; path and query are kept.
 */
public class NetworkUtils {
    private static final int TIMEOUT = 15000;

    static {
        // Cookies are kept between requests.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }

    public enum NetworkType {
        NONE(0), MOBILE(1), MOBILE_2G(2), MOBILE_3G(3), WIFI(4), MOBILE_4G(5), MOBILE_5G(6);

        private final int code;

        NetworkType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    // GET; maxLength > 0 caps the bytes read.
    public static String fetchText(int maxLength, String url) throws Exception {
        return request(maxLength, url, null);
    }

    // Form POST (application/x-www-form-urlencoded, UTF-8) of the pairs.
    public static String postParams(int maxLength, String url, List<BasicNameValuePair> params) throws Exception {
        return request(maxLength, url, URLEncodedUtils.format(params, "UTF-8"));
    }

    private static String request(int maxLength, String url, String form) throws IOException {
        HttpURLConnection conn = open(url, null, form);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(conn.getInputStream(), out, maxLength, 0, null, null, null);
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Downloads url into saveDir/fileName, or fallbackDir when saveDir cannot be made. The headers
     * go out as request headers; outHost and outLength get the url's host and the content length.
     * Progress goes to progress as 0..100 with progressKey. Returns false, keeping no file, when
     * the checker is cancelled or the body is longer than maxLength (> 0).
     */
    public static boolean probeAndDownload(int maxLength, String url, String saveDir, String fallbackDir,
                                           String fileName, ProgressCallback<String> progress, String progressKey,
                                           CancelChecker checker, List<BasicNameValuePair> headers,
                                           String[] outHost, int[] outLength) throws Exception {
        outHost[0] = new URL(url).getHost();
        File dir = new File(saveDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = new File(fallbackDir);
            dir.mkdirs();
        }
        HttpURLConnection conn = open(url, headers, null);
        try {
            outLength[0] = conn.getContentLength();
            // The body goes to a temporary file first, so a partial download is never taken as
            // the image.
            File tmp = new File(dir, fileName + ".tmp");
            boolean done;
            OutputStream out = new FileOutputStream(tmp);
            try {
                done = copy(conn.getInputStream(), out, maxLength, outLength[0], progress, progressKey, checker);
            } finally {
                out.close();
            }
            if (done && tmp.renameTo(new File(dir, fileName))) {
                return true;
            }
            tmp.delete();
            return false;
        } finally {
            conn.disconnect();
        }
    }

    // Connects and returns the connection once the status is below 300.
    private static HttpURLConnection open(String url, List<BasicNameValuePair> headers, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) rewrite(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        if (headers != null) {
            for (BasicNameValuePair header : headers) {
                conn.setRequestProperty(header.getName(), header.getValue());
            }
        }
        if (form != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        }
        try {
            conn.connect();
        } catch (SocketTimeoutException e) {
            throw new ConnectTimeoutException(e.getMessage());
        }
        if (form != null) {
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        int status = conn.getResponseCode();
        if (status >= 300) {
            String reason = conn.getResponseMessage();
            conn.disconnect();
            throw new HttpResponseException(status, reason);
        }
        return conn;
    }

    private static URL rewrite(String url) throws IOException {
        URL target = new URL(url);
        String server = System.getProperty("ss.union.server");
        if (StringUtils.isEmpty(server)) {
            return target;
        }
        URL base = new URL(server);
        return new URL(base.getProtocol(), base.getHost(), base.getPort(), target.getFile());
    }

    // Copies the body; false when cancelled or when it passes maxLength (> 0), after writing the
    // bytes up to the cap.
    private static boolean copy(InputStream in, OutputStream out, int maxLength, int total,
                                ProgressCallback<String> progress, String key, CancelChecker checker) throws IOException {
        byte[] buf = new byte[8192];
        int read = 0;
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                if (checker != null && checker.isCancelled()) {
                    return false;
                }
                if (maxLength > 0 && read + n > maxLength) {
                    out.write(buf, 0, maxLength - read);
                    return false;
                }
                out.write(buf, 0, n);
                read += n;
                if (progress != null && total > 0) {
                    progress.onProgress((int) (read * 100L / total), key);
                }
            }
            return true;
        } finally {
            in.close();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static NetworkType getNetworkType2(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NetworkType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.MOBILE_5G;
            default:
                return NetworkType.MOBILE;
        }
    }

    // wifi, 2g, 3g, 4g, 5g, mobile or none, taken from the type's name.
    public static String getNetworkTypeName(Context context) {
        return getNetworkType2(context).name().replace("MOBILE_", "").toLowerCase(Locale.US);
    }

    // The AppUtil.classifyError code of the throwable, without the offline check.
    public static int classifyException(Throwable t, String[] outHost) {
        return AppUtil.classifyError(null, t);
    }

    private static NetworkInfo activeNetwork(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
