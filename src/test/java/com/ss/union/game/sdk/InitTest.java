/*
 * Checks that init with an empty key leaves the SDK uninitialised, so isLogin throws, and that a
 * later init with the proper key works: no one is logged in, the article SDK is the game variant
 * and a session id exists.
 */
package com.ss.union.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ss.union.SdkTestBase;
import com.ss.union.sdk.article.base.ArticleSdk;
import com.ss.union.sdk.common.stats.SessionTracker;

import org.junit.Test;

public class InitTest extends SdkTestBase {

    @Test
    public void initWithMissingArgumentLeavesSdkUninitialised() {
        SsGameApi.init(app, APP_ID, "");
        try {
            SsGameApi.isLogin();
            fail("GameSdk must not be initialised");
        } catch (IllegalArgumentException expected) {
        }
        initSdk();
        assertFalse(SsGameApi.isLogin());
        assertEquals(GameArticleSdk.class, ArticleSdk.getInstance().getClass());
        assertNotNull(SessionTracker.getSessionId());
    }
}
