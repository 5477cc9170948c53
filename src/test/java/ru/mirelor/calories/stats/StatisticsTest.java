/*
 * Robolectric tests of the statistics drawer entry, run against a four-day diary built afresh
 * before each test in a single profile's database. Each test opens MainActivity on the statistics
 * fragment, then drives its list page, its charts page, the single-day screen, export and
 * settings, and checks both what is shown and what is saved. The helpers at the end do the shared
 * work: building and saving days and meals, finding a child page, laying out the list so its rows
 * exist, and draining the main looper after each click. Later steps read rows and dialogs only
 * after that looper has been idled.
 */
package ru.mirelor.calories.stats;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.StatisticsItem;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.StatisticsItemActivity;
import ru.mirelor.calories.activities.SupportSettingsActivity;
import ru.mirelor.calories.drower.fragments.EatingFragment;
import ru.mirelor.calories.drower.fragments.StatisticsFragment;
import ru.mirelor.calories.fragments.ChartStatisticsFragment;
import ru.mirelor.calories.fragments.MainStatisticsFragment;
import ru.mirelor.calories.tools.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The statistics drawer entry on a diary of four days: today (weighed), yesterday, an empty day
 * two days ago and a day ten days ago, outside the week an unpaid user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    /**
     * The profile every day and meal is saved under; tests pass it to the DAO lookups so they read
     * this profile's records.
     */
    private Profile profile;
    /**
     * Midnight dates set once per test: today, one, two and ten days back.
     */
    private Date today, yesterday, emptyDay, oldDay;

    /**
     * Runs before each test, so every test starts from the same four days. The profile id goes
     * into preferences with commit(), which writes at once, so the activity built later reads it
     * as the current profile.
     */
    @Before
    public void fillDiary() throws Exception {
        profile = Profile.newInstance();
        profile.setName("Test");
        profile.setActivity(Profile.ActivityType.no);
        profile.setWeight(80);
        profile.setHeight(180);
        profile.setAge(30);
        profile.setCaloriesLimit(2000);
        profile.setWaterNorm(2000);
        profile.calcPFC();
        Profile.getDAO().create(profile);
        Core.get().getPreferences().edit().putInt("current_profile_id", profile.getId()).commit();

        today = DateUtils.truncDate(new Date());
        yesterday = daysAgo(1);
        emptyDay = daysAgo(2);
        oldDay = daysAgo(10);

        // The two meals sum to the totals saved next: 410+118=528 kcal, 20+5=25 g proteins,
        // 10+2=12 g fats, 60+20=80 g carbohydrates.
        addItem(today, 150, 20, 10, 60, 410);
        addItem(today, 100, 5, 2, 20, 118);
        EatingDay day = saveDay(today, 528, 25, 12, 80, 0);
        day.setWeight(79.5);
        // 250 g is the meals' weight, 150+100, matching what the list would rebuild itself.
        day.setWeightSummary(250);
        EatingDay.getDAO().update(day);
        // Yesterday has totals and 1500 of water but no meals and no weight of its own.
        saveDay(yesterday, 1800, 100, 60, 200, 1500);
        // Saved with no totals at all; this is the day the list and the charts leave out.
        EatingDay.getDAO().create(newDay(emptyDay));
        saveDay(oldDay, 2500, 120, 90, 300, 0);
    }

    @Test
    public void listShowsTheLastWeekAndRebuildsMissingTotals() throws Exception {
        // three days ago: weighed, two meals, but the day's totals were never summed
        Date unsummed = daysAgo(3);
        // Saved with a weight but no totals. Opening the list sums its meals: 455+145=600 kcal,
        // 30+4=34 g proteins, 50+30=80 g carbohydrates and 200+120=320 g eaten.
        EatingDay day = newDay(unsummed);
        day.setWeight(80.2);
        EatingDay.getDAO().create(day);
        addItem(unsummed, 200, 30, 15, 50, 455);
        addItem(unsummed, 120, 4, 1, 30, 145);

        MainActivity activity = openStatistics();
        RecyclerView list = activity.findViewById(R.id.statisticsRecyclerView);

        // the empty day and the one ten days ago are not listed; newest first
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 0 is today, row 1 yesterday and row 2 the unsummed day.
        assertEquals("528", text(row(list, 0), R.id.statisticsItemCalories));
        assertEquals("79.5", text(row(list, 0), R.id.statisticsItemWeight));
        assertEquals("1800", text(row(list, 1), R.id.statisticsItemCalories));
        assertEquals("1500", text(row(list, 1), R.id.statisticsItemWater));
        View third = row(list, 2);
        assertEquals("600", text(third, R.id.statisticsItemCalories));
        assertEquals("34", text(third, R.id.statisticsItemProteins));

        // the rebuilt totals were saved
        EatingDay saved = EatingDay.getDAO().getByDay(unsummed, profile);
        assertEquals(600, saved.getCaloriesSummary(), 0.001);
        assertEquals(80, saved.getCarbohydratesSummary(), 0.001);
        assertEquals(320, saved.getWeightSummary(), 0.001);
    }

    @Test
    public void tappedDayShowsItsPieAndGoesToThatDayInTheDiary() {
        MainActivity activity = openStatistics();
        RecyclerView list = activity.findViewById(R.id.statisticsRecyclerView);
        // Row 1 is yesterday, so the pie and the diary jump below refer to that day.
        row(list, 1).performClick();

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(StatisticsItemActivity.class.getName(), started.getComponent().getClassName());
        StatisticsItemActivity item = Robolectric.buildActivity(StatisticsItemActivity.class, started).setup().get();
        // The denominator is the 2000 limit newDay copies from the profile.
        assertEquals("1800 / 2000", ((TextView) item.findViewById(R.id.statisticsItemCalories)).getText().toString());

        // slices are the calories of proteins, fats and carbohydrates
        PieDataSet slices = ((PieChart) item.findViewById(R.id.statisticsItemChart)).getData().getDataSets().get(0);
        assertEquals(3, slices.getEntryCount());
        // The slices are 100 g × 4 = 400, 60 g × 9 = 540 and 200 g × 4 = 800 kcal.
        assertEquals(400f, slices.getEntryForIndex(0).getValue(), 0.01);
        assertEquals(540f, slices.getEntryForIndex(1).getValue(), 0.01);
        assertEquals(800f, slices.getEntryForIndex(2).getValue(), 0.01);

        assertTrue(shadowOf(item).clickMenuItem(R.id.menu_go_to_eating_day));
        assertTrue(item.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
        // Robolectric does not deliver results between activities on its own, so the result is
        // handed back to MainActivity by hand before idling.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(item).getResultIntent());
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EatingFragment);
        assertEquals(yesterday, DateUtils.truncDate(Core.get().getCurrentSelectedDate()));
    }

    @Test
    public void deletingADayRemovesItWithItsMeals() throws Exception {
        MainActivity activity = openStatistics();
        RecyclerView list = activity.findViewById(R.id.statisticsRecyclerView);
        // Row 0 is today; the delete button asks for confirmation rather than deleting at once.
        row(list, 0).findViewById(R.id.statisticsItemDelBtn).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Only yesterday is left, because the empty day and the day ten days ago were never
        // listed.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1800", text(row(list, 0), R.id.statisticsItemCalories));
        assertNull(EatingDay.getDAO().getByDay(today, profile));
        // The diary's meals for today go as well, not only the day's totals.
        assertTrue(EatingItem.getDAO().getByDay(today, profile).isEmpty());
    }

    @Test
    public void chartsShowThePeriodAndItsTotals() {
        MainActivity activity = openStatistics();
        ChartStatisticsFragment charts = page(activity, ChartStatisticsFragment.class);
        View root = charts.getView();

        // Two days count: today and yesterday. The empty day is not counted.
        assertEquals(activity.getString(R.string.days_count, 2), text(root, R.id.statisticsDayCount));
        assertEquals("2328", number(root, R.id.statCalZaPeriod));
        // yesterday has no weight of its own and takes today's, the only one weighed
        int norm = profile.getDailyCaloriesForWeight(79.5);
        assertEquals(String.valueOf(2 * norm - 2328), number(root, R.id.statDeficitePeriod));
        // These are averages over the two days: (25+100)/2 = 62.5, (12+60)/2 = 36 and (80+200)/2 =
        // 140.
        assertEquals("62.5 - 36 - 140", text(root, R.id.statSredPFCbyPeriod));

        LineChart water = root.findViewById(R.id.statisticsWaterChart);
        // Two water datasets, which fits the water drunk alongside a second line beside it.
        assertEquals(2, water.getData().getDataSetCount());
        LineChart calories = root.findViewById(R.id.statisticsCaloriesChart);
        // The daily calorie line peaks at yesterday's 1800.
        assertEquals(1800f, calories.getData().getDataSets().get(0).getYMax(), 0.01);
        // proteins, fats and carbohydrates with their norms
        assertEquals(6, ((LineChart) root.findViewById(R.id.statisticsPFCChart)).getData().getDataSetCount());

        // the previous period of the same length holds only the day ten days ago
        root.findViewById(R.id.statPrevDateBtn).performClick();
        idle();
        assertEquals("2500", number(root, R.id.statCalZaPeriod));
        // The single water entry is the day ten days ago.
        assertEquals(1, water.getData().getDataSets().get(0).getEntryCount());

        // a period without days leaves no chart drawn
        root.findViewById(R.id.statPrevDateBtn).performClick();
        idle();
        assertEquals(activity.getString(R.string.days_count, 0), text(root, R.id.statisticsDayCount));
        // With no days in the period, the charts get no data at all rather than empty datasets.
        assertNull(water.getData());
        assertNull(calories.getData());
    }

    @Test
    public void exportWritesThePeriodToCsvAndSharesIt() throws Exception {
        MainActivity activity = openStatistics();
        View root = page(activity, ChartStatisticsFragment.class).getView();
        // Export opens a dialog first; its positive button writes the file.
        root.findViewById(R.id.statisticsExport).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        File file = new File(activity.getFilesDir(), "csv1/file.csv");
        // The file is read as UTF-16. Three lines are a header and one line per counted day, with
        // no line for the empty day.
        List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_16));
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("\"" + activity.getString(R.string.date_colon) + "\""));
        // Today's row reads weight 79.5, eaten 250 g, then proteins, fats, carbohydrates and
        // calories.
        assertTrue(lines.get(1), lines.get(1).contains("\"79.5\",\"250\",\"25\",\"12\",\"80\",\"528\""));
        // Yesterday's row has an empty weight field and 0 grams eaten, because it has no meals.
        assertTrue(lines.get(2), lines.get(2).contains("\"\",\"0\",\"100\",\"60\",\"200\",\"1800\""));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser whose wrapped intent is ACTION_SEND.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is offered through the app's file provider as a content URI, not as a file
        // path.
        assertEquals("content://ru.mirelor.calories.fileprovider/csv1/file.csv", stream.toString());
    }

    @Test
    public void proPagingLoadsTheNextPageBelowTheFirst() throws Exception {
        // A "mili" value a day (86400000 ms) ahead of now makes the list reach the day ten days
        // ago, as the three rows in a later test show. A page size of "1" makes the first page
        // hold only today.
        Core.get().getPreferences().edit().putLong("mili", System.currentTimeMillis() + 86400000L)
                .putString("statistics_page_size", "1").commit();
        MainActivity activity = openStatistics();
        RecyclerView list = activity.findViewById(R.id.statisticsRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        final List<int[]> inserted = new ArrayList<>();
        // The observer records insert notifications, so the test can check that the second page is
        // announced as an insert at position 1 rather than as a full refresh.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(new int[]{positionStart, itemCount});
            }
        });

        activity.findViewById(R.id.statisticsLoadMoreControl).performClick();
        idle();
        // the list is told the new page starts right after the first one
        assertEquals(1, inserted.size());
        assertEquals(1, inserted.get(0)[0]);
        assertEquals(1, inserted.get(0)[1]);
        // Child count is read after the insert, with the list not yet laid out again by row(), so
        // both rows are already bound.
        assertEquals(2, list.getChildCount());
        assertEquals("528", text(row(list, 0), R.id.statisticsItemCalories));
        assertEquals("1800", text(row(list, 1), R.id.statisticsItemCalories));
    }

    @Test
    public void longPeriodsStayBehindTheProGate() {
        // No "mili" value is set here, so this user is held to the week.
        MainActivity activity = openStatistics();
        View root = page(activity, ChartStatisticsFragment.class).getView();
        String period = text(root, R.id.statisticsPeriodLabel);
        shadowOf(activity).clickMenuItem(R.id.stat_menu_period_60);
        idle();
        assertEquals(activity.getString(R.string.pro_stat), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        // The period label is unchanged and the list still shows two rows, so the refused choice
        // was not applied.
        assertEquals(period, text(root, R.id.statisticsPeriodLabel));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.statisticsRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aWeekChosenWithItsStartKeptInSettingsIsListedAtTheNextStart() {
        Core.get().getPreferences().edit().putLong("mili", System.currentTimeMillis() + 86400000L).commit();
        MainActivity activity = openStatistics();
        // With "mili" set, the day ten days ago is listed as well.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.statisticsRecyclerView)).getAdapter().getItemCount());
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SupportSettingsActivity settings = Robolectric.buildActivity(SupportSettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content_support_settings))
                .findPreference("statistics_save_start_date").performClick();
        // This 7-day period is picked after the preference to keep the period's start has been
        // clicked in settings.
        shadowOf(activity).clickMenuItem(R.id.stat_menu_period_7);
        idle();

        // the day ten days ago is before the kept start
        activity = openStatistics();
        // A fresh activity starts from the kept start, so only today and yesterday remain.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.statisticsRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void deletingADayKeepsTheNextPageOnTheFollowingDay() throws Exception {
        // The same paging setup as above: "mili" a day ahead and pages of one day.
        Core.get().getPreferences().edit().putLong("mili", System.currentTimeMillis() + 86400000L)
                .putString("statistics_page_size", "1").commit();
        MainActivity activity = openStatistics();
        RecyclerView list = activity.findViewById(R.id.statisticsRecyclerView);
        row(list, 0).findViewById(R.id.statisticsItemDelBtn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // With today deleted from the one-row first page, loading more must bring yesterday. If
        // the next page were counted past the deleted row, yesterday would be skipped and the list
        // would end up empty.
        activity.findViewById(R.id.statisticsLoadMoreControl).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1800", text(row(list, 0), R.id.statisticsItemCalories));
    }

    @Test
    public void dayScreenWithoutItsDayOrAProfileStaysUp() throws Exception {
        // no day held: going to the diary keeps the selected date
        Core.get().setCurrentStatisticsItem(null);
        // The screen is built with no intent extras and no held day.
        StatisticsItemActivity item = Robolectric.buildActivity(StatisticsItemActivity.class).setup().get();
        assertTrue(shadowOf(item).clickMenuItem(R.id.menu_go_to_eating_day));
        assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());

        // a day held but no current profile: the screen asks for one
        Core.get().setCurrentStatisticsItem(new StatisticsItem(EatingDay.getDAO().getByDay(yesterday, profile)));
        // commit() drops the profile id before the second screen is built and reads it.
        Core.get().getPreferences().edit().remove("current_profile_id").commit();
        item = Robolectric.buildActivity(StatisticsItemActivity.class).setup().get();
        assertEquals(item.getString(R.string.fill_profile_error), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aPeriodPickedAfterTheScreenIsRecreatedReachesThePagesThatLeaveWithIt() {
        // setup() runs the activity through create, start and resume, so its views exist before
        // navigation.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().navigateToDrawerItem(StatisticsFragment.FRAGMENT_ID);
        idle();
        // Recreation rebuilds the activity and its fragments. The period picked next must reach
        // the recreated pages, not those of the destroyed activity.
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.stat_menu_period_7);
        idle();
        // Two rows show that the 7-day period was applied to the recreated list page.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.statisticsRecyclerView)).getAdapter().getItemCount());
        activity.navigateToDrawerItem(EatingFragment.FRAGMENT_ID);
        idle();
        // After leaving statistics only the diary fragment remains, so no page from before the
        // recreation is still attached.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    /**
     * Builds and resumes a fresh MainActivity, then switches to statistics. The idle lets the
     * posted fragment work finish, so its pages and views exist when the method returns.
     */
    private MainActivity openStatistics() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.navigateToDrawerItem(StatisticsFragment.FRAGMENT_ID);
        idle();
        return activity;
    }

    /**
     * The statistics pages are child fragments of the one in content_frame. The first child of the
     * asked class is returned, and the test fails if there is none.
     */
    private static <T extends Fragment> T page(MainActivity activity, Class<T> kind) {
        Fragment statistics = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment fragment : statistics.getChildFragmentManager().getFragments()) {
            if (kind.isInstance(fragment)) return kind.cast(fragment);
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /**
     * Forces a 480×4000 px measure and layout, because Robolectric lays nothing out by itself and
     * an unlaid list has no view holders to return. The 4000 px height leaves room for the few
     * rows these tests bind.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The figure without its grouping separators.
     */
    private static String number(View root, int id) {
        // Removes commas, whitespace and non-breaking spaces, so "2,328" or "2 328" both compare
        // as "2328" whatever the locale.
        return text(root, id).replaceAll("[,\\s\u00a0]", "");
    }

    /**
     * Runs every task queued on the main looper, such as posted fragment transactions, dialog
     * shows and list updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts back from today's truncated date. Calendar handles month and year boundaries, so ten
     * days before the 5th lands in the previous month.
     */
    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.truncDate(new Date()));
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return calendar.getTime();
    }

    /**
     * The new day is not saved here. The caller sets totals or a weight and then creates it.
     */
    private EatingDay newDay(Date date) {
        EatingDay day = new EatingDay();
        day.setDay(date);
        day.setProfile(profile);
        // Copying the profile's 2000 limit is what the day screen shows after the slash.
        day.setCaloriesLimit(profile.getCaloriesLimit());
        return day;
    }

    /**
     * A day as the diary saves it: its totals summed.
     */
    private EatingDay saveDay(Date date, double calories, double proteins, double fats, double carbohydrates, int water) throws Exception {
        // The totals are set directly and no meals are created, as yesterday and the day ten days
        // ago show.
        EatingDay day = newDay(date);
        day.setCaloriesSummary(calories);
        day.setProteinsSummary(proteins);
        day.setFatsSummary(fats);
        day.setCarbohydratesSummary(carbohydrates);
        day.setWaterSummary(water);
        EatingDay.getDAO().create(day);
        return day;
    }

    private void addItem(Date date, int weight, double proteins, double fats, double carbohydrates, int calories) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The hour is set to 9, so the meal's time falls inside that calendar day when meals are
        // looked up by day.
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        EatingItem item = new EatingItem();
        item.setProfile(profile);
        item.setDateTime(calendar.getTime());
        item.setCustomName("Meal");
        item.setWeight(weight);
        item.setProteins(proteins);
        item.setFats(fats);
        item.setCarbohydrates(carbohydrates);
        item.setCalories(calories);
        EatingItem.getDAO().create(item);
    }
}
