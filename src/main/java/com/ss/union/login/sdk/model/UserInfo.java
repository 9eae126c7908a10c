package com.ss.union.login.sdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A logged-in account as the account server reports it. expiredIn is an epoch time in ms.
 */
public class UserInfo {
    public long userId;
    public String accessToken = "";
    public String openId = "";
    public String loginId = "";
    public int userType;
    public long expiredIn;
    public UserProfile profile;

    public static class UserProfile {
        public String userName;
        public String mobile;
        public String screenName;
        public String description;
        public String avatarUrl;
        public String pgcAvatarUrl;
        public String pgcName;
        public int gender;
        public long pgcMediaId;
        // bound platforms by name
        public Map<String, Platform> platforms = new HashMap<>();
    }
}
