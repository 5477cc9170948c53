package ru.mirelor.calories.drower.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.WaterUnit;
import ru.mirelor.calories.R;
import ru.mirelor.calories.model.EatingGroup;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.ObjectExpandableListAdapter;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.widgets.NestedExpandableListView;
import ru.mirelor.calories.widgets.ValueProgressView;

/**
 * Fragment showing one day's eating items for the selected profile, either grouped into meals in
 * an expandable list or as a flat list, with day totals and water progress.
 */
public class EatingFragment extends BaseDrawerFragment
        implements View.OnClickListener {

    private EatingDay eatingDay;

    private boolean useExpListView;
    private Date selectedDate;

    private boolean off_gi;
    private boolean off_delete;
    private boolean off_gn;
    private boolean off_bread_units;

    boolean isCommentChanged;

    private NestedExpandableListView eatingsExpListView;
    private ObjectExpandableListAdapter<EatingGroup, EatingItem> expAdapter;

    private Profile profile;

    private ProgressBar progressBar;

    private ObjectAdapter<EatingItem> adapter;
    private List<EatingItem> eatingItems;
    private List<Pair<EatingGroup, List<EatingItem>>> groupedEatingItems;

    private List<WaterUnit> waterUnits;
    private ValueProgressView waterProgress;

    private SimpleDateFormat timeFormat;
    private DecimalFormat decimalFormat;

    private boolean off_bju;

    private String lastTimeStr;

    /**
     * Binds one eating item row of the full layout. Returning true means the view was handled
     * here; false leaves the field to the adapter's default binding.
     */
    private class FullListViewBinder implements ObjectAdapter.ViewBinder<EatingItem> {
        @Override
        public boolean setViewValue(final View view, final Object value, final String fieldName, final int position, View row, final EatingItem item) {
            // The only ImageButton in the row is the delete button. It is hidden when deletion is
            // switched off.
            if (view instanceof ImageButton) {
                if (off_delete) {
                    view.setVisibility(View.GONE);
                    return true;
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setTitle(getString(R.string.delete_eating));
                        Product product = (Product) value;
                        builder.setMessage(getString(R.string.ask_delete) + " " + item.getProductName() + "?");
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    // The database row is deleted first. Only if that succeeds is
                                    // the item removed from the list and the groups and day totals
                                    // rebuilt. On SQLException the item stays visible.
                                    EatingItem.getDAO().delete((EatingItem) adapter.getItem(position));
                                    adapter.removeItem(item);
                                    rebuildGroupedEatingItems(null);
                                    recalcAndSaveEatingDay();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
                return true;
            }

            // The bread units value and its label are hidden together.
            if (fieldName.equals("breadUnits") && off_bread_units) {
                view.setVisibility(View.GONE);
                row.findViewById(R.id.eatingItemBreadUnitsLabel).setVisibility(View.GONE);
                return true;
            }

            if (fieldName.equals("GN")) {
                // GN is rounded to a whole number before display and colouring. For example, 9.6
                // shows as 10 and takes the middle colour.
                Double number = (Double) value;
                number = (double) Math.round(number);

                TextView viewItem = (TextView) view;


                LinearLayout eatingItemGILayout = (LinearLayout) row.findViewById(R.id.eatingItemGILayout);
                LinearLayout eatingItemGNLayout = (LinearLayout) row.findViewById(R.id.eatingItemGNLayout);
                if (number >= 0) {
                    viewItem.setText(decimalFormat.format(number));

                    // The colour bands are under 10, then 10 to 19, then 20 and above.
                    if (number < 10) {
                        viewItem.setTextColor(getResources().getColor(R.color.colorCyan));
                    } else if (number < 20) {
                        viewItem.setTextColor(getResources().getColor(R.color.colorFatsNew));
                    } else {
                        viewItem.setTextColor(getResources().getColor(R.color.colorCarbohydratesNew));
                    }
                } else {
                    eatingItemGNLayout.setVisibility(View.INVISIBLE);
                    viewItem.setText("");
                    eatingItemGNLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }

                if (off_gn) {
                    view.setVisibility(View.GONE);
                    row.findViewById(R.id.eatingItemGNLabel).setVisibility(View.GONE);
                    // The right separator is removed only when both GN and GI are off, so nothing
                    // is left on either side of it.
                    if (off_gi) {
                        row.findViewById(R.id.eatingItemRightSeparator).setVisibility(View.GONE);
                    }
                }

                TextView gi_label = (TextView) row.findViewById(R.id.eatingItemGILabel);
                TextView eatingItemGI = (TextView) row.findViewById(R.id.eatingItemGI);

                // A GI of -1 stands for no value. It stays -1 when the item has no product,
                // because the NullPointerException is swallowed.
                int gi = -1;
                try {
                    gi = item.getProduct().getGi();
                } catch (NullPointerException e) {

                }
                if (gi >= 0) {
                    eatingItemGI.setText(String.valueOf(gi));
                    // The GI colour bands are under 30, then 30 to 59, then 60 and above.
                    if (gi < 30) {
                        eatingItemGI.setTextColor(getResources().getColor(R.color.colorCyan));
                    } else if (gi < 60) {
                        eatingItemGI.setTextColor(getResources().getColor(R.color.colorFatsNew));
                    } else {
                        eatingItemGI.setTextColor(getResources().getColor(R.color.colorCarbohydratesNew));
                    }
                } else {
                    eatingItemGILayout.setVisibility(View.INVISIBLE);
                    eatingItemGI.setText("");
                    eatingItemGILayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }

                if (off_gi) {
                    gi_label.setVisibility(View.GONE);
                    eatingItemGI.setVisibility(View.GONE);
                    // The left separator is removed only when both GI and bread units are off.
                    if (off_bread_units) {
                        row.findViewById(R.id.eatingItemLeftSeparator).setVisibility(View.GONE);
                    }
                }
            } else if (fieldName.equals("product")) {
                TextView textView = (TextView) view;
                try {
                    textView.setText(item.getProductName());
                } catch (Exception e) {

                }
            } else if (fieldName.equals("time")) {
                TextView textView = (TextView) view;
                textView.setText(item.getTime());
            } else if (fieldName.equals("proteins") || fieldName.equals("carbohydrates") || fieldName.equals("fats")) {
                Double value_ = (Double) value;
                // Values above 2 are rounded to whole numbers. Small values keep their fraction
                // through decimalFormat, so 1.6 is not shown as 2.
                if (value_ > 2) {
                    value_ = (double) Math.round(value_);
                }
                TextView textView = (TextView) view;
                textView.setText(decimalFormat.format(value_));
            } else if (fieldName.equals("comment")) {
                // Visibility is set in both branches, so the comment view always matches the
                // current item.
                if (item.getComment() != null && !item.getComment().isEmpty()) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(item.getComment());
                } else {
                    view.setVisibility(View.GONE);
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Binds a row of the compact layout. It has the same delete and value rules as the full
     * binder, but no GI, GN or bread units.
     */
    private class MiniListViewBinder implements ObjectAdapter.ViewBinder<EatingItem> {
        @Override
        public boolean setViewValue(final View view, final Object value, final String fieldName, final int position, View row, final EatingItem item) {
            if (view instanceof ImageButton) {
                if (off_delete) {
                    view.setVisibility(View.GONE);
                    return true;
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setTitle(getString(R.string.delete_eating));
                        Product product = (Product) value;
                        builder.setMessage(getString(R.string.ask_delete) + " " + item.getProductName() + "?");
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    EatingItem.getDAO().delete((EatingItem) adapter.getItem(position));
                                    adapter.removeItem(item);
                                    rebuildGroupedEatingItems(null);
                                    recalcAndSaveEatingDay();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
                return true;
            }

            if (fieldName.equals("product")) {
                // The proteins, fats and carbohydrates block is hidden once per row, while the
                // product field is bound.
                if (off_bju) {
                    row.findViewById(R.id.bju_layout).setVisibility(View.GONE);
                }
                TextView textView = (TextView) view;
                try {
                    textView.setText(item.getProductName());
                } catch (Exception e) {

                }
            } else if (fieldName.equals("time")) {
                TextView textView = (TextView) view;
                textView.setText(item.getTime());
            } else if (fieldName.equals("proteins") || fieldName.equals("carbohydrates") || fieldName.equals("fats")) {
                Double value_ = (Double) value;
                if (value_ > 2) {
                    value_ = (double) Math.round(value_);
                }
                TextView textView = (TextView) view;
                textView.setText(decimalFormat.format(value_));
            } else if (fieldName.equals("comment")) {
                if (item.getComment() != null && !item.getComment().isEmpty()) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(item.getComment());
                } else {
                    view.setVisibility(View.GONE);
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Loads the selected day's items and water in the background, groups the items into meals and
     * recomputes the day totals. The result is the index of the group holding the requested item
     * id, or -1.
     */
    private class LoadTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... integers) {
            int itemId = integers[0];
            int scrollTo = -1;

            try {
                // The summaries are zeroed first because the loop below only adds to them. Without
                // this, every reload would add on top of the previous totals.
                eatingDay.setBreadUnitsSummary(0.0);
                eatingDay.setProteinsSummary(0.0);
                eatingDay.setFatsSummary(0.0);
                eatingDay.setCarbohydratesSummary(0.0);
                eatingDay.setCaloriesSummary(0.0);
                eatingDay.setGNSummary(0.0);
                eatingDay.setWeightSummary(0.0);

                eatingItems = EatingItem.getDAO().getByDay(selectedDate, profile);
                waterUnits = WaterUnit.getDAO().getByDay(selectedDate, profile);

                if (waterUnits.size() > 0) {
                    // Water entries are ordered by time so that the last one is the latest. If a
                    // time cannot be parsed, that entry keeps the current time and sorts by it.
                    Collections.sort(waterUnits, new Comparator<WaterUnit>() {
                        @Override
                        public int compare(WaterUnit water1, WaterUnit water2) {
                            Calendar w1Time = Calendar.getInstance();
                            Calendar w2Time = Calendar.getInstance();
                            try {
                                w1Time.setTime(timeFormat.parse(water1.getTime()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            try {
                                w2Time.setTime(timeFormat.parse(water2.getTime()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (w1Time.before(w2Time)) {
                                return -1;
                            } else if (w2Time.before(w1Time)) {
                                return 1;
                            }
                            return 0;
                        }
                    });

                }

                // Grouping compares each item only with the one before it, so the list must be in
                // time order first.
                Collections.sort(eatingItems, getEatingItemComparator());
                // This is the gap in minutes that starts a new meal. It is 60 when the preference
                // is unset.
                int splitGap = Integer.valueOf(Tools.prepareNumberString(
                        Core.get().getPreferences().getString("split_meals_gap", "60")));

                groupedEatingItems.clear();
                EatingItem lastItem = null;
                EatingGroup lastGroup = null;
                Pair<EatingGroup, List<EatingItem>> entry = null;
                int number = 1;
                for (Iterator<EatingItem> iterator = eatingItems.iterator(); iterator.hasNext(); ) {
                    EatingItem item = iterator.next();
                    // The first item always opens group 1. A GN of -1 marks that no item in the
                    // group has a GN yet.
                    if (lastGroup == null) {
                        lastGroup = new EatingGroup();
                        lastGroup.setNumber(number);
                        lastGroup.setTime(item.getTime());
                        lastGroup.setGN(-1.0);
                        entry = new Pair<>(lastGroup, new ArrayList<EatingItem>());
                        groupedEatingItems.add(entry);
                    }
                    if (lastItem != null) {
                        // toMinutes truncates, so a 90.5 minute gap counts as 90.
                        long diff = TimeUnit.MILLISECONDS.toMinutes(
                                item.getDateTime().getTime() - lastItem.getDateTime().getTime());
                        // The split coefficient's sign is applied to the difference. With -1, a
                        // negative step becomes a positive gap. For example, 13:00 followed by
                        // 11:30 gives -90, and times -1 that is 90. Since 90 > 60, a new meal
                        // starts. A gap exactly equal to splitGap stays in the same meal.
                        diff = diff * getSplitCoefficient();
                        if (diff > splitGap) {
                            number += 1;
                            lastGroup = new EatingGroup();
                            lastGroup.setNumber(number);
                            lastGroup.setGN(-1.0);
                            lastGroup.setTime(item.getTime());
                            entry = new Pair<>(lastGroup, new ArrayList<EatingItem>());
                            groupedEatingItems.add(entry);
                        }
                    }
                    lastGroup.setCalories(lastGroup.getCalories() + item.getCalories());
                    lastGroup.setCarbohydrates(lastGroup.getCarbohydrates() + item.getCarbohydrates());
                    lastGroup.setFats(lastGroup.getFats() + item.getFats());
                    lastGroup.setProteins(lastGroup.getProteins() + item.getProteins());
                    lastGroup.setWeight(lastGroup.getWeight() + item.getWeight());
                    lastGroup.setBreadUnits(lastGroup.getBreadUnits() + item.getBreadUnits());
                    // Items with a negative GN are left out. The group GN goes from -1 to 0 on its
                    // first real value, so items with GN -1, 5 and 3 give 8, and a group whose
                    // items all have -1 keeps -1.
                    if (item.getGN() >= 0) {
                        if (lastGroup.getGN() == -1.0) {
                            lastGroup.setGN(0.0);
                        }
                        lastGroup.setGN(lastGroup.getGN() + item.getGN());
                    }


                    entry.second.add(item);
                    lastItem = item;


                    // accumulate the day totals
                    eatingDay.addWeightSummary(item.getWeight());
                    eatingDay.addProteinsSummary(item.getProteins());
                    eatingDay.addFatsSummary(item.getFats());
                    eatingDay.addCarbohydratesSummary(item.getCarbohydrates());
                    eatingDay.addCaloriesSummary(item.getCalories());
                    eatingDay.addBreadUnitsSummary(item.getBreadUnits());
                    if (item.getGN() >= 0) {
                        eatingDay.addGNSummary(item.getGN());
                    }
                    // At this point number is the 1-based position of the current group, so number
                    // - 1 is its list index. If the id matches several times, the last match wins.
                    if (item.getId() == itemId) {
                        scrollTo = number - 1;
                    }
                }
                // With coefficient -1 the groups were numbered in list order. This renumbers them
                // from the end, so the last group in the list is meal 1. scrollTo holds a list
                // index and is not affected.
                if (getSplitCoefficient() == -1) {
                    number = 1;
                    for (int i = groupedEatingItems.size() - 1; i >= 0; i--) {
                        Pair<EatingGroup, List<EatingItem>> group = groupedEatingItems.get(i);
                        group.first.setNumber(number);
                        number += 1;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return scrollTo;
        }

        @Override
        protected void onPostExecute(Integer scrollTo) {
            super.onPostExecute(scrollTo);
            // The task can finish after the fragment is detached. Touching resources or views then
            // would fail, so nothing is updated.
            if (isAdded()) {
                if (useExpListView) {
                    expAdapter.setItems(groupedEatingItems);

                    // The group is expanded only when the index exists among the groups.
                    if (scrollTo != -1 && expAdapter.getGroupCount() > scrollTo) {
                        eatingsExpListView.expandGroup(scrollTo);
                    }
                } else {
                    adapter.setItems(eatingItems);
                }

                // When the calorie limit is 0, setProgressValues is told so through the flag.
                setProgressValues(eatingDay.getCaloriesLimit() == 0);
                setTotals();

                progressBar.setVisibility(View.GONE);

                setProgressState();

                // After the sort, the last water entry is the latest, and its time is shown in the
                // caption.
                if (waterUnits.size() > 0) {
                    waterProgress.setCaption(getString(R.string.water) + " ("
                            + waterUnits.get(waterUnits.size() - 1).getTime() + ")");
                } else {
                    waterProgress.setCaption(getString(R.string.water));
                }

                // The freshly loaded data has no pending comment edits.
                isCommentChanged = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // The adapters are detached before the lists are emptied. The lists are then cleared
            // and refilled on the background thread while no adapter is showing them.
            if (eatingItems != null && eatingItems.size() > 0) {
                if (expAdapter != null) {
                    expAdapter.setItems(null);
                }
                if (adapter != null) {
                    adapter.setItems(null);
                }
                eatingItems.clear();
                groupedEatingItems.clear();
            }
        }
    }

    /**
     * Clearing lastTimeStr when the timer fires drops the remembered time string.
     */
    private class TimeTimerTask extends TimerTask {

        @Override
        public void run() {
            lastTimeStr = null;
        }
    }
}
