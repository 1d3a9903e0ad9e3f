/*
 * Checks that a check-in through SCoreApi saves the server's flags, privacy timestamp and ad
 * interval into SConfigsBase. setUp starts AppServer, points slib.server at it and sets both
 * client singletons back to null through reflection, so they are built again against this server.
 * tearDown clears the account and stops the server.
 */
package com.velsadex.slib.account;

import static com.velsadex.qcountdays.StartTest.waitFor;
import static org.junit.Assert.assertEquals;


import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * SAccApi and SCoreApi against the app-server stand-in, enabled as the app enables them: by the
 * onCreate of a real SActivityBase (the login screen).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {
    @Before
    public void setUp() throws Exception {
        AppServer.start(0);
        System.setProperty("slib.server", AppServer.url());
        // The clients are process-wide singletons that keep the first domain they are enabled
        // with; a new one per test points them at this test's server.
        for (Class<?> c : new Class<?>[]{SAccApi.class, SCoreApi.class}) {
            // This depends on both classes naming the field sInstance; a rename makes setUp fail
            // with NoSuchFieldException.
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDown() {
        SUsrAcc.current().clear();
        AppServer.stop();
        System.clearProperty("slib.server");
    }

    @Test
    public void statCheckInStoresServerSettings() {
        // Set before the activity starts, as its own check-in on start may answer too.
        AppServer.settings().flags = "TPX";
        AppServer.settings().privacyTimestamp = 1717171717L;
        AppServer.settings().popAdInterval = 1234;
        Robolectric.buildActivity(SLoginActivity.class).setup();
        boolean[] done = new boolean[1];
        // Waiting on this explicit check-in makes sure the values are stored, whether or not the
        // activity's own check-in has already answered.
        SCoreApi.getInstance().statCheckIn(() -> done[0] = true);
        waitFor(() -> done[0]);
        assertEquals("TPX", SConfigsBase.getServerFlags());
        assertEquals(1717171717L, SConfigsBase.getServerPrivacyTimestamp());
        assertEquals(1234, SConfigsBase.getPopAdInterval());
    }
}
