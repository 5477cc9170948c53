/*
 * Walks the profile screen as a new user would: all tests but two start MainActivity with nothing
 * stored, pass from the fill-profile question to ProfileFragment, type into its fields and read
 * back the computed norms. The fields main and fragment are set by startAsNewUser and read by the
 * view helpers. Activities opened from the screen are caught as recorded intents and built by
 * hand, and their results come back through returnToMain, which restarts MainActivity, delivers
 * the result and resumes it. The local idle advances the main looper by 50 ms, so short delayed
 * posts run as well.
 */
package ru.mirelor.calories.profile;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.PFCActivity;
import ru.mirelor.calories.activities.PFCPresetActivity;
import ru.mirelor.calories.activities.SelectProfileActivity;
import ru.mirelor.calories.drower.fragments.BurnerFragment;
import ru.mirelor.calories.drower.fragments.ProfileFragment;
import ru.mirelor.calories.server.StubServer;
import ru.mirelor.calories.widgets.ValueProgressView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile (drawer entry 1), several profiles, PFC limits and presets, and the promo check, each
 * from the app's start: a new install is sent from the eating day to the profile screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Set by startAsNewUser, or directly in the Back test; clickMenu, started and returnToMain
     * drive this controller's lifecycle.
     */
    private ActivityController<MainActivity> main;
    /**
     * The profile screen found in the content frame after the start; root, type, choose and text
     * read its views, so a test must call startAsNewUser before using them.
     */
    private ProfileFragment fragment;

    // ---- the jobs ----

    @Test
    public void newInstallFillsProfilesOfTwoPeopleAndReadsTheNormsBack() throws Exception {
        startAsNewUser();
        fillMale();
        // The expected norms fit together: BMI 80 / 1.8² = 24.69, shown as 24.7; the limit 1710 is
        // 2138 × 0.8; water 1680 is 80 × 21; and P/F/C 86, 57 and 214 g are 20/30/50 % of 1710 at
        // 4, 9 and 4 kcal per gram (342, 513 and 855 kcal).
        assertEquals("2138", text(R.id.profileDailyCaloriesTextView));
        assertEquals("24.7 (" + fragment.getString(R.string.imt3) + ")", text(R.id.profileIMTTextView));
        assertEquals("1710", text(R.id.profileCaloriesLimitEdt));
        assertEquals("1680", text(R.id.profileWaterNormEdt));
        assertEquals("86", text(R.id.profileProteinsTextView));
        assertEquals("57", text(R.id.profileFatsTextView));
        assertEquals("214", text(R.id.profileCarbohydratesTextView));

        // The second person: a new profile from the profile list (Pro, paid here by code), in feet,
        // inches and pounds.
        setPaid();
        Intent selectIntent = clickMenu(R.id.menu_change_profile, SelectProfileActivity.class);
        SelectProfileActivity select = Robolectric.buildActivity(SelectProfileActivity.class, selectIntent).setup().get();
        // The list's add button answers with an empty profile, as the blank name check below
        // shows.
        select.findViewById(R.id.selectProfileFab).performClick();
        returnToMain(selectIntent, select);
        assertEquals("", text(R.id.profileNameEdt));
        type(R.id.profileNameEdt, "Мария");
        // Position 1 picks female sex, and on the two system spinners the feet-and-inches and
        // pounds fields that are typed next.
        choose(R.id.profileSexSpinner, 1);
        choose(R.id.profileHeightSys, 1);
        choose(R.id.profileWeightSys, 1);
        choose(R.id.profileActivitySpinner, 3);
        type(R.id.profileAgeEdt, "25");
        type(R.id.profileFoot, "5");
        type(R.id.profileInch, "5");
        type(R.id.profileWeightLBS, "132");
        root().findViewById(R.id.profileAllrightRadioButton).performClick();
        type(R.id.profileWaistEdt, "70");
        type(R.id.profileNeckEdt, "32");
        type(R.id.profileThighEdt, "95");
        // The conversions: 5 ft 5 in is 65 in × 2.54 = 165.1 cm, shown as 165; 132 lb × 0.4536 ≈
        // 59.87 kg, shown as 59.9. With that radio button the limit equals the daily calories,
        // 2085; water 1257 is 59.87 × 21 without the fraction; protein 104 is 20 % of 2085 over 4
        // kcal per gram.
        assertEquals("2085", text(R.id.profileDailyCaloriesTextView));
        assertEquals("2085", text(R.id.profileCaloriesLimitEdt));
        assertEquals("1257", text(R.id.profileWaterNormEdt));
        assertEquals("104", text(R.id.profileProteinsTextView));
        assertEquals("165", text(R.id.profileHeightEdt));
        assertEquals("59.9", text(R.id.profileWeightEdt));
        assertEquals(fragment.getString(R.string.fats_around, "24.9"), text(R.id.profileFatsProcent1TextView));
        assertEquals(fragment.getString(R.string.fat8), text(R.id.profileFatsProcent2TextView));
        // Pausing saves the profile being edited, so the checks below read the database.
        main.pause();

        List<Profile> profiles = Profile.getDAO().getAllProfiles();
        assertEquals(2, profiles.size());
        // Index 1 is the profile added second.
        Profile maria = profiles.get(1);
        assertEquals("Мария", maria.getName());
        assertEquals(Profile.Sex.female, maria.getSex());
        assertEquals(165, maria.getHeight());
        assertEquals(2085, maria.getCaloriesLimit());
        assertEquals(1257, maria.getWaterNorm());
        // Making the new profile current stores its id under current_profile_id, and Core returns
        // the same profile.
        assertEquals(maria.getId(), Core.get().getPreferences().getInt("current_profile_id", -1));
        assertEquals(Core.get().getCurrentProfile(), maria);
        // The day's weight is kept with the day of the profile.
        assertEquals(59.87, EatingDay.getDAO().getByDay(new java.util.Date(), maria).getWeight(), 0.01);
        // The first profile kept its own 1710 limit, so the second one's values did not overwrite
        // it.
        assertEquals(1710, profiles.get(0).getCaloriesLimit());

        // The eating day takes its norms from the current profile.
        main.resume();
        // Drawer entry 3 holds the eating progress views read below, whose maxima come from the
        // second profile: 2085 kcal and 104 g protein.
        main.get().navigateToDrawerItem(3);
        idle();
        assertEquals(2085, ((ValueProgressView) main.get().findViewById(R.id.eatingCaloriesProgress)).getMaxValue());
        assertEquals(104, ((ValueProgressView) main.get().findViewById(R.id.eatingProteinsProgress)).getMaxValue());
    }

    @Test
    public void theQuestionDismissedWithBackAlsoLeadsToTheProfile() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Back on the fill-profile question is handled like its button and still lands on
        // ProfileFragment.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
        // With still no profile saved, the burner screen asks again, and Back again leads to the
        // profile.
        main.get().navigateToDrawerItem(BurnerFragment.FRAGMENT_ID);
        idle();
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
    }

    @Test
    public void moreProfilesAreProOnlyThenPickAndDeleteWithTheirData() throws Exception {
        startAsNewUser();
        fillMale();
        // Unpaid: the Pro offer, no profile list.
        shadowOf(main.get()).clickMenuItem(R.id.menu_change_profile);
        idle();
        assertEquals(fragment.getString(R.string.pro_more_profile), message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        setPaid();
        Intent selectIntent = clickMenu(R.id.menu_change_profile, SelectProfileActivity.class);
        SelectProfileActivity select = Robolectric.buildActivity(SelectProfileActivity.class, selectIntent).setup().get();
        select.findViewById(R.id.selectProfileFab).performClick();
        returnToMain(selectIntent, select);
        type(R.id.profileNameEdt, "Анна");
        type(R.id.profileAgeEdt, "40");
        type(R.id.profileHeightEdt, "170");
        type(R.id.profileWeightEdt, "70");
        // The first profile is looked up now so its id can be compared after the switch and the
        // delete.
        Profile ivan = Profile.getDAO().getByName("Иван");

        // Pick the first profile of the list (sorted by name: Анна, Иван).
        selectIntent = clickMenu(R.id.menu_change_profile, SelectProfileActivity.class);
        select = Robolectric.buildActivity(SelectProfileActivity.class, selectIntent).setup().get();
        ListView list = select.findViewById(R.id.SelectProfileListView);
        assertEquals(2, list.getCount());
        // Row 1 of the name-sorted list is the profile created first, and it becomes current.
        list.performItemClick(list.getChildAt(1), 1, 1);
        returnToMain(selectIntent, select);
        assertEquals("Иван", text(R.id.profileNameEdt));
        assertEquals(ivan.getId(), Core.get().getPreferences().getInt("current_profile_id", -1));

        // Delete the current profile: its days go with it and Back asks for another one.
        selectIntent = clickMenu(R.id.menu_change_profile, SelectProfileActivity.class);
        select = Robolectric.buildActivity(SelectProfileActivity.class, selectIntent).setup().get();
        list = select.findViewById(R.id.SelectProfileListView);
        // RoboMenuItem carries no context menu info, so an anonymous subclass returns one built
        // for row 1, the current profile.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, 1);
        RoboMenuItem delete = new RoboMenuItem(1) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        // Deleting removes the profile row and its eating days, leaving one row in the list.
        select.onContextItemSelected(delete);
        assertNull(Profile.getDAO().getById(ivan.getId()));
        assertEquals(0, EatingDay.getDAO().queryForEq("profile_id", ivan.getId()).size());
        assertEquals(1, list.getCount());
        // The default passed is 0, so reading -1 shows the key was written, marking that no
        // profile is current.
        assertEquals(-1, Core.get().getPreferences().getInt("current_profile_id", 0));
        // With no current profile, Back does not close the list but asks for one to be picked.
        select.onBackPressed();
        idle();
        assertFalse(select.isFinishing());
        assertEquals(select.getString(R.string.ask_prof_select), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void pfcLimitsFromTheProfileAreSavedAndShown() throws Exception {
        startAsNewUser();
        fillMale();
        // The PFC button starts PFCActivity; started then pauses and stops MainActivity, which
        // saves the profile first.
        Intent pfcIntent = clickButtonStarting(R.id.profileSetBGUBtn, PFCActivity.class);
        PFCActivity pfc = Robolectric.buildActivity(PFCActivity.class, pfcIntent).setup().get();
        // The new profile's 20/30/50 is the weight loss entry.
        Spinner ratio = pfc.findViewById(R.id.PFCRatioSpinner);
        assertEquals(11, ratio.getSelectedItemPosition());
        ratio.setSelection(10);
        idle();
        ((EditText) pfc.findViewById(R.id.PFCCaloriesLimit)).setText("2000");
        // Entry 10's split, read from the results: 150 g protein × 4 = 600 kcal, 30 % of 2000; 67
        // g fat × 9 ≈ 600 kcal; 200 g carbohydrates × 4 = 800 kcal, 40 %.
        assertEquals("150", ((EditText) pfc.findViewById(R.id.PFCProteinsEdt)).getText().toString());
        pfc.findViewById(R.id.PFCSetPFCBtn).performClick();
        // Setting the limits finishes PFCActivity, and its result goes back to MainActivity.
        assertTrue(pfc.isFinishing());
        returnToMain(pfcIntent, pfc);

        Profile saved = Core.get().getCurrentProfile();
        assertEquals(2000, saved.getCaloriesLimit());
        assertEquals(3, saved.getProteinsPart(), 0);
        // Back on the new profile's screen the limit set there stays (it is not the recommended one).
        assertEquals("2000", text(R.id.profileCaloriesLimitEdt));
        assertEquals("150", text(R.id.profileProteinsTextView));
        assertEquals("67", text(R.id.profileFatsTextView));
        assertEquals("200", text(R.id.profileCarbohydratesTextView));
        main.pause();
        // Pausing saves the profile again, and the 2000 limit survives that save.
        assertEquals(2000, Core.get().getCurrentProfile().getCaloriesLimit());
    }

    @Test
    public void pfcPresetSavedThenAppliedReloadsThePfcScreen() throws Exception {
        startAsNewUser();
        fillMale();
        Intent pfcIntent = clickButtonStarting(R.id.profileSetBGUBtn, PFCActivity.class);
        PFCActivity pfc = Robolectric.buildActivity(PFCActivity.class, pfcIntent).setup().get();
        // The preset screen is started from PFCActivity, which stays running; started pauses only
        // MainActivity.
        Intent presetIntent = clickButtonStarting(pfc, R.id.PFCPresetBtn, PFCPresetActivity.class);
        PFCPresetActivity presets = Robolectric.buildActivity(PFCPresetActivity.class, presetIntent).setup().get();
        presets.findViewById(R.id.PFCPresetSaveBtn).performClick();
        idle();
        // The save button asks for the preset's name in a dialog.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field is found by walking the dialog's views for the first EditText in
        // depth-first order.
        firstEditText(ask.getWindow().getDecorView()).setText("Будни");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ListView list = presets.findViewById(R.id.PFCPresetListView);
        // The preset holds the current norms, 86/57/214 g within 1710 kcal, which is 20/30/50 % of
        // it at 4/9/4 kcal per gram.
        assertEquals(presets.getString(R.string.pfc_preset_line, "Будни", 86, 57, 214, 1710), list.getAdapter().getItem(0));
        // Finishing the presets screen leaves the still-open PFCActivity to work on.
        presets.finish();

        // Own grams: the limit becomes their calories.
        ((SwitchCompat) pfc.findViewById(R.id.PFCCustomPFCSwitch)).setChecked(true);
        ((EditText) pfc.findViewById(R.id.PFCProteinsEdt)).setText("120");
        pfc.findViewById(R.id.PFCSetPFCBtn).performClick();
        returnToMain(pfcIntent, pfc);
        // With own grams the limit is their calories: 120 × 4 + 57 × 9 + 214 × 4 = 480 + 513 + 856
        // = 1849, fats and carbohydrates keeping the preset's values.
        assertEquals("1849", text(R.id.profileCaloriesLimitEdt));
        // The limit field is disabled while own grams decide it.
        assertFalse(root().findViewById(R.id.profileCaloriesLimitEdt).isEnabled());

        // The preset puts the norms back; the PFC screen reloads them and passes RESULT_OK on.
        pfcIntent = clickButtonStarting(R.id.profileSetBGUBtn, PFCActivity.class);
        pfc = Robolectric.buildActivity(PFCActivity.class, pfcIntent).setup().get();
        presetIntent = clickButtonStarting(pfc, R.id.PFCPresetBtn, PFCPresetActivity.class);
        presets = Robolectric.buildActivity(PFCPresetActivity.class, presetIntent).setup().get();
        list = presets.findViewById(R.id.PFCPresetListView);
        // Tapping the saved preset at row 0 applies it and answers RESULT_OK at once.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(presets).getResultCode());
        // Handing that answer to PFCActivity makes it reload the preset's 86 g and 1710 kcal and
        // pass RESULT_OK on to its own caller.
        shadowOf(pfc).receiveResult(presetIntent, Activity.RESULT_OK, null);
        assertEquals("86", ((EditText) pfc.findViewById(R.id.PFCProteinsEdt)).getText().toString());
        assertEquals("1710", ((EditText) pfc.findViewById(R.id.PFCCaloriesLimit)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(pfc).getResultCode());
        Profile saved = Core.get().getCurrentProfile();
        assertEquals(1710, saved.getCaloriesLimit());
        assertEquals(86, saved.getProteins());
        // The profile now holds the preset's values with the own-grams flag still set.
        assertTrue(saved.isCustomPFC());
    }

    @Test
    public void promoCheckIsRefusedSoProStaysOff() throws Exception {
        // The stub server answers the promo check; the finally block stops it even when an
        // assertion fails.
        StubServer server = new StubServer(0);
        server.start();
        try {
            Core.get().getPreferences().edit().putString("server_url", server.getUrl())
                    .putString("promo", "old").commit();
            startAsNewUser();
            // A fixed device id is in place before the account is chosen.
            Settings.Secure.putString(main.get().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            // Without Google Play services the account picker cannot open.
            root().findViewById(R.id.profileSelectAcc).performClick();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(fragment.getString(R.string.gplay_error), ShadowToast.getTextOfLatestToast());
            // The picker's answer, as it would come back.
            Intent account = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com");
            // The picker's answer is delivered straight to the fragment with request code 3 and
            // RESULT_OK.
            fragment.onActivityResult(3, Activity.RESULT_OK, account);
            assertEquals("user@example.com", text(R.id.profileSelectAcc));
            // Polls for up to 10 s, idling the looper every 50 ms, until the background check
            // removes promo.
            long end = System.currentTimeMillis() + 10000;
            while (Core.get().getPreferences().contains("promo") && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                idle();
            }
            assertFalse(Core.get().getPreferences().contains("promo"));
            // The "mili" value that setPaid writes is 0 afterwards, and isProVersion answers 0.
            assertEquals(0, Core.get().getPreferences().getLong("mili", -1));
            assertEquals(0, Core.get().isProVersion(51));
        } finally {
            server.stop();
        }
    }

    // ---- rules the jobs rest on ----

    @Test
    public void wrongInputIsRefused() throws Exception {
        startAsNewUser();
        // No PFC setup before the profile has a name.
        root().findViewById(R.id.profileSetBGUBtn).performClick();
        idle();
        assertEquals(fragment.getString(R.string.need_profile_name), message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // An age over 200 is an error and falls back to 30.
        type(R.id.profileAgeEdt, "250");
        assertEquals(fragment.getString(R.string.big_number), message(ShadowDialog.getLatestDialog()));
        assertEquals(30, fragment.getProfile().getAge());
        // A nameless profile is not saved.
        main.pause();
        assertEquals(0, Profile.getDAO().countOf());
        assertNull(Core.get().getCurrentProfile());
    }

    @Test
    public void aProfileListThatCannotBeReadOpensEmpty() throws Exception {
        // Renaming the table makes the list's query fail while the activity is built; the name is
        // put back at once so later database use works.
        Profile.getDAO().executeRaw("ALTER TABLE profiles RENAME TO profiles_away");
        SelectProfileActivity select = Robolectric.buildActivity(SelectProfileActivity.class).setup().get();
        Profile.getDAO().executeRaw("ALTER TABLE profiles_away RENAME TO profiles");
        // The screen still opens, with an empty list and a toast that starts with the error text.
        assertEquals(0, ((ListView) select.findViewById(R.id.SelectProfileListView)).getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(select.getString(R.string.get_prof_list_error)));
    }

    @Test
    public void digitsPastTheIntRangeAreABigNumberAndResumingAddsNoSecondWatcher() throws Exception {
        startAsNewUser();
        // Two pause-resume cycles: if resuming added the field watcher again, one bad entry would
        // show more than one dialog.
        main.pause().resume();
        main.pause().resume();
        idle();
        // Dialogs already shown are counted, so each bad entry must add exactly one.
        int shown = ShadowDialog.getShownDialogs().size();
        // Eleven digits exceed Integer.MAX_VALUE (2147483647, ten digits), so the value counts as
        // a big number and the age falls back to 30.
        type(R.id.profileAgeEdt, "99999999999");
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(fragment.getString(R.string.big_number), message(ShadowDialog.getLatestDialog()));
        assertEquals(30, fragment.getProfile().getAge());
        // The height falls back to 180 the same way.
        type(R.id.profileHeightEdt, "99999999999");
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        assertEquals(180, fragment.getProfile().getHeight());
    }

    // ---- helpers ----

    /**
     * A new install: the eating day asks for a profile and its button opens the profile screen;
     * the screen's one-time notice is confirmed.
     */
    private void startAsNewUser() {
        // Nothing is stored, so the start asks for the profile to be filled in.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.ask_fill_profile), message(ask));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Whatever the start opened besides (the main base's screen) is left aside.
        while (shadowOf(main.get()).getNextStartedActivity() != null) ;
        fragment = (ProfileFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertNotNull(fragment);
        // The notice is the latest dialog once the profile screen shows; confirming it keeps it
        // from being read by later dialog checks.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(fragment.getString(R.string.alert2), message(notice));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Иван: male, 30, 180 cm, 80 kg, low activity, to lose weight. */
    private void fillMale() {
        // Each typed field idles the looper, so the norms are recomputed after every value.
        type(R.id.profileNameEdt, "Иван");
        type(R.id.profileAgeEdt, "30");
        type(R.id.profileHeightEdt, "180");
        type(R.id.profileWeightEdt, "80");
    }

    private void setPaid() {
        // 86400000 ms is 24 hours; a "mili" time one day ahead is what these tests treat as paid.
        Core.get().getPreferences().edit().putLong("mili", System.currentTimeMillis() + 86400000L).commit();
    }

    private Intent clickMenu(int itemId, Class<?> expected) {
        // The click goes through the activity's shadow, as the options menu would deliver it.
        shadowOf(main.get()).clickMenuItem(itemId);
        return started(main.get(), expected);
    }

    private Intent clickButtonStarting(int buttonId, Class<?> expected) {
        return clickButtonStarting(main.get(), buttonId, expected);
    }

    private Intent clickButtonStarting(Activity activity, int buttonId, Class<?> expected) {
        // The button must belong to the given activity, and the recorded start is read from that
        // same activity's shadow.
        activity.findViewById(buttonId).performClick();
        return started(activity, expected);
    }

    /**
     * The activity that the click started; the main screen is left for it (pausing the profile
     * screen saves the profile).
     */
    private Intent started(Activity activity, Class<?> expected) {
        // Idling first lets a click whose start runs through a post record its intent.
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Only MainActivity is paused and stopped; activities the tests build by hand are left
        // running.
        if (activity == main.get()) main.pause().stop();
        return intent;
    }

    /**
     * The main screen comes back with the result of the activity it started.
     */
    private void returnToMain(Intent started, Activity finished) {
        // Restart, then the result, then resume: the order Android uses, so the profile screen has
        // the result before it resumes.
        main.restart();
        shadowOf(main.get()).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        main.resume();
        idle();
    }

    private View root() {
        return fragment.getRootView();
    }

    private void type(int id, String text) {
        ((EditText) root().findViewById(id)).setText(text);
        idle();
    }

    private void choose(int spinnerId, int position) {
        ((Spinner) root().findViewById(spinnerId)).setSelection(position);
        idle();
    }

    private String text(int id) {
        return ((TextView) root().findViewById(id)).getText().toString();
    }

    private static String message(Dialog dialog) {
        // Reads the standard message view of an AlertDialog; a dialog without one fails here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search that returns the first EditText, or null when the tree has none.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = firstEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Unlike Kit.idle, this advances the main looper's clock by 50 ms, so work posted with a
        // short delay runs too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
