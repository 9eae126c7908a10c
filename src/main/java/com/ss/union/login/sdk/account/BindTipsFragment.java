/*
 * Asks a just-logged-in user whether to bind a phone number now. It holds the login_id, open_id,
 * user_type and user_id passed in the arguments, filling any missing key from SpipeData. Choosing
 * "not now", or pressing back when the flow is the login-select flow, finishes MobileActivity with
 * those ids as the result. Choosing to bind passes the same ids on to BindPhoneFragment.
 */
package com.ss.union.login.sdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.FragmentBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.bind.BindPhoneFragment;
import com.ss.union.core.network.HandlerUtils;
import com.ss.union.network.ResourceLookup;

public class BindTipsFragment extends BaseLoginFragment implements HandlerUtils.IHandler {

    public static final String TAG = "f";
    private TextView notNowButton;
    private TextView bindButton;

    /**
     * All five fields stay at Java defaults when the fragment has no arguments at all; only
     * present arguments trigger the SpipeData fallbacks.
     */
    int fromType;
    String loginId;
    String openId;
    int userType;
    long userId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceLookup.getInstance().getId("layout", "visitor_bind_tips"), container, false);
        notNowButton = view.findViewById(ResourceLookup.getInstance().getId("id", "visitor_bind_NO"));
        bindButton = view.findViewById(ResourceLookup.getInstance().getId("id", "visitor_bind_YES"));
        return view;
    }

    /**
     * Checks getActivity() for null first, because it may run after the fragment is detached; then
     * it returns the ids with RESULT_OK and closes MobileActivity.
     */
    private void finishWithLoginResult() {
        if (getActivity() == null) {
            return;
        }
        //登录成功
        Intent intent = new Intent();
        intent.putExtra("login_id", loginId)
                .putExtra("user_id", userId)
                .putExtra("user_type", userType)
                .putExtra("open_id", openId);
        MobileActivity activity = (MobileActivity) getActivity();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    protected MobileActivity.PageInfo createPageInfo() {
        return getPrimaryPageInfo();
    }

    @Override
    public boolean onBackIntercepted() {
        // Back is consumed only in the FLOW_LOGIN_SELECT_CODE flow, where it ends the login as a
        // success. Otherwise it returns false, leaving back handling to the caller.
        if (fromType == MobileActivity.FLOW_LOGIN_SELECT_CODE) {
            finishWithLoginResult();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventTracker.reportEventValue(getActivity(), "binding_tel_remind_window", "window_show");
        Bundle args = getArguments();
        if (args != null) {
            // A missing "from" key reads as 0, so back is intercepted only when a caller put
            // FLOW_LOGIN_SELECT_CODE, as SelectLoginFragment does.
            fromType = args.getInt("from");
            // Each value falls back to SpipeData only when its key is absent; for example, a
            // bundle without user_id takes SpipeData.getUserId().
            loginId = args.getString("login_id", SpipeData.instance().getLoginId());
            openId = args.getString("open_id", SpipeData.instance().getLastLoginOpenId(getActivity()));
            userType = args.getInt("user_type", SpipeData.instance().getUidType());
            userId = args.getLong("user_id", SpipeData.instance().getUserId());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.reportEventValue(getActivity(), "binding_tel_remind_window", "not_now_btn_click");
                if (getActivity() == null) {
                    return;
                }
                //登录成功
                Intent intent = new Intent();
                // Builds the same result as finishWithLoginResult, so skipping the bind still
                // counts as a completed login.
                intent.putExtra("login_id", loginId)
                        .putExtra("user_id", userId)
                        .putExtra("user_type", userType)
                        .putExtra("open_id", openId);
                MobileActivity activity = (MobileActivity) getActivity();
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.reportEventValue(getActivity(), "binding_tel_remind_window", "binding_btn_click");
                // Passes FLOW_LOGIN_SELECT_CODE and all four ids on to BindPhoneFragment.
                showFragment(FragmentBuilder.of(BindPhoneFragment.class)
                            .put("from", MobileActivity.FLOW_LOGIN_SELECT_CODE)
                            .put("user_id", userId)
                            .put("login_id", loginId)
                            .put("user_type", userType)
                            .put("open_id", openId)
                            .build()
                );
            }
        });
    }

    @Override
    protected void onCaptchaResult(String captcha, int challengeAction) {

    }

    @Override
    protected void onThemeChanged() {

    }

    @Override
    public void handleMsg(Message msg) {
    }
}
