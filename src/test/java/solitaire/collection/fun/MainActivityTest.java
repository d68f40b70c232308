/*
 * Robolectric tests that start MainActivity with a launcher intent, then advance the main looper's
 * clock to check that the start page loads and that the timed rating and donation dialogs behave
 * as expected. launch records the uptime in the shared static launchedAt, sets the activity up,
 * runs a check on it and then tears it down; idleUntilJustBefore measures from that recorded time.
 * Dialogs are found through ShadowDialog's latest dialog, and click reports which VIEW URI a
 * button opened. The RATING and DONATION preference files, with their "firstrun" and "firstrun6"
 * flags, carry state from one launch to the next within a test.
 */
package solitaire.collection.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import java.io.InputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Launches MainActivity as a phone's launcher does and checks what each launch does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Name of the preferences file holding the rating prompt's "firstrun" flag, which defaults to
     * true while the prompt is still owed.
     */
    static final String RATING = "com.github.shadowsocksrpro";
    /**
     * Name of the preferences file holding the donation prompt's "firstrun6" flag.
     */
    static final String DONATION = "com.github666.shadowsocksrpro";
    static long launchedAt;

    /**
     * Tests read and edit the same private file the activity writes, as the flag assertions rely
     * on.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Unlike Runnable or Consumer, this lets check lambdas throw checked exceptions, such as the
     * IOException from opening an asset.
     */
    interface Check {
        void run(MainActivity activity) throws Exception;
    }

    /** Launches the activity with the launcher's intent, lets the check look at it, then closes it
     * so that Cordova's load-timeout thread cannot reach a later test. */
    static void launch(Intent intent, Check check) throws Exception {
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // Taken before setup, so time spent creating and resuming the activity counts toward each
        // prompt delay.
        launchedAt = SystemClock.uptimeMillis();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        try {
            check.run(controller.get());
        } finally {
            // Runs even when a check fails, so no activity or pending callback leaks into the next
            // test.
            controller.pause().stop().destroy();
        }
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock and runs every task that falls due; idle(0) runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles until just before the given delay has passed since the launch began. */
    static void idleUntilJustBefore(long delay) {
        // Example: launch at uptime 1000 with delay 1800000 and the clock still at 1000 idles
        // 1799999 ms, so a task due at exactly 1800000 has not run yet.
        idle(launchedAt + delay - 1 - SystemClock.uptimeMillis());
    }

    static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null when no dialog was created or the latest one has already been dismissed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks a dialog button and returns the URI of the activity it started, or null. */
    static String click(MainActivity activity, AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets work posted by the click handler run before started activities are inspected.
        idle(0);
        // Returns null when the button started nothing; each returned intent is consumed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null) return null;
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static void assertStartPage(MainActivity activity) throws Exception {
        // The view with id 100 is expected to be the WebView.
        WebView webView = activity.findViewById(100);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("www/index.html")) {
            // Reading one byte proves the asset is bundled and not empty.
            assertTrue(page.read() >= 0);
        }
    }

    @Test
    public void launchLoadsTheStartPageFromConfig() throws Exception {
        launch(new Intent(), MainActivityTest::assertStartPage);
    }

    @Test
    public void ratingPromptShowsAfterThirtyMinutesAndItsButtonsClearTheFlag() throws Exception {
        launch(new Intent(), activity -> {
            // One millisecond short of thirty minutes, so the prompt must not be showing yet; the
            // next 100 ms cross the threshold.
            idleUntilJustBefore(30 * 60000);
            assertNull(shownDialog());
            idle(100);
            AlertDialog dialog = shownDialog();
            assertEquals("Dear friend", title(dialog));
            assertEquals("market://details?id=solitaire.collection.fun",
                    click(activity, dialog, AlertDialog.BUTTON_POSITIVE));
            assertFalse(prefs(RATING).getBoolean("firstrun", true));
        });
        // Clearing the file restores the default true, so the second launch shows the prompt
        // again.
        prefs(RATING).edit().clear().commit();
        launch(new Intent(), activity -> {
            idle(30 * 60000);
            // The negative button opens nothing but still clears the flag.
            assertNull(click(activity, shownDialog(), AlertDialog.BUTTON_NEGATIVE));
            assertFalse(prefs(RATING).getBoolean("firstrun", true));
        });
    }

    @Test
    public void ratingPromptComesBackWhenDismissedAndNeverOnceAnswered() throws Exception {
        launch(new Intent(), activity -> {
            idle(30 * 60000);
            // Cancelling is not an answer, so the flag must remain true.
            shownDialog().cancel();
            idle(0);
            assertTrue(prefs(RATING).getBoolean("firstrun", true));
        });
        // Even with the donation flag cleared, the rating prompt still appears after thirty
        // minutes.
        prefs(DONATION).edit().putBoolean("firstrun6", false).commit();
        launch(new Intent(), activity -> {
            idle(30 * 60000);
            assertNotNull(shownDialog());
        });
        // Forgets earlier dialogs, so getLatestDialog is null unless this launch creates one.
        ShadowDialog.reset();
        prefs(RATING).edit().putBoolean("firstrun", false).commit();
        launch(new Intent(), activity -> {
            // Both flags are now false, so no dialog of any kind may appear within an hour.
            idle(3600000);
            assertNull(ShadowDialog.getLatestDialog());
        });
    }

    @Test
    public void promptsStillPendingWhenTheActivityIsDestroyedAreDropped() throws Exception {
        launch(new Intent(), activity -> {});
        // The activity is already destroyed, and idling past both prompt times must show no
        // dialog.
        idle(3500000);
        assertNull(shownDialog());
    }

    /**
     * Clears the rating flag so only the donation prompt can appear. The first launch checks that
     * it appears at 3500000 ms and not before, and that the negative button leaves the flag true.
     * Because of that, the second launch shows it again, and the positive button opens payLink and
     * clears the flag.
     */
    static void donate(String country, String payTitle, String payLink) throws Exception {
        RuntimeEnvironment.setQualifiers(country);
        prefs(RATING).edit().putBoolean("firstrun", false).commit();
        launch(new Intent(), activity -> {
            idleUntilJustBefore(3500000);
            assertNull(shownDialog());
            idle(100);
            AlertDialog dialog = shownDialog();
            assertEquals(payTitle, title(dialog));
            assertNull(click(activity, dialog, AlertDialog.BUTTON_NEGATIVE));
            assertTrue(prefs(DONATION).getBoolean("firstrun6", true));
        });
        launch(new Intent(), activity -> {
            idle(3500000);
            assertEquals(payLink, click(activity, shownDialog(), AlertDialog.BUTTON_POSITIVE));
            assertFalse(prefs(DONATION).getBoolean("firstrun6", true));
        });
    }

    @Test
    public void donationPromptInChinaOpensAlipay() throws Exception {
        donate("zh-rCN", "喜歡'Solitaire Collection'嗎？考慮捐款吧！",
                "https://QR.ALIPAY.COM/PAYMENT_CODE_PLACEHOLDER");
    }

    @Test
    public void donationPromptElsewhereOpensPaypal() throws Exception {
        // A Chinese locale other than zh-rCN still gets the English title and the PayPal link.
        donate("zh-rTW", "Love Solitaire Collection? Consider donating!",
                "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=BUTTON_ID_PLACEHOLDER");
    }

    @Test
    public void startInBackgroundMovesTheTaskBackAndStillLoads() throws Exception {
        // With this extra, the task moves to the back, yet the page still loads and the rating
        // prompt still fires after thirty minutes.
        launch(new Intent().putExtra("cdvStartInBackground", true), activity -> {
            assertTrue(shadowOf(activity).isTaskMovedToBack());
            assertStartPage(activity);
            idle(30 * 60000);
            assertEquals("Dear friend", title(shownDialog()));
        });
    }
}
