/*
 * Shows one day's nutrition statistics next to the current profile's targets, with a pie chart of
 * where the day's energy came from. onCreate fetches the profile and the statistics item from
 * Core, builds the shared date and number formats, looks up the views and then hands everything to
 * bindStatisticsItem, which writes the text and the chart data. If Core has no profile, a dialog
 * is shown whose button closes the screen with RESULT_CANCELED, and binding is skipped. The menu
 * can also close the screen with RESULT_OK and NEED_GO_TO_EATING_DAY, after storing the day's date
 * in Core as the selected date.
 */
package ru.mirelor.calories.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.StatisticsItem;
import ru.mirelor.calories.R;

public class StatisticsItemActivity extends NotificationReceiverActivity {

    /**
     * Key of a boolean extra set to true in the result intent when the user asks to open this
     * day's eating day.
     */
    public static final String NEED_GO_TO_EATING_DAY = "NEED_GO_TO_EATING_DAY";

    /**
     * Taken from Core in onCreate and may be null, in which case the title keeps its default and
     * nothing is bound.
     */
    private StatisticsItem statisticsItem;

    private TextView date;
    private TextView weighlabel;
    private TextView weight;
    private TextView weightkg;
    private TextView calories;
    private TextView proteins;
    private TextView fats;
    private TextView carbohydrates;
    private TextView proteinsPerKg;
    private TextView fatsPerKg;
    private TextView carbohydratesPerKg;
    private TextView deficite;
    private TextView burner;
    private TextView water;

    private PieChart pieChart;

    private SimpleDateFormat dateFormat;
    private DecimalFormat decimalFormat;
    /**
     * Current profile from Core, or null when none exists; its targets form the right-hand side of
     * each "eaten / target" line.
     */
    private Profile profile;

    /**
     * Fills every view from the item and the current profile, so the views, both formats and
     * profile must be set first, as onCreate does. A null item or profile leaves the views
     * untouched.
     */
    private void bindStatisticsItem(StatisticsItem statisticsItem) {
        if (statisticsItem != null && profile != null) {
            date.setText(dateFormat.format(statisticsItem.getEatingDay().getDay()));
            // A day weight of zero or less hides the whole weight row, label and unit included,
            // rather than printing 0.
            if (statisticsItem.getEatingDay().getWeight() > 0) {
                weight.setText(decimalFormat.format(statisticsItem.getEatingDay().getWeight()));
            } else {
                weight.setVisibility(View.GONE);
                weightkg.setVisibility(View.GONE);
                weighlabel.setVisibility(View.GONE);
            }
            // Eaten amounts are rounded to whole numbers while targets go through decimalFormat,
            // so 1849.6 eaten against a limit of 2000 shows "1850 / 2000". Water below is printed
            // without rounding.
            calories.setText(String.valueOf(Math.round(statisticsItem.getEatingDay().getCaloriesSummary())) + " / " + decimalFormat.format(profile.getCaloriesLimit()));
            proteins.setText(String.valueOf(Math.round(statisticsItem.getEatingDay().getProteinsSummary())) + " / " + decimalFormat.format(profile.getProteins()));
            fats.setText(String.valueOf(Math.round(statisticsItem.getEatingDay().getFatsSummary())) + " / " + decimalFormat.format(profile.getFats()));
            carbohydrates.setText(String.valueOf(Math.round(statisticsItem.getEatingDay().getCarbohydratesSummary())) + " / " + decimalFormat.format(profile.getCarbohydrates()));
            water.setText(String.valueOf(statisticsItem.getEatingDay().getWaterSummary()) + " / " + decimalFormat.format(profile.getWaterNorm()));
            burner.setText(String.valueOf(statisticsItem.getEatingDay().getBurnedCalories()));
            // Positive means the day stayed under the daily calories; for example 2000 daily and
            // 2300 eaten gives -300, so the proficit label is chosen and "300" is shown, with the
            // sign carried only by the label.
            double deficiteCount = profile.getDailyCalories() - statisticsItem.getEatingDay().getCaloriesSummary();
            TextView statItemDeficit = findViewById(R.id.statItemDeficit);
            if (deficiteCount > 0) {
                statItemDeficit.setText(getString(R.string.deficit_colon));
            } else {
                statItemDeficit.setText(getString(R.string.proficit_colon));
            }
            deficite.setText(decimalFormat.format(Math.abs(Math.round(deficiteCount))));
            // Per-kilogram values use the profile's weight, not the day's, and are only computed
            // when it is positive, which avoids dividing by zero. Rounding keeps two places: 130 g
            // of proteins at 70 kg is 1.857..., times 100 rounds to 186, giving 1.86.
            if (profile.getWeight() > 0) {
                double proteinsPerKgValue = Math.round(statisticsItem.getEatingDay().getProteinsSummary() / profile.getWeight() * 100d) / 100d;
                proteinsPerKg.setText(decimalFormat.format(proteinsPerKgValue));
                double fatsPerKgValue = Math.round(statisticsItem.getEatingDay().getFatsSummary() / profile.getWeight() * 100d) / 100d;
                fatsPerKg.setText(decimalFormat.format(fatsPerKgValue));
                double carbohydratesPerKgValue = Math.round(statisticsItem.getEatingDay().getCarbohydratesSummary() / profile.getWeight() * 100d) / 100d;
                carbohydratesPerKg.setText(decimalFormat.format(carbohydratesPerKgValue));
            } else {
                proteinsPerKg.setText("0");
                fatsPerKg.setText("0");
                carbohydratesPerKg.setText("0");
            }

            // Each slice is grams times the profile's calories per gram, so the chart splits
            // energy rather than mass; 50 g of proteins with a factor of 4 weighs 200. The entry
            // order must match the three colors set below.
            List<PieEntry> values = new ArrayList<>();
            values.add(new PieEntry((float) (statisticsItem.getEatingDay().getProteinsSummary() * profile.getProteinsCalories()), getString(R.string.prots)));
            values.add(new PieEntry((float) (statisticsItem.getEatingDay().getFatsSummary() * profile.getFatsCalories()), getString(R.string.fats)));
            values.add(new PieEntry((float) (statisticsItem.getEatingDay().getCarbohydratesSummary() * profile.getCarbohydratesCalories()), getString(R.string.carbs)));
            PieDataSet dataSet = new PieDataSet(values, null);

            // This overload takes color resource ids and resolves them through the given context.
            dataSet.setColors(new int[]{R.color.colorProteins, R.color.colorFats, R.color.colorCarbohydrates}, this);

            pieChart.setEntryLabelColor(getResources().getColor(android.R.color.black));
            pieChart.setEntryLabelTextSize(16f);

            PieData pieData = new PieData(dataSet);
            pieData.setValueTextSize(18);
            pieData.setValueFormatter(new PercentFormatter());
            pieChart.setData(pieData);
            Legend l = pieChart.getLegend();
            l.setTextSize(18f);
            l.setEnabled(false);
            pieChart.getDescription().setEnabled(false);
            // Percent mode makes each slice value its share of the total, which PercentFormatter
            // then prints with a percent sign.
            pieChart.setUsePercentValues(true);

        }
    }

    /**
     * Returns the current profile from Core, or null after showing a dialog whose OK button closes
     * this screen with RESULT_CANCELED; callers must handle the null.
     */
    private Profile initCurrentProfile() {
        Profile currentProfile = Core.get().getCurrentProfile();
        if (currentProfile == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(StatisticsItemActivity.this, R.style.AlertDialogTheme);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.fill_profile_error));
            builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        return currentProfile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics_item);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        profile = initCurrentProfile();

        // Prints the day, month and full year separated by dots; used for both the title and the
        // date view.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy");

        // Allows up to two fraction digits, a dot as separator whatever the locale, and no
        // grouping, so 1234.5 prints "1234.5" and 2.0 prints "2".
        decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        decimalFormat.setMaximumFractionDigits(2);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);
        decimalFormat.setGroupingUsed(false);

        statisticsItem = Core.get().getCurrentStatisticsItem();

        if (statisticsItem != null) {
            getSupportActionBar().setTitle(getString(R.string.stat_by) + " " + dateFormat.format(statisticsItem.getEatingDay().getDay()));
        }

        // Every view must be looked up before bindStatisticsItem runs below, since it writes to
        // each of them.
        date = findViewById(R.id.statisticsItemDate);
        weight = findViewById(R.id.statisticsItemWeight);
        weightkg = findViewById(R.id.weightKg);
        weighlabel = findViewById(R.id.weightlabel);
        calories = findViewById(R.id.statisticsItemCalories);
        proteins = findViewById(R.id.statisticsItemProteins);
        fats = findViewById(R.id.statisticsItemFats);
        carbohydrates = findViewById(R.id.statisticsItemCarbohydrates);
        proteinsPerKg = findViewById(R.id.statisticsItemProteinsPerKg);
        fatsPerKg = findViewById(R.id.statisticsItemFatsPerKg);
        carbohydratesPerKg = findViewById(R.id.statisticsItemCarbohydratesPerKg);
        deficite = findViewById(R.id.statisticsItemDeficite);
        burner = findViewById(R.id.statisticsItemBurner);
        water = findViewById(R.id.statisticsItemWater);
        pieChart = findViewById(R.id.statisticsItemChart);

        // Chart styling is done once here; data, label styling and legend settings come from
        // bindStatisticsItem.
        pieChart.setHoleRadius(15);
        pieChart.setTransparentCircleRadius(15);
        pieChart.setRotationEnabled(true);

        bindStatisticsItem(statisticsItem);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.statistics_item_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow in the toolbar behaves the same as the back button.
            onBackPressed();
            return true;
        } else if (id == R.id.menu_go_to_eating_day) {
            // The day, when Core held one, is stored in Core before finishing, so it is in place
            // when the caller handles RESULT_OK with NEED_GO_TO_EATING_DAY set.
            Intent data = new Intent();
            data.putExtra(NEED_GO_TO_EATING_DAY, true);
            if (statisticsItem != null)
                Core.get().setCurrentSelectedDate(statisticsItem.getEatingDay().getDay());
            setResult(RESULT_OK, data);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
