/*
 * Settings screen that hosts one of two preference fragments, chosen by the
 * EXTRA_SHOW_WATER_COUNTER intent extra: a short list of the three water glass volumes, or the
 * full list of app settings. Each fragment inflates its XML and passes its preferences to
 * bindPreferenceSummaryToValue, which attaches one shared static listener and calls it at once
 * with the stored value, so summaries are right as soon as the screen opens and follow later
 * changes. When the screen stops, the stored font_coef is read back and applied as the font scale
 * of both App and this activity's resources.
 */
package ru.mirelor.calories.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import ru.mirelor.calories.App;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.R;

public class SupportSettingsActivity extends NotificationReceiverActivity {

    /**
     * When this boolean extra is true only the water glass volume settings are shown; when false
     * or absent, all settings are shown.
     */
    public static final String EXTRA_SHOW_WATER_COUNTER = "SupportSettingsActivity.ShowWaterCounterOnly";

    /**
     * Covers only the three glass volumes, which AllSettingsFragment lists as well.
     */
    public static class WaterCounterSettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_water_counter_support);
            bindPreferenceSummaryToValue(findPreference("water_full_glass_volume"));
            bindPreferenceSummaryToValue(findPreference("water_half_glass_volume"));
            bindPreferenceSummaryToValue(findPreference("water_quarter_glass_volume"));
        }
    }

    /**
     * Every key bound here must exist in pref_all, because bindPreferenceSummaryToValue calls
     * methods on the found preference directly and a missing one would come back null.
     */
    public static class AllSettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_all);
            bindPreferenceSummaryToValue(findPreference("split_meals"));
            bindPreferenceSummaryToValue(findPreference("stat_need_today"));
            bindPreferenceSummaryToValue(findPreference("nav_remind"));
            bindPreferenceSummaryToValue(findPreference("split_meals_gap"));
            bindPreferenceSummaryToValue(findPreference("water_in_eating"));
            bindPreferenceSummaryToValue(findPreference("off_bread_units"));
            bindPreferenceSummaryToValue(findPreference("off_gi"));
            bindPreferenceSummaryToValue(findPreference("on_balance"));
            bindPreferenceSummaryToValue(findPreference("off_gn"));
            bindPreferenceSummaryToValue(findPreference("off_extcalories"));
            bindPreferenceSummaryToValue(findPreference("off_cardprof"));
            bindPreferenceSummaryToValue(findPreference("recent_bar"));
            bindPreferenceSummaryToValue(findPreference("off_editweight"));
            bindPreferenceSummaryToValue(findPreference("off_zametki"));
            bindPreferenceSummaryToValue(findPreference("bred_unit_weight"));
            bindPreferenceSummaryToValue(findPreference("on_ostatok"));
            bindPreferenceSummaryToValue(findPreference("font_coef"));
            bindPreferenceSummaryToValue(findPreference("AppLanguage"));
            bindPreferenceSummaryToValue(findPreference("water_full_glass_volume"));
            bindPreferenceSummaryToValue(findPreference("water_half_glass_volume"));
            bindPreferenceSummaryToValue(findPreference("water_quarter_glass_volume"));
            bindPreferenceSummaryToValue(findPreference("statistics_page_size"));
            bindPreferenceSummaryToValue(findPreference("statistics_do_not_show_empty_days"));
            bindPreferenceSummaryToValue(findPreference("statistics_do_not_show_empty_days"));
            bindPreferenceSummaryToValue(findPreference("ru_base"));
            bindPreferenceSummaryToValue(findPreference("usda_base"));
            bindPreferenceSummaryToValue(findPreference("en_base"));
            bindPreferenceSummaryToValue(findPreference("de_base"));
            bindPreferenceSummaryToValue(findPreference("fr_base"));
            bindPreferenceSummaryToValue(findPreference("it_base"));
            bindPreferenceSummaryToValue(findPreference("es_base"));
            bindPreferenceSummaryToValue(findPreference("pt_base"));
            bindPreferenceSummaryToValue(findPreference("show_eatings"));
            bindPreferenceSummaryToValue(findPreference("nav_sync"));
            bindPreferenceSummaryToValue(findPreference("nav_share"));
            bindPreferenceSummaryToValue(findPreference("nav_mix"));
            bindPreferenceSummaryToValue(findPreference("start_recent"));
            bindPreferenceSummaryToValue(findPreference("nav_burner"));
            bindPreferenceSummaryToValue(findPreference("nav_links"));
            bindPreferenceSummaryToValue(findPreference("sound"));
            bindPreferenceSummaryToValue(findPreference("off_bju"));
            bindPreferenceSummaryToValue(findPreference("dark_theme"));
            bindPreferenceSummaryToValue(findPreference("use_alter_dns"));
            bindPreferenceSummaryToValue(findPreference("vibrate"));
            bindPreferenceSummaryToValue(findPreference("on_sbju_gramm"));
            bindPreferenceSummaryToValue(findPreference("defcheckbox"));
            bindPreferenceSummaryToValue(findPreference("animal_pref"));
            bindPreferenceSummaryToValue(findPreference("load_base_on_start2"));
            bindPreferenceSummaryToValue(findPreference("off_delete"));
        }
    }


    /**
     * Attaches the shared listener and fires it once with the current stored value. Keys in the
     * long list below are read as booleans defaulting to true, every other key as a string
     * defaulting to empty. SharedPreferences throws when a key is read as a different type than it
     * was stored with, so a new boolean preference has to be added to this list.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        Object value = null;
        String key = preference.getKey();
        if (key.equals("split_meals") || key.equals("off_bread_units") || key.equals("off_gn") || key.equals("off_gi") || key.equals("statistics_do_not_show_empty_days")
                || key.equals("off_cardprof") || key.equals("recent_bar") || key.equals("off_editweight") || key.equals("off_extcalories") || key.equals("on_balance")
                || key.equals("off_zametki") || key.equals("water_in_eating") || key.equals("ru_base") || key.equals("usda_base") || key.equals("en_base") || key.equals("de_base")
                || key.equals("fr_base") || key.equals("es_base") || key.equals("it_base") || key.equals("pt_base") || key.equals("show_eatings") || key.equals("nav_sync")
                || key.equals("start_recent") || key.equals("nav_mix") || key.equals("nav_burner") || key.equals("nav_links") || key.equals("nav_share") || key.equals("nav_remind")
                || key.equals("sound") || key.equals("vibrate") || key.equals("on_sbju_gramm") || key.equals("defcheckbox") || key.equals("on_ostatok") || key.equals("load_base_on_start2")
                || key.equals("stat_need_today") || key.equals("off_bju") || key.equals("off_delete") || key.equals("animal_pref") || key.equals("dark_theme") || key.equals("use_alter_dns") || key.equals("nav_water")) {
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), true);
            // Binding ru_base also calls Core's nullMainBaseItems2, and it does so each time the
            // fragment builds its preferences, not only when the value changes.
            if (key.equals("ru_base")) {
                Core.get().nullMainBaseItems2();
            }
        } else {
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");
        }
        // Calling the listener directly fills the summary now; the framework calls it again on
        // each later change.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value);
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    public static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

        @Override

        public boolean onPreferenceChange(Preference preference, Object value) {

            // The value arrives as a Boolean or a String, so this gives "true", "false" or the
            // stored text itself.
            String stringValue = value.toString();

            preference.toString();
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // Gives -1 when the value matches no entry value, such as an empty string before
                // anything was saved, and the summary is then cleared.
                int index = listPreference.findIndexOfValue(stringValue);
                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else if (preference instanceof SwitchPreferenceCompat) {

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference store the new value.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The default of false means callers that pass no extra get the full settings list.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_WATER_COUNTER, false)) {
            fragmentTransaction.replace(R.id.content_support_settings, new WaterCounterSettingsFragment());
        } else {
            fragmentTransaction.replace(R.id.content_support_settings, new AllSettingsFragment());
        }
        fragmentTransaction.commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The default "1f" parses to 1.0 because Float.parseFloat accepts a trailing f; a stored
        // text that is not a number would throw here. The coefficient is handed to App and set as
        // fontScale on a copy of the current configuration, which then replaces this activity's
        // resource configuration.
        float fontCoef = Float.parseFloat(Core.get().getPreferences().getString("font_coef", "1f"));
        App.get().setSizeCoef(fontCoef);
        Configuration configuration = new Configuration(this.getResources().getConfiguration());
        configuration.fontScale = fontCoef;
        this.getResources().updateConfiguration(configuration, this.getResources().getDisplayMetrics());
    }
}
