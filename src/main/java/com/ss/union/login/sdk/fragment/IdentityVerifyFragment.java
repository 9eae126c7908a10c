/*
 * Collects a real name and ID card number, checks them locally, and posts them to the ID
 * verification endpoint on a background thread. Worker results and the close button both reach
 * handleMsg as handler messages. 10 means success, RESULT_CLOSED opens a close confirmation, and
 * any other value shows a failure toast. On success the stored verification flags are cleared and
 * the activity finishes with RESULT_VERIFIED. In the confirmation dialog, confirming returns to
 * the form, while cancelling finishes with RESULT_CLOSED.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.union.network.NetworkUtils;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.network.ToastUtil;
import com.ss.union.core.network.HandlerUtils;
import com.ss.union.login.sdk.ApiUrls;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.IdCardValidator;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.pay.PayCommonDialog;
import com.ss.union.sdk.pay.PayRequestData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class IdentityVerifyFragment extends BaseLoginFragment implements View.OnClickListener, HandlerUtils.IHandler, PayCommonDialog.CommonDialogListener {
    /**
     * Result codes set on the host activity; RESULT_CLOSED is also used as the handler message for
     * the close button.
     */
    public static int RESULT_VERIFIED = 100;
    public static int RESULT_CLOSED = 102;
    private TextView errorText;
    private EditText nameInput;
    private EditText cardIdInput;
    private TextView verifyButton;
    private ImageView closeButton;

    /**
     * A weak reference, so this field alone does not keep a dialog alive; onConfirmed and
     * onCancelled dismiss the dialog through it when it is still reachable.
     */
    private WeakReference<PayCommonDialog> dialogRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs the window display once each time the fragment is created.
        eventTracker.reportEventValue(getActivity(), "name_window", "window_show");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment framework adds the returned
        // view.
        View view = inflater.inflate(ResourceLookup.getInstance().getIdentifier("layout", "card_id_virify_fragmeng"), null, false);
        errorText = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "card_id_verify_input_error"));
        nameInput = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "name_input"));
        cardIdInput = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "card_id_input"));
        verifyButton = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "card_id_verify"));
        closeButton = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "close_card_verify_iv"));
        verifyButton.setSelected(true);
        verifyButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        return view;
    }

    // Sends the name and ID card number in the background; posts 10 on success, 11 otherwise
    private void verifyIdentity(String name, String cardId) {
        // Runs on a new thread because the POST blocks. If anything throws, 11 is posted.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Request fields are id_no, id_name, user_type and open_id, plus token only
                    // when an access token is stored.
                    BasicNameValuePair idNo = new BasicNameValuePair("id_no", cardId);
                    BasicNameValuePair idName = new BasicNameValuePair("id_name", name);
                    BasicNameValuePair openId = new BasicNameValuePair("open_id", SpipeData.instance().getOpenId());
                    BasicNameValuePair userType = new BasicNameValuePair("user_type", String.valueOf(SpipeData.instance().getUidType()));
                    List<BasicNameValuePair> params = new ArrayList<>();
                    params.add(idNo);
                    params.add(idName);
                    params.add(userType);
                    params.add(openId);
                    String accessToken = SpipeData.instance().getAccessToken();
                    if (!TextUtils.isEmpty(accessToken)) {
                        BasicNameValuePair token = new BasicNameValuePair("token", accessToken);
                        params.add(token);
                    }
                    String result = NetworkUtils.postParams(0, ApiUrls.VERIFY_ID_CARD_URL, params);
                    // Success needs a non-empty response whose JSON "message" is exactly
                    // "success"; another message, an empty body or unparsable JSON all end in 11.
                    if (!StringUtils.isEmptyValue(result)) {
                        JSONObject json = new JSONObject(result);
                        String message = json.optString("message");
                        if ("success".equals(message)) {
                            postMessage(10);
                            return;
                        }
                    }
                    postMessage(11);
                } catch (Exception e) {
                    e.printStackTrace();
                    postMessage(11);
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Both the worker thread and the close button send their result through handler, so handleMsg
     * does the UI work rather than the worker thread.
     */
    public void postMessage(int what) {
        handler.obtainMessage(what).sendToTarget();
    }

    @Override
    protected void onCaptchaResult(String validate, int requestCode) {

    }

    private void validateAndVerify() {
        String name = nameInput.getText().toString();
        // An empty name shows the single error label; a card ID that fails validation, or makes
        // the validator throw, shows the same label.
        if (TextUtils.isEmpty(name)) {
            errorText.setVisibility(View.VISIBLE);
            return;
        } else {
            errorText.setVisibility(View.INVISIBLE);
        }

        String cardId = cardIdInput.getText().toString();
        boolean cardIdValid = false;
        try {
            cardIdValid = IdCardValidator.isValid(cardId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!cardIdValid) {
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        // The request is started before the loading dialog is shown; handleMsg dismisses loading
        // for every outcome.
        verifyIdentity(name, cardId);
        getLoadingDialog();
        errorText.setVisibility(View.INVISIBLE);
    }

    /**
     * Each call creates a new dialog and replaces dialogRef; its button results arrive in
     * onConfirmed and onCancelled.
     */
    private void showCloseConfirmDialog() {
        if (getActivity() == null) {
            return;
        }
        PayCommonDialog confirmDialog = new PayCommonDialog(getActivity(), this);
        dialogRef = new WeakReference<>(confirmDialog);
        confirmDialog.show();
    }

    @Override
    protected void onThemeChanged() {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceLookup.getInstance().getIdentifier("id", "card_id_verify")) {
            eventTracker.reportEventValue(getActivity(), "name_window", "verify_btn_click");
            validateAndVerify();
            return;
        }
        if (view.getId() == ResourceLookup.getInstance().getIdentifier("id", "close_card_verify_iv")) {
            if (getActivity() == null) {
                return;
            }
            // The close button does not finish here; handleMsg logs the click and shows the
            // confirmation.
            postMessage(RESULT_CLOSED);
        }
    }

    @Override
    protected MobileActivity.PageInfo createPageInfo() {
        return null;
    }

    @Override
    public void handleMsg(Message msg) {
        // Messages that arrive after the view is gone or the activity has detached are dropped, so
        // a late network result has no effect.
        if (!isViewValid() || getActivity() == null) {
            return;
        }
        if (msg.what == 10) {
            eventTracker.reportEventValue(getActivity(), "identity_verification_success", null);
            // Clears both stored verification flags before reporting RESULT_VERIFIED and
            // finishing.
            SpipeData.instance().saveUserVerifyCardID(false);
            SpipeData.instance().saveUserNeedVerifyCardID(false);
            getActivity().setResult(RESULT_VERIFIED);
            dismissLoading();
            getActivity().finish();
        } else if (msg.what == RESULT_CLOSED) {
            eventTracker.reportEventValue(getActivity(), "name_window", "close_window_click");
            dismissLoading();
            showCloseConfirmDialog();

        } else {
            dismissLoading();
            ToastUtil.showToast(getActivity(), "认证失败，请稍后重试");
            eventTracker.reportEventValue(getActivity(), "identity_verification_fail", null);
        }
    }

    @Override
    public void onConfirmed(Activity activity, PayRequestData data) {
        if (dialogRef != null && dialogRef.get() != null) {
            dialogRef.get().dismiss();
        }
    }

    @Override
    public void onCancelled(Activity activity) {
        if (getActivity() == null) {
            return;
        }
        if (dialogRef != null && dialogRef.get() != null) {
            dialogRef.get().dismiss();
        }
        getActivity().setResult(RESULT_CLOSED);
        getActivity().finish();
    }

    @Override
    public boolean onBackIntercepted() {
        if (getActivity() == null) {
            return false;
        }
        showCloseConfirmDialog();
        return true;
    }
}
