/*
 * Holds the account server's endpoint URLs as constants, each built from one host and a versioned
 * path. They cover password and SMS login, captcha refresh, OAuth code-to-token exchange, token
 * and auto login, guest accounts, mobile binding, logout, support lookup and real-name checks. The
 * private constructor leaves the class as a constant holder only.
 */
package com.ss.union.login.sdk;

/**
 * Account server endpoints.
 */
public final class ApiUrls {
    /**
     * Every URL below is concatenated with this host, so changing it moves all endpoints together.
     */
    private static final String HOST = "https://isub.account-api.example";

    public static final String PASSWORD_LOGIN_URL = HOST + "/sdk/v1/login/password";
    public static final String SEND_SMS_CODE_URL = HOST + "/sdk/v1/sms/send";
    public static final String SMS_LOGIN_URL = HOST + "/sdk/v1/login/sms";
    public static final String CAPTCHA_REFRESH_URL = HOST + "/sdk/v1/captcha/refresh";
    public static final String AUTHORIZE_URL = HOST + "/sdk/v1/oauth/authorize";
    public static final String CODE_TO_TOKEN_URL = HOST + "/sdk/v1/oauth/token";
    public static final String TOKEN_LOGIN_URL = HOST + "/sdk/v1/login/token";
    public static final String GUEST_CREATE_URL = HOST + "/sdk/v1/guest/create";
    public static final String AUTO_LOGIN_URL = HOST + "/sdk/v1/login/auto";
    public static final String BIND_MOBILE_URL = HOST + "/sdk/v1/mobile/bind";
    public static final String VISITOR_BIND_URL = HOST + "/sdk/v1/guest/bind_state";
    public static final String LOGOUT_URL = HOST + "/sdk/v1/logout";
    public static final String CUSTOMER_TEL_URL = HOST + "/sdk/v1/support/customer_tel";
    public static final String GAME_ID_URL = HOST + "/sdk/v1/user/game_id";
    public static final String CARD_ID_VERIFY_URL = HOST + "/sdk/v1/realname/state";
    public static final String VERIFY_ID_CARD_URL = HOST + "/sdk/v1/realname/verify";

    private ApiUrls() {
    }
}
