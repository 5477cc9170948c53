/*
 * Shows the current profile's per-day nutrition statistics as a scrolling list, loaded page by
 * page through the EatingDay DAO. onResume builds a StatisticsAdapter once a profile exists. The
 * adapter fills its rows through loadMore, which also reloads the fragment-wide alldays list that
 * the view holders use to find a fallback weight. Scrolling to the end can reveal a load-more card
 * whose click appends the next page, and setPeriod swaps the date range and reloads. Each row
 * shows totals, per-kg macros and a calorie deficit, can delete its day after confirmation, and
 * opens StatisticsItemActivity, whose result may switch the drawer to the eating screen.
 */
package ru.mirelor.calories.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.StatisticsItem;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.StatisticsItemActivity;
import ru.mirelor.calories.drower.fragments.BaseDrawerFragment;
import ru.mirelor.calories.drower.fragments.EatingFragment;
import ru.mirelor.calories.tools.DateUtils;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;

public class MainStatisticsFragment extends BaseDrawerFragment {

    private View rootView;
    private RecyclerView recyclerView;
    private StatisticsAdapter adapter;
    private Profile profile;
    private CardView loadMoreView;
    /**
     * Request code passed to startActivityForResult when a row is tapped in bind and matched again
     * in onActivityResult.
     */
    public static final int REQUEST_VIEW_STATISTICS_ITEM = 5;
    /**
     * Every day of the profile, reloaded on each loadMore call and read by
     * StatisticsViewHolder.weightBefore when a day has no weight of its own.
     */
    List<EatingDay> alldays;

    public static MainStatisticsFragment newInstance() {
        MainStatisticsFragment fragment = new MainStatisticsFragment();
        return fragment;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Acts only on an OK result from the statistics item screen that carries an intent. The
        // cast assumes the host activity is MainActivity.
        if (REQUEST_VIEW_STATISTICS_ITEM == requestCode && Activity.RESULT_OK == resultCode && intent != null) {
            if (intent.getBooleanExtra("NEED_GO_TO_EATING_DAY", false))
                ((MainActivity)getActivity()).navigateToDrawerItem(EatingFragment.FRAGMENT_ID);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; onResume uses the cached views to wire up
        // the adapter.
        rootView = inflater.inflate(R.layout.fragment_main_statistics, container, false);
        recyclerView = rootView.findViewById(R.id.statisticsRecyclerView);
        loadMoreView = rootView.findViewById(R.id.statisticsLoadMoreControl);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile and adapter are set up only on the first resume that loads the list. Later
        // resumes neither reload the profile nor refresh the list.
        if (profile == null) {
            profile = initCurrentProfile();
            // Without a profile the user has been asked to fill one in: no list until then.
            if (profile == null) return;
            // An adapter that already exists reloads from its first page instead of being rebuilt.
            if (adapter != null) {
                adapter.update();
            } else {
                try {
                    // The constructor already runs the first page query, so the SQLException
                    // handled below can come from here.
                    adapter = new StatisticsAdapter();
                    adapter.setLoadMoreView(loadMoreView);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                    // Each scroll lets the adapter decide whether the load-more card should be
                    // visible.
                    recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            adapter.onScroll((LinearLayoutManager) recyclerView.getLayoutManager());
                        }
                    });

                    // Appends the next page at the adapter's current offset.
                    loadMoreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            adapter.loadMoreItems(recyclerView);
                        }
                    });
                } catch (SQLException e) {
                    e.printStackTrace();
                    UITools.showErrorDialog(getContext(), getString(R.string.stat_error), null, e);
                    // Without a list the next resume sets it up again.
                    profile = null;
                }
            }
        }
    }

    /**
     * Holds the loaded rows and the paging state. totalLoadedCount counts days returned by the
     * DAO, including empty days that were skipped, and is used as the offset for the next page.
     * totalItemCount counts only the rows actually shown.
     */
    public class StatisticsAdapter extends RecyclerView.Adapter <StatisticsViewHolder> {
        private List<StatisticsItem> items;
        /**
         * Used as the DAO page limit. It stays 0 when the constructor takes the seven-day branch.
         */
        private int pageSize;
        private int totalLoadedCount;
        private int lastVisibleItem;
        private int totalItemCount;
        /**
         * Gates whether onScroll may show the load-more card. It is true only on the paged branch
         * of the constructor.
         */
        private boolean loadMoreAvaliable;
        private View loadMoreView;
        private Date startDate;
        private Date endDate;

        private boolean hide_empty_days;

        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        public StatisticsAdapter() throws SQLException {
            // The condition picks between paged loading, which uses a stored page size and an
            // optional saved start date, and a fixed one-week window with no paging.
            if (Core.get().isProVersion(221) > 0) {
                // The page size is stored as a string preference with a default of "30". It is
                // cleaned by Tools.prepareNumberString before parsing, and Integer.valueOf throws
                // NumberFormatException if the result is not numeric.
                pageSize = Integer.valueOf(Tools.prepareNumberString(Core.get().getPreferences().getString("statistics_page_size", "30")));
                loadMoreAvaliable = true;
                SharedPreferences preferences = Core.get().getPreferences();
                boolean saveStartDate = preferences.getBoolean("statistics_save_start_date", false);
                // The saved start date applies only when the option is on and the stored millis
                // are nonzero. The range then runs from that day to today, both truncated.
                // Otherwise both dates stay null and loadMore pages through the whole history.
                if (saveStartDate) {
                    long startDateLong = preferences.getLong("statistics_start_date", 0);
                    if (startDateLong != 0) {
                        endDate = DateUtils.truncDate(new Date());
                        startDate = DateUtils.truncDate(new Date(startDateLong));
                    }
                }
            } else {
                //Загружаем за последние семь дней
                endDate = DateUtils.truncDate(new Date());
                // The start is seven days before today's truncated date, and the end is today
                // itself.
                Calendar cal = Calendar.getInstance();
                cal.setTime(endDate);
                cal.add(Calendar.DAY_OF_YEAR, -7);
                startDate = cal.getTime();
                loadMoreAvaliable = false;
            }

            // Defaults to true, so empty days are hidden unless the user turns the option off.
            hide_empty_days = Core.get().getPreferences().getBoolean("statistics_do_not_show_empty_days", true);
            items = new ArrayList<>();
            // The first page is loaded synchronously, before the adapter is attached to the
            // RecyclerView.
            loadMore(0);
        }

        /**
         * Resets the list and both counters without notifying; clear and update send the
         * notification themselves.
         */
        private void l_clear() {
            items.clear();
            totalItemCount = 0;
            totalLoadedCount = 0;
        }

        /**
         * Fetches one page at a DAO offset and returns how many rows it added. Example: with
         * pageSize 30 and 5 empty days hidden, totalLoadedCount grows by 30, the list grows by 25,
         * 25 is returned, and the next page starts at offset 30.
         */
        private int loadMore(int offset) throws SQLException {
            List<EatingDay> days;
            // The period query needs both dates; if either is null, the whole history is paged
            // instead.
            if (startDate != null && endDate != null) {
                days = EatingDay.getDAO().getByPeriod(startDate, endDate, profile, pageSize, offset, false);
            } else {
                days = EatingDay.getDAO().getAll(profile, pageSize, offset, false,false);
            }
            // Reloaded on every page so weightBefore in the holders sees the current data.
            alldays = EatingDay.getDAO().getAll(profile, true);
            totalLoadedCount += days.size();

            int itemsLoaded = 0;

            StatisticsItem item;
            for(EatingDay day : days) {
                // A day whose six summaries are all zero is skipped, but it still counts toward
                // the next offset through totalLoadedCount.
                if (hide_empty_days &&
                        (day.getWeight() == 0 && day.getCaloriesSummary() == 0 && day.getWaterSummary() == 0 &&
                                day.getProteinsSummary() == 0 && day.getFatsSummary() == 0 && day.getCarbohydratesSummary() == 0)) {
                    continue;
                }
                // A day with its own macros or weight but a zero calorie summary gets its
                // summaries rebuilt from its EatingItems and saved. Once the calorie sum is
                // nonzero, later loads skip this rebuild.
                if ((day.getCarbohydrates() > 0 || day.getFats() > 0 || day.getProteins() > 0 || day.getWeight() > 0) && day.getCaloriesSummary() == 0) {
                    //Заполняем итоги
                    day.setWeightSummary(0);
                    // All summaries are zeroed first so the add calls below build the totals from
                    // scratch.
                    day.setProteinsSummary(0);
                    day.setFatsSummary(0);
                    day.setCarbohydratesSummary(0);
                    day.setCaloriesSummary(0);
                    day.setBreadUnitsSummary(0);
                    // This local list hides the adapter's items field only inside this block. The
                    // items.add call further down still targets the field.
                    List<EatingItem> items = EatingItem.getDAO().getByDay(day.getDay(), profile);
                    for (EatingItem eatingItem : items) {
                        day.addWeightSummary(eatingItem.getWeight());
                        day.addProteinsSummary(eatingItem.getProteins());
                        day.addFatsSummary(eatingItem.getFats());
                        day.addCarbohydratesSummary(eatingItem.getCarbohydrates());
                        day.addCaloriesSummary(eatingItem.getCalories());
                        day.addBreadUnitsSummary(eatingItem.getBreadUnits());
                    }
                    // Persists the rebuilt totals so the rebuild happens only once per day.
                    EatingDay.getDAO().createOrUpdate(day);
                }
                item = new StatisticsItem(day);
                items.add(item);
                itemsLoaded++;
            }
            // Kept equal to the number of visible rows; onScroll and loadMoreItems both read it.
            totalItemCount = items.size();
            return itemsLoaded;
        }

        /**
         * Public reset that also redraws the list as empty.
         */
        public void clear() {
            l_clear();
            this.notifyDataSetChanged();
        }

        /**
         * Loads the page that follows everything fetched so far, then notifies only the appended
         * range. Example: with 25 rows and a page adding 20, totalItemCount becomes 45 and rows 25
         * to 44 are inserted.
         */
        public void loadMoreItems(RecyclerView recyclerView) {
            try {
                int itemsLoaded = loadMore(totalLoadedCount);
                // totalItemCount already includes the new page, which starts itemsLoaded rows
                // before it.
                this.notifyItemRangeInserted(totalItemCount - itemsLoaded, itemsLoaded);
                recyclerView.scrollToPosition(totalItemCount);
                // The card stays hidden until onScroll reaches the end again.
                if (loadMoreView != null)
                    loadMoreView.setVisibility(View.GONE);
            } catch (SQLException e) {
                e.printStackTrace();
                UITools.showErrorDialog(getContext(), getString(R.string.stat_error), null, e);
            }
        }

        public Date getEndDate() {
            return endDate;
        }

        public View getLoadMoreView() {
            return loadMoreView;
        }

        public int getPageSize() {
            return pageSize;
        }

        /**
         * The setters do not reload; setPeriod calls update after setting both dates.
         */
        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setLoadMoreView(View loadMoreView) {
            this.loadMoreView = loadMoreView;
        }

        /**
         * Reloads from the first page. The notify sits in finally so the cleared list is drawn
         * even when the query fails.
         */
        public void update() {
            l_clear();
            try {
                loadMore(0);
            } catch (SQLException e) {
                e.printStackTrace();
                UITools.showErrorDialog(getContext(), getString(R.string.stat_error), null, e);
            } finally {
                this.notifyDataSetChanged();
            }
        }

        /**
         * Shows the card when the last visible position reaches the last row and paging is
         * allowed. It hides the card once more than one row is below. Example: with 30 rows, last
         * visible 29 gives 30 <= 30, so the card shows; last visible 27 gives 30 - 27 = 3 > 1, so
         * the card hides.
         */
        public void onScroll(LinearLayoutManager manager) {
            lastVisibleItem = manager.findLastVisibleItemPosition();
            if (totalItemCount <= (lastVisibleItem + 1) && loadMoreAvaliable) {
                if (loadMoreView != null)
                    loadMoreView.setVisibility(View.VISIBLE);
            } else if (totalItemCount - lastVisibleItem > 1) {
                if (loadMoreView != null)
                    loadMoreView.setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public StatisticsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statistics, parent, false);
            StatisticsViewHolder holder = new StatisticsViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull StatisticsViewHolder holder, int position) {
            StatisticsItem item = items.get(position);
            holder.bind(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Used after a successful cascade delete from a row's delete button.
         */
        public void removeItem(StatisticsItem item) {
            // Take the index before removal so the notification points at the row's old position.
            // The day is gone from the database too, so the next page's offset counts one less.
            int index = items.indexOf(item);
            items.remove(item);
            totalLoadedCount--;
            totalItemCount = items.size();
            this.notifyItemRemoved(index);
        }

        /**
         * Affects only pages loaded afterwards.
         */
        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    /**
     * Binds one StatisticsItem into a row. The date and number formats are built once per holder,
     * and the delete button acts on whichever item is currently bound.
     */
    public class StatisticsViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private TextView date, weight, calories, proteins, fats, carbohydrates, water;
        private TextView proteinsPerKg, fatsPerKg, carbohydratesPerKg;
        private TextView deficite, burner, zametka, defLabel, weightLabel;
        private ImageButton delBtn;
        private LinearLayout weightLayout;

        private final SimpleDateFormat dateFormat;
        private final DecimalFormat decimalFormat;
        private StatisticsItem statisticsItem;

        public StatisticsViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            date = itemView.findViewById(R.id.statisticsItemDate);
            weight = itemView.findViewById(R.id.statisticsItemWeight);
            calories = itemView.findViewById(R.id.statisticsItemCalories);
            proteins = itemView.findViewById(R.id.statisticsItemProteins);
            fats = itemView.findViewById(R.id.statisticsItemFats);
            carbohydrates = itemView.findViewById(R.id.statisticsItemCarbohydrates);
            proteinsPerKg = itemView.findViewById(R.id.statisticsItemProteinsPerKg);
            fatsPerKg = itemView.findViewById(R.id.statisticsItemFatsPerKg);
            carbohydratesPerKg = itemView.findViewById(R.id.statisticsItemCarbohydratesPerKg);
            deficite = itemView.findViewById(R.id.statisticsItemDeficite);
            burner = itemView.findViewById(R.id.statisticsItemBurner);
            zametka = itemView.findViewById(R.id.statisticsZametka);
            water = itemView.findViewById(R.id.statisticsItemWater);
            defLabel = itemView.findViewById(R.id.defLabel);
            delBtn = itemView.findViewById(R.id.statisticsItemDelBtn);
            weightLayout = itemView.findViewById(R.id.statWeightLayout);

            // Uses the AppLanguage preference, falling back to the device locale's language when
            // the preference is empty.
            String language = Core.get().getPreferences().getString("AppLanguage", "");
            if ( language.equals("") ) {
                language = Locale.getDefault().getLanguage();
            }
            if ( !language.equals("") ) {
                Locale locale = new Locale(language);
                // Any language containing "ru" gets custom month and weekday symbols. The weekday
                // array has an empty entry at index 0 because DateFormatSymbols short weekdays are
                // indexed by the Calendar constants, which start at SUNDAY = 1.
                if ( language.toLowerCase().contains("ru") ) {
                    String[] monthsArr = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"};
                    String[] daysArr = {"","Вс","Пн","Вт","Ср","Чт","Пт","Сб"};
                    DateFormatSymbols dfs = new DateFormatSymbols(locale);
                    dfs.setMonths(monthsArr);
                    dfs.setShortWeekdays(daysArr);
                    // The pattern gives the day number, the full month name and the short weekday.
                    dateFormat = new SimpleDateFormat("d MMMM, E",dfs);
                } else {
                    dateFormat = new SimpleDateFormat("d MMMM, E", locale);
                }
            } else {
                // Reached only when the device language is also empty; the default locale is used.
                dateFormat = new SimpleDateFormat("d MMMM, E");
            }

            // Allows up to two fraction digits with '.' as the separator whatever the locale.
            // Example: 72.456 becomes "72.46" and 70.0 becomes "70".
            decimalFormat = new DecimalFormat();
            decimalFormat.setDecimalSeparatorAlwaysShown(false);
            decimalFormat.setMaximumFractionDigits(2);
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            decimalFormat.setDecimalFormatSymbols(dfs);

            // Set once per holder; it reads statisticsItem at click time, so it always acts on the
            // row currently bound. The null check covers a holder that has not been bound yet.
            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (statisticsItem != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                        builder.setTitle(getString(R.string.delete));
                        builder.setMessage(getString(R.string.stat_delete_day) + " " + dateFormat.format(statisticsItem.getEatingDay().getDay()) + "?");
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The row is removed only after the cascade delete succeeds.
                                    // On SQLException it stays in the list and the error is shown.
                                    EatingDay.getDAO().deleteCascade(statisticsItem.getEatingDay());
                                    adapter.removeItem(statisticsItem);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    UITools.showErrorDialog(getContext(), getString(R.string.bd_error), null, e);
                                }
                            }
                        });
                        // The negative button only dismisses the dialog; nothing is deleted.
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });
        }

        /**
         * Gives a weight for a day that has none. It scans alldays from the last index down for a
         * day before the given day with a nonzero weight. If none is found, it takes the first
         * nonzero weight from index 0. If there is still none, it falls back to the profile
         * weight. A null list returns 0.
         */
        private double weightBefore(List<EatingDay> alldays, Date day) {
            double weight = profile.getWeight();
            if (alldays == null)
                return 0;
            for (int i = alldays.size() - 1; i >= 0; i--) {
                EatingDay item = alldays.get(i);
                if (item.getDay().before(day) && item.getWeight()!= 0) {
                    return item.getWeight();
                }
            }
            for (int i = 0; i< alldays.size(); i++) {
                EatingDay item = alldays.get(i);
                if (item.getWeight()!= 0) {
                    return item.getWeight();
                }
            }
            return weight;
        }

        /**
         * Called on each rebind of a reused holder, so every view's text and visibility is set on
         * both branches.
         */
        public void bind(StatisticsItem item) {
            statisticsItem = item;
            date.setText(dateFormat.format(item.getEatingDay().getDay()));
            // The weight row is hidden for days without a positive weight.
            if (item.getEatingDay().getWeight() > 0) {
                weight.setText(decimalFormat.format(item.getEatingDay().getWeight()));
                weightLayout.setVisibility(View.VISIBLE);
            }
            else {
                weight.setText("");
                weightLayout.setVisibility(View.GONE);
            }

            // Totals are rounded to whole numbers; water is shown as stored.
            calories.setText(String.valueOf(Math.round(item.getEatingDay().getCaloriesSummary())));
            proteins.setText(String.valueOf(Math.round(item.getEatingDay().getProteinsSummary())));
            fats.setText(String.valueOf(Math.round(item.getEatingDay().getFatsSummary())));
            carbohydrates.setText(String.valueOf(Math.round(item.getEatingDay().getCarbohydratesSummary())));
            water.setText(String.valueOf(item.getEatingDay().getWaterSummary()));

            // Per-kg values use the profile weight rather than the day's weight and are rounded to
            // two decimals. Example: 120 protein over 80 kg gives 1.5, shown as "1.5". The guard
            // avoids dividing by zero.
            if (profile.getWeight() > 0) {
                double pers = Math.round(item.getEatingDay().getProteinsSummary() / profile.getWeight() *100)/100.0;
                proteinsPerKg.setText(decimalFormat.format(pers));
                pers = Math.round(item.getEatingDay().getFatsSummary() / profile.getWeight() *100)/100.0;
                fatsPerKg.setText(decimalFormat.format(pers));
                pers = Math.round(item.getEatingDay().getCarbohydratesSummary() / profile.getWeight() *100)/100.0;
                carbohydratesPerKg.setText(decimalFormat.format(pers));
            } else {
                proteinsPerKg.setText("0");
                fatsPerKg.setText("0");
                carbohydratesPerKg.setText("0");
            }
            // Set only when the defcheckbox option is on and the day has burned calories. It
            // equals burned minus eaten calories, with eaten truncated to int. Example: 500 burned
            // and 2000 eaten gives -1500.
            int deficitWithBurned = 0;
            if (Core.get().getPreferences().getBoolean("defcheckbox", false)) {
                if (item.getEatingDay().getBurnedCalories() > 0) {
                    deficitWithBurned = item.getEatingDay().getBurnedCalories() - (int) item.getEatingDay().getCaloriesSummary();
                }
            }
            // Uses the day's own weight when present, otherwise the weightBefore fallback. That
            // weight decides the profile's daily calorie norm.
            double wweight = item.getEatingDay().getWeight();
            if (wweight == 0) {
                wweight = weightBefore(alldays, item.getEatingDay().getDay());
            }
            // The norm minus the calories eaten; a negative value means the day went over the
            // norm.
            int deficite_val = profile.getDailyCaloriesForWeight(wweight) - (int)item.getEatingDay().getCaloriesSummary();

            // An excess is shown in red as a positive number. Example: a norm of 2000 with 2300
            // eaten gives -300, displayed as "300".
            if (deficite_val < 0) {
                defLabel.setTextColor(Color.RED);
                defLabel.setText(R.string.stat_def_big);
                // The two-value text, which includes the burned-calorie figure, is used only when
                // the option is on and that figure is nonzero.
                if (Core.get().getPreferences().getBoolean("defcheckbox", false) && deficitWithBurned != 0)
                    deficite.setText(getString(R.string.stat_deficit_burner, String.valueOf(deficite_val * (-1)), String.valueOf(deficitWithBurned)));
                else
                    deficite.setText(String.valueOf(deficite_val * (-1)));
            } else {
                defLabel.setTextColor(Color.GRAY);
                defLabel.setText(R.string.deficit);
                if (Core.get().getPreferences().getBoolean("defcheckbox", false) && deficitWithBurned != 0)
                    deficite.setText(getString(R.string.stat_deficit_burner, String.valueOf(deficite_val), String.valueOf(deficitWithBurned)));
                else
                    deficite.setText(String.valueOf(deficite_val));
            }

            // Set on every bind because reused holders would otherwise keep the previous row's
            // visibility.
            if (item.getEatingDay().getBurnedCalories() == 0) {
                itemView.findViewById(R.id.statisticsBurnerLayout).setVisibility(View.GONE);
            } else {
                itemView.findViewById(R.id.statisticsBurnerLayout).setVisibility(View.VISIBLE);
            }
            // The note is shown only when it is neither null nor empty.
            if (item.getEatingDay().getComment() != null && !item.getEatingDay().getComment().isEmpty()) {
                zametka.setText(item.getEatingDay().getComment());
                zametka.setVisibility(View.VISIBLE);
            } else {
                zametka.setVisibility(View.GONE);
            }
            burner.setText(String.valueOf(item.getEatingDay().getBurnedCalories()));
            // Stores the item in Core for StatisticsItemActivity to read and opens it with the
            // request code. The listener is replaced on each bind so it captures the current item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Core.get().setCurrentStatisticsItem(item);
                    Intent intent = new Intent(getContext(), StatisticsItemActivity.class);
                    startActivityForResult(intent, REQUEST_VIEW_STATISTICS_ITEM);
                }
            });
        }
    }

    /**
     * Does nothing before the adapter exists. Otherwise it reloads from offset 0; null dates make
     * loadMore fall back to paging the whole history.
     */
    public void setPeriod(Date startDate, Date endDate) {
        if (adapter != null) {
            adapter.setStartDate(startDate);
            adapter.setEndDate(endDate);
            adapter.update();
        }
    }
}
