package com.velsadex.slib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * SAccApi and SCoreApi against the app-server stand-in, enabled as the app enables them: by the
 * onCreate of a real SActivityBase (the login screen).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {
    private static final String EMAIL = "ann@example.com";

    @Before
    public void setUp() throws Exception {
        AppServer.start(0);
        System.setProperty("slib.server", AppServer.url());
        // The clients are process-wide singletons that keep the first domain they are enabled
        // with; a new one per test points them at this test's server.
        for (Class<?> c : new Class<?>[]{SAccApi.class, SCoreApi.class}) {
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
    public void registersAndLogsIn() {
        Robolectric.buildActivity(SLoginActivity.class).setup();
        SAccApi api = SAccApi.getInstance();
        boolean[] done = new boolean[1];
        api.getVcode(EMAIL, false, () -> done[0] = true, null);
        await(() -> done[0]);
        String vcode = AppServer.lastVcode(EMAIL);
        assertNotNull(vcode);

        done[0] = false;
        api.register(EMAIL, SEncryption.md5("secret1"), vcode, () -> done[0] = true, null);
        await(() -> done[0]);

        done[0] = false;
        api.login(EMAIL, SEncryption.md5("secret1"), () -> done[0] = true, null);
        await(() -> done[0]);
        SUsrAcc acc = SUsrAcc.current();
        assertEquals(EMAIL, acc.email);
        assertEquals(10001, acc.id);
        assertEquals("ann", acc.uname);
        assertFalse(acc.isEmpty());

        AtomicInteger failCode = new AtomicInteger();
        api.login(EMAIL, SEncryption.md5("wrong"), () -> failCode.set(-100), (code, msg) -> failCode.set(code));
        await(() -> failCode.get() != 0);
        assertEquals(SHttpApi.ERR_AUTH_FAILED, failCode.get());
    }

    @Test
    public void statCheckInStoresServerSettings() {
        // Set before the activity starts, as its own check-in on start may answer too.
        AppServer.settings().flags = "TPX";
        AppServer.settings().privacyTimestamp = 1717171717L;
        AppServer.settings().popAdInterval = 1234;
        Robolectric.buildActivity(SLoginActivity.class).setup();
        boolean[] done = new boolean[1];
        SCoreApi.getInstance().statCheckIn(() -> done[0] = true);
        await(() -> done[0]);
        assertEquals("TPX", SConfigsBase.getServerFlags());
        assertEquals(1717171717L, SConfigsBase.getServerPrivacyTimestamp());
        assertEquals(1234, SConfigsBase.getPopAdInterval());
    }

    private static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("no reply from the server", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
