/*
 * Drives the settings screen under Robolectric against a local stub server and checks each library
 * job from the click to its visible effect. The jobs covered are reminders posted on the minute
 * tick, the password lock set and cleared through chained password screens, store and browser
 * intents, red dots cleared after a return, and prompts shown in the window. setUp resets the
 * reminder singleton, reloads the configs, starts the server and shifts the default time zone;
 * tearDown restores the zone and stops the server. Child screens are opened from their recorded
 * start intents by next or nextForResult. relay passes their results back using the request codes
 * kept in mRequestCodes.
 */
package com.velsadex.qcountdays;

import static com.velsadex.qcountdays.StartTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SNotifyController;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.list.SAuthorsWorksListView;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The settings screen's library jobs: reminders, app lock, privacy settings and
 * consent, rating, terms of use, FAQ, authors' works, version and
 * ICP and the widget help.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Keypad key ids indexed by digit value, so DIGITS[c - '0'] is the key for character c; '7'
     * gives index 7 and R.id.slib_pwa_stb_7.
     */
    private static final int[] DIGITS = {
            R.id.slib_pwa_stb_0, R.id.slib_pwa_stb_1, R.id.slib_pwa_stb_2, R.id.slib_pwa_stb_3,
            R.id.slib_pwa_stb_4, R.id.slib_pwa_stb_5, R.id.slib_pwa_stb_6, R.id.slib_pwa_stb_7,
            R.id.slib_pwa_stb_8, R.id.slib_pwa_stb_9};

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Request code of each child opened by nextForResult, keyed by the child, so relay can deliver
     * the result under the code its parent used.
     */
    private final Map<Activity, Integer> mRequestCodes = new HashMap<>();
    /**
     * The JVM default zone before setUp replaces it; tearDown puts it back so later tests see the
     * real zone.
     */
    private TimeZone mTimeZone;

    @Before
    public void setUp() throws Exception {
        StartTest.newProcess();
        // The reminder list is a process-wide singleton too.
        Field f = SNotifyController.class.getDeclaredField("sInstance");
        // setAccessible lets the reflective write go through whatever access the field declares.
        f.setAccessible(true);
        // Nulling the static instance makes the next use of SNotifyController build a new one, so
        // reminders from an earlier test do not carry over.
        f.set(null, null);
        SConfigsBase.load(mApp);
        AppServer.start(0);
        // The server URL is read only after start and is handed to the library through the
        // slib.server property, which tearDown clears.
        System.setProperty("slib.server", AppServer.url());
        // Grants the runtime notification permission so posting a reminder is not refused for want
        // of it.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Reminders go out between 09:00 and 21:00 local time: run in a zone where it is 15:00.
        mTimeZone = TimeZone.getDefault();
        // Minutes since UTC midnight: epoch milliseconds / 60000 gives minutes, and % 1440 wraps
        // them to one day.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // Minutes to add to UTC to reach 15:00; adding 1440 before the modulo keeps the result
        // non-negative. At 10:30 UTC (630) it gives 900 - 630 = 270, that is GMT+04:30.
        long offset = (15 * 60 - utcMinute + 1440) % 1440;
        // Offsets over 12 hours are taken the other way round so the zone stays within ±12:00. At
        // 23:00 UTC, (900 - 1380 + 1440) % 1440 = 960, which becomes -480, that is GMT-08:00.
        offset = offset > 720 ? offset - 1440 : offset;
        // Builds a custom GMT±hh:mm id from the sign and the absolute hours and minutes;
        // Locale.ROOT keeps the digits ASCII under any default locale.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
        AppServer.stop();
        System.clearProperty("slib.server");
    }

    private static void idle() {
        // Runs everything queued on the paused main looper, so posted callbacks and delivered
        // broadcasts take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<SettingsActivity> settings() {
        // setup() takes the activity through create, start, resume and visible; idling then runs
        // whatever it posted while starting.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        return c;
    }

    /** Opens the activity that was started last, as the system does, checking its class. */
    private static <T extends Activity> ActivityController<T> next(Class<T> cls) {
        // Robolectric removes the intent it returns from the application's queue, so each start is
        // seen once and a second call sees the next one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent, so the child receives the extras its caller put in.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c;
    }

    /** Opens the activity that parent started for a result, keeping the request code. */
    private <T extends Activity> T nextForResult(Activity parent, Class<T> cls) {
        // Read from the parent only for the request code; next(cls) then takes the same start from
        // the application's queue.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        T child = next(cls).get();
        mRequestCodes.put(child, started.requestCode);
        return child;
    }

    /** Hands the result the child set to the activity that started it. */
    private void relay(Activity parent, Activity child) {
        // Only a finished child has set its final result; this also catches a screen that should
        // have closed but stayed open.
        assertTrue(child.isFinishing());
        // Delivers the child's result code and intent to the parent's onActivityResult under the
        // saved request code. The child must have come through nextForResult, or the map lookup
        // yields null.
        shadowOf(parent).callOnActivityResult(mRequestCodes.get(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    /** Types the digits on the lock screen's keypad and presses its check key. */
    private static void enterPin(Activity lock, String pin) {
        // An empty pin clicks no digit and presses only the check key; characters outside '0'..'9'
        // would index outside DIGITS.
        for (char c : pin.toCharArray()) {
            lock.findViewById(DIGITS[c - '0']).performClick();
        }
        lock.findViewById(R.id.slib_pwa_sib_check).performClick();
        // Lets a refused entry's shake finish; it clears the entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Turns protection on with the settings switch: a new password, entered twice. */
    private void turnProtectionOn(SettingsActivity s, String pin) {
        // The first screen takes the new password and, once it is checked, starts a second screen
        // for the repeat. Results go back innermost first: repeat to create, then create to
        // settings, since create finishes only after it gets the repeat's result.
        s.findViewById(R.id.pps_set_password_protection).performClick();
        SPasswordActivity create = nextForResult(s, SPasswordActivity.class);
        enterPin(create, pin);
        SPasswordActivity repeat = nextForResult(create, SPasswordActivity.class);
        enterPin(repeat, pin);
        relay(create, repeat);
        relay(s, create);
    }

    private static boolean sideB(Activity a, int id) {
        // Reads the switch as on when it shows side B; the tests below expect side B after
        // switching reminders or protection on.
        return !((SImageSwitcher) a.findViewById(id)).isOnSideA();
    }

    /** Whether the red-dot text view draws its dot. */
    private static boolean redDot(Activity a, int id) {
        View v = a.findViewById(id);
        // The bitmap is at least 1×1 because Bitmap.createBitmap rejects a zero width or height,
        // which a view with no size would give.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1),
                Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        // The shadow canvas records draw calls, and a drawn circle is taken as the dot.
        return shadowOf(canvas).hasDrawnCircle();
    }

    private static String loadedUrl(SBrowserActivity b) {
        // The URL the browser screen last passed to its WebView, as recorded by the WebView
        // shadow.
        return shadowOf((WebView) b.findViewById(R.id.slib_browser_wv_cont)).getLastLoadedUrl();
    }

    /** The main screen, once it has loaded the record types, and a countdown record due today. */
    private void mainWithTripDueToday() throws InterruptedException {
        // Only create() is called: it is enough for the main screen to start loading the record
        // types that the record added below needs.
        Robolectric.buildActivity(MainActivity.class).create();
        DataController dc = DataController.major(mApp);
        // Record types arrive asynchronously, so addRecord waits until the list is filled.
        StartTest.waitFor(() -> !dc.getRecordTypes().isEmpty());
        Record rcd = new Record();
        rcd.title = "Trip";
        // Dated with the current value from STimestamp.getDepoch, so the record falls due today.
        rcd.depoch = STimestamp.getDepoch();
        boolean[] done = {false};
        // A one-element array, because the lambda can only capture an effectively final variable;
        // the completion callback sets it.
        dc.addRecord(rcd, () -> done[0] = true);
        StartTest.waitFor(() -> done[0]);
        // waitFor is polled, so this asserts that the add really completed before the test
        // continues.
        assertTrue(done[0]);
    }

    /** The minute tick the main screen listens to. */
    private void minuteTick() {
        // setPackage keeps the tick broadcast inside this app, where the main screen's receiver
        // picks it up.
        mApp.sendBroadcast(new Intent("com.velsadex.slib.ACTION_MINUTE_TICK").setPackage(mApp.getPackageName()));
        idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A countdown due today is reminded on the minute tick, with the app's "on the day" text. */
    @Test
    public void reminderOfARecordDueTodayShowsTheDayText() throws Exception {
        mainWithTripDueToday();
        minuteTick();

        Notification trip = null;
        // Other notifications may be posted as well, so the loop picks the one titled Trip.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if ("Trip".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) trip = n;
        }
        assertNotNull(trip);
        assertEquals(mApp.getString(R.string.notify_on_the_day),
                String.valueOf(trip.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** The settings switch turns reminders off; a due record then posts none. */
    @Test
    public void notifySwitchOffPostsNoReminder() throws Exception {
        mainWithTripDueToday();
        SettingsActivity s = settings().get();
        // Reminders start switched on, so the first click turns them off.
        assertTrue(sideB(s, R.id.sis_set_notify));

        s.findViewById(R.id.sis_set_notify).performClick();
        assertFalse(SConfigsBase.isNotificationOn());
        assertFalse(sideB(s, R.id.sis_set_notify));
        minuteTick();
        // A due record and a tick, yet nothing posted, shows that the switch governs posting.
        assertEquals(0, shadowOf(notifications()).size());

        // Switches reminders back on and checks that both the config and the switch follow.
        s.findViewById(R.id.sis_set_notify).performClick();
        assertTrue(SConfigsBase.isNotificationOn());
        assertTrue(sideB(s, R.id.sis_set_notify));
    }

    /**
     * Switching protection on asks for a new password twice; an empty new password and a
     * different repeat are refused.
     */
    @Test
    public void protectionOnSetsThePasswordEnteredTwice() {
        SettingsActivity s = settings().get();
        // The protection rows stay hidden while protection is off; the end of the test checks that
        // they appear.
        assertEquals(View.GONE, s.findViewById(R.id.lay_set_protect_widgets).getVisibility());

        s.findViewById(R.id.pps_set_password_protection).performClick();
        SPasswordActivity create = nextForResult(s, SPasswordActivity.class);
        // Pressing check with nothing typed must not start the repeat screen.
        enterPin(create, "");
        assertNull(shadowOf(create).getNextStartedActivityForResult());
        enterPin(create, "2580");
        SPasswordActivity repeat = nextForResult(create, SPasswordActivity.class);
        // A repeat that differs is refused and the screen stays open for another try.
        enterPin(repeat, "2581");
        assertFalse(repeat.isFinishing());
        enterPin(repeat, "2580");
        relay(create, repeat);
        relay(s, create);

        assertTrue(SConfigsBase.needPasswordProtection());
        assertEquals("2580", SConfigsBase.getPassword());
        assertTrue(sideB(s, R.id.pps_set_password_protection));
        assertEquals(View.VISIBLE, s.findViewById(R.id.lay_set_protect_widgets).getVisibility());
    }

    /** Leaving the new-password screen flips the switch back and keeps protection off. */
    @Test
    public void cancelledPasswordFlowFlipsTheSwitchBack() {
        SettingsActivity s = settings().get();
        s.findViewById(R.id.pps_set_password_protection).performClick();
        // The switch flips on the click itself, before any password exists; the cancelled result
        // must flip it back.
        assertTrue(sideB(s, R.id.pps_set_password_protection));
        SPasswordActivity create = nextForResult(s, SPasswordActivity.class);
        // The back key finishes the screen with a result that relay hands to settings.
        create.findViewById(R.id.slib_pwa_sib_back).performClick();
        relay(s, create);

        assertFalse(SConfigsBase.needPasswordProtection());
        assertFalse(sideB(s, R.id.pps_set_password_protection));
    }

    /** Switching protection off takes the current password; a wrong one is refused. */
    @Test
    public void protectionOffNeedsTheRightPassword() {
        SettingsActivity s = settings().get();
        turnProtectionOn(s, "2580");

        s.findViewById(R.id.pps_set_password_protection).performClick();
        SPasswordActivity check = nextForResult(s, SPasswordActivity.class);
        // A wrong current password leaves the screen open and protection on.
        enterPin(check, "1111");
        assertFalse(check.isFinishing());
        assertTrue(SConfigsBase.needPasswordProtection());
        enterPin(check, "2580");
        relay(s, check);

        assertFalse(SConfigsBase.needPasswordProtection());
        // Turning protection off clears the stored password to an empty string.
        assertEquals("", SConfigsBase.getPassword());
        assertFalse(sideB(s, R.id.pps_set_password_protection));
        assertEquals(View.GONE, s.findViewById(R.id.lay_set_protect_widgets).getVisibility());
    }

    /**
     * Starts the main screen from outside with the splash shown a moment ago, turns protection on
     * in settings, leaves the app and comes back: the lock opens.
     */
    private ActivityController<MainActivity> mainLockedOnReturn() {
        // Marks the splash as just shown, so the main screen starts no splash; the null check
        // below relies on this.
        SConfigsBase.setLastShowSplashTime(STimestamp.getCurEpoch());
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertNull(shadowOf(mApp).peekNextStartedActivity());
        // Protection is set through a separate settings screen; the config it writes is shared
        // with the main screen.
        turnProtectionOn(settings().get(), "2580");

        mc.pause();
        // The cover hides the screen in the recent apps view.
        assertEquals(View.VISIBLE, mc.get().findViewById(R.id.lay_main_password_protect).getVisibility());
        // Stop, restart and resume stand for leaving the app and coming back; the lock screen is
        // started on this return.
        mc.stop().restart().resume();
        idle();
        return mc;
    }

    /** With protection on, coming back to the app opens the lock; the password opens it. */
    @Test
    public void returningFromOutsideOpensTheLock() {
        ActivityController<MainActivity> mc = mainLockedOnReturn();
        SPasswordActivity lock = nextForResult(mc.get(), SPasswordActivity.class);
        enterPin(lock, "1111");
        assertFalse(lock.isFinishing());
        enterPin(lock, "2580");
        relay(mc.get(), lock);
        // The correct password lets the main screen stay open.
        assertFalse(mc.get().isFinishing());
    }

    /** Leaving the lock without the password closes the app's screen. */
    @Test
    public void cancelledLockClosesTheMainScreen() {
        ActivityController<MainActivity> mc = mainLockedOnReturn();
        SPasswordActivity lock = nextForResult(mc.get(), SPasswordActivity.class);
        lock.findViewById(R.id.slib_pwa_sib_back).performClick();
        relay(mc.get(), lock);
        // A cancelled lock finishes the main screen instead.
        assertTrue(mc.get().isFinishing());
    }

    /** The ad SDK offers no privacy settings menu, so Settings hides that row and its line. */
    @Test
    public void privacySettingsRowHiddenWithoutAMenu() {
        SettingsActivity s = settings().get();
        assertEquals(View.GONE, s.findViewById(R.id.lay_set_privacy_settings).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.v_set_privacy_settings_line).getVisibility());
    }

    /** Rating opens this app's store page and stops the rating prompt. */
    @Test
    public void rateOpensTheStorePageOfThisApp() {
        SettingsActivity s = settings().get();
        // Starts unrated, so the click's effect on the rated flag is visible.
        assertFalse(Configs.isAlreadyScored());
        s.findViewById(R.id.lay_set_score).performClick();

        Intent store = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI carries this app's own package name.
        assertEquals("market://details?id=" + s.getPackageName(), store.getDataString());
        assertTrue(Configs.isAlreadyScored());
    }

    /** Terms of use → user terms opens the server's terms page for this app. */
    @Test
    public void userTermsOpensTheServersTermsPage() throws Exception {
        SettingsActivity s = settings().get();
        s.findViewById(R.id.lay_set_terms_of_use).performClick();
        STermsOfUseActivity terms = next(STermsOfUseActivity.class).get();
        terms.findViewById(R.id.slib_tua_tv_user_terms).performClick();
        SBrowserActivity page = next(SBrowserActivity.class).get();

        String url = loadedUrl(page);
        // The terms URL is built on the server address from setUp, with the page=tos query.
        assertTrue(url, url.startsWith(AppServer.url() + "api/groups/web?page=tos&"));
        // The package parameter is checked with & on both sides, so it must be a whole parameter
        // and not the last one.
        assertTrue(url, url.contains("&pkg=" + s.getPackageName() + "&"));
        // Fetches the same URL from the stub server to show the page is served and is the terms
        // page.
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, http.getResponseCode());
        assertTrue(new String(http.getInputStream().readAllBytes(), "UTF-8").contains("Terms of use"));
        assertEquals(s.getString(R.string.slib_user_terms),
                ((TextView) page.findViewById(R.id.slib_browser_tv_title)).getText().toString());
    }

    /** The FAQ opens the bundled page, and the red dot is gone on return. */
    @Test
    public void faqOpensTheBundledPageAndClearsTheRedDot() throws Exception {
        ActivityController<SettingsActivity> c = settings();
        SettingsActivity s = c.get();
        // The FAQ dot shows before the FAQ is opened.
        assertTrue(redDot(s, R.id.rdtv_set_faq));

        s.findViewById(R.id.lay_set_faq).performClick();
        SBrowserActivity page = next(SBrowserActivity.class).get();
        String url = loadedUrl(page);
        assertEquals("file:///android_asset/web/faq.html", url);
        // Stripping the asset scheme prefix leaves the asset path, web/faq.html. Reading one byte
        // shows that the file exists and is not empty.
        try (InputStream in = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(in.read() >= 0);
        }

        // A full return cycle redraws the settings screen, which no longer shows the dot.
        c.pause().stop().restart().resume();
        idle();
        assertFalse(redDot(s, R.id.rdtv_set_faq));
    }

    /** Authors' works lists the products the server returns; a product opens its store page. */
    @Test
    public void authorsWorksListsTheServersProducts() throws Exception {
        ActivityController<SettingsActivity> c = settings();
        SettingsActivity s = c.get();
        assertEquals(View.VISIBLE, s.findViewById(R.id.lay_set_authors_works).getVisibility());
        assertTrue(redDot(s, R.id.rdtv_set_authors_works));

        s.findViewById(R.id.lay_set_authors_works).performClick();
        SAuthorsWorksActivity works = next(SAuthorsWorksActivity.class).get();
        SAuthorsWorksListView list = works.findViewById(R.id.slib_awa_slv_list);
        // The product list is fetched from the stub server, so the test waits until both rows are
        // shown.
        StartTest.waitFor(() -> list.getChildCount() == 2);
        assertEquals(2, list.getChildCount());
        assertEquals("Notes", ((TextView) list.getChildAt(0).findViewById(R.id.slib_tv_item_name)).getText().toString());
        assertEquals("Timer", ((TextView) list.getChildAt(1).findViewById(R.id.slib_tv_item_name)).getText().toString());
        assertEquals("Stand-in Studio", ((TextView) works.findViewById(R.id.slib_awa_tv_team_name)).getText().toString());

        // The button on the first row opens the store page of that product's package.
        list.getChildAt(0).findViewById(R.id.slib_stb_item_btn).performClick();
        assertEquals("market://details?id=com.example.stand.notes",
                shadowOf(mApp).getNextStartedActivity().getDataString());

        c.pause().stop().restart().resume();
        idle();
        assertFalse(redDot(s, R.id.rdtv_set_authors_works));
    }

    /** The version row shows the app's version; the ICP row is hidden without an ICP text. */
    @Test
    public void versionShownAndIcpRowHidden() throws Exception {
        SettingsActivity s = settings().get();
        // The version name comes from the package manager, the same source the row is expected to
        // show.
        String ver = s.getPackageManager().getPackageInfo(s.getPackageName(), 0).versionName;
        assertFalse(ver.isEmpty());
        assertEquals(ver, ((TextView) s.findViewById(R.id.tv_set_ver)).getText().toString());
        assertEquals(View.GONE, s.findViewById(R.id.lay_set_icp).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.lay_set_icp_line).getVisibility());
    }

    /** The widget question mark opens the widget help prompt; OK closes it. */
    @Test
    public void widgetQuestionOpensTheHelpPrompt() {
        SettingsActivity s = settings().get();
        View decor = s.getWindow().getDecorView();
        String help = s.getString(R.string.slib_inapp_wdgt_faq);
        // The help text is absent before the click, so finding it afterwards means the prompt
        // opened.
        assertNull(findText(decor, help));

        s.findViewById(R.id.iv_set_widget_q).performClick();
        assertNotNull(findText(decor, s.getString(R.string.slib_desktop_widget)));
        assertNotNull(findText(decor, help));
        // OK closes the prompt, and its text is no longer found in the window.
        findText(decor, s.getString(R.string.slib_ok)).performClick();
        assertNull(findText(decor, help));
    }
}
