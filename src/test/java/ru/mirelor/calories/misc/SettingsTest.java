/*
 * Robolectric tests of SupportSettingsActivity and of how its values reach other screens. The
 * first test starts in Russian and records the first shop card's title and text size. It then,
 * through the settings screen, hides the water drawer entry, picks font 1.3 and English, and
 * resumes MainActivity to check the drawer and the shop. The second test opens settings once and
 * checks that every stored key has the type its readers expect, with STRING_KEYS naming the
 * strings. It then opens the water counter's own settings and checks that a changed glass volume
 * is what the glass button adds.
 */
package ru.mirelor.calories.misc;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.SupportSettingsActivity;
import ru.mirelor.calories.drower.fragments.ShopFragment;
import ru.mirelor.calories.drower.fragments.WaterCounterFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MiscTestBase {

    /** The keys of pref_all that their readers read with getString; the others are booleans. */
    private static final List<String> STRING_KEYS = Arrays.asList("split_meals_gap", "bred_unit_weight",
            "font_coef", "AppLanguage", "water_full_glass_volume", "water_half_glass_volume",
            "water_quarter_glass_volume", "statistics_page_size");

    private static ActivityController<SupportSettingsActivity> openSettings(Intent intent) {
        return Robolectric.buildActivity(SupportSettingsActivity.class, intent).setup();
    }

    private static PreferenceFragmentCompat screen(SupportSettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content_support_settings);
    }

    /**
     * Mirrors a user's pick: the change listener runs first and may veto, and only then is the
     * value stored.
     */
    private static void choose(ListPreference preference, String value) {
        if (preference.callChangeListener(value)) preference.setValue(value);
    }

    private static TextView firstCardTitle(MainActivity activity) {
        ViewGroup card = activity.findViewById(R.id.shop_strog);
        // Relies on the card's layout nesting, with the title as the first child of its first
        // child.
        return (TextView) ((ViewGroup) card.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void aHiddenEntryALargerFontAndEnglishApplyToTheScreens() throws Exception {
        currentProfile();
        // Starting in Russian makes the later switch to English visible in the titles.
        Core.get().getPreferences().edit().putString("AppLanguage", "ru").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The empty loop that follows drains every activity started during startup, so the next
        // getNextStartedActivity returns the settings intent.
        MainActivity activity = main.get();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        activity.navigateToDrawerItem(ShopFragment.FRAGMENT_ID);
        assertEquals("Строгая неделя", firstCardTitle(activity).getText().toString());
        float normalSize = firstCardTitle(activity).getTextSize();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ActivityController<SupportSettingsActivity> controller = openSettings(shadowOf(activity).getNextStartedActivity());
        PreferenceFragmentCompat all = screen(controller.get());

        // One click flips the stored flag; the drawer check after resuming expects the water item
        // hidden.
        all.findPreference("nav_water").performClick();
        ListPreference font = all.findPreference("font_coef");
        // The summary shows the label of the current entry, so after choosing 1.3 it changes to
        // the larger entry's label.
        assertEquals("Обычный", font.getSummary().toString());
        choose(font, "1.3");
        assertEquals("Очень крупный", font.getSummary().toString());
        choose((ListPreference) all.findPreference("AppLanguage"), "en");
        assertEquals("English", all.findPreference("AppLanguage").getSummary().toString());
        // Destroying settings before resuming MainActivity makes the main screen pick up the new
        // values on resume.
        controller.pause().stop().destroy();

        main.pause().resume();
        // Idling the main looper lets work posted during resume finish before the drawer is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is read again from the controller instead of reusing the earlier reference.
        activity = main.get();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        assertFalse(navigation.getMenu().findItem(R.id.nav_water).isVisible());
        assertEquals("Recipes", navigation.getMenu().findItem(R.id.nav_mix).getTitle().toString());
        activity.navigateToDrawerItem(ShopFragment.FRAGMENT_ID);
        assertEquals("Strict week", firstCardTitle(activity).getText().toString());
        // Font 1.3 must render the same title larger than the size recorded before.
        assertTrue(firstCardTitle(activity).getTextSize() > normalSize);
    }

    @Test
    public void everyKeyIsStoredWithItsReadersTypeAndTheGlassVolumeIsUsed() throws Exception {
        currentProfile();
        // An empty intent opens the full settings screen, whose opening is expected to store the
        // defaults checked below.
        SupportSettingsActivity settings = openSettings(new Intent()).get();
        Map<String, ?> stored = Core.get().getPreferences().getAll();
        // Each listed key must already be stored just from opening the screen.
        for (String key : new String[]{"split_meals", "nav_water", "sound", "off_gi", "AppLanguage", "font_coef",
                "statistics_page_size", "bred_unit_weight"}) {
            assertTrue(key, stored.containsKey(key));
        }
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            // The profile id is stored by the test setup and is not one of the screen's keys.
            if (entry.getKey().equals("current_profile_id")) continue;
            // A stored value of the wrong class would break a reader that uses the other getter,
            // so each key's class is checked against STRING_KEYS.
            assertEquals(entry.getKey(), STRING_KEYS.contains(entry.getKey()) ? String.class : Boolean.class,
                    entry.getValue().getClass());
        }
        // The gap's summary shows its stored default of 60.
        assertEquals("60", screen(settings).findPreference("split_meals_gap").getSummary().toString());

        // The water counter's own settings: a glass of 250 ml is what its button then adds.
        MainActivity activity = startApp();
        activity.navigateToDrawerItem(WaterCounterFragment.FRAGMENT_ID);
        // This button opens settings limited to the water counter, so keys from the full screen,
        // such as "sound", are absent.
        activity.findViewById(R.id.waterSettingsBtn).performClick();
        SupportSettingsActivity water = openSettings(shadowOf(activity).getNextStartedActivity()).get();
        PreferenceFragmentCompat glasses = screen(water);
        assertNull(glasses.findPreference("sound"));
        EditTextPreference glass = glasses.findPreference("water_full_glass_volume");
        assertEquals("200", glass.getSummary().toString());
        // The stored value and summary change only when the change listener accepts the new text.
        if (glass.callChangeListener("250")) glass.setText("250");
        assertEquals("250", glass.getSummary().toString());
        ListView list = activity.findViewById(R.id.waterUnitsListView);
        // The list is filled after the screen opens, so the test waits for the adapter before
        // clicking.
        waitFor(() -> list.getAdapter() != null);
        activity.findViewById(R.id.waterGlassBtn).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // One 250 ml glass against the 2000 norm gives 250/2000.
        assertEquals("250/2000", ((TextView) activity.findViewById(R.id.waterProgress)).getText().toString());
    }
}
