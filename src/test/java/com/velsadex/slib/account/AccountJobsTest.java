/*
 * Drives the account screens end to end under Robolectric: each test builds activities, clicks
 * their views, and passes the intents and results between them by hand. It then checks both the UI
 * and what AppServer recorded or answers. setUp starts AppServer and points the library at it
 * through the slib.server system property, and tearDown clears the signed-in SUsrAcc so no account
 * carries into the next test. Server calls finish on other threads, so the tests poll a flag or a
 * view's text with waitFor and advance timed UI steps by idling the main looper. The static
 * helpers are shared with SecurityJobsTest.
 */
package com.velsadex.slib.account;

import static com.velsadex.qcountdays.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonParser;
import com.velsadex.qcountdays.SettingsActivity;
import com.velsadex.qcountdays.StartTest;
import com.velsadex.qcountdays.wxapi.WXEntryActivity;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.platform.SDataController;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Account jobs through their screens against the app-server stand-in: login, registration,
 * password reset, profile and settings sync, the donate dialog and the WeChat entry
 * points.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Shared by every test here and by SecurityJobsTest; createAccount registers this address and
     * loginCode always signs in with it.
     */
    static final String EMAIL = "ann@example.com";
    /**
     * Plain text; the helpers pass it through SEncryption.md5 before handing it to SAccApi, so
     * registration and login use the same form.
     */
    static final String PWD = "secret1";

    /**
     * The order matters: AppServer.url() is read only after start, and the property is set before
     * any test builds an activity.
     */
    @Before
    public void setUp() throws Exception {
        StartTest.newProcess();
        AppServer.start(0);
        System.setProperty("slib.server", AppServer.url());
    }

    /**
     * SUsrAcc.current() outlives the test instance, so it is cleared first; otherwise the next
     * test would begin signed in.
     */
    @After
    public void tearDown() {
        SUsrAcc.current().clear();
        AppServer.stop();
        System.clearProperty("slib.server");
    }

    @Test
    public void logsInFromTheSettingsHeader() {
        // Settings is built before createAccount because createAccount needs an SActivityBase
        // created first.
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity set = sc.get();
        createAccount();
        // With no account signed in, the header shows the plain login label.
        assertEquals(set.getString(R.string.slib_login), text(set, R.id.slib_login_tv_name));

        set.findViewById(R.id.slib_login_lay_body).performClick();
        // Robolectric records the started intent but does not start the activity, so the test
        // builds the login screen from that intent.
        Intent intent = next(set, SLoginActivity.class);
        // Settings is paused and stopped as if hidden, so the later restart and resume run as they
        // would when the user comes back.
        sc.pause().stop();
        SLoginActivity login = Robolectric.buildActivity(SLoginActivity.class, intent).setup().get();
        type(login, R.id.slib_login_ste_email, EMAIL);
        type(login, R.id.slib_login_ste_password, PWD);
        View btn = login.findViewById(R.id.slib_login_stb_login);
        // Both fields are filled, yet the button stays disabled until the policy box is ticked.
        assertFalse(btn.isEnabled());
        login.findViewById(R.id.slib_login_cb_read_policy).performClick();
        assertTrue(btn.isEnabled());
        btn.performClick();
        // A successful login finishes the activity, and that is the signal the test polls for.
        waitFor(login::isFinishing);

        // The login result is handed back to Settings by hand, because activities built separately
        // are not linked by Robolectric.
        shadowOf(set).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        sc.restart().resume();
        // After the result and the resume, the header shows the account name "ann" instead of the
        // login label.
        assertEquals("ann", text(set, R.id.slib_login_tv_name));
    }

    @Test
    public void registersWithTheMailedCode() {
        SLoginActivity login = Robolectric.buildActivity(SLoginActivity.class).setup().get();
        // The intent from this click is kept so that the registration result can be returned to
        // login later.
        login.findViewById(R.id.slib_login_stb_register).performClick();
        Intent intent = next(login, SRegisterActivity.class);
        SRegisterActivity reg = Robolectric.buildActivity(SRegisterActivity.class, intent).setup().get();
        askCode(reg);
        // AppServer.lastVcode reads the code the server issued for EMAIL, so the test needs no
        // mailbox.
        fillRegister(reg, AppServer.lastVcode(EMAIL));
        View btn = reg.findViewById(R.id.slib_reg_stb_reg);
        assertFalse(btn.isEnabled());
        reg.findViewById(R.id.slib_reg_cb_policy).performClick();
        assertTrue(btn.isEnabled());
        btn.performClick();
        // Success turns the register button's text into the done string; the 2 s idle then lets
        // the delayed finish run.
        waitFor(() -> reg.getString(R.string.slib_login_register_done).equals(text(reg, R.id.slib_reg_stb_reg)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(reg.isFinishing());

        shadowOf(login).receiveResult(intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        // The result fills login's email field, and the new account signs in with PWD, which gives
        // code 0.
        assertEquals(EMAIL, text(login, R.id.slib_login_ste_email));
        assertEquals(0, loginCode(PWD));
    }

    @Test
    public void wrongCodeShowsTheErrorAndCreatesNoAccount() {
        SRegisterActivity reg = Robolectric.buildActivity(SRegisterActivity.class).setup().get();
        askCode(reg);
        // "abc" is never a code that AppServer issued.
        fillRegister(reg, "abc");
        reg.findViewById(R.id.slib_reg_cb_policy).performClick();
        reg.findViewById(R.id.slib_reg_stb_reg).performClick();
        String err = reg.getString(R.string.slib_err_200003);
        waitFor(() -> err.equals(text(reg, R.id.slib_reg_stv_err)));
        // The page gets the same 2 s that close it on success, to show that it stays open after
        // the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(reg.isFinishing());
        // Login then fails with ERR_ACCOUNT_NOT_EXIST, which shows that no account was made.
        assertEquals(SHttpApi.ERR_ACCOUNT_NOT_EXIST, loginCode(PWD));
    }

    @Test
    public void resetsTheForgottenPassword() {
        ActivityController<SLoginActivity> lc = Robolectric.buildActivity(SLoginActivity.class).setup();
        SLoginActivity login = lc.get();
        // The login screen exists first, so createAccount has the SActivityBase it needs.
        createAccount();
        // The find-password screen is never given the email directly, so it must come from here
        // through the started intent.
        type(login, R.id.slib_login_ste_email, EMAIL);
        login.findViewById(R.id.slib_login_stb_forget).performClick();
        SFindPasswordActivity find = Robolectric.buildActivity(SFindPasswordActivity.class,
                next(login, SFindPasswordActivity.class)).setup().get();
        // The first press asks for a code. The second press, after the fields are filled, sets the
        // new password.
        find.findViewById(R.id.slib_fpwd_stb_find_pass).performClick();
        waitFor(() -> find.getString(R.string.slib_login_get_vcode_done).equals(text(find, R.id.slib_fpwd_stb_find_pass)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        type(find, R.id.slib_fpwd_ste_vcode, AppServer.lastVcode(EMAIL));
        type(find, R.id.slib_fpwd_ste_password, "newpass");
        type(find, R.id.slib_fpwd_ste_repeat, "newpass");
        find.findViewById(R.id.slib_fpwd_stb_find_pass).performClick();
        waitFor(() -> find.getString(R.string.slib_login_modifying_done).equals(text(find, R.id.slib_fpwd_stb_find_pass)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(find.isFinishing());

        // The login screen is still open, and signing in with the new password finishes it.
        type(login, R.id.slib_login_ste_password, "newpass");
        login.findViewById(R.id.slib_login_cb_read_policy).performClick();
        login.findViewById(R.id.slib_login_stb_login).performClick();
        waitFor(login::isFinishing);
        assertEquals(EMAIL, SUsrAcc.current().email);
    }

    @Test
    public void changesTheNickname() {
        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SAccInfoActivity info = openAccInfo(set);
        info.findViewById(R.id.slib_aia_lay_nickname).performClick();
        Intent intent = next(info, STextInputActivity.class);
        STextInputActivity input = Robolectric.buildActivity(STextInputActivity.class, intent).setup().get();
        type(input, R.id.slib_tia_ste_text_input, "Annie");
        // Done finishes the input screen at once; its result intent carries the typed text back to
        // the account page.
        input.findViewById(R.id.slib_tia_sib_done).performClick();
        assertTrue(input.isFinishing());
        shadowOf(info).receiveResult(intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        // The nickname row updates only after the change goes through, so it is polled.
        waitFor(() -> "Annie".equals(text(info, R.id.slib_aia_tv_nickname)));

        // The server's copy of the account replaces the local one.
        boolean[] done = {false};
        SAccApi.getInstance().updateUserInfo(() -> done[0] = true, null);
        waitFor(() -> done[0]);
        assertEquals("Annie", SUsrAcc.current().uname);
    }

    @Test
    public void logsOut() throws Exception {
        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SAccInfoActivity info = openAccInfo(set);
        // Lets the account load that login started answer first (one data queue).
        boolean[] drained = {false};
        // This query does nothing and only runs its callback after the jobs queued before it.
        SDataController.major().query(db -> null, (c, r) -> drained[0] = true);
        waitFor(() -> drained[0]);
        // A users/inf reply still on its way when the user signs out is not saved.
        int asked = AppServer.requests("users/inf").size();
        boolean[] answered = {false};
        SAccApi.getInstance().updateUserInfo(() -> answered[0] = true, (c, m) -> answered[0] = true);
        // Polls for at most 500 × 10 ms = 5 s, then waits 300 ms more so the reply is still
        // pending while logout runs.
        for (int i = 0; i < 500 && AppServer.requests("users/inf").size() == asked; i++) Thread.sleep(10);
        Thread.sleep(300);
        // Logout leaves the waiting window spinning; with frames run only as the clock moves,
        // idling the looper while it spins ends.
        ShadowChoreographer.setPaused(true);
        info.findViewById(R.id.slib_aia_stb_logout).performClick();
        // Logout empties the local account at once, before any server reply.
        assertTrue(SUsrAcc.current().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // With frames paused, 100 ms of looper time is enough for the page to finish.
        assertTrue(info.isFinishing());
        // Logout reports to the server on groups/lgo exactly once.
        waitFor(() -> AppServer.requests("groups/lgo").size() == 1);
        // Either callback sets answered, so this waits for the late reply whatever its outcome
        // before checking the account again.
        waitFor(() -> answered[0]);
        assertTrue(SUsrAcc.current().isEmpty());
    }

    /** The account page opened with no account signed in closes itself, and goes away cleanly. */
    @Test
    public void accountPageWithNoAccountCloses() {
        ActivityController<SAccInfoActivity> ic = Robolectric.buildActivity(SAccInfoActivity.class).setup();
        assertTrue(ic.get().isFinishing());
        // Running the rest of the lifecycle after finishing in create must not throw.
        ic.pause().stop().destroy();
    }

    @Test
    public void uploadsTheChangedSortMode() {
        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        createAccount();
        signIn();
        set.findViewById(R.id.lay_set_sort_mode).performClick();
        // The third option is the one that must be uploaded as sortMethod 3.
        dialog(set, "SortTypeDialog").findViewById(R.id.sts_dlg_tv_3).performClick();
        assertEquals(set.getString(R.string.sort_by_create_time_asc), text(set, R.id.tv_set_sort_mode_cont));
        // Uploaded once the changes have rested for a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> !AppServer.requests("groups/spm").isEmpty());
        List<String> spm = AppServer.requests("groups/spm");
        // The last spm request is the latest upload; its body is JSON whose params field is itself
        // a JSON string, so it is parsed twice.
        String params = JsonParser.parseString(spm.get(spm.size() - 1)).getAsJsonObject().get("params").getAsString();
        assertEquals(3, JsonParser.parseString(params).getAsJsonObject().get("sortMethod").getAsInt());
    }

    @Test
    public void donateListsTheShopItemsWhenSignedIn() {
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity set = sc.get();
        // Signed out, the thanks row is hidden.
        assertEquals(View.GONE, set.findViewById(R.id.lay_set_thanks).getVisibility());
        createAccount();
        signIn();
        // pause and resume make Settings read the now signed-in account again, so the row appears.
        sc.pause().resume();
        View thanks = set.findViewById(R.id.lay_set_thanks);
        assertEquals(View.VISIBLE, thanks.getVisibility());

        thanks.performClick();
        Dialog dlg = dialog(set, "SDonateDlg");
        // The shop items load asynchronously; the pay button turning visible marks that the list
        // is filled.
        waitFor(() -> dlg.findViewById(R.id.slib_dlg_dnt_bpb_pay_now).getVisibility() == View.VISIBLE);
        // Each price row is a compound view, so the View overload of text reads its amount.
        assertEquals("1.99", text(dlg.findViewById(R.id.slib_dlg_dnt_bpv_price1), R.id.slib_bpv_tv_amount));
        assertEquals("9.99", text(dlg.findViewById(R.id.slib_dlg_dnt_bpv_price2), R.id.slib_bpv_tv_amount));
    }

    @Test
    public void wechatSignInReportsNotInstalled() {
        SLoginActivity login = Robolectric.buildActivity(SLoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.slib_login_lay_sign_in).getVisibility());
        View wx = login.findViewById(R.id.slib_login_sib_wechat);
        // The WeChat button has its own policy box (slib_login_cb_policy), separate from the email
        // login's slib_login_cb_read_policy.
        assertFalse(wx.isEnabled());
        login.findViewById(R.id.slib_login_cb_policy).performClick();
        assertTrue(wx.isEnabled());
        wx.performClick();
        // No WeChat app is installed in the test environment, so the click shows the not-installed
        // error and login stays open.
        assertEquals(login.getString(R.string.slib_not_install_wx), text(login, R.id.slib_login_stv_err));
        assertFalse(login.isFinishing());
    }

    @Test
    public void wechatEntryActivityFinishes() {
        // Built with no intent, the entry activity finishes during setup.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }

    /** Registers EMAIL/PWD on the server (needs an SActivityBase created first). */
    static void createAccount() {
        // -1 means no answer yet. Success sets 0 and failure sets the server's code, so waitFor
        // ends either way.
        AtomicInteger code = new AtomicInteger(-1);
        SAccApi.getInstance().getVcode(EMAIL, false, () -> code.set(0), (c, m) -> code.set(c));
        waitFor(() -> code.get() != -1);
        // getAndSet checks the code request and resets the marker before it is used again for
        // register.
        assertEquals(0, code.getAndSet(-1));
        // The md5 of PWD is the same form loginCode sends, so later logins match.
        SAccApi.getInstance().register(EMAIL, SEncryption.md5(PWD), AppServer.lastVcode(EMAIL),
                () -> code.set(0), (c, m) -> code.set(c));
        waitFor(() -> code.get() != -1);
        assertEquals(0, code.get());
    }

    /**
     * Fails the calling test unless EMAIL with PWD signs in.
     */
    static void signIn() {
        assertEquals(0, loginCode(PWD));
    }

    /** 0 when EMAIL signs in with pwd, else the server's error code. */
    static int loginCode(String pwd) {
        AtomicInteger code = new AtomicInteger(-1);
        SAccApi.getInstance().login(EMAIL, SEncryption.md5(pwd), () -> code.set(0), (c, m) -> code.set(c));
        waitFor(() -> code.get() != -1);
        return code.get();
    }

    /** Signs in and opens the account page through the Settings header. */
    static SAccInfoActivity openAccInfo(SettingsActivity set) {
        createAccount();
        signIn();
        // Once signed in, the Settings header opens the account page instead of login.
        set.findViewById(R.id.slib_login_lay_body).performClick();
        return Robolectric.buildActivity(SAccInfoActivity.class, next(set, SAccInfoActivity.class)).setup().get();
    }

    /** Types EMAIL, asks the code and waits until the code, password and policy fields show. */
    private static void askCode(SRegisterActivity reg) {
        type(reg, R.id.slib_reg_ste_email, EMAIL);
        // Before a code has been sent, the register button asks for one.
        reg.findViewById(R.id.slib_reg_stb_reg).performClick();
        waitFor(() -> reg.getString(R.string.slib_login_get_vcode_done).equals(text(reg, R.id.slib_reg_stb_reg)));
        // The 2 s after the done text let the page switch to the code, password and policy fields.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.slib_reg_lay_vocde).getVisibility());
    }

    private static void fillRegister(SRegisterActivity reg, String vcode) {
        type(reg, R.id.slib_reg_ste_vcode, vcode);
        type(reg, R.id.slib_reg_ste_password, PWD);
        type(reg, R.id.slib_reg_ste_repeat, PWD);
    }

    /**
     * getNextStartedActivity takes the intent out of the recorded queue, so each call reads a
     * newer one, and a start left unread would confuse the next call.
     */
    static Intent next(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Dialog dialog(SActivityBase act, String tag) {
        // Idles first so the fragment transaction that shows the dialog has run; without it
        // findFragmentByTag would find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Overload for views inside a dialog or a compound view, such as the donate price rows.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
