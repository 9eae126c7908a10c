/*
 * Parses a payment-order JSON reply into flat public fields read by the pay sessions, and builds
 * the string that PaySession verifies against ttSign. Channel fields come from data.sdk_info and
 * trade fields from data.trade_info. signedParams is built only when both objects are present. Any
 * parse error is printed and a partly filled object is returned rather than null.
 */
package com.ss.union.sdk.pay.Session;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PayInfo {
    public String rawJson;
    public String sign;
    public String packageName;
    public String timestamp;
    public String partnerId;
    public String appId;
    public String prepayId;
    public String nonceStr;
    public String mwebUrl;
    public String refer;
    public String orderInfo;
    public String signType;
    /**
     * tn and mode are read from inside the sign value when it is itself JSON.
     */
    public String tn;
    public String mode;
    public int resultType;
    public String result;
    public String ttSign;
    public String ttSignType;
    public String callBackUrl;
    public int way;
    /**
     * Sorted name=value string that the trade signature covers; null unless both sdk_info and
     * trade_info exist.
     */
    public String signedParams;

    public static PayInfo parse(String json) {
        PayInfo info = new PayInfo();
        try {
            info.rawJson = json;
            // A missing data object leaves every field but rawJson at its default; malformed JSON
            // throws and is caught below.
            JSONObject data = new JSONObject(json).optJSONObject("data");
            if (data != null) {
                JSONObject sdkInfo = data.optJSONObject("sdk_info");
                JSONObject tradeInfo = data.optJSONObject("trade_info");
                if (sdkInfo != null) {
                    info.sign = sdkInfo.optString("sign");
                    info.packageName = sdkInfo.optString("package");
                    info.timestamp = sdkInfo.optString("timestamp");
                    info.partnerId = sdkInfo.optString("partnerid");
                    info.appId = sdkInfo.optString("appid");
                    info.prepayId = sdkInfo.optString("prepayid");
                    info.nonceStr = sdkInfo.optString("noncestr");
                    info.signType = sdkInfo.optString("sign_type");
                    info.orderInfo = sdkInfo.optString("order_info");
                    // If sign is not a JSON object, the inner exception is swallowed and tn and
                    // mode stay unset.
                    if (!TextUtils.isEmpty(info.sign)) {
                        try {
                            JSONObject signJson = new JSONObject(info.sign);
                            info.tn = signJson.optString("tn");
                            info.mode = signJson.optString("mode");
                        } catch (Exception e) {}
                    }
                    info.resultType = sdkInfo.optInt("result_type");
                    info.result = sdkInfo.optString("result");
                    info.mwebUrl = sdkInfo.optString("mweb_url");
                    info.refer = sdkInfo.optString("refer");
                }
                if (tradeInfo != null) {
                    info.ttSign = tradeInfo.optString("tt_sign");
                    info.callBackUrl = tradeInfo.optString("call_back_url");
                    // way defaults to 1 when trade_info has no such key.
                    info.way = tradeInfo.optInt("way", 1);
                    info.ttSignType = tradeInfo.optString("tt_sign_type");
                }
                if (sdkInfo != null && tradeInfo != null ) {
                    // Works on a copy made through toString, so removing keys leaves tradeInfo
                    // untouched.
                    JSONObject allJson = new JSONObject(tradeInfo.toString());
                    List<BasicNameValuePair> pairList = new ArrayList<>();
                    // The sdk_info sign joins the trade fields; tt_sign and tt_sign_type are
                    // removed because they are the signature itself, not signed content.
                    pairList.add(new BasicNameValuePair("sign", info.sign));
                    allJson.remove("tt_sign");
                    allJson.remove("tt_sign_type");
                    for (Iterator<String> it = allJson.keys(); it.hasNext(); ) {
                        String key = it.next();
                        String value = allJson.optString(key, "");
                        // Keys are lowercased and values read with optString, so nested values
                        // appear as their JSON text; duplicate names are all kept.
                        pairList.add(new BasicNameValuePair(key.toLowerCase(), value));
                    }
                    // Sorts by name with String.compareTo; for example, trade fields way=1 and
                    // amount=6 plus sign S join as amount=6&sign=S&way=1.
                    Collections.sort(pairList, new Comparator<BasicNameValuePair>() {
                        @Override
                        public int compare(BasicNameValuePair left, BasicNameValuePair right) {
                            return left.getName().compareTo(right.getName());
                        }
                    });
                    StringBuilder sb = new StringBuilder();
                    boolean first = true;
                    // Values are appended as they are, with no escaping of & or =.
                    for (BasicNameValuePair v : pairList) {
                        if (!first) {
                            sb.append("&");
                        }
                        first = false;
                        sb.append(v.getName());
                        sb.append("=");
                        sb.append(v.getValue());
                    }
                    info.signedParams = sb.toString();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return info;
    }
}
