/*
 * Holds one payment order through its life: the caller's trade number, subject and fee in cents,
 * then the fields the server returns. buildUnifiedOrder and buildCreateOrder put signed JSON into
 * a RequestBuilder, using the app id, token and key from SSPayManager. parseOrderResponse fills in
 * the prepay id, display subject, amount, allowed ways and telephone, which isWayValid and
 * PayDialog read afterwards. Errors are recorded through parseErrorResponse or the setters and
 * checked with hasErrorCode.
 */
package com.ss.union.sdk.pay;

import android.text.TextUtils;

import com.ss.union.core.network.HashUtils;
import com.ss.union.network.Logger;
import com.ss.union.network.RequestBuilder;
import com.ss.union.login.sdk.app.SpipeData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayRequestData {
    private String outTradeNo;
    private String subject;
    private int totalFee;
    private String prepayId;
    private List<Integer> ways = new ArrayList<Integer>();
    private String nonceStr;
    private String payInfo;
    private int errorCode = 0;
    private String description = "";
    private String subjectDisplay;
    private Float totalFeeYuan;
    private int parseState;
    private int way;
    private int topup;
    private int subWay;
    private String consultTelephone;
    private String number;
    private String password;

    private String ttSignType;
    private String ttSign;
    public PayRequestData(String outTradeNo, String subject, int totalFee) {
        this.outTradeNo = outTradeNo;
        this.subject = subject;
        this.totalFee = totalFee;
    }

    boolean isValid() {
        // An order needs a trade number, a subject and a fee of at least 1.
        if (TextUtils.isEmpty(this.outTradeNo) || TextUtils.isEmpty(this.subject) || this.totalFee <= 0) {
            return false;
        }
        return true;
    }

    boolean isSubjectTooLong() {
        // A subject of 128 characters passes and 129 is too long; a null subject is never too
        // long.
        return subject != null && subject.length() > 128;
    }

    boolean isWayValid() {
        // Passes only with a prepay id, which normally comes from parseOrderResponse, and a way
        // value of 1, 2, 4, 5 or 6.
        return !TextUtils.isEmpty(this.prepayId) && (this.way == 2 || way == 1 || way == 4 || way == 5 || way == 6);
    }

    String getPrepayId() {
        return this.prepayId;
    }

    void setWay(int way) {
        this.way = way;
    }

    void buildUnifiedOrder(RequestBuilder builder) {
        try {
            // TreeMap keeps the keys sorted, so the signed string always reads
            // access_token=…&client_id=…&out_trade_no=…&subject=…&total_fee=…, whatever order the
            // puts come in.
            Map<String, Object> map = new TreeMap<String, Object>();

            // A missing id or token is sent as an empty string, so the signed string keeps every
            // key.
            map.put("client_id", SSPayManager.getInstance().getAppId() != null ? SSPayManager.getInstance().getAppId() : "");
            map.put("access_token", SSPayManager.getInstance().getAccessToken() != null ? SSPayManager.getInstance().getAccessToken() : "");
            map.put("out_trade_no", outTradeNo);
            map.put("subject", subject);
            map.put("total_fee", totalFee);
            // Sign over the key-sorted parameters joined with '&', followed by the app key
            int cursor = 0;
            StringBuilder pre = new StringBuilder();
            JSONObject jsonAll = new JSONObject();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                jsonAll.put(entry.getKey(), entry.getValue());
                pre.append(entry.getKey()).append("=").append(entry.getValue());
                cursor++;
                // With five entries the separator follows only the first four, so no '&' trails
                // before the key is added.
                if (cursor != map.size()) {
                    pre.append("&");
                }
            }
            String signContent = pre.toString();
            // pre is appended in place, and signContent was copied first, so the logged text
            // leaves out the real key.
            String stringSignTemp = pre.append("&key=").append(SSPayManager.getInstance().getAppKey()).toString();
            if (Logger.isDebug()) {
                Logger.debug("PaySdk", "UnifiedOrder signString = " + signContent + "&key=***");
            }
            // The MD5 digest sits beside the plain fields, and the JSON travels as the content
            // parameter. Any exception leaves the builder partly filled or empty, and no error is
            // raised.
            jsonAll.put("sign", HashUtils.hash(stringSignTemp, "MD5"));
            jsonAll.put("sign_type", "MD5");
            builder.put("content", jsonAll.toString());
            builder.put("biz_id", 10);
        } catch (Exception e) {
            //nothing
        }
    }

    void setPayInfo(String result) {
        this.payInfo = result;
    }

    void parseOrderResponse(JSONObject result) {
        if (result == null) {
            return;
        }

        try {
            prepayId = result.optString("prepay_id", "");
            subjectDisplay = result.optString("subject", "");
            // Converts cents to yuan as a float, so 1999 becomes 19.99; a missing fee gives 0.
            totalFeeYuan = result.optInt("total_fee", 0) / 100f;
            nonceStr = result.optString("nonce_str", "");
            // Marks the response as parsed; PayDialog reads 1 to show the rmb currency.
            parseState = 1;
            // ways arrives as JSON array text, and duplicates are skipped, so [1,1,2] adds 1 and
            // 2. The list is never cleared, so repeated parses add to it. A malformed array aborts
            // the rest of the parse, which leaves the later fields unset but the state already at
            // 1.
            JSONArray array = new JSONArray(result.optString("ways", "[]"));
            for (int i = 0, count = array.length() ; i < count; i ++){
                if (!ways.contains(array.optInt(i))){
                    ways.add(array.optInt(i));
                }
            }

            subWay = result.optInt("sub_way", 0);
            ttSign = result.optString("tt_sign","");
            ttSignType = result.optString("tt_sign_type","");
            consultTelephone = result.optString("consult_telephone", "");
        } catch (Exception e) {
            //nothing
        }
    }

    String getSubjectDisplay() {
        return subjectDisplay;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    void buildCreateOrder(RequestBuilder builder) {
        try {
            // topup, number and password enter the map only when set, so the signed string varies
            // with them. Once sorted, the keys run client_id, number, password, prepay_id, topup.
            Map<String, String> map = new TreeMap<String, String>();
            map.put("client_id", SSPayManager.getInstance().getAppId());
            map.put("prepay_id", prepayId);
            if (topup > 0) {
                map.put("topup", String.valueOf(topup));
            }
            if (!TextUtils.isEmpty(number)) {
                map.put("number", number);
            }
            if (!TextUtils.isEmpty(password)) {
                map.put("password", password);
            }
            int cursor = 0;
            StringBuilder pre = new StringBuilder();
            JSONObject jsonAll = new JSONObject();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                jsonAll.put(entry.getKey(), entry.getValue());
                pre.append(entry.getKey()).append("=").append(entry.getValue());
                cursor ++;
                if (cursor != map.size()) {
                    pre.append("&");
                }
            }
            String signContent = pre.toString();
            String stringSignTemp = pre.append("&key=").append(SSPayManager.getInstance().getAppKey()).toString();
            if (Logger.isDebug()) {
                // The card password and number are masked like the key
                Logger.debug("PaySdk", "CreateOrder signString = " + signContent.replace("password=" + password, "password=***")
                        .replace("number=" + number, "number=***") + "&key=***");
            }
            jsonAll.put("sign", HashUtils.hash(stringSignTemp, "MD5"));
            jsonAll.put("sign_type", "MD5");
            builder.put("content", jsonAll.toString());
            // These parameters sit outside the signed content.
            builder.put("way", way);
            builder.put("out_trade_no", outTradeNo);
            builder.put("user_type", SpipeData.instance().getUidType());
            // Only way 1 adds sub_way and trade_type; WXH5PayActivity sends the same way value
            // when it queries the result.
            if (way == 1) {
                builder.put("sub_way", 1);
                builder.put("trade_type","MWEB");
            }

        } catch (Exception e) {
            //nothing
        }
    }

    void setDescription(String description) {
        this.description = description;
    }

    void parseErrorResponse(JSONObject result) {
        if (result == null) {
            return;
        }
        try {
            // Missing fields reset the code to 0 and the description to empty, which hasErrorCode
            // reads as no error.
            errorCode = result.optInt("error_code", 0);
            description = result.optString("description", "");
        } catch (Exception e) {
            //nothing
        }
    }

    boolean isRetryable() {
        // Always false for this class.
        return false;
    }

    Float getTotalFeeYuan() {
        return totalFeeYuan;
    }

    void setTopup(int topup) {
        this.topup = topup;
    }
    void setNumber(String number) { this.number = number; } void setPassword(String password) { this.password = password; }

    int getParseState() {
        return parseState;
    }

    List<Integer> getWays() {
        return ways;
    }

    int getSubWay(){
        return subWay;
    }

    String getConsultTelephone() {
        return consultTelephone;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public String getSubject() {
        return subject;
    }

    public int getTotalFee() {
        return totalFee;
    }

    String getPayInfo() {
        return payInfo;
    }

    int getErrorCode() {
        return errorCode;
    }

    String getDescription() {
        return description;
    }

    int getTopup() {
        return topup;
    }

    boolean hasErrorCode() {
        // Only positive codes count as errors; the default 0 and any negative code read as no
        // error.
        return errorCode > 0;
    }
}
