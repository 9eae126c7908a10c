/*
 * Base for payment sessions. It checks a PayInfo by RSA-verifying its trade signature, then starts
 * the channel-specific payment. It routes the result to a weakly held callback and tells
 * SSPayManager the session ended. Subclasses supply startPay and handlePayResult. startSession and
 * notifyResult are final, so the order check, start, deliver, end stays fixed.
 */
package com.ss.union.sdk.pay.Session;

import android.text.TextUtils;
import android.util.Base64;

import com.ss.union.network.Logger;
import com.ss.union.network.ResourceLookup;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public abstract class PaySession implements SSPaySession {
    protected int totalFee;
    protected PayInfo payInfo;
    /**
     * Held weakly, so the callback may be gone by the time a result arrives; notifyResult then
     * only logs.
     */
    private WeakReference<SSPayCallback> callbackRef;

    PaySession(PayInfo payInfo, SSPayCallback callback) {
        this.payInfo = payInfo;
        this.callbackRef = new WeakReference<>(callback);
    }

    /**
     * Decodes the base64 X.509 key and checks a base64 SHA1withRSA signature over the content's
     * default-charset bytes; any error returns false.
     */
    private boolean verifySignature(String rsaPublicKey, String signature, String content) {
        try {
            //base64编码的公钥
            byte[] decoded = Base64.decode(rsaPublicKey.getBytes("utf-8"), Base64.DEFAULT);
            PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decoded));
            Signature signature1 = Signature.getInstance("SHA1withRSA");
            signature1.initVerify(pubKey);
            signature1.update(content.getBytes());
            boolean verify = signature1.verify(Base64.decode(signature, Base64.DEFAULT));
            return verify;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final void startSession(int totalFee) throws PayException {
        // Stored before validation so subclasses can report it when tracking a success.
        this.totalFee = totalFee;
        try {
            if (!isParamsValid()) {
                throw new PayException(ResourceLookup.getInstance().getString("string", "error_param"));
            }
            startPay();
        } catch (PayException e) {
            SSPayManager.getInstance().onSessionEnd(this);
            throw e;
        }
    }

    @Override
    public final void notifyResult(String msg) {
        if (callbackRef != null && callbackRef.get() != null) {
            handlePayResult(msg, callbackRef.get());
        } else {
            if (Logger.isDebug()) {
                Logger.warn("PaySession", "callback is null or destroyed");
            }
        }
        // The session is ended after each delivery attempt, even when the callback is already
        // gone.
        SSPayManager.getInstance().onSessionEnd(PaySession.this);
    }

    protected abstract void startPay() throws PayException;

    protected boolean isParamsValid() {
        // signedParams is present only when PayInfo.parse saw both sdk_info and trade_info.
        if (payInfo == null || TextUtils.isEmpty(payInfo.sign) || TextUtils.isEmpty(payInfo.signedParams)) {
            return false;
        }
        // Verifies ttSign over signedParams with the embedded public key.
        return verifySignature("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDOZZ7iAkS3oN970+yDONe5TPhPrLHoNOZOjJjackEtgbptdy4PYGBGdeAUAz75TO7YUGESCM+JbyOz1YzkMfKl2HwYdoePEe8qzfk5CPq6VAhYJjDFA/M+BAZ6gppWTjKnwMcHVK4l2qiepKmsw6bwf/kkLTV9l13r6Iq5U+vrmwIDAQAB", payInfo.ttSign, payInfo.signedParams);
    }

    protected abstract void handlePayResult(String resultMsg, SSPayCallback callback);
}
