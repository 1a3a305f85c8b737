package com.dalmelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import com.dalmelin.app.ui.LoginActivity;
import com.dalmelin.app.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiStandIn;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    ApiStandIn api;
    App app;

    @Before public void setUp() throws Exception {
        app = (App) org.robolectric.RuntimeEnvironment.getApplication();
        api = Host.setUp(app);
    }

    @Test public void firstStartLandsOnLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(app.checker);
    }
}
