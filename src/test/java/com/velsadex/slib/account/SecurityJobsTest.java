/*
 * Runs the security screens under Robolectric against AppServer and reuses AccountJobsTest's
 * setup, teardown, credentials and helpers. Most tests sign in, open the account page and then the
 * security centre, and step through each screen by pressing its main button. After each press they
 * wait for the button's done text and idle 2 s so the next step can show. Results are checked on
 * screen, by signing in again with loginCode, or by reading the requests AppServer recorded.
 */
package com.velsadex.slib.account;

import static com.velsadex.slib.account.AccountJobsTest.EMAIL;
import static com.velsadex.slib.account.AccountJobsTest.PWD;
import static com.velsadex.qcountdays.StartTest.clickText;
import static com.velsadex.qcountdays.StartTest.waitFor;
import static com.velsadex.slib.account.AccountJobsTest.createAccount;
import static com.velsadex.slib.account.AccountJobsTest.loginCode;
import static com.velsadex.slib.account.AccountJobsTest.next;
import static com.velsadex.slib.account.AccountJobsTest.openAccInfo;
import static com.velsadex.slib.account.AccountJobsTest.signIn;
import static com.velsadex.slib.account.AccountJobsTest.text;
import static com.velsadex.slib.account.AccountJobsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velsadex.qcountdays.SettingsActivity;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SImageClipActivity;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The security centre's sub-pages (password, email, cancellation), the avatar upload
 * and the forgotten local password, through their screens against the app-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {
    /**
     * Held only to run its setUp and tearDown; JUnit does not run that class's tests through this
     * field.
     */
    private final AccountJobsTest mBase = new AccountJobsTest();

    @Before
    public void setUp() throws Exception {
        mBase.setUp();
    }

    @After
    public void tearDown() {
        mBase.tearDown();
    }

    @Test
    public void changesThePasswordWithTheMailedCode() {
        // The same button first asks for the code and later submits the change.
        SModifyPasswordActivity mp = open(securityCentre(), R.id.slib_secc_lay_modify_passwd, SModifyPasswordActivity.class);
        assertEquals(EMAIL, text(mp, R.id.slib_mpwd_tv_email));
        press(mp, R.id.slib_mpwd_stb_modify_pass, R.string.slib_login_get_vcode_done);
        type(mp, R.id.slib_mpwd_ste_password, "newpass");
        type(mp, R.id.slib_mpwd_ste_repeat, "newpass");

        // A wrong code shows the error and changes nothing.
        type(mp, R.id.slib_mpwd_ste_vcode, "abc");
        mp.findViewById(R.id.slib_mpwd_stb_modify_pass).performClick();
        waitFor(() -> mp.getString(R.string.slib_err_200003).equals(text(mp, R.id.slib_mpwd_stv_err)));
        assertEquals(0, loginCode(PWD));

        type(mp, R.id.slib_mpwd_ste_vcode, AppServer.lastVcode(EMAIL));
        press(mp, R.id.slib_mpwd_stb_modify_pass, R.string.slib_login_modifying_done);
        assertTrue(mp.isFinishing());
        // The old password is refused with ERR_AUTH_FAILED, not ERR_ACCOUNT_NOT_EXIST, because the
        // account still exists.
        assertEquals(SHttpApi.ERR_AUTH_FAILED, loginCode(PWD));
        assertEquals(0, loginCode("newpass"));
    }

    @Test
    public void bindsANewEmailAfterVerifyingTheOldOne() {
        String newEmail = "bob@example.com";
        SModifyEmailActivity me = open(securityCentre(), R.id.slib_secc_lay_bind_email, SModifyEmailActivity.class);
        assertEquals(EMAIL, text(me, R.id.slib_meml_tv_cur_email));
        // The first press only moves to the verify page, which shows the current email after a
        // short idle; the next presses ask for and check the old email's code.
        me.findViewById(R.id.slib_meml_stb_modify_email).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(EMAIL, text(me, R.id.slib_meml_tv_email));
        press(me, R.id.slib_meml_stb_modify_email, R.string.slib_login_get_vcode_done);
        type(me, R.id.slib_meml_ste_vcode, AppServer.lastVcode(EMAIL));
        press(me, R.id.slib_meml_stb_modify_email, R.string.slib_login_verify_email_done);
        assertEquals(View.VISIBLE, me.findViewById(R.id.slib_meml_lay_page2).getVisibility());
        type(me, R.id.slib_meml_ste_new_email, newEmail);
        // Second stage: the new address gets its own code, which is read back from AppServer by
        // that address.
        press(me, R.id.slib_meml_stb_modify_email, R.string.slib_login_get_vcode_done);
        type(me, R.id.slib_meml_ste_new_vcode, AppServer.lastVcode(newEmail));
        press(me, R.id.slib_meml_stb_modify_email, R.string.slib_login_bind_email_done);
        assertTrue(me.isFinishing());

        assertEquals(newEmail, SUsrAcc.current().email);
        // The old address no longer names any account.
        assertEquals(SHttpApi.ERR_ACCOUNT_NOT_EXIST, loginCode(PWD));
    }

    @Test
    public void cancelsTheAccountAndSignsOut() {
        SSecurityCenterActivity sec = securityCentre();
        sec.findViewById(R.id.slib_secc_lay_cancellation).performClick();
        Intent intent = next(sec, SCancellationActivity.class);
        SCancellationActivity ca = Robolectric.buildActivity(SCancellationActivity.class, intent).setup().get();
        askCancellationCode(ca);
        // Confirms the prompt by pressing its OK text.
        clickText(ca, ca.getString(R.string.slib_ok));
        waitFor(() -> ca.getString(R.string.slib_login_acc_cancellation_done).equals(text(ca, R.id.slib_canc_stb_page2_btn)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ca.isFinishing());
        assertTrue(SUsrAcc.current().isEmpty());
        assertEquals(SHttpApi.ERR_ACCOUNT_NOT_EXIST, loginCode(PWD));

        // Result 9 closes the security centre as well.
        shadowOf(sec).receiveResult(intent, shadowOf(ca).getResultCode(), shadowOf(ca).getResultIntent());
        assertTrue(sec.isFinishing());
    }

    @Test
    public void decliningTheCancellationKeepsTheAccount() {
        SCancellationActivity ca = open(securityCentre(), R.id.slib_secc_lay_cancellation, SCancellationActivity.class);
        askCancellationCode(ca);
        // Declining closes the screen at once, and the account still signs in.
        clickText(ca, ca.getString(R.string.slib_cancel));
        assertTrue(ca.isFinishing());
        assertFalse(SUsrAcc.current().isEmpty());
        assertEquals(0, loginCode(PWD));
    }

    @Test
    public void uploadsTheClippedAvatar() throws Exception {
        SAccInfoActivity info = openAccInfo(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        info.findViewById(R.id.slib_aia_lay_avatar).performClick();
        Intent intent = next(info, SImageClipActivity.class);
        File clip = new File(info.getCacheDir(), "clip1");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // These bytes go into a cache file named like a clip result, and the same bytes must later
        // come back from the server.
        Files.write(clip.toPath(), png);
        // Result code 1 with the file path in EXTRA_RESULT_CLIP is the reply the account page
        // receives as a finished clip.
        shadowOf(info).receiveResult(intent, 1,
                new Intent().putExtra(SImageClipActivity.EXTRA_RESULT_CLIP, clip.getPath()));
        waitFor(() -> info.getString(R.string.slib_upload_avatar_succeeded).equals(text(info, R.id.slib_aia_stv_avatar)));

        String avatar = SUsrAcc.current().avatar;
        assertFalse(avatar.isEmpty());
        // avatar is a path relative to AppServer.url(); downloading it shows what the server
        // stored.
        try (InputStream in = new URL(AppServer.url() + avatar).openStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }
        // The clip file is deleted once the upload is done.
        assertFalse(clip.exists());
    }

    @Test
    public void unlocksTheForgottenLocalPasswordWithTheAccountsEmail() {
        // Gives createAccount the SActivityBase it needs.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        createAccount();
        signIn();
        // With the local lock on, the next Settings start opens SPasswordActivity.
        SConfigsBase.setPasswordProtection(true, false);
        SConfigsBase.setPassword("1234");
        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SPasswordActivity lock = Robolectric.buildActivity(SPasswordActivity.class, next(set, SPasswordActivity.class)).setup().get();
        View forget = lock.findViewById(R.id.slib_pwa_stb_forget);
        assertEquals(View.VISIBLE, forget.getVisibility());
        forget.performClick();
        SFindLocalPwdActivity find = Robolectric.buildActivity(SFindLocalPwdActivity.class,
                next(lock, SFindLocalPwdActivity.class)).setup().get();

        type(find, R.id.slib_flpw_ste_email, "bob@example.com");
        find.findViewById(R.id.slib_flpw_stb_reset_pass).performClick();
        assertEquals(find.getString(R.string.slib_login_wrong_email), text(find, R.id.slib_flpw_stv_err));
        // The other address is rejected on the device: the error shows, and groups/gvc still has
        // only the one request from createAccount.
        assertEquals(1, AppServer.requests("groups/gvc").size());

        type(find, R.id.slib_flpw_ste_email, EMAIL);
        find.findViewById(R.id.slib_flpw_stb_reset_pass).performClick();
        View vcode = find.findViewById(R.id.slib_flpw_lay_vocde);
        // Either sign means the code was sent, because the code fields may show before or together
        // with the done text.
        waitFor(() -> vcode.isShown() || find.getString(R.string.slib_login_get_vcode_done).equals(text(find, R.id.slib_flpw_stb_reset_pass)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(vcode.isShown());
        type(find, R.id.slib_flpw_ste_vcode, AppServer.lastVcode(EMAIL));
        // AppServer gets the app's secret before the unlock request that relies on it.
        AppServer.setAppSecret(SAppInfo.getAppSecret(find));
        find.findViewById(R.id.slib_flpw_stb_reset_pass).performClick();
        waitFor(() -> find.getString(R.string.slib_login_verifying_info_done).equals(text(find, R.id.slib_flpw_stb_reset_pass)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The unlock goes out as a groups/cmd request that carries UNLCK.
        assertTrue(AppServer.requests("groups/cmd").get(0).contains("UNLCK"));
        SPasswordActivity create = Robolectric.buildActivity(SPasswordActivity.class,
                next(find, SPasswordActivity.class)).setup().get();
        // The lock screen reopens in create mode and asks for a new local password.
        assertEquals(create.getString(R.string.slib_create_password), text(create, R.id.slib_pwa_tv_title));
    }

    /** Signs in and opens the security centre from the account page. */
    private static SSecurityCenterActivity securityCentre() {
        SAccInfoActivity info = openAccInfo(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        return open(info, R.id.slib_aia_lay_security_center, SSecurityCenterActivity.class);
    }

    /**
     * Clicks the row, then builds the activity it started, and fails unless that activity is cls.
     */
    private static <T extends Activity> T open(Activity from, int row, Class<T> cls) {
        from.findViewById(row).performClick();
        return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
    }

    /** Presses the button, waits for its done text and for the page's next step 2 s later. */
    private static void press(Activity a, int button, int doneText) {
        a.findViewById(button).performClick();
        waitFor(() -> a.getString(doneText).equals(text(a, button)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Asks the code, types it and presses again, which opens the confirmation prompt. */
    private static void askCancellationCode(SCancellationActivity ca) {
        ca.findViewById(R.id.slib_canc_stb_cancellation).performClick();
        press(ca, R.id.slib_canc_stb_page2_btn, R.string.slib_login_get_vcode_done);
        type(ca, R.id.slib_canc_ste_vcode, AppServer.lastVcode(EMAIL));
        ca.findViewById(R.id.slib_canc_stb_page2_btn).performClick();
    }
}
