// Stand-in for the pay-agent host framework's PayParams: one purchase request and its outcome.
package com.lanreLio;

public class PayParams {
    private final int payId;
    private final int payPrice;
    private String payCode;
    private String payDesc;
    private String reason;
    // 0 paid, 1 failed, 2 cancelled, -2 agent not inited, -3 no fee item
    private int payResult;

    public PayParams(int payId, int payPrice) {
        this.payId = payId;
        this.payPrice = payPrice;
    }

    public int getPayId() {
        return payId;
    }

    public int getPayPrice() {
        return payPrice;
    }

    public String getPayCode() {
        return payCode;
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    public void setPayDesc(String payDesc) {
        this.payDesc = payDesc;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getPayResult() {
        return payResult;
    }

    public void setPayResult(int payResult) {
        this.payResult = payResult;
    }
}
