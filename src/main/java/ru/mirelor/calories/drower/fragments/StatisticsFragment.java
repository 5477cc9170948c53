/*
 * Hosts a two-page statistics pager, with a chart page at position 0 and a main page at position
 * 1, and lets the options menu choose the date range both pages show. Every range change reaches
 * both child fragments through the adapter's cached references. When the
 * statistics_save_start_date preference is on, the start date is also written to
 * statistics_start_date. The custom range picker opens on the last range kept in lastFirstDate and
 * lastSecondDate, else on the saved start, else a page size back from today. The custom picker and
 * the 60-, 180- and 360-day ranges are gated by Core.isProVersion; without it a pro offer is shown
 * instead.
 */
package ru.mirelor.calories.drower.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;
import java.util.Date;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.R;
import ru.mirelor.calories.fragments.ChartStatisticsFragment;
import ru.mirelor.calories.fragments.MainStatisticsFragment;
import ru.mirelor.calories.tools.UITools;

public class StatisticsFragment extends BaseDrawerFragment {
    public static final int FRAGMENT_ID = 7;

    private ViewPager viewPager;
    /**
     * Start and end of the last range set through the picker or the 7- and 14-day items. They stay
     * null until one of those is chosen and are kept only in memory.
     */
    private Date lastFirstDate;
    private Date lastSecondDate;

    public static StatisticsFragment newInstance() {
        return new StatisticsFragment();
    }

    /**
     * Sets the adapter's clear flag so that getCount drops to 0. Because getItemPosition returns
     * POSITION_NONE, notifyDataSetChanged then removes both pages. This class never resets the
     * flag.
     */
    public void clearTabs(){
        adapter.setClear(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Receives the range picked in the custom-period dialog. It saves the start if asked,
     * remembers both ends for the next time the picker opens, and hands the range to both pages.
     */
    private class PeriodListener implements UITools.OnPeriodSelected {
        @Override
        public void handle(Date start, Date end) {
            SharedPreferences prefs = Core.get().getPreferences();
            if (prefs.getBoolean("statistics_save_start_date", false)) {
                prefs.edit().putLong("statistics_start_date", start.getTime()).apply();
            }
            lastFirstDate = start;
            lastSecondDate = end;
            // The getters return whatever fragments the pager has created, so both pages must
            // already be instantiated when a range arrives.
            adapter.getMainStatisticsFragment().setPeriod(start, end);
            adapter.getChartStatisticsFragment().setPeriod(start, end);
        }
    }

    private View root;

    @Override
    public View getRootView() {
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.statistics_menu, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_statistics, container, false);

        viewPager = root.findViewById(R.id.statisticsViewPager) ;
        // Uses the child fragment manager because the pages are nested in this fragment. A new
        // adapter is made each time the view is created, so its page caches start empty.
        adapter = new StatisticsPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Giving the TabLayout the ViewPager
        ((MainActivity)getActivity()).setupWithViewPager(viewPager);
        return root;
    }

    private StatisticsPageAdapter adapter;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences prefs = Core.get().getPreferences();
        if (item.getItemId() == R.id.menu_change_statistics_period) {
            // This branch only opens the picker with the range it starts from. The chosen range
            // arrives later in PeriodListener.
            if (Core.get().isProVersion(8) > 0) {
                final Calendar calendar = Calendar.getInstance();
                Date endDate = calendar.getTime();
                Date startDate = lastFirstDate;
                // The start falls back in this order: the last range chosen here, then the saved
                // start date, then today minus statistics_page_size days. The default of 0 means
                // no date has been saved.
                if (startDate == null) {
                    long startDateMillis = Core.get().getPreferences().getLong(
                            "statistics_start_date", 0);
                    if (startDateMillis == 0) {
                        // statistics_page_size is stored as a string and parsed, so it must hold a
                        // whole number. With the default "30", the calendar moves back 30 days
                        // from now and keeps the current time of day.
                        calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(
                                Core.get().getPreferences().
                                        getString("statistics_page_size", "30")) * -1);
                        startDate = calendar.getTime();
                    } else {
                        startDate = new Date(startDateMillis);
                    }
                }
                if (lastSecondDate != null) endDate = lastSecondDate;
                Pair<Date, Date> period = new Pair<>(startDate, endDate);
                UITools.getPeriod(getString(R.string.start_date), getString(R.string.end_date), getContext(),
                        period, new PeriodListener());
                // The item is checked as soon as the picker opens, before a range is picked or the
                // dialog is cancelled.
                item.setChecked(true);
            }
            else {
                Core.get().showGetProVersion(getActivity(),getString(R.string.pro_stat));
            }
        } else if (item.getItemId() == R.id.stat_menu_period_30) {
            final Calendar calendar = Calendar.getInstance();
            Date endDate = calendar.getTime();
            // Subtracting 29 gives 30 days counting today: if today is the 30th, the start is the
            // 1st of the same month. The start keeps the current time of day rather than midnight.
            calendar.add(Calendar.DATE, - 29);
            Date startDate = calendar.getTime();
            // Unlike the 7- and 14-day items, this one leaves lastFirstDate and lastSecondDate as
            // they were, so the custom picker still opens on the earlier range.
            adapter.getMainStatisticsFragment().setPeriod(startDate, endDate);
            adapter.getChartStatisticsFragment().setPeriod(startDate, endDate);
            item.setChecked(true);
            // Only the start is stored, written in the background by apply. The picker later pairs
            // it with the current time unless lastSecondDate is set.
            if (prefs.getBoolean(
                    "statistics_save_start_date", false)) {
                prefs.edit().putLong(
                        "statistics_start_date",
                        startDate.getTime()).apply();
            }
        } else if (item.getItemId() == R.id.stat_menu_period_7) {
            final Calendar calendar = Calendar.getInstance();
            Date endDate = calendar.getTime();
            // Subtracting 6 gives a 7-day range that includes today.
            calendar.add(Calendar.DATE, -6);
            Date startDate = calendar.getTime();
            adapter.getMainStatisticsFragment().setPeriod(startDate, endDate);
            adapter.getChartStatisticsFragment().setPeriod(startDate, endDate);
            // Recording the range makes the custom picker open on it next time.
            lastFirstDate = startDate;
            lastSecondDate = endDate;
            item.setChecked(true);
            if (prefs.getBoolean(
                    "statistics_save_start_date", false)) {
                prefs.edit().putLong(
                        "statistics_start_date",
                        startDate.getTime()).apply();
            }
        } else if (item.getItemId() == R.id.stat_menu_period_14) {
            final Calendar calendar = Calendar.getInstance();
            Date endDate = calendar.getTime();
            // Subtracting 13 gives 14 days counting today.
            calendar.add(Calendar.DATE, -13);
            Date startDate = calendar.getTime();
            adapter.getMainStatisticsFragment().setPeriod(startDate, endDate);
            adapter.getChartStatisticsFragment().setPeriod(startDate, endDate);
            lastFirstDate = startDate;
            lastSecondDate = endDate;
            item.setChecked(true);
            if (prefs.getBoolean(
                    "statistics_save_start_date", false)) {
                prefs.edit().putLong(
                        "statistics_start_date",
                        startDate.getTime()).apply();
            }
        } else if (item.getItemId() == R.id.stat_menu_period_60) {
            // Each gated range passes its own number to isProVersion, and a result above 0 allows
            // the range.
            if (Core.get().isProVersion(1) > 0) {
                final Calendar calendar = Calendar.getInstance();
                Date endDate = calendar.getTime();
                // Subtracting 59 gives 60 days counting today, and -179 and -359 below work the
                // same way.
                calendar.add(Calendar.DATE, -59);
                Date startDate = calendar.getTime();
                adapter.getMainStatisticsFragment().setPeriod(startDate, endDate);
                adapter.getChartStatisticsFragment().setPeriod(startDate, endDate);
                item.setChecked(true);
                if (prefs.getBoolean(
                        "statistics_save_start_date", false)) {
                    prefs.edit().putLong(
                            "statistics_start_date",
                            startDate.getTime()).apply();
                }
            }
            else {
                Core.get().showGetProVersion(getActivity(),getString(R.string.pro_stat));
            }
        } else if (item.getItemId() == R.id.stat_menu_period_180) {
            if (Core.get().isProVersion(5) > 0) {
                final Calendar calendar = Calendar.getInstance();
                Date endDate = calendar.getTime();
                calendar.add(Calendar.DATE, -179);
                Date startDate = calendar.getTime();
                adapter.getMainStatisticsFragment().setPeriod(startDate, endDate);
                adapter.getChartStatisticsFragment().setPeriod(startDate, endDate);
                item.setChecked(true);
                if (prefs.getBoolean(
                        "statistics_save_start_date", false)) {
                    prefs.edit().putLong(
                            "statistics_start_date",
                            startDate.getTime()).apply();
                }
            }
            else {
                Core.get().showGetProVersion(getActivity(),getString(R.string.pro_stat));
            }
        } else if (item.getItemId() == R.id.stat_menu_period_360) {
                if (Core.get().isProVersion(2) > 0) {
                final Calendar calendar = Calendar.getInstance();
                Date endDate = calendar.getTime();
                calendar.add(Calendar.DATE, -359);
                Date startDate = calendar.getTime();
                adapter.getMainStatisticsFragment().setPeriod(startDate, endDate);
                adapter.getChartStatisticsFragment().setPeriod(startDate, endDate);
                item.setChecked(true);
                if (prefs.getBoolean(
                        "statistics_save_start_date", false)) {
                    prefs.edit().putLong(
                            "statistics_start_date",
                            startDate.getTime()).apply();
                }
            }
            else {
                Core.get().showGetProVersion(getActivity(),getString(R.string.pro_stat));
            }
        }

        // Returning true marks every item as handled, including ids not matched above and the
        // gated items that only showed the offer.
        return true;
    }


    /**
     * Supplies the two pages and keeps references to them, so that the menu and PeriodListener can
     * set their period. Returning POSITION_NONE from getItemPosition makes every
     * notifyDataSetChanged drop and rebuild the pages, and clearTabs relies on this.
     */
    public class StatisticsPageAdapter extends FragmentStatePagerAdapter {

        private MainStatisticsFragment mainStatisticsFragment;
        private ChartStatisticsFragment chartStatisticsFragment;
        private boolean clear = false;

        public StatisticsPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {

            // Position 1 is the main statistics and 0 the chart; getPageTitle uses the same order.
            // Instances are cached so the getters return the same fragments getItem handed out;
            // restored pages skip getItem and are cached by instantiateItem.
            if (position == 1) {
                if (mainStatisticsFragment == null) {
                    mainStatisticsFragment = MainStatisticsFragment.newInstance();
                }
                return mainStatisticsFragment;
            }
            else {
                if (chartStatisticsFragment == null) {
                    chartStatisticsFragment = ChartStatisticsFragment.newInstance();
                }
                return chartStatisticsFragment;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the manager already holds for this position, or else
            // calls getItem. The fields are then set from what super returned, so later setPeriod
            // calls reach the fragment actually on screen. The casts rely on position 1 being the
            // main page.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 1) mainStatisticsFragment = (MainStatisticsFragment) fragment;
            else chartStatisticsFragment = (ChartStatisticsFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Two pages normally, none once clearTabs has set clear.
            if (!clear) return 2;
            return 0;
        }

        public MainStatisticsFragment getMainStatisticsFragment() {
            return mainStatisticsFragment;
        }

        public ChartStatisticsFragment getChartStatisticsFragment() {
            return chartStatisticsFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.stat_page2);
                case 1:
                    return getString(R.string.stat_page1);
                // Only two pages exist, so any other position gets no title.
                default:
                    return null;
            }
        }

        public void setClear(boolean clear) {
            this.clear = clear;
        }

        public boolean isClear() {
            return clear;
        }
    }
}
