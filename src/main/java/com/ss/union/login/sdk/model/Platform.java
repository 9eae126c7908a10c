package com.ss.union.login.sdk.model;

/**
 * A third-party account platform and its binding state for the current user.
 */
public class Platform {
    public static final Platform DEFAULT = new Platform("mobile");

    public final String name;
    public boolean selected;
    public boolean publishSelected;
    public boolean showed;
    public boolean bound;
    public long expireTime;
    public String accountUserId;
    public String accountNickname;
    public String accountAvatarUrl;
    public String accountProfileUrl;
    public String accountDescription;

    public Platform(String name) {
        this.name = name;
    }
}
