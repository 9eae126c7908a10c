package com.ss.union.network;

// SDK-wide settings; debug follows the app's debuggable flag, as Logger does.
public class GlobalConfig {
    private static final GlobalConfig INSTANCE = new GlobalConfig();

    public static GlobalConfig getInstance() {
        return INSTANCE;
    }

    public boolean isDebug() {
        return Logger.isDebug();
    }
}
