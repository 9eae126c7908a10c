/*
 * Lets the user choose between Alipay (way 2) and WeChat Pay (way 1) before paying, on top of the
 * PayDialog base. The constructor builds the list of offered ways from the request, falling back
 * to Alipay plus WeChat when it is usable, sorts it, and preselects the way saved for the user.
 * onCreate inflates one clickable item per way in that order, so itemViews and payWays share
 * indexes, and selectItem records the tapped position. The confirm area maps that position back to
 * a way, saves it as the user's preference, and reports it with a tracking event to the
 * PayMethodListener.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.network.PushSupport;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.ToastUtil;
import com.ss.union.login.sdk.app.SpipeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PayMethodDialog extends PayDialog {

    public interface PayMethodListener extends PayDialog.PayCallback {

        void onPayWaySelected(Activity activity, int way, PayRequestData payRequestData);

        void trackEvent(String type, String name, int index);
    }

    /**
     * Item views in the same order as payWays, so a position in one indexes the other.
     */
    private List<View> itemViews;
    private LinearLayout confirmLayout;
    private LayoutInflater inflater;
    private List<Integer> payWays;
    /**
     * Position in payWays of the highlighted item, -1 when the saved way is not offered, and left
     * at 0 if the constructor never reaches the indexOf call.
     */
    private int selectedIndex;
    /**
     * Way saved by an earlier confirm; it decides which items start marked.
     */
    private int userPayWay;

    /**
     * Shows the select mark only on the tapped item and stores its position; items are matched by
     * identity.
     */
    private void selectItem(View itemView) {
        for (int i = 0; i < itemViews.size(); i++) {
            View view = itemViews.get(i);
            View selectMarkView = view.findViewById(ResourceLookup.getInstance().getId("id", "tt_pay_dialog_item_select"));
            if (itemView == view) {
                this.selectedIndex = i;
                selectMarkView.setVisibility(View.VISIBLE);
            } else {
                selectMarkView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void bindPayWayItem(View itemView, int way) {
        ImageView selectMarkView = itemView.findViewById(ResourceLookup.getInstance().getId("id", "tt_pay_dialog_item_select"));
        ImageView iconView = itemView.findViewById(ResourceLookup.getInstance().getId("id", "tt_pay_dialog_item_image"));
        TextView textView = itemView.findViewById(ResourceLookup.getInstance().getId("id", "tt_pay_dialog_item_text"));

        // The initial mark follows the saved way rather than selectedIndex, and both point to the
        // same item when the saved way is offered.
        if (this.userPayWay == way) {
            selectMarkView.setVisibility(View.VISIBLE);
        } else {
            selectMarkView.setVisibility(View.INVISIBLE);
        }

        switch (way) {
            case 2:
                iconView.setImageResource(ResourceLookup.getInstance().getId("drawable", "tt_icon_alipay"));
                textView.setText(ResourceLookup.getInstance().getId("string", "pay_dialog_item_alipay"));
                break;
            case 1:
                iconView.setImageResource(ResourceLookup.getInstance().getId("drawable", "tt_icon_wechatpay"));
                textView.setText(ResourceLookup.getInstance().getId("string", "pay_dialog_item_wechat"));
                break;
            case 4:
                iconView.setImageResource(ResourceLookup.getInstance().getId("drawable", "tt_icon_unionpay"));
                textView.setText(ResourceLookup.getInstance().getId("string", "pay_dialog_item_union"));
                break;
        }
    }

    /**
     * True only when the WeChat package is installed and the request's sub way is non-zero.
     */
    private boolean canUseWechatPay(Activity activity, PayRequestData payRequestData) {
        boolean installWechat = PushSupport.isAppInstalled(activity, "com.tencent.mm");
        if (!installWechat) {
            return false;
        }

        int subWay = payRequestData.getSubWay();
        if (subWay != 0) {
            return true;
        }

        return false;
    }

    PayMethodDialog(Activity activity, PayRequestData payRequestData, PayMethodListener callback) {
        super(activity, payRequestData, callback);
        // activityRef must still hold the Activity here, since it is dereferenced without a check.
        this.inflater = LayoutInflater.from(this.activityRef.get().getApplicationContext());
        this.payWays = new ArrayList<>();
        this.userPayWay = SpipeData.instance().getUserPayWay();
        // Any exception while reading the request is swallowed, leaving payWays with whatever was
        // added so far, possibly empty.
        try {
            // ways
            if (this.payRequest != null) {
                List<Integer> ways = this.payRequest.getWays();
                if (!ways.isEmpty()) {
                    for (int i = 0; i < ways.size(); i++) {
                        int way = ways.get(i);
                        // Only ways 1 and 2 are kept, and way 1 also needs canUseWechatPay; for
                        // example, ways [4, 2, 1] with WeChat installed and sub way 3 give [2, 1],
                        // sorted below to [1, 2].
                        if (way == 2 || way == 1) {
                            if (way != 1 || canUseWechatPay(activity, payRequestData)) {
                                payWays.add(way);
                            }
                        }
                    }
                }
                // When no requested way survives, Alipay is offered, plus WeChat if it is usable.
                if (payWays.isEmpty()) {
                    payWays.add(2);
                    if (canUseWechatPay(activity, this.payRequest)) {
                        payWays.add(1);
                    }
                }
                Collections.sort(payWays);
                // Sorting puts WeChat (1) before Alipay (2); with saved way 2 and list [1, 2] the
                // index is 1, and a saved way not in the list gives -1.
                this.selectedIndex = payWays.indexOf(this.userPayWay);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected int getLayoutId() {
        return ResourceLookup.getInstance().getId("layout", "pay_dialog_layout");
    }

    @Override
    protected int getTitleResId() {
        return ResourceLookup.getInstance().getId("string", "pay_dialog_title");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.payWays == null) {
            return;
        }

        this.itemViews = new ArrayList<>();

        LinearLayout container = this.findViewById(ResourceLookup.getInstance().getId("id", "tt_pay_dialog_container"));
        for (int i = 0; i < this.payWays.size(); i++) {
            Integer way = this.payWays.get(i);
            View view = this.inflater.inflate(ResourceLookup.getInstance().getId("layout", "tt_pay_dialog_item_layout"), null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(v);
                }
            });
            itemViews.add(view);
            LinearLayout.LayoutParams layoutParams;
            if (i == 0) {
                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                // The first item gets a 28dp left margin and later items 10dp, converted to pixels
                // for this screen.
                layoutParams.leftMargin = (int) ToastUtil.dip2px(getContext(), 28.0f);
            } else {
                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.leftMargin = (int) ToastUtil.dip2px(getContext(), 10.0f);
            }

            container.addView(view, layoutParams);

            this.bindPayWayItem(view, way.intValue());
        }

        this.confirmLayout = this.findViewById(ResourceLookup.getInstance().getId("id", "tt_pay_confirm"));

        // Copies the currency and price text from the inherited views into the confirm area.
        TextView currencyTextView = this.findViewById(ResourceLookup.getInstance().getId("id", "tt_pay_dialog_confirm_currency"));
        currencyTextView.setText(this.currencyView.getText());
        TextView priceTextView = this.findViewById(ResourceLookup.getInstance().getId("id", "tt_pay_dialog_confirm_price"));
        priceTextView.setText(this.priceView.getText());
        this.confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fallback for an out-of-range index: index 1 maps to way 2 and anything else to
                // way 1. With no selection (-1), the first way offered is sent.
                int userPayWay = selectedIndex == 1 ? 2 : 1;
                // use the way actually shown at the selected position
                if (selectedIndex >= 0 && selectedIndex < payWays.size()) {
                    userPayWay = payWays.get(selectedIndex);
                } else if (selectedIndex < 0 && !payWays.isEmpty()) {
                    userPayWay = payWays.get(0);
                }
                // Persisting the choice makes it the preselected way the next time this dialog is
                // built.
                SpipeData.instance().saveUserPayWay(userPayWay);
                // 自定义打点
                String value = null;
                // Any other way leaves the event name null.
                if (userPayWay == 2) { // 支付宝
                    value = "confirm_zhifubao_pay_btn_click";
                } else if (userPayWay == 1) { // 微信
                    value = "confirm_weixin_pay_btn_click";
                }
                // The way is reported before the tracking event, and both are skipped if the
                // callback is not a PayMethodListener or the Activity is gone; the way is saved in
                // either case.
                if (callback instanceof PayMethodListener && activityRef.get() != null) {
                    PayMethodListener listener = (PayMethodListener) callback;
                    listener.onPayWaySelected(activityRef.get(), userPayWay, payRequest);
                    listener.trackEvent("select_pay_window", value, 0);
                }
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.inflater = null;
    }
}
