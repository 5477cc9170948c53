/*
 * Robolectric tests of the paid date limit and the shop screen, each driven through a started
 * MainActivity. The first test steps the water date back a week and expects one more step to leave
 * the date unchanged and show a Pro offer. It then follows the offer to ProActivity and expects a
 * monthly purchase to end with the store error and no "mili" key stored. The second test checks
 * Core.calcExpireDate on fixed inputs and shows that a future "mili" value lets the date move past
 * a week. The third test checks a shop card's confirm dialog, the browser intent it opens and the
 * prompt shown when no profile is current.
 */
package ru.mirelor.calories.misc;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.ProActivity;
import ru.mirelor.calories.drower.fragments.ShopFragment;
import ru.mirelor.calories.drower.fragments.WaterCounterFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProAndShopTest extends MiscTestBase {

    /**
     * Works only for dialogs built with a plain message, whose text sits in the framework's
     * android.R.id.message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Goes days days back on the water screen; returns the date field's text. */
    private static String goBack(MainActivity activity, int days) {
        // Clicks once per day with no idling in between, then idles once so the date field shows
        // where the last accepted click left it; with days at 0 it just returns the current text.
        for (int i = 0; i < days; i++) activity.findViewById(R.id.waterPrevDateBtn).performClick();
        idle();
        return ((EditText) activity.findViewById(R.id.waterDateEdt)).getText().toString();
    }

    @Test
    public void theDateGateOffersProAndAPurchaseEndsUnpaid() throws Exception {
        currentProfile();
        MainActivity activity = startApp();
        activity.navigateToDrawerItem(WaterCounterFragment.FRAGMENT_ID);
        // After seven steps back, an eighth step must return the same text, because the limit
        // stops the move and shows the offer instead.
        String weekAgo = goBack(activity, 7);
        assertEquals(weekAgo, goBack(activity, 1));
        // getLatestDialog gives the most recently shown dialog, so this is the dialog opened by
        // the refused eighth step.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.pro_move_date), message(offer));

        // Accepting the offer only records a started intent under Robolectric, so the next lines
        // build ProActivity from that intent by hand.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ProActivity pro = Robolectric.buildActivity(ProActivity.class, intent).setup().get();
        idle();
        // The descriptive text is filled after idling, so an empty view here means the page
        // content was not loaded.
        assertTrue(((TextView) pro.findViewById(R.id.htmlTextView)).getText().length() > 0);
        Button month = pro.findViewById(R.id.launchSubMont);
        // The monthly button's label must equal the first entry of proversion_subscriptions.
        assertEquals(pro.getResources().getStringArray(R.array.proversion_subscriptions)[0], month.getText().toString());
        month.performClick();
        idle();
        // Under Robolectric the store purchase cannot complete, and the screen is expected to
        // report it with the gplay_error text.
        assertEquals(pro.getString(R.string.gplay_error), message((AlertDialog) ShadowDialog.getLatestDialog()));
        // A failed purchase must grant nothing: isProVersion(1) stays 0 and no expiry is written
        // under "mili".
        assertEquals(0, Core.get().isProVersion(1));
        assertFalse(Core.get().getPreferences().contains("mili"));
    }

    @Test
    public void proLastsUntilTheEndOfWhatWasBought() throws Exception {
        Core core = Core.get();
        long now = System.currentTimeMillis();
        // One day in milliseconds; the 1000L factor makes the arithmetic long, which matters once
        // it is multiplied by larger counts.
        long day = 24 * 3600 * 1000L;
        // With arguments 5 and 10 the expiry must be ten days after now, within one hour of
        // tolerance.
        assertEquals(now + 10 * day, core.calcExpireDate(now, 5, 10), 3600 * 1000L);
        // The start lies 40 days in the past, yet the result must fall after now and no more than
        // 31 days ahead, so one stale period does not leave Pro already expired.
        long month = core.calcExpireDate(now - 40 * day, 1, 0);
        assertTrue(month > now && month <= now + 31 * day);
        // Same 40-day-old start with argument 3: the result must lie 300 to 326 days ahead; for
        // example, start plus 365 days gives now plus 325.
        long year = core.calcExpireDate(now - 40 * day, 3, 0);
        assertTrue(year > now + 300 * day && year <= now + 326 * day);
        // Argument 4 must yield the largest long, which no clock time reaches.
        assertEquals(Long.MAX_VALUE, core.calcExpireDate(now, 4, 0));

        currentProfile();
        // An expiry one day in the past reads as not Pro.
        core.getPreferences().edit().putLong("mili", now - day).commit();
        assertEquals(0, core.isProVersion(1));
        // An expiry three days ahead reads as Pro.
        core.getPreferences().edit().putLong("mili", core.calcExpireDate(now, 5, 3)).commit();
        assertEquals(1, core.isProVersion(1));
        MainActivity activity = startApp();
        activity.navigateToDrawerItem(WaterCounterFragment.FRAGMENT_ID);
        String weekAgo = goBack(activity, 7);
        // With Pro active, the eighth step back must change the date.
        assertFalse(weekAgo.equals(goBack(activity, 1)));
    }

    @Test
    public void shopCardsOpenTheSiteWithTheProfileOrAskForOne() throws Exception {
        currentProfile();
        MainActivity activity = startApp();
        activity.navigateToDrawerItem(ShopFragment.FRAGMENT_ID);
        // Tapping a card first shows a confirm dialog rather than leaving the app.
        activity.findViewById(R.id.shop_strog).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining must start no activity at all.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.shop_strog).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming starts an ACTION_VIEW intent whose data URI carries the order as query
        // parameters.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        // Each parameter carries one field of the current profile as text; zakaz names the ordered
        // card with its price.
        assertEquals("Мужчина", page.getQueryParameter("sex"));
        assertEquals("Сидячий образ жизни", page.getQueryParameter("active"));
        assertEquals("Снижение веса", page.getQueryParameter("targt"));
        assertEquals("2000", page.getQueryParameter("limit"));
        assertEquals("30", page.getQueryParameter("age"));
        assertEquals("170", page.getQueryParameter("height"));
        assertEquals("Строгая неделя (250 рублей)", page.getQueryParameter("zakaz"));

        // Removing the id leaves no current profile, so opening the shop again is expected to ask
        // for a profile to be filled instead of opening the site.
        Core.get().getPreferences().edit().remove("current_profile_id").commit();
        activity.navigateToDrawerItem(ShopFragment.FRAGMENT_ID);
        assertEquals(activity.getString(R.string.ask_fill_profile), message((AlertDialog) ShadowDialog.getLatestDialog()));
    }
}
