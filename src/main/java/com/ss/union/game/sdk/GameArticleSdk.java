package com.ss.union.game.sdk;

import com.ss.union.sdk.article.base.ArticleSdk;

/**
 * The game SDK's ArticleSdk; it turns play-time recording on.
 */
public class GameArticleSdk extends ArticleSdk {

    public GameArticleSdk(GameSdk host) {
        super(host);
    }

    /**
     * The installed instance, or null when the installed one is not a GameArticleSdk.
     */
    public static GameArticleSdk getInstance() {
        ArticleSdk sdk = ArticleSdk.getInstance();
        return sdk instanceof GameArticleSdk ? (GameArticleSdk) sdk : null;
    }

    @Override
    public boolean isPlayTimeEnabled() {
        return true;
    }
}
