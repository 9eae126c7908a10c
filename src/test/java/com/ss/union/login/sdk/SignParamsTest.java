/*
 * Checks that LoginManager.signParams adds client_key, version, timestamp and sign to a parameter
 * list, for both the post and the get form. It rebuilds the expected HMAC-SHA1 signature
 * independently and compares it with the sign parameter.
 */
package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ss.union.SdkTestBase;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignParamsTest extends SdkTestBase {

    // Every account request is signed: client_key, version, timestamp and an HMAC-SHA1 sign over
    // the sorted, URL-encoded parameters with the method (post/get).
    @Test
    public void signsRequestsWithClientKeyTimestampAndMethod() throws Exception {
        initSdk();
        String version = String.valueOf(LoginManager.getInstance().getVersion());
        for (String method : new String[]{"post", "get"}) {
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("device_id", "dev1"));
            // before and after bracket the call, so the added timestamp must lie between them in
            // milliseconds.
            long before = System.currentTimeMillis();
            LoginManager.getInstance().signParams(params, method.equals("post"));
            long after = System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            for (BasicNameValuePair p : params) {
                map.put(p.getName(), p.getValue());
            }
            // One parameter goes in and four are added, giving five; the map size of five also
            // shows that no name appears twice.
            assertEquals(5, params.size());
            assertEquals(5, map.size());
            assertEquals("dev1", map.get("device_id"));
            assertEquals(APP_ID, map.get("client_key"));
            assertEquals(version, map.get("version"));
            long timestamp = Long.parseLong(map.get("timestamp"));
            assertTrue(timestamp >= before && timestamp <= after);
            // The signed text is the URL-encoded form of the key=value pairs joined by "&" in
            // alphabetical key order (%3D is "=", %26 is "&"); device_id is not part of it, while
            // magic and method are signed but not sent.
            String text = "client_key%3D" + APP_ID + "%26magic%3D72f0296b%26method%3D" + method
                    + "%26timestamp%3D" + timestamp + "%26version%3D" + version;
            Mac mac = Mac.getInstance("HmacSHA1");
            // The HMAC key is the app id in UTF-8, the same value that is sent as client_key.
            mac.init(new SecretKeySpec(APP_ID.getBytes("UTF-8"), "HmacSHA1"));
            String sign = Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes("UTF-8")));
            assertEquals(sign, map.get("sign"));
        }
    }
}
