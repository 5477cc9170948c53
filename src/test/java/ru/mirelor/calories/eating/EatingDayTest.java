/*
 * Runs the eating-day screen end to end with the helpers of Eating. Each test writes a profile,
 * products and items, starts MainActivity on today, and then steps through the editor, search,
 * time, portion and settings screens. Each of those screens is built from the intent its caller
 * started, and its result is passed back with receiveResult. After each change the tests wait for
 * the day to finish loading before reading totals, bars and lists, then check the same figures in
 * the stored EatingDay, EatingItem, WaterUnit and Profile records.
 */
package ru.mirelor.calories.eating;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.AnimalProduct;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.UsedProduct;
import ru.mirelor.calories.ORM.model.WaterUnit;
import ru.mirelor.calories.R;
import ru.mirelor.calories.SyncService;
import ru.mirelor.calories.activities.EditEatingActivity;
import ru.mirelor.calories.activities.PFCActivity;
import ru.mirelor.calories.activities.PortionsActivity;
import ru.mirelor.calories.activities.SelectEatingTimeActivity;
import ru.mirelor.calories.activities.SupportSettingsActivity;
import ru.mirelor.calories.drower.fragments.EatingFragment;
import ru.mirelor.calories.widgets.ValueProgressView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mirelor.calories.eating.Eating.*;

@RunWith(RobolectricTestRunner.class)
public class EatingDayTest {

    /** Picks a preset meal time in SelectEatingTimeActivity, started by the editor. */
    private static void pickTime(EditEatingActivity edit, int button) {
        // The time button starts SelectEatingTimeActivity; the chosen preset button sets its
        // result, which goes back to the editor on the same request intent and fills the time
        // field.
        edit.findViewById(R.id.editEatingSetTimeBtn).performClick();
        Intent request = started(edit);
        SelectEatingTimeActivity times = Robolectric.buildActivity(SelectEatingTimeActivity.class, request).setup().get();
        times.findViewById(button).performClick();
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(times).getResultIntent());
    }

    /** Saves the editor and hands its result back to the eating day. */
    private static void save(MainActivity activity, Intent request, EditEatingActivity edit) {
        edit.findViewById(R.id.fab).performClick();
        // The editor may finish only after posted work, so the looper runs until it does; its
        // result is then delivered, and the day reloads before any total is read.
        waitFor(edit::isFinishing);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitLoaded(activity);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the diary shows its bread-unit and GN totals and its first item's GI. */
    private static String columns(MainActivity activity) {
        // Builds the first meal's first row with the list as parent; a missing GI view counts as
        // not shown.
        View gi = fragment(activity).getExpAdapter().getChildView(0, 0, false, null,
                activity.findViewById(R.id.eatingExpandableListView)).findViewById(R.id.eatingItemGI);
        // Joins the visibility codes of the bread-unit and GN totals with the GI flag into one
        // string, so two states can be compared as a whole.
        return activity.findViewById(R.id.eatingTotalBreadUnitsTextView).getVisibility() + " "
                + activity.findViewById(R.id.eatingTotalGN).getVisibility() + " " + (gi != null && gi.getVisibility() == View.VISIBLE);
    }

    @Test
    public void addsProductsFoundInTheSearchWithAWeightOrAPortionAtAMealTime() throws Exception {
        Profile profile = profile();
        // Per 100 g the first product has 132 kcal and 4.5 g protein, the second 47 kcal and 0.4
        // g; the totals below follow from these.
        product(1, "Гречка отварная", 4.5, 2.3, 25, 132, 40);
        MainProduct apple = product(2, "Яблоко", 0.4, 0.4, 9.8, 47, 30);
        // A 150 g portion of the second product, offered later by PortionsActivity.
        Portion portion = new Portion();
        portion.setProductId(apple.getId());
        portion.setName("Среднее яблоко");
        portion.setWeight(150);
        Portion.getDAO().create(portion);
        MainActivity activity = start();

        // The FAB starts the editor for a new item, and the editor opens the product search
        // itself; search answers that request.
        activity.findViewById(R.id.fab).performClick();
        Intent request = started(activity);
        EditEatingActivity edit = Robolectric.buildActivity(EditEatingActivity.class, request).setup().get();
        search(edit, "греч");
        assertEquals("Гречка отварная", text(edit, R.id.editEatingProductName));
        pickTime(edit, R.id.selectEatingTimeSubmin1Btn);
        assertEquals("08:00", text(edit, R.id.editEatingTimeEdt));
        // A product without a weight is not saved.
        edit.findViewById(R.id.fab).performClick();
        // Saving is refused while no weight is set; the error dialog's positive button dismisses
        // it.
        AlertDialog error = dialog();
        assertEquals(edit.getString(R.string.need_weight), message(error));
        click(error, AlertDialog.BUTTON_POSITIVE);
        ((EditText) edit.findViewById(R.id.editEatingProductWeightEdt)).setText("150");
        ((android.widget.CheckBox) edit.findViewById(R.id.editEatingAnimal)).setChecked(false);
        save(activity, request, edit);

        activity.findViewById(R.id.fab).performClick();
        request = started(activity);
        edit = Robolectric.buildActivity(EditEatingActivity.class, request).setup().get();
        search(edit, "ЯБЛ");
        // The portion button opens PortionsActivity; 2 portions of 150 g come back as 300 g in the
        // weight field.
        edit.findViewById(R.id.editEatingPortionBtn).performClick();
        Intent portionRequest = started(edit);
        PortionsActivity portions = Robolectric.buildActivity(PortionsActivity.class, portionRequest).setup().get();
        ((EditText) portions.findViewById(R.id.portionsCountEdt)).setText("2");
        ((ListView) portions.findViewById(R.id.portionsListView)).performItemClick(null, 0, 0);
        shadowOf(edit).receiveResult(portionRequest, Activity.RESULT_OK, shadowOf(portions).getResultIntent());
        assertEquals("300", text(edit, R.id.editEatingProductWeightEdt));
        pickTime(edit, R.id.selectEatingTimeSubmin3Btn);
        save(activity, request, edit);

        // 150 g at 132 kcal and 300 g at 47 kcal per 100 g
        assertEquals("339", text(activity, R.id.eatingTotalCaloriesTextView));
        // 150 + 300 = 450 g.
        assertEquals("450", text(activity, R.id.eatingTotalWeightTextView));
        // Proteins 4.5 × 1.5 + 0.4 × 3 = 7.95, shown rounded as 8.
        assertEquals("8", text(activity, R.id.eatingTotalProteinsTextView));
        assertEquals("339/2000", ((ValueProgressView) activity.findViewById(R.id.eatingCaloriesProgress)).getText().toString());
        // The two items were given different preset times and fall into two meals.
        assertEquals(2, fragment(activity).getExpAdapter().getGroupCount());
        // Noon of today picks the day for these DAO lookups.
        List<EatingItem> items = EatingItem.getDAO().getByDay(at(0, 12, 0), profile);
        assertEquals(2, items.size());
        EatingDay day = EatingDay.getDAO().getByDay(at(0, 12, 0), profile);
        assertEquals(339, day.getCaloriesSummary(), 0.001);
        // The second product's usage record holds the 300 g just entered.
        UsedProduct used = UsedProduct.getDAO().findByProduct(apple, profile);
        assertEquals(300, used.getWeight());
        // The second product, saved with the animal box as the editor left it, gets an
        // animal-product record.
        assertNotNull(AnimalProduct.getDAO().findByProduct(apple));
    }

    @Test
    public void editsAnItemWithItsMealMovedAndDeletesCopiesAndPastesMeals() throws Exception {
        Profile profile = profile();
        // Items at 08:00 and 08:20 form the first meal and the item at 13:00 the second: 132 + 47
        // + 94 kcal.
        MainProduct buckwheat = product(1, "Гречка", 4.5, 2.3, 25, 132, 40);
        MainProduct apple = product(2, "Яблоко", 0.4, 0.4, 9.8, 47, 30);
        EatingItem first = item(profile, buckwheat, at(0, 8, 0), 100);
        EatingItem second = item(profile, apple, at(0, 8, 20), 100);
        item(profile, apple, at(0, 13, 0), 200);
        MainActivity activity = start();
        EatingFragment fragment = fragment(activity);
        ExpandableListView list = activity.findViewById(R.id.eatingExpandableListView);
        assertEquals(2, fragment.getExpAdapter().getGroupCount());

        list.expandGroup(0);
        // With group 0 expanded, flat position 0 is its header and position 1 its first child, the
        // 100 g item at 08:00; clicking it opens the editor in edit mode.
        list.performItemClick(new View(activity), 1, 0);
        Intent request = started(activity);
        assertTrue(request.getBooleanExtra(EditEatingActivity.EXTRA_IS_EDIT_MODE, false));
        EditEatingActivity edit = Robolectric.buildActivity(EditEatingActivity.class, request).setup().get();
        assertEquals("100", text(edit, R.id.editEatingProductWeightEdt));
        ((EditText) edit.findViewById(R.id.editEatingProductWeightEdt)).setText("150");
        ((CheckBox) edit.findViewById(R.id.editEatingChangeTimeInGroupCheckBox)).setChecked(true);
        // With the move-meal box checked, picking 11:00 moves the whole meal, so the 08:20 item
        // goes to 11:00 as well.
        pickTime(edit, R.id.selectEatingTimeSubmin2Btn);
        save(activity, request, edit);
        assertEquals(150, EatingItem.getDAO().getById(first.getId()).getWeight());
        assertEquals("11:00", EatingItem.getDAO().getById(second.getId()).getTime());
        // 198 + 47 + 94 = 339 kcal.
        assertEquals("339", text(activity, R.id.eatingTotalCaloriesTextView));

        // Deleting the second meal (13:00), then copying the first and pasting it
        fragment.onContextItemSelected(contextItem(4, new ExpandableListView.ExpandableListContextMenuInfo(
                null, ExpandableListView.getPackedPositionForGroup(1), 0)));
        // Context item 4 on group 1 deletes that meal after confirmation, leaving 198 + 47 = 245.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("245", text(activity, R.id.eatingTotalCaloriesTextView));
        // Context item 2 on group 0 copies that meal, and the options menu's paste adds it to the
        // day: 245 doubles to 490 and the two items become four.
        fragment.onContextItemSelected(contextItem(2, new ExpandableListView.ExpandableListContextMenuInfo(
                null, ExpandableListView.getPackedPositionForGroup(0), 0)));
        shadowOf(activity).clickMenuItem(R.id.menu_past);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("490", text(activity, R.id.eatingTotalCaloriesTextView));
        assertEquals(4, EatingItem.getDAO().getByDay(at(0, 12, 0), profile).size());
    }

    @Test
    public void goesToAnotherDayAndBackWithEachDaysTotals() throws Exception {
        Profile profile = profile();
        MainProduct apple = product(2, "Яблоко", 0.4, 0.4, 9.8, 47, 30);
        // Yesterday 200 g at 47 kcal per 100 g make 94; today 100 g make 47.
        item(profile, apple, at(-1, 9, 0), 200);
        item(profile, apple, at(0, 9, 0), 100);
        MainActivity activity = start();
        assertEquals("47", text(activity, R.id.eatingTotalCaloriesTextView));

        activity.findViewById(R.id.eatingPrevDateBtn).performClick();
        waitLoaded(activity);
        assertEquals("94", text(activity, R.id.eatingTotalCaloriesTextView));
        // The day's item deleted with its row's button: the day's totals are saved again
        ExpandableListView list = activity.findViewById(R.id.eatingExpandableListView);
        View row = fragment(activity).getExpAdapter().getChildView(0, 0, true, null, list);
        // The row's own delete button asks first; after confirming, the day shows 0, and
        // yesterday's stored summary drops to 0 too.
        row.findViewById(R.id.eatingItemDelBtn).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", text(activity, R.id.eatingTotalCaloriesTextView));
        assertEquals(0, EatingDay.getDAO().getByDay(at(-1, 12, 0), profile).getCaloriesSummary(), 0.001);

        activity.findViewById(R.id.eatingDateEdt).performClick();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The date picker's neutral button returns to today, whose 47 kcal show again and whose
        // label begins with the today string.
        picker.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        waitLoaded(activity);
        assertEquals("47", text(activity, R.id.eatingTotalCaloriesTextView));
        assertTrue(text(activity, R.id.eatingDateEdt).startsWith(activity.getString(R.string.today)));
    }

    @Test
    public void theBarsFollowTheLimitsSetInPfcAndThenTheProfilesNorms() throws Exception {
        Profile profile = profile();
        MainProduct buckwheat = product(1, "Гречка", 4.5, 2.3, 25, 132, 40);
        EatingItem eaten = item(profile, buckwheat, at(0, 9, 0), 150);
        MainActivity activity = start();
        // 150 g at 132 kcal per 100 g make 198, against the profile's 2000.
        assertEquals("198/2000", text(activity, R.id.eatingCaloriesProgress));

        // The proteins bar opens PFCActivity; the profile's limits are changed directly before an
        // OK result is delivered.
        activity.findViewById(R.id.eatingProteinsProgress).performClick();
        Intent request = started(activity);
        assertEquals(PFCActivity.class.getName(), request.getComponent().getClassName());
        profile.setCaloriesLimit(150);
        profile.setProteins(5);
        Profile.getDAO().update(profile);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals("198/150", text(activity, R.id.eatingCaloriesProgress));
        // 198 − 150 = 48 over, and 198 / 150 = 132 %.
        assertEquals("+48 | 132%", text(activity, R.id.eatingCaloriesMoreTextView));
        // Proteins 4.5 × 1.5 = 6.75 against a limit of 5 g: 1.75 over, shown as +2.
        assertEquals("+2", text(activity, R.id.eatingProteinsMoreTextView));
        // The new limit is stored on today's EatingDay, not only shown.
        assertEquals(150, EatingDay.getDAO().getByDay(at(0, 12, 0), profile).getCaloriesLimit());

        // The profile's norms change: the day keeps its own until an item is added and the user agrees
        profile.setCaloriesLimit(1800);
        Profile.getDAO().update(profile);
        // After the day is opened again it still shows its stored limit of 150, not the profile's
        // new 1800.
        activity.navigateToDrawerItem(EatingFragment.FRAGMENT_ID);
        waitLoaded(activity);
        assertEquals("198/150", text(activity, R.id.eatingCaloriesProgress));
        // The eaten item is put in the buffer and pasted, which adds an item and asks whether to
        // take the profile's norms.
        Core.get().saveBufferItem(eaten);
        shadowOf(activity).clickMenuItem(R.id.menu_past);
        AlertDialog ask = dialog();
        assertEquals(activity.getString(R.string.ask_change_norm), message(ask));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        waitLoaded(activity);
        // Agreeing applies 1800; two items of 198 kcal make 396, which leaves 1800 − 396 = 1404 to
        // the limit.
        assertEquals("396/1800", text(activity, R.id.eatingCaloriesProgress));
        assertEquals("(1404 " + activity.getString(R.string.do_limita) + ")", text(activity, R.id.eatingCaloriesMoreTextView2));
    }

    @Test
    public void keepsTheDaysWeightAndComment() throws Exception {
        Profile profile = profile();
        MainActivity activity = start();
        // Before any weight is entered, the day shows the profile's 70 kg.
        assertEquals("70", text(activity, R.id.eatingDailyWeightTextView));

        activity.findViewById(R.id.eatingEditWeightBtn).performClick();
        AlertDialog weight = dialog();
        ((EditText) weight.findViewById(R.id.inputEditText)).setText("500");
        click(weight, AlertDialog.BUTTON_POSITIVE);
        // 500 is refused with the weight_big message, and the shown weight stays 70.
        assertEquals(activity.getString(R.string.weight_big), message(dialog()));
        assertEquals("70", text(activity, R.id.eatingDailyWeightTextView));
        activity.findViewById(R.id.eatingEditWeightBtn).performClick();
        weight = dialog();
        ((EditText) weight.findViewById(R.id.inputEditText)).setText("72.5");
        click(weight, AlertDialog.BUTTON_POSITIVE);
        assertEquals("72.5", text(activity, R.id.eatingDailyWeightTextView));
        // 72.5 is stored on the day and also written into the profile.
        assertEquals(72.5, EatingDay.getDAO().getByDay(at(0, 12, 0), profile).getWeight(), 0.001);
        assertEquals(72.5, Profile.getDAO().queryForId(profile.getId()).getWeight(), 0.001);

        ((EditText) activity.findViewById(R.id.eatingCommentEdt)).setText("Без сахара");
        // Leaving for the previous day stores the typed comment on today, while that earlier day
        // shows an empty one.
        activity.findViewById(R.id.eatingPrevDateBtn).performClick();
        waitLoaded(activity);
        assertEquals("", text(activity, R.id.eatingCommentEdt));
        assertEquals("Без сахара", EatingDay.getDAO().getByDay(at(0, 12, 0), profile).getComment());
        // Coming back loads today's comment from its record.
        activity.findViewById(R.id.eatingNextDateBtn).performClick();
        waitLoaded(activity);
        assertEquals("Без сахара", text(activity, R.id.eatingCommentEdt));
    }

    @Test
    public void drinksWaterFromTheDiary() throws Exception {
        Profile profile = profile();
        MainActivity activity = start();
        // The glass button adds a fixed amount and the custom button asks for one; with 150 typed,
        // the total of 350 shows that the glass added 200.
        activity.findViewById(R.id.waterGlassBtn).performClick();
        activity.findViewById(R.id.waterCustomBtn).performClick();
        AlertDialog amount = dialog();
        ((EditText) amount.findViewById(R.id.inputEditText)).setText("150");
        click(amount, AlertDialog.BUTTON_POSITIVE);

        assertEquals("350/2000", text(activity, R.id.eatingWaterProgress));
        // Each drink is its own WaterUnit, two here, and the day's summary keeps their sum.
        assertEquals(2, WaterUnit.getDAO().getByDay(at(0, 12, 0), profile).size());
        assertEquals(350, EatingDay.getDAO().getByDay(at(0, 12, 0), profile).getWaterSummary());
    }

    @Test
    public void clearsTheDayAfterTheQuestion() throws Exception {
        Profile profile = profile();
        MainProduct apple = product(2, "Яблоко", 0.4, 0.4, 9.8, 47, 30);
        // Two items today, one at 23:59 to cover the day's last minute, and one yesterday that
        // clearing must keep.
        item(profile, apple, at(-1, 9, 0), 200);
        item(profile, apple, at(0, 9, 0), 100);
        item(profile, apple, at(0, 23, 59), 100);
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_clear_eating_day);
        AlertDialog ask = dialog();
        assertEquals(activity.getString(R.string.ask_delete_all_eating), message(ask));
        click(ask, AlertDialog.BUTTON_POSITIVE);

        assertEquals("0", text(activity, R.id.eatingTotalCaloriesTextView));
        assertEquals(0, EatingItem.getDAO().getByDay(at(0, 12, 0), profile).size());
        // Only today is cleared; yesterday's item remains.
        assertEquals(1, EatingItem.getDAO().getByDay(at(-1, 12, 0), profile).size());
    }

    @Test
    public void listsTheDayFlatOrByMealsInThePreferredOrder() throws Exception {
        Profile profile = profile();
        MainProduct buckwheat = product(1, "Гречка", 4.5, 2.3, 25, 132, 40);
        MainProduct apple = product(2, "Яблоко", 0.4, 0.4, 9.8, 47, 30);
        item(profile, buckwheat, at(0, 8, 0), 100);
        item(profile, apple, at(0, 13, 0), 100);
        item(profile, apple, at(0, 19, 0), 50);
        // A flat list with the newest item first.
        Core.get().getPreferences().edit().putBoolean("split_meals", false).putBoolean("sort_meals_desc", true).commit();
        MainActivity activity = start();
        ListView flat = activity.findViewById(R.id.eatingListView);
        assertEquals(View.VISIBLE, flat.getVisibility());
        // Descending order puts 19:00 first and 08:00 last of the three rows.
        assertEquals("19:00", ((TextView) flat.getAdapter().getView(0, null, flat).findViewById(R.id.eatingItemTime)).getText().toString());
        assertEquals("08:00", ((TextView) flat.getAdapter().getView(2, null, flat).findViewById(R.id.eatingItemTime)).getText().toString());

        // Meals split with a gap of 300, in ascending order; opening the day again rebuilds the
        // fragment with these preferences.
        Core.get().getPreferences().edit().putBoolean("split_meals", true).putBoolean("sort_meals_desc", false)
                .putString("split_meals_gap", "300").commit();
        activity.navigateToDrawerItem(EatingFragment.FRAGMENT_ID);
        waitLoaded(activity);
        ExpandableListView meals = activity.findViewById(R.id.eatingExpandableListView);
        assertEquals(View.VISIBLE, meals.getVisibility());
        View meal = fragment(activity).getExpAdapter().getGroupView(0, false, null, meals);
        assertEquals(activity.getString(R.string.eating_group_name, 1), ((TextView) meal.findViewById(R.id.eatingGroupName)).getText().toString());
        // 08:00 and 13:00 are 300 minutes apart and share meal 1, while 19:00, 360 minutes after
        // 13:00, starts meal 2; the counts match a gap read as minutes.
        assertEquals(2, fragment(activity).getExpAdapter().getChildrenCount(0));
        assertEquals(1, fragment(activity).getExpAdapter().getChildrenCount(1));
    }

    @Test
    public void openingSettingsKeepsTheColumnsAndItsSwitchesTurnTheDayAndCloseTheEditor() throws Exception {
        Profile profile = profile();
        MainProduct apple = product(2, "Яблоко", 0.4, 0.4, 9.8, 47, 30);
        item(profile, apple, at(0, 8, 0), 100);
        item(profile, apple, at(0, 19, 0), 50);
        MainActivity activity = start();
        // The column state before settings open, to compare after returning.
        String columns = columns(activity);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) Robolectric.buildActivity(SupportSettingsActivity.class,
                started(activity)).setup().get().getSupportFragmentManager().findFragmentById(R.id.content_support_settings);
        // Clicking these two preferences turns on descending order and the closing of the editor,
        // as the checks that follow show.
        settings.findPreference("sort_meals_desc").performClick();
        settings.findPreference("close_edit_eating").performClick();
        activity.navigateToDrawerItem(EatingFragment.FRAGMENT_ID);
        waitLoaded(activity);
        // Settings stored their defaults without changing the columns; the latest meal comes first.
        assertEquals(columns, columns(activity));
        // The first child of the first meal is now the 19:00 item.
        assertEquals(at(0, 19, 0), ((EatingItem) fragment(activity).getExpAdapter().getChild(0, 0)).getDateTime());

        // The editor closes when its product search is left without a product.
        activity.findViewById(R.id.fab).performClick();
        EditEatingActivity edit = Robolectric.buildActivity(EditEatingActivity.class, started(activity)).setup().get();
        // The editor's search request is answered with a cancel and no data; with the setting on,
        // the editor finishes.
        shadowOf(edit).receiveResult(started(edit), Activity.RESULT_CANCELED, null);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void theSearchPassesOverAProductWithoutAName() throws Exception {
        profile();
        product(1, "Гречка отварная", 4.5, 2.3, 25, 132, 40);
        // A product created with only an id, so its name stays unset.
        MainProduct unnamed = new MainProduct();
        unnamed.setId(2);
        MainProduct.getDAO().create(unnamed);
        MainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        EditEatingActivity edit = Robolectric.buildActivity(EditEatingActivity.class, started(activity)).setup().get();
        // The search still finds exactly one row for the query, so the nameless product does not
        // stop the filter.
        search(edit, "греч");
        assertEquals("Гречка отварная", text(edit, R.id.editEatingProductName));
    }

    @Test
    public void aNewViewOfTheDayLeavesOneSyncReceiver() throws Exception {
        profile();
        MainActivity activity = start();
        // Navigating rebuilds the day's view; exactly one receiver for the sync broadcast is
        // registered afterwards.
        activity.navigateToDrawerItem(EatingFragment.FRAGMENT_ID);
        waitLoaded(activity);
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(
                new Intent(SyncService.ACTION_BROADCAST_NOTIFY)).size());
    }

    @Test
    public void aFlatRowReusedFromAnItemWithoutGiAndGnShowsThemForTheNextItem() throws Exception {
        Profile profile = profile();
        // The first item's product has no nutrients and a GI of -1, and its row hides the GN
        // layout.
        item(profile, product(1, "Вода", 0, 0, 0, 0, -1), at(0, 8, 0), 100);
        item(profile, product(2, "Яблоко", 0.4, 0.4, 9.8, 47, 30), at(0, 13, 0), 100);
        // A flat list with the GN and GI columns turned on.
        Core.get().getPreferences().edit().putBoolean("split_meals", false).putBoolean("off_gn", false)
                .putBoolean("off_gi", false).commit();
        MainActivity activity = start();
        ListView flat = activity.findViewById(R.id.eatingListView);
        View row = flat.getAdapter().getView(0, null, flat);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.eatingItemGNLayout).getVisibility());
        // The same row view is passed back as convertView for the second item, whose GN and GI
        // layouts must become visible again rather than stay hidden from the first.
        row = flat.getAdapter().getView(1, row, flat);
        assertEquals(View.VISIBLE, row.findViewById(R.id.eatingItemGNLayout).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.eatingItemGILayout).getVisibility());
    }
}
