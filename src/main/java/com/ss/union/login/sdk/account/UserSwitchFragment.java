/*
 * This fragment shows the currently selected saved account and offers a drop-down popup listing
 * every saved account. The list is built from SpipeData's user IDs and each user's own shared
 * preferences. Picking a row loads that user into SpipeData and refreshes the current-account row.
 * Deleting a row goes through UserListAdapter, which updates SpipeData and then posts code 1000 or
 * 1001 through the static messageHandler; handleMsg reacts to those codes. The popup can only be
 * built after the first layout pass, because its size depends on measured views. The next button
 * opens AutoLoginFragment for whichever account SpipeData holds at that moment.
 */
package com.ss.union.login.sdk.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.union.network.MessageHandler;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.ToastUtil;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.FragmentBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.article.base.ArticleSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class UserSwitchFragment extends BaseLoginFragment implements MessageHandler.MessageCallback {

  public static final String TAG = "a";

  /**
   * Static so that the static nested adapter can post to it. Each onCreate replaces it with a
   * handler created with the newest fragment as its callback.
   */
  private static MessageHandler messageHandler;
  private ListView userListView;
  private ImageView currentUserIv;
  private TextView currentUserPhone;
  private LinearLayout currentUserRl;
  private LinearLayout loginPanel;
  private TextView nextBtn;
  LayoutInflater inflater;

  private View footerView;
  /**
   * The current account's number, read in onCreate and shown by onCreateView.
   */
  private String mobile;
  private ImageView arrowIv;
  /**
   * popupHeight and popupWidth are measured in the global layout listener, and popupWindow is
   * built there too. Until that first layout pass they stay 0 and null.
   */
  int popupHeight;
  PopupWindow popupWindow;
  View listContainer;
  int popupWidth;

  // 获取所有已保存的账号信息
  private void initUserList() {
    if (getActivity() == null) {
      return;
    }
    final List<AccountInfo> accounts = loadAccounts();
    // The adapter works on a snapshot from loadAccounts; later changes to SpipeData do not reach
    // it unless the adapter itself makes them.
    final UserListAdapter adapter = new UserListAdapter(getActivity(), accounts, getActivity().getLayoutInflater());
    // 添加列表底部视图
    userListView.addFooterView(footerView);
    footerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        eventTracker.reportEventValue(getActivity(), "change_auto_login_window", "other_account_login_btn_click");
        showFragment(FragmentBuilder.of(SelectLoginFragment.class).build());
        dismissPopup();
      }
    });
    userListView.setAdapter(adapter);
    userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AccountInfo accountInfo = adapter.getAccount(position);
        // Bails out when the row has no AccountInfo.
        if (accountInfo == null) {
          return;
        }
        String mobile = accountInfo.getMobile();
        String userId = accountInfo.getUserId();
        boolean isVisitor = accountInfo.isVisitor();
        if (getActivity() == null) {
          return;
        }
        Context context = getActivity().getApplicationContext();

        // 加载所选账号的信息
        SpipeData.instance().loadData(context, userId);
        // 更新选中用户页面
        setCurrentUser(mobile,isVisitor);
        dismissPopup();
      }
    });
  }

  /**
   * Does nothing before the popup has been built or while it is hidden.
   */
  private void dismissPopup() {
    if (popupWindow != null && popupWindow.isShowing()) {
      popupWindow.dismiss();
    }
  }

  @Override
  protected void onCaptchaResult(String code, int requestCode) {
  }

  /**
   * Non-visitor numbers pass through maskPhone. A visitor with no number gets a fixed visitor
   * label. The views are skipped when they are not bound yet.
   */
  public void setCurrentUser(String mobile,boolean isVisitor) {
    if (!isVisitor) {
      mobile = maskPhone(mobile);
    } else {
      if (TextUtils.isEmpty(mobile)) {
        mobile = "游客账号";
      }
    }
    if (currentUserPhone != null) {
      currentUserPhone.setText(mobile);
      currentUserIv.setImageResource(isVisitor ? ResourceLookup.getInstance().getIdentifier("drawable", "visitor_icon") : ResourceLookup.getInstance().getIdentifier("drawable", "phone_icon"));
    }
  }

  @Override
  protected void onThemeChanged() {
  }

  @Override
  protected MobileActivity.PageInfo createPageInfo() {
    return getPrimaryPageInfo();
  }

  @Override
  public void handleMsg(Message msg) {
    // The base handling runs first. Code 1000 means the last saved account was deleted and leads
    // to the login-choice page. Code 1001 carries the new first account to display.
    super.handleMsg(msg);
    if (msg.what == 1000) {
      showFragment(FragmentBuilder.of(SelectLoginFragment.class).build());
      dismissPopup();
    } else if (msg.what == 1001) {
      AccountInfo accountInfo = (AccountInfo) msg.obj;
      if (accountInfo != null) {
        setCurrentUser(accountInfo.mobile,accountInfo.visitor);
      }
    }
  }

  /**
   * Must run after popupWidth and popupHeight are measured, which is why only the layout listener
   * calls it.
   */
  void createPopupWindow() {
    popupWindow = new PopupWindow(listContainer);
    popupWindow.setWidth(popupWidth);
    popupWindow.setHeight(popupHeight);
    //设置点击窗口外消失
    popupWindow.setOutsideTouchable(true);
    //设置窗口获得焦点
    popupWindow.setFocusable(true);
    // A background drawable is needed for outside touches to dismiss the popup on older platforms.
    popupWindow.setBackgroundDrawable(new BitmapDrawable());
    // Resets the arrow to point down on every dismissal, undoing the up arrow set when the popup
    // opened.
    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        arrowIv.setImageResource(ResourceLookup.getInstance().getIdentifier("drawable", "down_arrow"));
      }
    });

    // The popup does not interact with the soft input method, so it can be shown over it.
    popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
  }

  /**
   * Returns an empty list when no user IDs are stored. Otherwise it returns one entry per ID, in
   * the set's iteration order. Missing preference values default to "" and 0.
   */
  public List<AccountInfo> loadAccounts() {
    List<AccountInfo> accounts = new ArrayList<>();
    List<String> openIds = new ArrayList<>(SpipeData.instance().getUserIDs());
    if (openIds.isEmpty()) {
      return Collections.emptyList();
    }
    SharedPreferences sp;
    String accessToken;
    String accountMobile;
    boolean isVisitorAccount;
    int uidType;
    for (String openId : openIds) {
      sp = SpipeData.instance().getSharedPreferences(SpipeData.instance().getContext(), openId, "com.ss.spipe_setting");
      accessToken = sp.getString("access_token", "");
      accountMobile = sp.getString("mobile", "");
      isVisitorAccount = false;
      uidType = sp.getInt("uid_type", 0);

      // Example: uid_type 12 with mobile present stores a masked number. uid_type 14 marks a
      // visitor. Any other type, including the default 0, keeps the number as stored and is not a
      // visitor.
      if (uidType == 12 && !TextUtils.isEmpty(accountMobile)) {
        accountMobile = maskPhone(accountMobile);
      }

      if (uidType == 14) {
        isVisitorAccount = true;
      }
      accounts.add(new AccountInfo(accountMobile, openId, accessToken, isVisitorAccount));
    }
    return accounts;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Log.e(TAG, "onActivityCreated: " );
    // 数据初始化
    initUserList();
    // 登录按钮
    nextBtn.setSelected(true);
    nextBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getActivity() == null) {
          return;
        }
        // The event name depends on whether SpipeData's current login is a visitor.
        boolean isVisitorAccount = SpipeData.instance().isVisitorLogin();
        eventTracker.reportEventValue(getActivity(), "change_auto_login_window", isVisitorAccount ? "guest_login_btn_click" : "account_login_btn_click");
        eventTracker.reportEventValue(getActivity(), "call_login", "");
        showFragment(FragmentBuilder.of(AutoLoginFragment.class).build());
      }
    });

    // 点击选择账号功能
    currentUserRl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Flips the arrow up before showing the popup; the dismiss listener flips it back.
        arrowIv.setImageResource(ResourceLookup.getInstance().getIdentifier("drawable", "up_arrow"));
        // From API 24 on, only the placement below is used, as a popup already showing ignores it.
        if (null != popupWindow && Build.VERSION.SDK_INT < 24) {
          popupWindow.showAsDropDown(v);
        }

        // Below API 24 the popup has already been shown as a drop-down, so the code stops here.
        if (Build.VERSION.SDK_INT < 24) {
          return;
        }
        // 适配android 7.0
        if (null != popupWindow) {
          int onScreen[] = new int[2];
          v.getLocationOnScreen(onScreen);
          int xOnScreen = onScreen[0];
          int yOnScreen = onScreen[1];

          // Places the popup one dp below the row's bottom edge, in screen coordinates. Example:
          // row top 300 px, height 120 px and dip2px giving 3 px make y 423.
          int y = (int) (yOnScreen + v.getHeight() + ToastUtil.dip2px(getActivity(), 1.0F));
          popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, xOnScreen, y);
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 获取当前账号的手机号
    mobile = SpipeData.instance().getMobile();
    messageHandler = new MessageHandler(this);
    eventTracker.reportEventValue(getActivity(), "change_auto_login_window", "window_show");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.inflater = inflater;
    View view = inflater.inflate(ResourceLookup.getInstance().getIdentifier("layout", "change_user_fragment"), container, false);
    // Inflated without a parent because it becomes the popup's content view rather than part of
    // this layout.
    listContainer = inflater.inflate(ResourceLookup.getInstance().getIdentifier("layout", "username_listview"), null);
    currentUserIv = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "current_user_iv"));
    currentUserPhone = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "current_user_phone"));
    customerTelView = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "login_select_fragment_problem"));
    // Runs only after currentUserIv and currentUserPhone are bound, since setCurrentUser writes
    // into both.
    setCurrentUser(mobile, SpipeData.instance().isVisitorLogin());

    nextBtn = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "next_btn"));
    footerView = inflater.inflate(ResourceLookup.getInstance().getIdentifier("layout", "change_user_foot_layout"), null);
    userListView = listContainer.findViewById(ResourceLookup.getInstance().getIdentifier("id", "user_list_view"));
    arrowIv = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "change_user_iv"));
    currentUserRl = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "current_user_rl"));
    loginPanel = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "login_panel_ll"));
    currentUserRl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Example: a row 600 px wide ending at y 200 inside a panel 900 px tall gives a popup of
        // 600×700, filling the panel below the row.
        popupWidth = currentUserRl.getMeasuredWidth();
        int rowBottom = currentUserRl.getBottom();
        int panelHeight = loginPanel.getHeight();
        popupHeight = panelHeight - rowBottom;
        Log.e(TAG, "onGlobalLayout: " + panelHeight + "  --- " + rowBottom);
        createPopupWindow();
        // The listener removes itself after its first call, so the popup is built once. Below API
        // 16 only the older removal method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          currentUserRl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
          currentUserRl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
      }
    });
    return view;
  }

  static class UserListAdapter extends BaseAdapter {

    private List<AccountInfo> accounts;
    private LayoutInflater inflater;
    private Context context;

    public UserListAdapter(Context context, List<AccountInfo> accounts, LayoutInflater inflater) {
      this.accounts = accounts;
      this.inflater = inflater;
      this.context = context;
    }

    /**
     * Requires a non-empty list. It makes the first account current in SpipeData and records it as
     * the logged-in user.
     */
    private AccountInfo loadFirstAccount() {
      AccountInfo first = accounts.get(0);
      SpipeData.instance().loadData(context, first.getUserId());
      SpipeData.instance().saveHasLoginUser(context, first.getUserId());
      return first;
    }

    // 确认删除账号
    private void confirmDelete(final int position) {
      // 弹出确认对话框
      ArticleSdk.getInstance().createDialogBuilder(context).setMessage(ResourceLookup.getInstance().getIdentifier(
          "string", "sdk_change_user_del_msg"
      )).setPositiveButton(ResourceLookup.getInstance().getIdentifier("string", "label_ok"), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          deleteAccount(position);
        }
      }).setNegativeButton(ResourceLookup.getInstance().getIdentifier("string", "label_cancel"), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.dismiss();
        }
      }).show();
    }

    // 删除当前账号，对应刷新列表
    private void deleteAccount(final int position) {
      // 删除已保存的用户ID
      try {
        Set<String> tempOpenIds = SpipeData.instance().getUserIDs();
        tempOpenIds.remove(accounts.get(position).getUserId());
        SpipeData.instance().refreshUserIDs(tempOpenIds);
      } catch (Exception e) {
      }
      // 根据情况选择页面跳转
      if (accounts.size() == 1) {
        //当用户只有一个账户时，删除，然后跳转到登陆选择页面
        accounts.remove(position);
        SpipeData.instance().invalidateSession();
        SpipeData.instance().saveHasLoginUser(context, "");
        Message mobileMsg = Message.obtain();
        //跳入选择界面
        mobileMsg.what = 1000;
        messageHandler.sendMessage(mobileMsg);
      } else {
        // 当账号多余一个时，删除列表，跳转到新的第一个账号
        removeAccount(position);
        // 加载新的第一个账号
        AccountInfo first = loadFirstAccount();
        Message accountMsg = Message.obtain();
        accountMsg.what = 1001;
        accountMsg.obj = first;
        messageHandler.sendMessage(accountMsg);
      }
      // Refreshes the popup list after either branch.
      notifyDataSetChanged();
    }

    private void removeAccount(int position) {
      AccountInfo removed = accounts.remove(position);
      // Deleting the last logged-in user invalidates the whole session and clears the logged-in
      // marker. Any other user only has its own session invalidated.
      if (removed != null && removed.getUserId() != null && removed.getUserId().equals(SpipeData.instance().getLastLoginOpenId(context))) {
        SpipeData.instance().invalidateSession();
        SpipeData.instance().saveHasLoginUser(context, "");
        return;
      }
      SpipeData.instance().invalidateSession(removed.getUserId());
    }

    public AccountInfo getAccount(int position) {
      return accounts.get(position);
    }

    @Override
    public int getCount() {
      // A null list counts as zero rows.
      return accounts != null ? accounts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
      return getAccount(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses row views through the ViewHolder tag. The delete listener is reattached on every call
     * so it captures the position the row now shows.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      if (convertView == null) {
        convertView = inflater.inflate(ResourceLookup.getInstance().getIdentifier("layout", "username_item"), parent, false);
        holder = new ViewHolder();
        holder.iconIv = convertView.findViewById(ResourceLookup.getInstance().getIdentifier("id", "icon_account_iv"));
        holder.nameTv = convertView.findViewById(ResourceLookup.getInstance().getIdentifier("id", "user_del_tv"));
        holder.deleteIv = convertView.findViewById(ResourceLookup.getInstance().getIdentifier("id", "del_user_iv"));
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      AccountInfo accountInfo = accounts.get(position);
      // Visitor rows show the visitor icon and a fixed label instead of their number.
      if (accountInfo.isVisitor()) {
        holder.iconIv.setImageResource(ResourceLookup.getInstance().getIdentifier("drawable", "visitor_icon"));
        holder.nameTv.setText("游客账号");
      } else {
        holder.iconIv.setImageResource(ResourceLookup.getInstance().getIdentifier("drawable", "phone_icon"));
        holder.nameTv.setText(accountInfo.getMobile());
      }

      holder.deleteIv.setImageResource(ResourceLookup.getInstance().getIdentifier("drawable", "close"));
      holder.deleteIv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          confirmDelete(position);
        }
      });
      return convertView;
    }

    private class ViewHolder {

      ImageView iconIv;
      TextView nameTv;
      ImageView deleteIv;
    }
  }

  /**
   * One saved account as read by loadAccounts. For type-12 accounts, mobile may already be masked.
   */
  static class AccountInfo {

    String mobile;
    String userId;
    String token;
    boolean visitor;

    public AccountInfo(String mobile, String userId, String token, boolean visitor) {
      this.mobile = mobile;
      this.userId = userId;
      this.token = token;
      this.visitor = visitor;
    }

    public String getUserId() {
      return userId;
    }

    public String getMobile() {
      return mobile;
    }

    public boolean isVisitor() {
      return visitor;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || !(obj instanceof AccountInfo)) {
        return super.equals(obj);
      }
      AccountInfo other = (AccountInfo) obj;
      // Equality compares only mobile and the visitor flag, so two user IDs with the same number
      // are equal. Other object types fall back to identity.
      return getMobile().equals(other.mobile) && isVisitor() == other.isVisitor();
    }
  }


}
