/*
 * Drives the burner screen as a user would, starting from MainActivity with an 80 kg profile.
 * Setup stores the profile as current, builds MainActivity, runs the burner base loading
 * MainActivity asked for, and opens the burner fragment. Each activity is added through
 * EditBurnerActivity: openEditor() starts it from the fragment's FAB and keeps the intent; save()
 * then hands the editor's result back to MainActivity with that intent. List rows and totals are
 * read from the fragment's views, while the DAOs confirm what was stored.
 */
package ru.mirelor.calories.burnmix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.MainBaseService;
import ru.mirelor.calories.ORM.model.BurnerItem;
import ru.mirelor.calories.ORM.model.CustomBurnItem;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.MainBurnItem;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.EditBurnerActivity;
import ru.mirelor.calories.drower.fragments.BurnerFragment;
import ru.mirelor.calories.drower.fragments.ProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The burner (issue 7) from the app's start: MainActivity's drawer entry 2, its editor and list.
 */
@RunWith(RobolectricTestRunner.class)
public class BurnerTest {

    /**
     * Shared by the helpers: the profile weighs 80 kg, the weight behind every calorie number in
     * the tests.
     */
    private Profile profile;
    private MainActivity main;
    private BurnerFragment fragment;

    @Before
    public void startOnTheBurner() throws Exception {
        profile = Profile.newInstance();
        profile.setName("Ann");
        profile.setWeight(80);
        Profile.getDAO().create(profile);
        // The current profile id and alert_burner are stored before MainActivity is built, so its
        // start already reads them.
        Core.get().getPreferences().edit().putInt("current_profile_id", profile.getId())
                .putBoolean("alert_burner", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        loadBurnerBase();
        openBurner();
    }

    /**
     * Called again after a test switches drawer entry or profile, so the fragment field always
     * refers to the shown burner.
     */
    private void openBurner() {
        main.navigateToDrawerItem(BurnerFragment.FRAGMENT_ID);
        idle();
        fragment = (BurnerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Runs the loading of assets/main_base/burner.dat that the app's first start asks MainBaseService for. */
    private void loadBurnerBase() throws Exception {
        Intent intent;
        do {
            // Pops started services until the one with the burner base action; other services
            // started first are skipped.
            intent = shadowOf(main).getNextStartedService();
        } while (intent != null && !MainBaseService.ACTION_PROCESS_BURNER_BASE.equals(intent.getAction()));
        assertNotNull(intent);
        // The service is created and given a start command with start id 1, as the system would
        // after startService.
        Robolectric.buildService(MainBaseService.class, intent).create().startCommand(0, 1);
        // The base holds 15 main burn items; the count is asserted again because waitFor gives up
        // silently after its minute.
        waitFor(() -> MainBurnItem.getDAO().countOf() == 15);
        assertEquals(15, MainBurnItem.getDAO().countOf());
    }

    /**
     * Runs what is posted to the main looper, such as results handed back from background work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A condition that may throw, so DAO queries can be used inside waitFor.
     */
    interface Check {
        boolean done() throws Exception;
    }

    /** Waits (at most a minute) for work done in the background and handed to the main looper. */
    static void waitFor(Check check) throws Exception {
        // The check runs first, so a condition already true costs no sleep; each further round
        // sleeps 20 ms and idles the main looper.
        long end = System.currentTimeMillis() + 60000;
        while (!check.done() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Entries saved by the tests land on the current day, which the burner shows on opening.
     */
    private static Date today() {
        return new Date();
    }

    /** Opens the editor with the burner's FAB; its list of burn items is loaded in the background. */
    private EditBurnerActivity openEditor() throws Exception {
        fragment.getView().findViewById(R.id.fab).performClick();
        // The fragment starts the editor for a result; the intent is the key receiveResult later
        // needs.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        EditBurnerActivity editor = Robolectric.buildActivity(EditBurnerActivity.class, intent).setup().get();
        AutoCompleteTextView name = editor.findViewById(R.id.burn_name);
        // The name field's suggestions are loaded in the background; the editor is usable once its
        // adapter is set.
        waitFor(() -> name.getAdapter() != null);
        lastEditorIntent = intent;
        return editor;
    }

    /**
     * Set by openEditor and read by save, so each save must follow the openEditor of the same
     * editor.
     */
    private Intent lastEditorIntent;

    /**
     * Fills the name, hours and minutes fields; an empty text leaves that part of the duration
     * out.
     */
    private static void fill(Activity editor, String name, String hours, String minutes) {
        ((EditText) editor.findViewById(R.id.burn_name)).setText(name);
        ((EditText) editor.findViewById(R.id.burn_hours)).setText(hours);
        ((EditText) editor.findViewById(R.id.burn_minits)).setText(minutes);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Saves in the editor and hands its answer back to the burner, as the system would. */
    private void save(EditBurnerActivity editor) {
        // After saving, the editor must be finishing; its result code and data are delivered to
        // MainActivity, which passes them on to the burner.
        shadowOf(editor).clickMenuItem(R.id.edit_burn_save_menu_item);
        idle();
        ShadowActivity shadow = shadowOf(editor);
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(lastEditorIntent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    private void addTwoActivities() throws Exception {
        EditBurnerActivity editor = openEditor();
        // A main item: 80 kg × 8.3 kcal/kg/h over 75 min = 830 kcal.
        fill(editor, "бег, 8 км/ч", "1", "15");
        // The editor fills the calories field itself from the matched item and the duration.
        assertEquals("830", text(editor, R.id.burn_calories));
        save(editor);
        editor = openEditor();
        // A new name becomes the user's own item with the rate of what was typed.
        fill(editor, "Мой бег", "", "30");
        ((EditText) editor.findViewById(R.id.burn_calories)).setText("300");
        // 300 kcal over 30 minutes at 80 kg makes the new own item's rate 300 / 30 × 60 / 80 =
        // 7.5.
        save(editor);
    }

    private String[] row(int position) {
        ListView list = fragment.getView().findViewById(R.id.burnerListView);
        ListAdapter adapter = list.getAdapter();
        // No view to reuse is passed, so the adapter builds a fresh row for that position.
        View row = adapter.getView(position, null, list);
        return new String[]{((TextView) row.findViewById(R.id.burnerItemName)).getText().toString(),
                ((TextView) row.findViewById(R.id.burnerItemCalories)).getText().toString()};
    }

    /**
     * Counts the rows in the adapter, not the views on screen.
     */
    private int rows() {
        return ((ListView) fragment.getView().findViewById(R.id.burnerListView)).getAdapter().getCount();
    }

    private String shown(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void logsActivitiesForTheShownDay() throws Exception {
        // Totals: 830 + 300 = 1130 kcal and 75 + 30 = 105 minutes, shown as 1 hour 45; the name of
        // the main item comes back with a capital letter.
        addTwoActivities();
        assertEquals(2, rows());
        assertEquals("Бег, 8 км/ч", row(0)[0]);
        assertEquals("830", row(0)[1]);
        assertEquals("Мой бег", row(1)[0]);
        assertEquals("1130", shown(R.id.burnerBalanceText));
        assertEquals("1 ч 45", shown(R.id.burnerTimeText));
        CustomBurnItem own = CustomBurnItem.getDAO().getByName("Мой бег");
        assertEquals(300.0 / 30 * 60 / 80, own.getKgchas(), 1e-9);
        assertEquals(2, BurnerItem.getDAO().getByDay(today(), profile).size());

        // The own item is offered again at its rate (80 kg × 7.5 for an hour); calories typed over
        // that become its new rate, and the entry keeps the item's spelling.
        EditBurnerActivity editor = openEditor();
        fill(editor, "мой бег", "1", "0");
        // Typed in lower case, the own item still matches: 80 kg × 7.5 × 1 h = 600.
        assertEquals("600", text(editor, R.id.burn_calories));
        ((EditText) editor.findViewById(R.id.burn_calories)).setText("480");
        save(editor);
        // 480 kcal in one hour at 80 kg gives the own item the rate 480 / 80 = 6; no second item
        // is created, and the balance grows to 1130 + 480 = 1610.
        assertEquals(6.0, CustomBurnItem.getDAO().getByName("Мой бег").getKgchas(), 1e-9);
        assertEquals(1, CustomBurnItem.getDAO().countOf());
        assertEquals("Мой бег", row(2)[0]);
        assertEquals("1610", shown(R.id.burnerBalanceText));
    }

    @Test
    public void aReusedRowShowsItsOwnHours() throws Exception {
        addTwoActivities();
        ListView list = fragment.getView().findViewById(R.id.burnerListView);
        // Row 1 lasts 30 minutes, so its hours field is hidden.
        View thirtyMinutes = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, thirtyMinutes.findViewById(R.id.burnerItemHours).getVisibility());
        // The hidden-hours view is passed back for row 0, 75 minutes, which must show its hour
        // again.
        View row = list.getAdapter().getView(0, thirtyMinutes, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.burnerItemHours).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.burnerItemHourLabel).getVisibility());
        assertEquals("1", ((TextView) row.findViewById(R.id.burnerItemHours)).getText().toString());
    }

    @Test
    public void anEmptyDurationIsRefusedWithoutACrash() throws Exception {
        EditBurnerActivity editor = openEditor();
        fill(editor, "Йога", "", "");
        ((EditText) editor.findViewById(R.id.burn_calories)).setText("100");
        // With no hours and no minutes, saving must show a dialog, keep the editor open and store
        // nothing.
        shadowOf(editor).clickMenuItem(R.id.edit_burn_save_menu_item);
        idle();
        assertFalse(editor.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(0, BurnerItem.getDAO().countOf());
    }

    @Test
    public void editsDeletesAndCopiesTheDaysActivities() throws Exception {
        addTwoActivities();
        ListView list = fragment.getView().findViewById(R.id.burnerListView);
        // A new duration recalculates the calories from the item's rate: 80 × 8.3 / 60 × 90 = 996.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputEditText)).setText("90");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new balance is 996 + 300 = 1296, and the stored entry carries the new calories.
        assertEquals("996", row(0)[1]);
        assertEquals("1296", shown(R.id.burnerBalanceText));
        assertEquals(996, BurnerItem.getDAO().getByDay(today(), profile).get(0).getCalories());

        // Copying needs Pro: unpaid, the offer shows and nothing is copied.
        shadowOf(main).clickMenuItem(R.id.menu_burner_copy_all);
        idle();
        // Without the paid state the copy buffer stays null.
        assertNull(Core.get().getBufferBurnerItems());
        // With the stored time one day ahead of now, the same menu item copies both of the day's
        // activities.
        Core.get().getPreferences().edit().putLong("mili", System.currentTimeMillis() + 86400000L).commit();
        shadowOf(main).clickMenuItem(R.id.menu_burner_copy_all);
        idle();
        assertEquals(2, Core.get().getBufferBurnerItems().size());

        // Row 1, the 300 kcal own activity, is deleted after its confirmation dialog; only the 996
        // kcal row remains.
        View deleteButton = list.getAdapter().getView(1, null, list).findViewById(R.id.burn_delete_btn);
        deleteButton.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, rows());
        assertEquals("996", shown(R.id.burnerBalanceText));

        // Pasted into the next day: both copied activities, the day's own list and totals.
        fragment.getView().findViewById(R.id.burnerNextDateBtn).performClick();
        idle();
        // The next day starts empty; pasting adds the two copied entries, 996 + 300 = 1296.
        assertEquals(0, rows());
        shadowOf(main).clickMenuItem(R.id.menu_burner_past);
        idle();
        assertEquals(2, rows());
        assertEquals("1296", shown(R.id.burnerBalanceText));
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_YEAR, 1);
        List<BurnerItem> pasted = BurnerItem.getDAO().getByDay(next.getTime(), profile);
        assertEquals(2, pasted.size());
        // The day that was copied keeps its single remaining entry.
        assertEquals(1, BurnerItem.getDAO().getByDay(today(), profile).size());
    }

    @Test
    public void theDaysBalanceCountsTheBurnedCalories() throws Exception {
        // Away from the burner, the day gets 2000 kcal eaten, as the eating day stores its total.
        main.navigateToDrawerItem(ProfileFragment.FRAGMENT_ID);
        idle();
        // The day row was created while the profile screen was shown; its eaten total is set to
        // 2000 directly.
        EatingDay day = EatingDay.getDAO().getByDay(today(), profile);
        day.setCaloriesSummary(2000);
        EatingDay.getDAO().update(day);
        openBurner();
        addTwoActivities();
        // The balance shown is eaten minus burned: 2000 − 1130 = 870.
        assertEquals("870", shown(R.id.burnerBalance));
        EatingDay stored = EatingDay.getDAO().getByDay(today(), profile);
        // The burned total is stored on the day, and the eaten total is left at 2000.
        assertEquals(1130, stored.getBurnedCalories());
        assertEquals(2000, stored.getCaloriesSummary(), 0);
    }

    @Test
    public void pastingWithoutAProfileAddsNothing() throws Exception {
        // A buffer with one item, while the current profile id is -1, so no profile is selected.
        Core.get().saveBurnerItemList(java.util.Collections.singletonList(new BurnerItem()));
        Core.get().getPreferences().edit().putInt("current_profile_id", -1).commit();
        try {
            openBurner();
            shadowOf(main).clickMenuItem(R.id.menu_burner_past);
            idle();
            assertEquals(0, BurnerItem.getDAO().countOf());
        } finally {
            // Core outlives the test: the other tests start with an empty buffer.
            java.lang.reflect.Field buffer = Core.class.getDeclaredField("bufferBurnerItems");
            // The buffer field is private; reflection sets it back to null.
            buffer.setAccessible(true);
            buffer.set(Core.get(), null);
        }
    }
}
