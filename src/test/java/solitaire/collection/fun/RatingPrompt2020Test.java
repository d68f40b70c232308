/*
 * Checks, with the device clock set in 2020 as the class comment requires, which title and link
 * the rating prompt uses for each locale. rate sets the locale qualifiers and reuses
 * MainActivityTest's launch, idle and click helpers: it waits thirty minutes, presses a button,
 * compares the URI that was opened and checks that the rating flag was cleared.
 */
package solitaire.collection.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.collection.fun.MainActivityTest.click;
import static solitaire.collection.fun.MainActivityTest.idle;
import static solitaire.collection.fun.MainActivityTest.launch;
import static solitaire.collection.fun.MainActivityTest.prefs;
import static solitaire.collection.fun.MainActivityTest.shownDialog;
import static solitaire.collection.fun.MainActivityTest.title;

import android.app.AlertDialog;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 2020 window's rating prompt. Run only with the clock in 2020, under faketime (README). */
@RunWith(RobolectricTestRunner.class)
public class RatingPrompt2020Test {
    static void rate(String country, String expectedTitle, int button, String link)
            throws Exception {
        RuntimeEnvironment.setQualifiers(country);
        launch(new Intent(), activity -> {
            idle(30 * 60000);
            AlertDialog dialog = shownDialog();
            assertEquals(expectedTitle, title(dialog));
            // A null link means the button started no activity.
            assertEquals(link, click(activity, dialog, button));
            assertFalse(prefs(MainActivityTest.RATING).getBoolean("firstrun", true));
        });
    }

    @Test
    public void hongKongGetsTheChineseDialog() throws Exception {
        // Hong Kong gets the Chinese title; its negative button opens nothing.
        rate("zh-rHK", "亲爱的朋友", AlertDialog.BUTTON_NEGATIVE, null);
    }

    @Test
    public void chineseDialogWithoutAnAppStoreDoesNotCrash() throws Exception {
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, so the positive button must not crash and must start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rate("zh-rCN", "亲爱的朋友", AlertDialog.BUTTON_POSITIVE, null);
    }

    @Test
    public void otherCountriesGetTheEnglishDialog() throws Exception {
        // Outside Chinese locales, the positive button opens the app's market page.
        rate("en-rGB", "Dear friend", AlertDialog.BUTTON_POSITIVE,
                "market://details?id=solitaire.collection.fun");
    }
}
