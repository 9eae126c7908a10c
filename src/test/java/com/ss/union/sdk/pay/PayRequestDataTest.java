package com.ss.union.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.ss.union.SdkTestBase;
import com.ss.union.network.RequestBuilder;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PayRequestDataTest extends SdkTestBase {

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static String param(RequestBuilder builder, String name) {
        for (BasicNameValuePair pair : builder.getParams()) {
            if (pair.getName().equals(name)) {
                return pair.getValue();
            }
        }
        return null;
    }

    // Rule: unified_order and create_order content is signed with the MD5 of its key-sorted
    // k=v pairs joined by & plus &key=AppKey
    @Test
    public void ordersAreSignedOverSortedFieldsAndAppKey() throws Exception {
        initSdk();
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SSPayManager.getInstance().setAccessToken("tok");
        PayRequestData request = new PayRequestData("T1", "gold", 600);
        RequestBuilder unified = new RequestBuilder(server.address());
        request.buildUnifiedOrder(unified);
        JSONObject content = new JSONObject(param(unified, "content"));
        assertEquals(md5("access_token=tok&client_id=10001&out_trade_no=T1&subject=gold&total_fee=600&key=" + APP_KEY),
                content.getString("sign"));
        assertEquals("MD5", content.getString("sign_type"));
        assertEquals("10", param(unified, "biz_id"));

        request.parseOrderResponse(new JSONObject("{\"prepay_id\":\"p1\",\"ways\":[2]}"));
        request.setWay(6);
        request.setNumber("n1");
        request.setPassword("pw");
        RequestBuilder create = new RequestBuilder(server.address());
        request.buildCreateOrder(create);
        content = new JSONObject(param(create, "content"));
        assertEquals(md5("client_id=10001&number=n1&password=pw&prepay_id=p1&key=" + APP_KEY), content.getString("sign"));
        assertEquals("6", param(create, "way"));
        // The debug log masks the card number and password
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PaySdk")) {
            assertFalse(item.msg, item.msg.contains("n1") || item.msg.contains("pw"));
        }
    }

    // Rule: a subject may have 128 chars; create_order needs a prepay id and a known way
    @Test
    public void subjectLengthAndWayChecks() throws Exception {
        String subject = new String(new char[128]).replace('\0', 'x');
        assertFalse(new PayRequestData("T1", subject, 600).isSubjectTooLong());
        assertTrue(new PayRequestData("T1", subject + "x", 600).isSubjectTooLong());
        PayRequestData request = new PayRequestData("T1", "gold", 600);
        request.setWay(2);
        assertFalse(request.isWayValid());
        request.parseOrderResponse(new JSONObject("{\"prepay_id\":\"p1\",\"ways\":[2]}"));
        assertTrue(request.isWayValid());
        request.setWay(3);
        assertFalse(request.isWayValid());
    }
}
