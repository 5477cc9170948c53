/*
 * Shows a profile's eating statistics for a date period as five line charts (weight, calories,
 * water, protein/fat/carbohydrate grams and their percentages) with summary texts, and exports the
 * period as a CSV file. onCreate and onCreateView prepare the formats, views and listeners.
 * onResume picks the first period and calls setupChart, which reloads the profile, queries
 * EatingDay rows through the DAO, fills items, the x-axis label maps and the LineDataSet/LineData
 * fields, and then draws the charts. The period buttons and setPeriod move firstDate/lastDate and
 * call setupChart again, while the series switches add or remove the stored data sets on the
 * current LineData objects and return early until setupChart has built them. Export walks the
 * items list left by the latest setupChart, so it covers the period on screen, and several choices
 * are kept under keys in the shared preferences from Core.
 */
package ru.mirelor.calories.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.mirelor.calories.App;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingItemComparator;
import ru.mirelor.calories.ORM.model.EatingItemComparatorDesc;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.drower.fragments.BaseDrawerFragment;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;

public class ChartStatisticsFragment extends BaseDrawerFragment {
    /**
     * Request code that onActivityResult compares against before reading a picked directory from
     * the result intent.
     */
    private static final int SELECT_DIR_REQUEST_CODE = 1;
    /**
     * Chart data holders are rebuilt on every setupChart pass. The switch listeners add data sets
     * to them and remove data sets from them, so they stay null until the first pass with stored
     * days, and the listeners check for that.
     */
    LineData pfcData;
    LineData pfcPercentData;
    LineData caloriesData;
    LineData weightData;
    LineData waterData;
    /**
     * These switches choose which series setupChart puts into the chart data. The calories
     * switches also save their state to preferences, while the three nutrient switches keep theirs
     * only in the view.
     */
    private SwitchCompat carbohydratesSwitch;
    private SwitchCompat fatsSwitch;
    private SwitchCompat proteinsSwitch;
    private SwitchCompat caloriesSredSwitch;
    private SwitchCompat caloriesDayNormSwitch;
    private LineChart caloriesChart;
    private LineChart waterChart;
    private LineChart pfcChart;
    private LineChart pfcPercentChart;
    private LineChart weightChart;
    /**
     * Each LineDataSet is reassigned on every setupChart pass that gets past the day-count check,
     * so listeners always work on the sets of the period currently shown.
     */
    private LineDataSet fatsDataSet;
    private LineDataSet proteinsDataSet;
    private LineDataSet carbohydratesDataSet;
    private LineDataSet proteinsNormDataSet;
    private LineDataSet fatsNormDataSet;
    private LineDataSet carbohydratesNormDataSet;
    private LineDataSet proteinsPercentDataSet;
    private LineDataSet fatsPercentDataSet;
    private LineDataSet carbohydratesPercentDataSet;
    private LineDataSet caloriesDataSet;
    private LineDataSet caloriesNormDataSet;
    private LineDataSet waterDataSet;
    private LineDataSet waterNormDataSet;
    private LineDataSet weightDataSet;

    private LineDataSet proteinsPercentNormDataSet;
    private LineDataSet fatsPercentNormDataSet;
    private LineDataSet carbohydratesPercentNormDataSet;
    private LineDataSet redLinePercentNormDataSet;
    private LineDataSet caloriesSredDataSet;
    private LineDataSet sredWeightDataSet;
    private LineDataSet caloriesDayNormDataSet;
    private Profile profile;
    private TextView periodLabel;
    /**
     * Maps an x position (index + 1 in items) to the label the calories, water and nutrient charts
     * show under that point. XAxisFormatter reads it, and setupChart creates a new map on each
     * pass.
     */
    private Map<Integer, String> xAxisLabels;

    /**
     * Same mapping for the weight chart, keyed by index + 1 in the list of all days of the period,
     * which can hold more days than items.
     */
    private Map<Integer, String> xAxisLabelsWeight;
    /**
     * Average calories per counted day, taken from the latest pass whose day count was above zero.
     * It feeds the average line and the average switch text.
     */
    private double sred = 0;
    /**
     * Bounds of the period on screen. setupChart stores them, and the previous/next buttons shift
     * both by the period length.
     */
    private Date firstDate, lastDate;
    /**
     * Read from the "defcheckbox" preference when the view is created. When true, the deficit uses
     * each day's burned calories instead of the profile's calorie need for that day's weight.
     */
    private boolean def_burner;
    private View root;
    private TextView statBalancePFCText;
    /**
     * Scale factor from App applied to every chart text size in this class.
     */
    private float fontSizeCoef;
    private TextView fatBurnText;
    private TextView deficiteText;
    private TextView weightIzmPeriodText;
    private TextView weightIzmText;
    private TextView calZaPeriodText;
    /**
     * dayFormat is rebuilt for the app language on each setupChart pass and replaced by
     * dayFormatMonth for periods longer than 30 counted days.
     */
    SimpleDateFormat dayFormat;
    SimpleDateFormat dayFormatMonth;
    /**
     * Days of the current period for the profile as returned by the DAO, with empty days left out
     * when the preference asks for that. Export iterates this list.
     */
    List<EatingDay> items;
    /**
     * Formats numbers with '.' as the decimal separator and at most one fraction digit. exportStat
     * replaces it with a copy that also has grouping turned off, and that copy stays in use for
     * chart texts after an export.
     */
    private DecimalFormat decimalFormat;
    /**
     * Pattern "dd.MM.yyyy", created in onCreate and used for period labels, the export date column
     * and the same-day test in isToday.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Set from the path of the directory returned to onActivityResult and saved under
     * "export_dir".
     */
    private String export_dir;
    /**
     * Result handed back to the hosting activity after an export, carrying the file URI with read
     * permission.
     */
    private Intent resultIntent;

    /**
     * Takes no arguments. All state is loaded later, in onCreate, onCreateView and onResume.
     */
    public static ChartStatisticsFragment newInstance() {
        return new ChartStatisticsFragment();
    }

    /**
     * Builds all CSV rows in memory, writes them to file.csv in the app's internal "csv1" folder,
     * then offers the file through a share chooser and as the activity result. Without day details
     * the header appears once, before the first day. With need_export_days a header precedes every
     * day, followed by that day's meals, a meal header and a blank row. It reads items, so
     * setupChart must have run.
     */
    private void exportStat(boolean need_export_days) {
        try {
            // getFilesDir is the app's private storage, so sharing has to go through the
            // FileProvider URI built further down.
            File media_dir = new File(getContext().getFilesDir(), "/csv1/");

            // mkdir creates only the last folder, which is enough because the files directory
            // itself exists.
            if (!media_dir.exists()) media_dir.mkdir();

            // The checkbox is read at export time, so its current state wins even though it is
            // also saved under "stat_codepage".
            String codepage = ((CheckBox) root.findViewById(R.id.statCodepageCheckBox)).isChecked() ? "windows-1251" : "UTF-16";

            File file = new File(media_dir, "file.csv");
            // FileOutputStream truncates an existing file.csv, so each export replaces the
            // previous one.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), codepage));
            List<String[]> data = new ArrayList<>();
            boolean collected = false;
            try {
                boolean need_header = true;
                // Export numbers use '.', no grouping and at most one fraction digit, e.g. 1234.56
                // becomes "1234.6" and 70.0 becomes "70", so a spreadsheet reads them as plain
                // numbers.
                decimalFormat = new DecimalFormat();
                decimalFormat.setDecimalSeparatorAlwaysShown(false);
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator('.');

                decimalFormat.setDecimalFormatSymbols(symbols);
                decimalFormat.setGroupingUsed(false);
                decimalFormat.setMaximumFractionDigits(1);
                String[] lines;
                // Walks items from the last index to the first, so the rows come out in the
                // reverse of the DAO's list order.
                for (int i = items.size() - 1; i >= 0; i--) {
                    // need_header is true only for the first day. With need_export_days every day
                    // gets its own header, because meal rows come between the day rows.
                    if (need_export_days || need_header) {
                        // The header names are joined with ';' and split again into the twelve
                        // cells that match the day row below.
                        lines = (getString(R.string.date_colon) + ";" + getString(R.string.weight) + ";" + getString(R.string.sum_ves) + ";" + getString(R.string.prots) + ";" + getString(R.string.fats) + ";" + getString(R.string.carbs) + ";" + getString(R.string.kaolorii) + ";" + getString(R.string.xe) + ";" + getString(R.string.gn) + ";" + getString(R.string.water) + ";" + getString(R.string.drower_burner_item) + ";" + getString(R.string.comment)).split(";");
                        data.add(lines);
                        need_header = false;
                    }

                    StringBuilder value = new StringBuilder();
                    // Each day row holds, in order: date, weight, total grams, proteins, fats,
                    // carbohydrates, calories, xe, gn, water, burned calories and comment.
                    EatingDay item = items.get(i);
                    value.append(dateFormat.format(item.getDay()));
                    // Day fields are joined with ";;" and split on it into the header's twelve
                    // cells, so a comment keeps any ";;" of its own and a day without a comment
                    // still gets its empty cell. An empty weight gives an empty cell.
                    value.append(";;");


                    if (item.getWeight() != 0.0)
                        value.append(decimalFormat.format(item.getWeight()));
                    value.append(";;");
                    value.append(decimalFormat.format(item.getWeightSummary()));
                    value.append(";;");
                    value.append(decimalFormat.format(item.getProteinsSummary()));
                    value.append(";;");
                    value.append(decimalFormat.format(item.getFatsSummary()));
                    value.append(";;");
                    value.append(decimalFormat.format(item.getCarbohydratesSummary()));
                    value.append(";;");
                    value.append(decimalFormat.format(item.getCaloriesSummary()));
                    value.append(";;");
                    value.append(decimalFormat.format(item.getBreadUnitsSummary()));
                    value.append(";;");
                    // The gn, water and burned values are appended with their default string form,
                    // not through decimalFormat, so their digits are not limited to one fraction
                    // place.
                    value.append(item.getGNSummary());
                    value.append(";;");
                    value.append(item.getWaterSummary());
                    value.append(";;");
                    value.append(item.getBurnedCalories());
                    value.append(";;");
                    if (item.getComment() != null) value.append(item.getComment());


                    // A limit of 12 keeps any ";;" inside the comment within the twelfth cell.
                    data.add(value.toString().split(";;", 12));

                    if (need_export_days) {
                        // Meals are read again from the database for each exported day, with the
                        // same profile the charts use.
                        List<EatingItem> eatingItems = EatingItem.getDAO().getByDay(item.getDay(), profile);
                        // The meal order follows the "sort_meals_desc" preference through
                        // getEatingItemComparator.
                        if (eatingItems.size() > 1)
                            Collections.sort(eatingItems, getEatingItemComparator());
                        if (eatingItems.size() > 0) {
                            // The string ends with ';', and String.split drops trailing empty
                            // strings, so the meal header still has exactly eleven cells, matching
                            // the eleven values in each meal row.
                            lines = (getString(R.string.time) + ";" +
                                    getString(R.string.nazvanie) + ";" +
                                    getString(R.string.gramm) + ";" +
                                    getString(R.string.prots) + ";" +
                                    getString(R.string.fats) + ";" +
                                    getString(R.string.carbs) + ";" +
                                    getString(R.string.kaolorii) + ";" +
                                    getString(R.string.gi) + ";" +
                                    getString(R.string.xe) + ";" +
                                    getString(R.string.gn) + ";" +
                                    getString(R.string.comment) + ";").split(";");
                            data.add(lines);
                            for (EatingItem el : eatingItems) {
                                // Meal grams go through String.valueOf while the nutrient values
                                // use decimalFormat. The glycemic value comes from the linked
                                // product, and a null comment becomes an empty cell.
                                lines = new String[]{el.getTime(), el.getProductName(), String.valueOf(el.getWeight()), decimalFormat.format(el.getProteins()), decimalFormat.format(el.getFats()), decimalFormat.format(el.getCarbohydrates()), decimalFormat.format(el.getCalories()), decimalFormat.format(el.getProduct().getGi()), decimalFormat.format(el.getBreadUnits()), decimalFormat.format(el.getGN()), el.getComment() != null ? el.getComment() : ""};
                                data.add(lines);
                            }
                            // An empty row writes a blank line that separates one day's meals from
                            // the next day's header.
                            lines = new String[0];
                            data.add(lines);
                        }

                    }

                }
                // Set only after the loop finishes, so a failure partway leaves it false and stops
                // the sharing below.
                collected = true;
            } catch (Exception e) {
                // Errors while collecting rows are shown. The finally block still writes the rows
                // collected so far, but a file holding only part of the period is not shared.
                e.printStackTrace();
                UITools.showErrorDialog(getContext(), getString(R.string.get_data_error), null, e);
            } finally {
                // Runs even after a collection error, so the rows gathered so far are still
                // written and the writer is closed.
                for (String[] str : data) {
                    StringBuffer line = new StringBuffer();
                    // Each row is a String array of any length. Header, day and meal rows differ
                    // in cell count, and the blank separator row has none.
                    for (String st : str) {
                        // Every cell is wrapped in double quotes, its own quotes doubled, and
                        // cells are separated by commas. The ';' characters joined above are only
                        // for splitting and never reach the file.
                        line.append("\"").append(st.replace("\"", "\"\"")).append("\"").append(",");
                    }

                    // Drops the trailing comma. An empty row has length 0, so nothing is deleted
                    // and the line is written empty.
                    if (line.length() > 1) line.deleteCharAt(line.length() - 1);

                    // Rows end with "\n" in the chosen encoding.
                    writer.append(line).append("\n");
                }
                writer.flush();
                writer.close();

                // Sharing needs both a complete collection and the file on disk.
                if (collected && file.exists()) {
                    Uri fileLocation = null;
                    try {
                        // getUriForFile builds a content URI for the given authority. If it
                        // throws, the message is logged and fileLocation stays null.
                        fileLocation = FileProvider.getUriForFile(getActivity(), "ru.mirelor.calories.fileprovider", file);
                    } catch (Exception e) {
                        Log.e("ERROR", e.getMessage());
                    }

                    // The custom action, the read-grant flag and RESULT_OK let an activity that
                    // asked for a file receive this one.
                    resultIntent = new Intent("ru.mirelor.calories.sharefile.ACTION_RETURN_FILE");
                    resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    resultIntent.setDataAndType(fileLocation, getActivity().getContentResolver().getType(fileLocation));
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);

                    // A separate ACTION_SEND chooser offers the same URI to any app that accepts
                    // the given MIME type.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/comma_separated_values/csv");
                    intent.putExtra(Intent.EXTRA_STREAM, fileLocation);
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                }
            }
        } catch (Exception e) {
            // Reached when the folder, the file or the writer cannot be created, or when the
            // finally block itself throws. The message is shown as a long toast.
            e.printStackTrace();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    private void exportStat_old(boolean need_export_days) {
        File file;
        BufferedWriter writer;
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            file = new File(root + "/hiki_statistic.csv");
            // Here "root" is the local Downloads directory, so the inflated view has to be reached
            // through this.root.
            String codepage = ((CheckBox) this.root.findViewById(R.id.statCodepageCheckBox)).isChecked() ? "windows-1251" : "UTF-16";
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), codepage));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        // Row collection below matches exportStat: reverse order of items, a header for the first
        // day or for every day, and meal rows with a blank separator.
        List<String[]> data = new ArrayList<>();
        boolean collected = false;
        try {
            boolean need_header = true;
            // Number format for the file: '.', no grouping, at most one fraction digit. It also
            // replaces the field used by the charts.
            decimalFormat = new DecimalFormat();
            decimalFormat.setDecimalSeparatorAlwaysShown(false);
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            decimalFormat.setDecimalFormatSymbols(symbols);
            decimalFormat.setGroupingUsed(false);
            decimalFormat.setMaximumFractionDigits(1);
            String[] lines;
            for (int i = items.size() - 1; i >= 0; i--) {
                if (need_export_days || need_header) {
                    lines = (getString(R.string.date_colon) + ";" + getString(R.string.weight) + ";" + getString(R.string.sum_ves) + ";" + getString(R.string.prots) + ";" + getString(R.string.fats) + ";" + getString(R.string.carbs) + ";" + getString(R.string.kaolorii) + ";" + getString(R.string.xe) + ";" + getString(R.string.gn) + ";" + getString(R.string.water) + ";" + getString(R.string.drower_burner_item) + ";" + getString(R.string.comment)).split(";");
                    data.add(lines);
                    need_header = false;
                }

                StringBuilder value = new StringBuilder();
                EatingDay item = items.get(i);
                value.append(dateFormat.format(item.getDay()));
                value.append(";;");


                if (item.getWeight() != 0.0)
                    value.append(decimalFormat.format(item.getWeight()));
                value.append(";;");
                value.append(decimalFormat.format(item.getWeightSummary()));
                value.append(";;");
                value.append(decimalFormat.format(item.getProteinsSummary()));
                value.append(";;");
                value.append(decimalFormat.format(item.getFatsSummary()));
                value.append(";;");
                value.append(decimalFormat.format(item.getCarbohydratesSummary()));
                value.append(";;");
                value.append(decimalFormat.format(item.getCaloriesSummary()));
                value.append(";;");
                value.append(decimalFormat.format(item.getBreadUnitsSummary()));
                value.append(";;");
                value.append(item.getGNSummary());
                value.append(";;");
                value.append(item.getWaterSummary());
                value.append(";;");
                value.append(item.getBurnedCalories());
                value.append(";;");
                if (item.getComment() != null) value.append(item.getComment());


                // Splits the day string at ";;" into at most twelve cells, so the comment stays
                // whole in the last one.
                data.add(value.toString().split(";;", 12));

                if (need_export_days) {
                    List<EatingItem> eatingItems = EatingItem.getDAO().getByDay(item.getDay(), profile);
                    if (eatingItems.size() > 1)
                        Collections.sort(eatingItems, getEatingItemComparator());
                    if (eatingItems.size() > 0) {
                        lines = (getString(R.string.time) + ";" +
                                getString(R.string.nazvanie) + ";" +
                                getString(R.string.gramm) + ";" +
                                getString(R.string.prots) + ";" +
                                getString(R.string.fats) + ";" +
                                getString(R.string.carbs) + ";" +
                                getString(R.string.kaolorii) + ";" +
                                getString(R.string.gi) + ";" +
                                getString(R.string.xe) + ";" +
                                getString(R.string.gn) + ";" +
                                getString(R.string.comment) + ";").split(";");
                        data.add(lines);
                        for (EatingItem el : eatingItems) {
                            lines = new String[]{el.getTime(), el.getProductName(), String.valueOf(el.getWeight()), decimalFormat.format(el.getProteins()), decimalFormat.format(el.getFats()), decimalFormat.format(el.getCarbohydrates()), decimalFormat.format(el.getCalories()), decimalFormat.format(el.getProduct().getGi()), decimalFormat.format(el.getBreadUnits()), decimalFormat.format(el.getGN()), el.getComment() != null ? el.getComment() : ""};
                            data.add(lines);
                        }
                        lines = new String[0];
                        data.add(lines);
                    }

                }

            }
            // The path toast is shown once all rows are collected, before any byte is written to
            // the file.
            Toast.makeText(getContext(), "Export to: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            // Sharing below needs this flag to be true.
            collected = true;

        } catch (Exception e) {
            // A file holding only part of the period is not shared.
            e.printStackTrace();
            UITools.showErrorDialog(getContext(), getString(R.string.get_data_error), null, e);
        } finally {
            try {
                // Writes every collected row even after a collection error, quoting each cell and
                // doubling its quotes.
                for (String[] str : data) {
                    StringBuffer line = new StringBuffer();
                    for (String st : str) {
                        line.append("\"").append(st.replace("\"", "\"\"")).append("\"").append(",");
                    }

                    // Removes the trailing comma. Empty separator rows are left as blank lines.
                    if (line.length() > 1) line.deleteCharAt(line.length() - 1);

                    writer.append(line).append("\n");
                }
                writer.flush();
                writer.close();
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The intent is created first but started only when collection finished and the
                // file exists.
                if (collected && file.exists()) {
                    intent.setType("text/comma_separated_values/csv");
                    // The stream is a raw file path URI, readable by the receiving app only with
                    // access to the public Downloads folder.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_activity_statistics_item));
                    // The share text adds the period label currently on screen to the statistics
                    // title.
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.title_activity_statistics_item) + " " + periodLabel.getText());
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Returns the weight of the latest day in the list order that lies strictly before beforeDate
     * and has a non-zero weight. For example, with days d1:0, d2:80, d3:0, d4:79 in that order and
     * beforeDate d3, the backward loop skips d4 and d3, then returns 80 from d2. If nothing
     * earlier has a weight, the second loop returns the first non-zero weight of the list whatever
     * its date, and 0.0 means no day has a weight at all.
     */
    private double weightBefore(List<EatingDay> data, Date beforeDate) {
        /* Если вес за день не пустой, и находится до даты, то берем его */
        /* запустили цикл с конца, чтобы найти позднее возможное значение */
        for (int i = data.size() - 1; i >= 0; i--) {
            EatingDay el = data.get(i);

            // Days without a recorded weight hold 0.0, so zero is treated as "not entered" here
            // and in the methods below.
            if (el.getDay().before(beforeDate) && el.getWeight() != 0.0) return el.getWeight();
        }
        /* Если такого не удалось найти, то ищем ту же дату или первую после */
        for (int i = 0; i < data.size(); i++) {
            EatingDay el = data.get(i);

            if (el.getWeight() != 0.0) return el.getWeight();
        }
        return 0.0;
    }

    /* вес в первом дне */
    private double firstWeight(List<EatingDay> data) {
        // Starts from the profile's weight and replaces it with the first non-zero day weight in
        // list order. With no weighed days, the profile weight itself is returned.
        double ret = profile.getWeight();


        for (int i = 0; i < data.size(); i++) {
            EatingDay el = data.get(i);
            if (el.getWeight() != 0.0) {
                ret = el.getWeight();
                break;
            }
        }
        return ret;
    }


    /**
     * Reads the "sort_meals_desc" preference on every call, so a changed setting applies to the
     * next export without reloading the screen.
     */
    private Comparator<EatingItem> getEatingItemComparator() {
        boolean desc = Core.get().getPreferences().getBoolean("sort_meals_desc", false);
        if (desc) return new EatingItemComparatorDesc();
        return new EatingItemComparator();

    }

    @Override
    public View getRootView() {
        // Returns null until onCreateView has inflated the layout.
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent inuptIntent) {

        super.onActivityResult(requestCode, resultCode, inuptIntent);

        // Only a successful result for SELECT_DIR_REQUEST_CODE is handled. The path part of the
        // returned URI is kept in the field and saved under "export_dir".
        if (requestCode == SELECT_DIR_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            export_dir = inuptIntent.getData().getPath();
            Core.get().getPreferences().edit().putString("export_dir", export_dir).apply();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView and onResume, because the period label, export and
        // isToday all format with it.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy");

        // Read once per fragment creation, so a changed size factor applies only to a new
        // instance.
        fontSizeCoef = App.get().getSizeCoef();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, and root is also used by
        // later methods to find views.
        root = inflater.inflate(R.layout.fragment_chart_statistics, container, false);

        SharedPreferences sharedPref = Core.get().getPreferences();
        // Read whenever the view is created, so changes to "defcheckbox" take effect on the next
        // view creation.
        def_burner = sharedPref.getBoolean("defcheckbox", false);


        // Chart number format: '.' and at most one fraction digit. Unlike the export format,
        // grouping stays on.
        decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        decimalFormat.setMaximumFractionDigits(1);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);

        weightChart = root.findViewById(R.id.statisticsWeightChart);
        caloriesChart = root.findViewById(R.id.statisticsCaloriesChart);
        waterChart = root.findViewById(R.id.statisticsWaterChart);
        pfcChart = root.findViewById(R.id.statisticsPFCChart);
        pfcPercentChart = root.findViewById(R.id.statisticsPFCPercentChart);

        proteinsSwitch = root.findViewById(R.id.statisticsChartProteinsSwitch);
        fatsSwitch = root.findViewById(R.id.statisticsChartFatsSwitch);
        carbohydratesSwitch = root.findViewById(R.id.statisticsChartCarbohydratesSwitch);
        caloriesSredSwitch = root.findViewById(R.id.statisticsChartCalorieSredSwitch);
        caloriesDayNormSwitch = root.findViewById(R.id.statisticsChartCalorieDayNormSwitch);
        SwitchCompat drawValuesSwitch = root.findViewById(R.id.statisticsChartDrawValues);
        CheckBox statCodepageCheckBox = root.findViewById(R.id.statCodepageCheckBox);
        // The saved state is applied before the listener is attached, so restoring it does not
        // write the preference back.
        statCodepageCheckBox.setChecked(Core.get().getPreferences().getBoolean("stat_codepage", false));
        statCodepageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Core.get().getPreferences().edit().putBoolean("stat_codepage", b).apply();
            }
        });

        CheckBox statNeedTodayCheckBox = root.findViewById(R.id.statNeedTodayCheckBox);
        // Defaults to true, which counts today in totals and charts. The listener is attached
        // after restoring, so only a user change reloads the charts for the current
        // firstDate/lastDate.
        statNeedTodayCheckBox.setChecked(Core.get().getPreferences().getBoolean("stat_need_today", true));
        statNeedTodayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Core.get().getPreferences().edit().putBoolean("stat_need_today", b).apply();
                setupChart(firstDate, lastDate);
            }
        });

        Button statNextDateBtn = root.findViewById(R.id.statNextDateBtn);
        statNextDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The period length in days is the difference plus one, e.g. 01.03–30.03 gives 29
                // + 1 = 30, so both ends move 30 days forward to 31.03–29.04. Zero happens only
                // when the difference is -1, and it is turned into 1 so the period still moves.
                int daysCount = daysBetween(firstDate, lastDate) + 1;
                if (daysCount == 0) daysCount = 1;
                Calendar cal = Calendar.getInstance();
                cal.setTime(firstDate);

                cal.add(Calendar.DATE, daysCount);

                firstDate = cal.getTime();



                // The same Calendar is reused for lastDate after firstDate has been read out of
                // it.
                cal.setTime(lastDate);
                cal.add(Calendar.DATE, daysCount);
                lastDate = cal.getTime();
                // setPeriod updates the label and calls setupChart, which stores the new bounds in
                // the fields.
                setPeriod(firstDate, lastDate);
            }
        });

        Button statPrevDateBtn = root.findViewById(R.id.statPrevDateBtn);
        statPrevDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same length rule as the next button, so the window moves back by its own length,
                // e.g. 30 days for 01.03–30.03.
                int daysCount = daysBetween(firstDate, lastDate) + 1;
                if (daysCount == 0) daysCount = 1;
                Calendar cal = Calendar.getInstance();
                cal.setTime(firstDate);

                // Shifting both ends by the same count keeps the period length when moving back.
                cal.add(Calendar.DATE, daysCount * -1);

                firstDate = cal.getTime();

                cal.setTime(lastDate);
                cal.add(Calendar.DATE, daysCount * -1);
                lastDate = cal.getTime();
                setPeriod(firstDate, lastDate);
            }
        });

        // Saves the choice first, then returns early while setupChart has not yet made the data
        // sets.
        drawValuesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Core.get().getPreferences().edit().putBoolean("drawValues", b).apply();
                if (fatsDataSet == null || proteinsDataSet == null || carbohydratesDataSet == null || weightDataSet == null || caloriesDataSet == null)
                    return;
                // The percent and water sets used below are made in the same setupChart pass as
                // the five checked sets, so they exist once the check passes.
                fatsDataSet.setDrawValues(b);
                proteinsDataSet.setDrawValues(b);
                carbohydratesDataSet.setDrawValues(b);
                weightDataSet.setDrawValues(b);
                caloriesDataSet.setDrawValues(b);
                fatsPercentDataSet.setDrawValues(b);
                proteinsPercentDataSet.setDrawValues(b);
                carbohydratesPercentDataSet.setDrawValues(b);
                waterDataSet.setDrawValues(b);
                caloriesChart.invalidate();
                waterChart.invalidate();
                weightChart.invalidate();
                pfcChart.invalidate();
                pfcPercentChart.invalidate();
            }
        });
        // Set after the listener is attached, so restoring the saved value can trigger the
        // listener. Before the first setupChart it returns early after saving.
        drawValuesSwitch.setChecked(Core.get().getPreferences().getBoolean("drawValues", true));

        // Summary text views filled by setupChart: weight change overall and over the period,
        // calories for the period, deficit, and the derived fat figure.
        weightIzmText = root.findViewById(R.id.statWeightIzm);
        calZaPeriodText = root.findViewById(R.id.statCalZaPeriod);
        weightIzmPeriodText = root.findViewById(R.id.statWeightIzmPeriod);
        deficiteText = root.findViewById(R.id.statDeficitePeriod);
        fatBurnText = root.findViewById(R.id.statFatBurn);

        statBalancePFCText = root.findViewById(R.id.statBalancePFC);


        // When checked and the average set is absent it is added; in every other case it is
        // removed. The chart is redrawn and the choice saved only after the null checks pass.
        caloriesSredSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (caloriesData == null || caloriesDataSet == null || caloriesSredDataSet == null || caloriesChart == null)
                    return;
                if (b && !caloriesData.contains(caloriesSredDataSet))
                    caloriesData.addDataSet(caloriesSredDataSet);
                else caloriesData.removeDataSet(caloriesSredDataSet);
                caloriesChart.invalidate();
                Core.get().getPreferences().edit().putBoolean("stat_caloriesSred", b).apply();
            }
        });
        // Restored after the listener is attached. Before any chart data exists the listener
        // returns without saving, and setupChart later reads isChecked to decide whether to add
        // the average line.
        caloriesSredSwitch.setChecked(Core.get().getPreferences().getBoolean("stat_caloriesSred", true));

        // Same add-or-remove rule as the average switch, for the profile's daily calorie line,
        // saved under "stat_caloriesDayNorm".
        caloriesDayNormSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (caloriesData == null || caloriesDataSet == null || caloriesDayNormDataSet == null || caloriesChart == null)
                    return;
                if (b && !caloriesData.contains(caloriesDayNormDataSet))
                    caloriesData.addDataSet(caloriesDayNormDataSet);
                else caloriesData.removeDataSet(caloriesDayNormDataSet);
                caloriesChart.invalidate();
                Core.get().getPreferences().edit().putBoolean("stat_caloriesDayNorm", b).apply();
            }
        });
        caloriesDayNormSwitch.setChecked(Core.get().getPreferences().getBoolean("stat_caloriesDayNorm", true));

        // Protein grams and their norm line move together on the grams chart, and the protein
        // percent and its average line move together on the percent chart.
        proteinsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (pfcData == null || proteinsDataSet == null || proteinsNormDataSet == null || pfcChart == null)
                    return;
                if (b && !pfcData.contains(proteinsDataSet)) {
                    pfcData.addDataSet(proteinsDataSet);
                    pfcData.addDataSet(proteinsNormDataSet);
                } else {
                    pfcData.removeDataSet(proteinsDataSet);
                    pfcData.removeDataSet(proteinsNormDataSet);
                }

                // The percent chart is checked on its own: the set is added only if absent and
                // removed otherwise. pfcPercentData is created alongside pfcData, so it is not
                // null here.
                if (b && !pfcPercentData.contains(proteinsPercentDataSet)) {
                    pfcPercentData.addDataSet(proteinsPercentDataSet);
                    pfcPercentData.addDataSet(proteinsPercentNormDataSet);
                } else {
                    pfcPercentData.removeDataSet(proteinsPercentDataSet);
                    pfcPercentData.removeDataSet(proteinsPercentNormDataSet);
                }

                pfcChart.invalidate();
                pfcPercentChart.invalidate();
            }
        });

        // Whether fats are present in the grams chart decides the change for both charts at once,
        // unlike the proteins switch.
        fatsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (pfcData == null || fatsDataSet == null || fatsNormDataSet == null || pfcChart == null)
                    return;
                if (b && !pfcData.contains(fatsDataSet)) {
                    pfcData.addDataSet(fatsDataSet);
                    pfcData.addDataSet(fatsNormDataSet);
                    pfcPercentData.addDataSet(fatsPercentDataSet);
                    pfcPercentData.addDataSet(fatsPercentNormDataSet);
                } else {
                    pfcData.removeDataSet(fatsDataSet);
                    pfcData.removeDataSet(fatsNormDataSet);
                    pfcPercentData.removeDataSet(fatsPercentDataSet);
                    pfcPercentData.removeDataSet(fatsPercentNormDataSet);

                }
                pfcChart.invalidate();
                pfcPercentChart.invalidate();
            }
        });

        // Same pattern as fats: membership in pfcData decides both charts, and nothing is saved.
        carbohydratesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (pfcData == null || carbohydratesDataSet == null || carbohydratesNormDataSet == null || pfcChart == null)
                    return;
                if (b && !pfcData.contains(carbohydratesDataSet)) {
                    pfcData.addDataSet(carbohydratesDataSet);
                    pfcData.addDataSet(carbohydratesNormDataSet);
                    pfcPercentData.addDataSet(carbohydratesPercentDataSet);
                    pfcPercentData.addDataSet(carbohydratesPercentNormDataSet);
                } else {
                    pfcData.removeDataSet(carbohydratesDataSet);
                    pfcData.removeDataSet(carbohydratesNormDataSet);
                    pfcPercentData.removeDataSet(carbohydratesPercentDataSet);
                    pfcPercentData.removeDataSet(carbohydratesPercentNormDataSet);
                }
                pfcChart.invalidate();
                pfcPercentChart.invalidate();
            }
        });

        periodLabel = root.findViewById(R.id.statisticsPeriodLabel);


        // Saved under "stat_export_days". The export dialog reads the checkbox itself when the
        // user confirms.
        CheckBox statDaysExport = root.findViewById(R.id.statDaysExport);
        statDaysExport.setChecked(Core.get().getPreferences().getBoolean("stat_export_days", false));
        statDaysExport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Core.get().getPreferences().edit().putBoolean("stat_export_days", b).apply();
            }
        });

        Button statisticsExport = root.findViewById(R.id.statisticsExport);
        statisticsExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks for confirmation first. Export runs only from the positive button, with the
                // day-detail choice read at that moment.
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
                builder.setTitle(getString(R.string.statExportTitleText));
                builder.setMessage(getString(R.string.statExportText));
                builder.setCancelable(true);

                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CheckBox cb = root.findViewById(R.id.statDaysExport);
                        exportStat(cb.isChecked());
                    }
                });

                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only closes the dialog and writes no file.
                        dialog.cancel();
                    }
                });

                builder.create().show();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Charts are loaded only on the first resume of this instance, while profile is still
        // null. Later resumes keep the period and charts already shown.
        if (profile == null) {

            profile = initCurrentProfile();
            // Without a profile the user has been asked to fill one in: no charts until then.
            if (profile == null) return;
            // Start date rule: when isProVersion(1) is above zero, either the saved start date
            // (when "statistics_save_start_date" is on and a non-zero value exists) or
            // "statistics_page_size" days back, default 30. Otherwise the window is fixed at 7
            // days back from now.
            Calendar cal = Calendar.getInstance();
            SharedPreferences sharedPref = Core.get().getPreferences();
            if (Core.get().isProVersion(1) > 0) {
                if (sharedPref.getBoolean("statistics_save_start_date", false)) {
                    long msec = sharedPref.getLong("statistics_start_date", 0);
                    // A stored 0 means no date was saved, and the calendar stays at now, so the
                    // period starts today.
                    if (msec != 0) cal.setTimeInMillis(msec);
                } else {
                    String days = sharedPref.getString("statistics_page_size", "30");
                    // Example: a page size of "30" moves the start 30 days back from the current
                    // moment.
                    int daysCnt = Integer.valueOf(Tools.prepareNumberString(days));
                    cal.add(Calendar.DAY_OF_YEAR, daysCnt * (-1));
                }

            } else {
                cal.add(Calendar.DAY_OF_YEAR, -7);
            }

            // These locals shadow the fields of the same names. setupChart stores them into the
            // fields.
            Date firstDate = cal.getTime();
            Date lastDate = new Date();
            // This label joins the two dates with " - ", while setPeriod uses its own wording.
            String periodText = dateFormat.format(firstDate) + " - " + dateFormat.format(lastDate);
            periodLabel.setText(periodText);

            setupChart(firstDate, lastDate);
        }

    }

    public void setPeriod(Date first, Date last) {
        // Updates the label first, then rebuilds all charts for the new bounds through setupChart.
        String periodText = "c " + dateFormat.format(first) + " по " + dateFormat.format(last);

        periodLabel.setText(periodText);
        setupChart(first, last);
    }

    /**
     * Calculates and sets data to the charts
     */
    @SuppressLint("DefaultLocale")
    public void setupChart(Date first, Date last) {
        // The profile is reloaded on every call, so edits to weight, target or norms show on the
        // next period change. The target difference is absolute, e.g. weight 80 and target 75 give
        // 5, and a target of 0 shows "0".
        profile = initCurrentProfile();
        double targetDiff = Math.abs(profile.getWeight() - profile.getTarget());
        TextView statWeightTarget = root.findViewById(R.id.statWeightTarget);

        if (profile.getTarget() != 0)
            statWeightTarget.setText(decimalFormat.format(targetDiff));
        else statWeightTarget.setText("0");

        // The bounds are stored before the queries, so the period buttons keep working even when
        // loading fails.
        firstDate = first;
        lastDate = last;
        try {

            SharedPreferences sharedPreferences = Core.get().getPreferences();
            // The language comes from "AppLanguage", else from the device default. Russian gets
            // custom month and weekday names with the pattern "d E". Other languages use "dd.MM".
            String localeCode = sharedPreferences.getString("AppLanguage", "");
            if (localeCode.equals("")) localeCode = Locale.getDefault().getLanguage();


            if (!localeCode.equals("")) {
                Locale locale = new Locale(localeCode);
                if (localeCode.toLowerCase().contains("ru")) {
                    final String[] months = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"};
                    // The weekday array starts with an empty entry because DateFormatSymbols
                    // indexes short weekdays by the Calendar constants, which start at 1 for
                    // Sunday.
                    final String[] daysOfTheWeek = {"", "Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"};
                    DateFormatSymbols symbols = new DateFormatSymbols(locale);
                    symbols.setMonths(months);
                    symbols.setShortWeekdays(daysOfTheWeek);
                    dayFormat =
                            new SimpleDateFormat("d E", symbols); // 1 пн
                } else dayFormat = new SimpleDateFormat("dd.MM", locale);
            } else dayFormat = new SimpleDateFormat("dd.MM");

            // Fixed "dd.MM" labels used for long periods, where the weekday form would be too
            // wide.
            dayFormatMonth = new SimpleDateFormat("dd.MM");
            boolean hideEmptyDays = Core.get().getPreferences().getBoolean("statistics_do_not_show_empty_days", true);
            // Three lists are read: items for the calorie, water, nutrient and deficit figures
            // (empty days hidden by default), itemsWOWeight with every stored day of the period
            // for the weight chart, and itemsAllWeight with all days of the profile, used to look
            // up weights outside the period.
            items = EatingDay.getDAO().getByPeriod(first, last, profile, true, hideEmptyDays);
            List<EatingDay> itemsWOWeight = EatingDay.getDAO().getByPeriod(first, last, profile, true, false);

            List<EatingDay> itemsAllWeight = EatingDay.getDAO().getAll(profile, true);


            // Counts only days with non-zero calories that pass the today rule. Averages, the
            // nutrient balance and per-kg values all divide by it.
            Integer daysCount = 0;

            TextView statisticsDayCount = root.findViewById(R.id.statisticsDayCount);

            // The whole chart setup runs only when the period has stored days. Otherwise all
            // charts are cleared.
            if (!itemsWOWeight.isEmpty()) {
                // When "on_sbju_gramm" is true, sumKcal adds grams of the three nutrients instead
                // of their calories, so the balance below becomes a share of grams.
                boolean gramms = Core.get().getPreferences().getBoolean("on_sbju_gramm", false);
                /* Соберем сумму БЖУ и калорий */
                double sumCaloriesPeriod = 0.0, sumProteins = 0.0, sumFats = 0.0, sumCarbohydrates = 0.0, sumKcal = 0.0;

                // Days with zero calories add nothing and are not counted. Today is skipped only
                // when "stat_need_today" is off.
                for (int i = items.size() - 1; i >= 0; i--) {
                    EatingDay el = items.get(i);
                    if (!isToday(el) || Core.get().getPreferences().getBoolean("stat_need_today", true)) {
                        if (el.getCaloriesSummary() != 0) {
                            sumCaloriesPeriod += el.getCaloriesSummary();
                            sumProteins += el.getProteinsSummary();
                            sumFats += el.getFatsSummary();
                            sumCarbohydrates += el.getCarbohydratesSummary();

                            double sumKcalOneDay;
                            if (!gramms) {
                                sumKcalOneDay = el.getProteinsCalories();
                                sumKcalOneDay += el.getFatsCalories();
                                sumKcalOneDay += el.getCarbohydratesCalories();

                            } else
                                sumKcalOneDay = el.getProteinsSummary() + el.getFatsSummary() + el.getCarbohydratesSummary();
                            sumKcal += sumKcalOneDay;
                            daysCount++;
                        }
                    }
                }

                // Shows the count of days with calories, which can be smaller than the number of
                // days drawn.
                statisticsDayCount.setText(getString(R.string.days_count, daysCount));

                calZaPeriodText.setText(decimalFormat.format(sumCaloriesPeriod));

                boolean draw_values = Core.get().getPreferences().getBoolean("drawValues", true);
                // Entry lists for every series. Norm and average lines get only two points, at the
                // first and the last x.
                ArrayList<Entry> weightEntries = new ArrayList<>();
                ArrayList<Entry> kcalEntries = new ArrayList<>();
                ArrayList<Entry> waterEntries = new ArrayList<>();

                ArrayList<Entry> proteinsEntries = new ArrayList<>();
                ArrayList<Entry> fatsEntries = new ArrayList<>();
                ArrayList<Entry> carbohydratesEntries = new ArrayList<>();

                ArrayList<Entry> proteinsPercentEntries = new ArrayList<>();
                ArrayList<Entry> fatsPercentEntries = new ArrayList<>();
                ArrayList<Entry> carbohydratesPercentEntries = new ArrayList<>();


                ArrayList<Entry> kcalNormEntries = new ArrayList<>();
                ArrayList<Entry> waterNormEntries = new ArrayList<>();

                ArrayList<Entry> sredWeightEntries = new ArrayList<>();

                ArrayList<Entry> proteinsNormEntries = new ArrayList<>();
                ArrayList<Entry> fatsNormEntries = new ArrayList<>();
                ArrayList<Entry> carbohydratesNormEntries = new ArrayList<>();

                ArrayList<Entry> proteinsPercentNormEntries = new ArrayList<>();
                ArrayList<Entry> fatsPercentNormEntries = new ArrayList<>();
                ArrayList<Entry> redLinePercentNormEntries = new ArrayList<>();
                ArrayList<Entry> carbohydratesPercentNormEntries = new ArrayList<>();

                ArrayList<Entry> kcalAvgEntries = new ArrayList<>();
                ArrayList<Entry> kcalDayNormEntries = new ArrayList<>();


                xAxisLabels = new HashMap<>();
                xAxisLabelsWeight = new HashMap<>();
                // weightSr sums the filled weight of every day in itemsWOWeight and is averaged
                // afterwards. firstWeight keeps the first filled value.
                double weightSr = 0.0f, firstWeight = 0;
                // the last known weight is carried over to days without a weight
                float weightInDay = 0;

                // Counts each day of the period, weighed or not, as the divisor for the average
                // weight.
                int weightDaysCount = 0;

                for (int i = 0; i < itemsWOWeight.size(); i++) {
                    EatingDay el = itemsWOWeight.get(i);
                    weightDaysCount++;
                    // A missing weight is taken from the latest earlier weighed day of any date.
                    // If that lookup returns 0, the previous day's value in this loop is kept, and
                    // if it is still 0 the profile weight is used. Example: weights 80, none, 81
                    // give points 80, 80, 81, an average of 80.33 and a period change of 81 − 80 =
                    // 1.
                    if (el.getWeight() == 0.0) {
                        float weightBeforeDay = (float) weightBefore(itemsAllWeight, el.getDay());
                        if (weightBeforeDay != 0) weightInDay = weightBeforeDay;
                        if (weightInDay == 0) weightInDay = (float) profile.getWeight();
                    } else weightInDay = (float) el.getWeight();
                    if (firstWeight == 0) firstWeight = weightInDay;
                    // x starts at 1 so it matches the label keys and the first point of the
                    // average line.
                    Entry newEntry = new Entry(i + 1, weightInDay);
                    weightEntries.add(newEntry);
                    weightSr += weightInDay;
                    // More than 30 days switches the weight labels to plain "dd.MM".
                    if (itemsWOWeight.size() > 30) {
                        xAxisLabelsWeight.put(i + 1, dayFormatMonth.format(el.getDay()));
                    } else xAxisLabelsWeight.put(i + 1, dayFormat.format(el.getDay()));
                }

                // The list is not empty in this branch, so the count is at least 1.
                if (weightDaysCount > 0) {
                    weightSr = weightSr / weightDaysCount;
                }

                // Change over the period is the last drawn weight minus the first drawn weight.
                double izm = weightInDay - firstWeight;
                weightIzmPeriodText.setText(decimalFormat.format(izm));

                // Overall change is the current profile weight minus the first weight recorded in
                // all of the profile's days.
                double weightIzm = profile.getWeight() - firstWeight(itemsAllWeight);
                weightIzmText.setText(decimalFormat.format(weightIzm));

                weightDataSet = new LineDataSet(weightEntries, getString(R.string.weight));
                // The average weight line has two points, from x = 1 to x = the number of days,
                // both at weightSr. The entries are added to the list after the set is made.
                sredWeightDataSet = new LineDataSet(sredWeightEntries, "123");

                sredWeightEntries.add(new Entry(1, (float) weightSr));
                sredWeightEntries.add(new Entry(itemsWOWeight.size(), (float) weightSr));

                /* Сделаем нормальный формат */
                setupDataSet(weightDataSet, getResources().getColor(android.R.color.holo_red_light));
                weightDataSet.setDrawFilled(true);
                weightDataSet.setFillColor(getResources().getColor(android.R.color.holo_red_light));
                setupNormLineDataSet(sredWeightDataSet, getResources().getColor(R.color.colorCarbohydratesNew2));

                // The weight chart is built and drawn before the day-count check, so it shows even
                // when no day has calories.
                weightData = new LineData(weightDataSet);
                weightChart.getXAxis().setGranularity(1f);
                // XAxisFormatterWeight reads xAxisLabelsWeight, because the weight chart's x
                // positions follow itemsWOWeight, not items.
                weightChart.getXAxis().setValueFormatter(new XAxisFormatterWeight());
                weightChart.getAxisRight().setDrawLabels(false);
                weightChart.setData(weightData);
                weightChart.getDescription().setText(getString(R.string.weight_change));
                weightChart.getDescription().setTextSize(14f * fontSizeCoef);
                weightChart.getDescription().setXOffset(5f);
                weightChart.getDescription().setYOffset(5f);

                weightChart.getLegend().setEnabled(false);
                weightChart.setExtraTopOffset(2f);

                weightChart.getXAxis().setTextSize(12f * fontSizeCoef);
                // The average line is added to the weight chart after setData.
                weightData.addDataSet(sredWeightDataSet);
                weightDataSet.setDrawValues(draw_values);
                weightChart.invalidate();



                /* Если дней не было то ничего не выводим и выходим */
                if (daysCount == 0) {

                    // Only the weight chart stays. The other four charts are cleared, and the
                    // calorie, nutrient and deficit texts keep what an earlier pass wrote.
                    waterChart.clear();
                    caloriesChart.clear();
                    pfcChart.clear();
                    pfcPercentChart.clear();
                    return;
                }
                if (daysCount > 0) {
                    // Example: 9000 kcal over 5 counted days gives an average of 1800.
                    sred = sumCaloriesPeriod / daysCount;

                    double proteins, carbohydrates, fats;
                    if (!gramms) {
                        // Each nutrient's share of all nutrient calories in percent, using the
                        // profile's factor per gram. Example: 300 g of protein, a factor of 4 and
                        // sumKcal 6000 give 300 × 4 × 100 / 6000 = 20.
                        proteins = (sumProteins * profile.getProteinsCalories() * 100 / sumKcal);
                        fats = (sumFats * profile.getFatsCalories() * 100 / sumKcal);
                        carbohydrates = (sumCarbohydrates * profile.getCarbohydratesCalories() * 100 / sumKcal);
                    } else {
                        // In gram mode the share is taken from grams, e.g. 300 g of 1500 g in
                        // total gives 20.
                        proteins = (sumProteins * 100 / sumKcal);
                        fats = (sumFats * 100 / sumKcal);
                        carbohydrates = (sumCarbohydrates * 100 / sumKcal);
                    }
                    statBalancePFCText.setText(getString(R.string.dash3, Math.round(proteins), Math.round(fats), Math.round(carbohydrates)));

                    // Average grams per counted day, shown with the decimal format.
                    double spr = sumProteins / daysCount;
                    double sfr = sumFats / daysCount;
                    double scr = sumCarbohydrates / daysCount;

                    TextView statSredPFCbyPeriod = root.findViewById(R.id.statSredPFCbyPeriod);
                    statSredPFCbyPeriod.setText(getString(R.string.dash3_string, decimalFormat.format(spr), decimalFormat.format(sfr), decimalFormat.format(scr)));

                }
                // More than 30 counted days switches the chart labels built below to "dd.MM". Each
                // setupChart pass rebuilds dayFormat first.
                if (daysCount > 30) dayFormat = new SimpleDateFormat("dd.MM");

                // The switch texts show the rounded average and the profile's daily calories in
                // parentheses.
                caloriesSredSwitch.setText(getString(R.string.calories_average) + " (" + Math.round(sred) + ")");
                caloriesDayNormSwitch.setText(getString(R.string.profile_day_norm) + " (" + Math.round(profile.getDailyCalories()) + ")");


                TextView textView;
                double proteinsPerKg = 0, fatsPerKg = 0, carbohydratesPerKg = 0;
                // Per-kg values need a non-zero profile weight. With weight 0 the text view keeps
                // its earlier text and the three values stay 0 for the legend. Example: 450 g of
                // protein over 5 days at 90 kg gives 450 / 5 / 90 = 1.
                if (profile.getWeight() == 0)
                    textView = root.findViewById(R.id.statBalancePerKg);
                else {
                    proteinsPerKg = sumProteins / daysCount / (profile.getWeight());
                    fatsPerKg = sumFats / daysCount / (profile.getWeight());
                    carbohydratesPerKg = sumCarbohydrates / daysCount / (profile.getWeight());

                    textView = root.findViewById(R.id.statBalancePerKg);
                    textView.setText(getString(R.string.dash3_string, decimalFormat.format(proteinsPerKg), decimalFormat.format(fatsPerKg), decimalFormat.format(carbohydratesPerKg)));
                }

                // First point of each horizontal line at x = 1. The closing point at x =
                // days_in_statistic is added after the day loop.
                kcalNormEntries.add(new Entry(1, (float) profile.getCaloriesLimit()));
                waterNormEntries.add(new Entry(1, (float) profile.getWaterNorm()));

                proteinsNormEntries.add(new Entry(1, (float) profile.getProteins()));
                fatsNormEntries.add(new Entry(1, (float) profile.getFats()));
                carbohydratesNormEntries.add(new Entry(1, (float) profile.getCarbohydrates()));

                kcalAvgEntries.add(new Entry(1, (float) Math.round(sred)));
                kcalDayNormEntries.add(new Entry(1, (float) profile.getDailyCalories()));

                // Constant line at 100 on the percent chart.
                redLinePercentNormEntries.add(new Entry(1, 100));


                float carbohydratesPercentSr = 0, fatsPercentSr = 0, proteinsPercentSr = 0;
                boolean need_p = true;

                // Walks items backwards and inserts at index 0, so each entry list ends up in
                // ascending x order, which the line chart needs for drawing. Today is left out
                // when "stat_need_today" is off, and need_p records that.
                for (int i = items.size() - 1; i >= 0; i--) {
                    EatingDay el = items.get(i);
                    if (isToday(el) && !Core.get().getPreferences().getBoolean("stat_need_today", true)) {
                        need_p = false;
                        continue;
                    }
                    // x = index + 1 in items, the same key used for xAxisLabels. A skipped day
                    // leaves a gap with no label.
                    float x = i + 1;
                    waterEntries.add(0, new Entry(x, el.getWaterSummary()));
                    kcalEntries.add(0, new Entry(x, (float) el.getCaloriesSummary()));
                    proteinsEntries.add(0, new Entry(x, Math.round(el.getProteinsSummary())));
                    fatsEntries.add(0, new Entry(x, Math.round(el.getFatsSummary())));
                    carbohydratesEntries.add(0, new Entry(x, Math.round(el.getCarbohydratesSummary())));

                    // Percent values against the profile norms are summed here for the averages
                    // and also drawn as rounded points.
                    proteinsPercentSr += el.getProteinsProc(profile.getProteins());
                    carbohydratesPercentSr += el.getCarbohydratesProc(profile.getCarbohydrates());
                    fatsPercentSr += el.getFatsProc(profile.getFats());

                    proteinsPercentEntries.add(0, new Entry(x, Math.round(el.getProteinsProc(profile.getProteins()))));
                    fatsPercentEntries.add(0, new Entry(x, Math.round(el.getFatsProc(profile.getFats()))));
                    carbohydratesPercentEntries.add(0, new Entry(x, Math.round(el.getCarbohydratesProc(profile.getCarbohydrates()))));
                    xAxisLabels.put(i + 1, dayFormat.format(el.getDay()));
                }
                // The divisor and the right end of the flat lines is the number of items, minus
                // one when today was skipped. Unlike daysCount it includes days without calories
                // that items still holds. Example: 7 items with today skipped gives 6.
                int days_in_statistic = items.size();
                if (!need_p && !Core.get().getPreferences().getBoolean("stat_need_today", true))
                    days_in_statistic--;
                // Guards the division when the only item was today and it was skipped.
                if (days_in_statistic > 0) {
                    proteinsPercentSr /= days_in_statistic;
                    fatsPercentSr /= days_in_statistic;
                    carbohydratesPercentSr /= days_in_statistic;

                }


                // The average percent lines are flat at the rounded averages.
                proteinsPercentNormEntries.add(new Entry(1, Math.round(proteinsPercentSr)));
                fatsPercentNormEntries.add(new Entry(1, Math.round(fatsPercentSr)));
                carbohydratesPercentNormEntries.add(new Entry(1, Math.round(carbohydratesPercentSr)));


                // Deficit adds, for each day with calories that passes the today rule, either the
                // profile's daily calories for that day's weight or the burned calories (when
                // def_burner is set), minus the calories eaten. Example: a need of 2200 and 1800
                // eaten add 400.
                double deficit = 0.0;
                float weight_before = 0;
                for (int i = 0; i < items.size(); i++) {
                    EatingDay el = items.get(i);

                    float weight;
                    if (el.getWeight() == 0.0) {
                        // The day's weight is found as in the weight chart, with the previous
                        // day's value of this loop as the second fallback and the profile weight
                        // as the last.
                        weight = (float) weightBefore(itemsAllWeight, el.getDay());
                        if (weight == 0) weight = weight_before;
                        if (weight == 0) weight = (float) profile.getWeight();
                    } else {
                        weight = (float) el.getWeight();
                    }

                    if (el.getCaloriesSummary() != 0 && (!isToday(el) || Core.get().getPreferences().getBoolean("stat_need_today", true))) {
                        if (!def_burner) deficit += profile.getDailyCaloriesForWeight(weight) - el.getCaloriesSummary();
                        else deficit += el.getBurnedCalories() - el.getCaloriesSummary();
                    }
                    weight_before = weight;
                }
                TextView statDeficitLabel = root.findViewById(R.id.statDeficitLabel);
                // A negative total switches the label to the surplus wording. The figure itself is
                // shown rounded and without sign.
                if (deficit < 0) statDeficitLabel.setText(getString(R.string.prof_period));
                else statDeficitLabel.setText(getString(R.string.def_period));


                deficiteText.setText(decimalFormat.format(Math.abs(Math.round(deficit))));
                if (deficit > 0) {
                    // Only a positive deficit shows this value, the deficit divided by 7716.0,
                    // e.g. 15432 gives 2. Otherwise its layout is hidden.
                    double fatToBurn = deficit / 7716.0;
                    fatBurnText.setText(decimalFormat.format(fatToBurn));
                    root.findViewById(R.id.statFatBurnLayout).setVisibility(View.VISIBLE);
                } else {
                    root.findViewById(R.id.statFatBurnLayout).setVisibility(View.GONE);
                }

                // Closing points at x = days_in_statistic, so each flat line spans from the first
                // to the last day position.
                kcalNormEntries.add(new Entry(days_in_statistic, (float) profile.getCaloriesLimit()));
                waterNormEntries.add(new Entry(days_in_statistic, (float) profile.getWaterNorm()));

                proteinsNormEntries.add(new Entry(days_in_statistic, (float) profile.getProteins()));
                fatsNormEntries.add(new Entry(days_in_statistic, (float) profile.getFats()));
                carbohydratesNormEntries.add(new Entry(days_in_statistic, (float) profile.getCarbohydrates()));

                kcalAvgEntries.add(new Entry(days_in_statistic, (float) Math.round(sred)));
                kcalDayNormEntries.add(new Entry(days_in_statistic, (float) profile.getDailyCalories()));

                redLinePercentNormEntries.add(new Entry(days_in_statistic, 100));

                proteinsPercentNormEntries.add(new Entry(days_in_statistic, Math.round(proteinsPercentSr)));
                fatsPercentNormEntries.add(new Entry(days_in_statistic, Math.round(fatsPercentSr)));
                carbohydratesPercentNormEntries.add(new Entry(days_in_statistic, Math.round(carbohydratesPercentSr)));

                // Main series use smooth lines from setupDataSet. Calories and water get a fill
                // and a thinner line set after that call.
                caloriesDataSet = new LineDataSet(kcalEntries, getString(R.string.kaolorii));
                setupDataSet(caloriesDataSet, getResources().getColor(R.color.colorCyan2));
                caloriesDataSet.setDrawFilled(true);
                caloriesDataSet.setFillColor(getResources().getColor(R.color.colorCyan));
                caloriesDataSet.setLineWidth(1f);


                waterDataSet = new LineDataSet(waterEntries, getString(R.string.water));
                setupDataSet(waterDataSet, getResources().getColor(R.color.colorCyan2));
                waterDataSet.setDrawFilled(true);
                waterDataSet.setFillColor(getResources().getColor(R.color.colorCyan));
                waterDataSet.setLineWidth(1f);

                // Norm and average series use setupNormLineDataSet, which gives dashed lines drawn
                // in their own color.
                caloriesNormDataSet = new LineDataSet(kcalNormEntries, getString(R.string.norm));
                setupNormLineDataSet(caloriesNormDataSet, getResources().getColor(R.color.colorCyan2));


                waterNormDataSet = new LineDataSet(waterNormEntries, getString(R.string.norm));
                setupNormLineDataSet(waterNormDataSet, getResources().getColor((R.color.colorProteinsNew2)));


                proteinsDataSet = new LineDataSet(proteinsEntries, getString(R.string.prots));

                setupDataSet(proteinsDataSet, getResources().getColor(R.color.colorProteinsNew));

                proteinsNormDataSet = new LineDataSet(proteinsNormEntries, getString(R.string.prots_norm));
                setupNormLineDataSet(proteinsNormDataSet, getResources().getColor((R.color.colorProteinsNew2)));

                proteinsPercentDataSet = new LineDataSet(proteinsPercentEntries, getString(R.string.prots));
                setupDataSet(proteinsPercentDataSet, getResources().getColor((R.color.colorProteinsNew)));


                proteinsPercentNormDataSet = new LineDataSet(proteinsPercentNormEntries, "Белки среднее");
                setupNormLineDataSet(proteinsPercentNormDataSet, getResources().getColor((R.color.colorProteinsNew2)));


                fatsDataSet = new LineDataSet(fatsEntries, getString(R.string.fats));
                setupDataSet(fatsDataSet, getResources().getColor(R.color.colorFatsChart));

                fatsNormDataSet = new LineDataSet(fatsNormEntries, getString(R.string.fats_norm));
                setupNormLineDataSet(fatsNormDataSet, getResources().getColor((R.color.colorFatsNew2)));

                fatsPercentDataSet = new LineDataSet(fatsPercentEntries, getString(R.string.fats));
                setupDataSet(fatsPercentDataSet, getResources().getColor((R.color.colorFatsChart)));

                fatsPercentNormDataSet = new LineDataSet(fatsPercentNormEntries, "Жиры среднее");
                setupNormLineDataSet(fatsPercentNormDataSet, getResources().getColor((R.color.colorFatsNew2)));


                carbohydratesDataSet = new LineDataSet(carbohydratesEntries, getString(R.string.carbs));
                setupDataSet(carbohydratesDataSet, getResources().getColor((R.color.colorCarbohydratesNew)));

                carbohydratesNormDataSet = new LineDataSet(carbohydratesNormEntries, getString(R.string.carbs_norm));
                setupNormLineDataSet(carbohydratesNormDataSet, getResources().getColor((R.color.colorCarbohydratesNew)));

                carbohydratesPercentDataSet = new LineDataSet(carbohydratesPercentEntries, getString(R.string.carbs));
                setupDataSet(carbohydratesPercentDataSet, getResources().getColor((R.color.colorCarbohydratesNew)));

                carbohydratesPercentNormDataSet = new LineDataSet(carbohydratesPercentNormEntries, "Углеводы среднее");
                setupNormLineDataSet(carbohydratesPercentNormDataSet, getResources().getColor((R.color.colorCarbohydratesNew)));

                // An empty label keeps the 100% line without a name. The legends are disabled or
                // custom, so this label is not shown.
                redLinePercentNormDataSet = new LineDataSet(redLinePercentNormEntries, "");
                setupNormLineDataSet(redLinePercentNormDataSet, getResources().getColor((R.color.colorPrimaryDark)));

                caloriesSredDataSet = new LineDataSet(kcalAvgEntries, getString(R.string.calories_average));
                setupNormLineDataSet(caloriesSredDataSet, getResources().getColor((R.color.colorPrimaryDark)));

                caloriesDayNormDataSet = new LineDataSet(kcalDayNormEntries, getString(R.string.profile_day_norm));
                setupNormLineDataSet(caloriesDayNormDataSet, getResources().getColor(android.R.color.holo_red_light));

                // The calories chart always holds the eaten calories and the limit line. The
                // average and daily-norm lines depend on their switches below.
                caloriesData = new LineData(caloriesDataSet, caloriesNormDataSet);

                caloriesChart.getXAxis().setGranularity(1f);
                // XAxisFormatter reads xAxisLabels, which this pass has just refilled.
                caloriesChart.getXAxis().setValueFormatter(new XAxisFormatter());
                caloriesChart.setData(caloriesData);
                caloriesChart.getDescription().setText(getString(R.string.potreb_kalorii));
                caloriesChart.getDescription().setTextSize(14f * fontSizeCoef);
                caloriesChart.getDescription().setXOffset(5f);
                caloriesChart.getDescription().setYOffset(5f);

                caloriesChart.getLegend().setEnabled(false);
                caloriesChart.setExtraTopOffset(2f);
                caloriesChart.getAxisRight().setDrawLabels(false);
                caloriesChart.getXAxis().setTextSize(12f * fontSizeCoef);

                waterData = new LineData(waterDataSet, waterNormDataSet);
                waterChart.getXAxis().setGranularity(1f);
                waterChart.getXAxis().setValueFormatter(new XAxisFormatter());
                waterChart.setData(waterData);
                waterChart.getDescription().setText(getString(R.string.water));
                waterChart.getDescription().setTextSize(14f * fontSizeCoef);
                waterChart.getDescription().setXOffset(5f);
                waterChart.getDescription().setYOffset(5f);

                waterChart.getLegend().setEnabled(false);
                waterChart.setExtraTopOffset(2f);
                waterChart.getAxisRight().setDrawLabels(false);
                waterChart.getXAxis().setTextSize(12f * fontSizeCoef);


                // Uses the switch state restored in onCreateView, the same state the listeners
                // change later.
                if (caloriesSredSwitch.isChecked()) caloriesData.addDataSet(caloriesSredDataSet);
                if (caloriesDayNormSwitch.isChecked()) caloriesData.addDataSet(caloriesDayNormDataSet);

                // New LineData objects each pass, so the listeners and later calls work on the
                // current sets and not on those of an earlier period.
                pfcData = new LineData();
                pfcPercentData = new LineData();


                // Each nutrient switch puts its grams series with its norm line in the grams
                // chart, and its percent series with its average line in the percent chart.
                if (proteinsSwitch.isChecked()) {
                    pfcData.addDataSet(proteinsDataSet);
                    pfcData.addDataSet(proteinsNormDataSet);

                    pfcPercentData.addDataSet(proteinsPercentDataSet);
                    pfcPercentData.addDataSet(proteinsPercentNormDataSet);

                }
                if (fatsSwitch.isChecked()) {
                    pfcData.addDataSet(fatsDataSet);
                    pfcData.addDataSet(fatsNormDataSet);

                    pfcPercentData.addDataSet(fatsPercentDataSet);
                    pfcPercentData.addDataSet(fatsPercentNormDataSet);

                }
                if (carbohydratesSwitch.isChecked()) {
                    pfcData.addDataSet(carbohydratesDataSet);
                    pfcData.addDataSet(carbohydratesNormDataSet);

                    pfcPercentData.addDataSet(carbohydratesPercentDataSet);
                    pfcPercentData.addDataSet(carbohydratesPercentNormDataSet);
                }
                // The 100% line is added whatever the switches say.
                pfcPercentData.addDataSet(redLinePercentNormDataSet);

                // A fixed three-entry legend, shared by both nutrient charts, that ignores which
                // series are on. With a known weight each name carries the per-kg value in
                // parentheses.
                LegendEntry legendEntries[] = new LegendEntry[3];


                if (profile.getWeight() != 0.0) {
                    legendEntries[0] = new LegendEntry(getString(R.string.prots) + " (" + decimalFormat.format(proteinsPerKg) + ")", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, getResources().getColor(R.color.colorProteinsNew));
                    legendEntries[1] = new LegendEntry(getString(R.string.fats) + " (" + decimalFormat.format(fatsPerKg) + ")", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, getResources().getColor(R.color.colorFatsChart));
                    legendEntries[2] = new LegendEntry(getString(R.string.carbs) + " (" + decimalFormat.format(carbohydratesPerKg) + ")", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, getResources().getColor(R.color.colorCarbohydratesNew2));
                } else {
                    legendEntries[0] = new LegendEntry(getString(R.string.prots), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, getResources().getColor(R.color.colorProteinsNew));
                    legendEntries[1] = new LegendEntry(getString(R.string.fats), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, getResources().getColor(R.color.colorFatsChart));
                    legendEntries[2] = new LegendEntry(getString(R.string.carbs), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, getResources().getColor(R.color.colorCarbohydratesNew2));
                }

                pfcChart.getXAxis().setGranularity(1f);
                pfcChart.getXAxis().setValueFormatter(new XAxisFormatter());
                pfcChart.setData(pfcData);
                pfcChart.getDescription().setText(getString(R.string.stat_bju_gr));
                pfcChart.getDescription().setTextSize(14f * fontSizeCoef);
                pfcChart.getDescription().setXOffset(5f);
                pfcChart.getDescription().setYOffset(5f);
                pfcChart.getLegend().setTextSize(14f * fontSizeCoef);
                pfcChart.getAxisRight().setDrawLabels(false);
                // setCustom replaces the legend built from the data sets, so the norm lines do not
                // appear in it.
                pfcChart.getLegend().setCustom(legendEntries);
                pfcChart.setExtraTopOffset(2f);
                pfcChart.getXAxis().setTextSize(12f * fontSizeCoef);

                pfcPercentChart.getXAxis().setGranularity(1f);
                pfcPercentChart.getXAxis().setValueFormatter(new XAxisFormatter());
                pfcPercentChart.setData(pfcPercentData);
                pfcPercentChart.getDescription().setText(getString(R.string.stat_bju_percent));
                pfcPercentChart.getDescription().setTextSize(14f * fontSizeCoef);
                pfcPercentChart.getDescription().setXOffset(5f);
                pfcPercentChart.getDescription().setYOffset(5f);
                pfcPercentChart.getLegend().setTextSize(14f * fontSizeCoef);
                pfcPercentChart.getAxisRight().setDrawLabels(false);
                pfcPercentChart.getLegend().setCustom(legendEntries);
                pfcPercentChart.setExtraTopOffset(2f);
                pfcPercentChart.getXAxis().setTextSize(12f * fontSizeCoef);

                // Value labels follow the "drawValues" preference for the main series. Norm lines
                // are not switched here.
                fatsDataSet.setDrawValues(draw_values);
                proteinsDataSet.setDrawValues(draw_values);
                carbohydratesDataSet.setDrawValues(draw_values);
                caloriesDataSet.setDrawValues(draw_values);
                fatsPercentDataSet.setDrawValues(draw_values);
                proteinsPercentDataSet.setDrawValues(draw_values);
                carbohydratesPercentDataSet.setDrawValues(draw_values);

                caloriesChart.invalidate();
                pfcPercentChart.invalidate();
                pfcChart.invalidate();

            } else {
                // No stored day in the period: the day count shows 0 and all five charts are
                // cleared, the weight chart included.
                statisticsDayCount.setText(getString(R.string.days_count, daysCount));
                pfcPercentChart.clear();
                pfcChart.clear();
                caloriesChart.clear();
                weightChart.clear();
                waterChart.clear();
            }
        } catch (SQLException e) {
            // Only database errors are caught and shown in a dialog. Bounds and formats set
            // earlier in the pass stay.
            e.printStackTrace();
            UITools.showErrorDialog(
                    getContext(),
                    getString(R.string.get_data_error),
                    null,
                    e
            );
        }
    }

    /**
     * Compares the day with now as "dd.MM.yyyy" strings, so any time on the current calendar date
     * counts as today. A null day returns false.
     */
    private boolean isToday(EatingDay el) {
        boolean result = false;
        if (el == null) return result;
        Date now = new Date();
        String nowStr = dateFormat.format(now);
        String posibleTodayStr = dateFormat.format(el.getDay());
        if (nowStr.equals(posibleTodayStr)) result = true;
        return result;
    }

    /**
     * Main series style: no point circles, smooth horizontal Bezier curves, width 2, and value
     * labels thinned by DataSetValueFormatter. Callers may narrow the line afterwards.
     */
    private void setupDataSet(LineDataSet ds, int color) {
        ds.setDrawCircles(false);
        ds.setColor(color);
        ds.setValueFormatter(new DataSetValueFormatter(ds));
        ds.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        ds.setLineWidth(2f);

        ds.setValueTextSize(12f * fontSizeCoef);
    }

    /**
     * Norm lines are dashed, 10 units drawn and 5 skipped, with value labels in the line color and
     * the same label thinning as main series.
     */
    private void setupNormLineDataSet(LineDataSet ds, int color) {
        ds.enableDashedLine(10f, 5f, 0f);
        ds.setDrawCircles(false);
        ds.setColor(color);
        ds.setValueTextColor(color);
        ds.setValueFormatter(new DataSetValueFormatter(ds));
        ds.setValueTextSize(12f * fontSizeCoef);
    }

    /**
     * Whole days between the two instants, truncated toward zero: 01.03 00:00 to 03.03 12:00 is
     * 2.5 days and gives 2. It is negative when d2 is earlier than d1.
     */
    public int daysBetween(Date d1, Date d2) {
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Looks up the label for the truncated x value, e.g. 3.7 reads key 3. A position without a
     * label gives an empty string, so skipped days show no text.
     */
    private class XAxisFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            String ret = xAxisLabels.get((int) value);
            return ret == null ? "" : ret;
        }
    }

    /**
     * Same lookup as XAxisFormatter, against the weight chart's own label map.
     */
    private class XAxisFormatterWeight implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            String ret = xAxisLabelsWeight.get((int) value);
            return ret == null ? "" : ret;
        }
    }

    /**
     * Thins value labels on crowded series. With more than 10 entries, a value whose distance from
     * the previous one is at most 10% of the set's range is shown as an empty string. Example:
     * range 1500–2500 gives eps 10 and a limit of 100, so 1850 after 1800 is hidden. lastValue
     * moves on even for hidden values, and one instance serves one data set across redraws.
     */
    private class DataSetValueFormatter implements IValueFormatter {

        private final LineDataSet dataSet;
        private Float lastValue;
        private DecimalFormat format;

        DataSetValueFormatter(LineDataSet dataSet) {
            this.dataSet = dataSet;
        }

        @Override
        public String getFormattedValue(
                float value,
                Entry entry,
                int dataSetIndex,
                ViewPortHandler viewPortHandler
        ) {
            // values too close to the previous one are hidden on dense charts
            float eps = ((dataSet.getYMax() - dataSet.getYMin()) / 100);
            // The entry-count test keeps every label visible on short series, whatever their
            // spacing.
            if (
                    lastValue != null &&
                            Math.abs(value - lastValue) <= eps * 10f &&
                            dataSet.getEntryCount() > 10
            ) {
                lastValue = value;
                return "";
            }
            // Created on first use with '.' as the separator and at most one fraction digit, e.g.
            // 1842.25 is shown as "1842.2".
            if (format == null) {
                format = new DecimalFormat();
                format.setDecimalSeparatorAlwaysShown(false);
                format.setMaximumFractionDigits(1);
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                format.setDecimalFormatSymbols(symbols);
            }
            // Stored before returning, so the next value is compared with this one.
            lastValue = value;
            return format.format(value);
        }
    }
}
