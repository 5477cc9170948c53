package ru.mirelor.calories.drower.fragments;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.stmt.DeleteBuilder;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.WaterUnit;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.PFCActivity;
import ru.mirelor.calories.model.EatingGroup;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.ObjectExpandableListAdapter;
import ru.mirelor.calories.widgets.NestedExpandableListView;
import ru.mirelor.calories.widgets.ValueProgressView;

/**
 * Screen for one day's eating: the list of eaten items, the day's totals and the progress bars for
 * calories, carbohydrates, fats, proteins and water.
 */
public class EatingFragment extends BaseDrawerFragment implements View.OnClickListener {
	public static final int FRAGMENT_ID = 3;
    public static final int REQUEST_EDIT_EATING = 4;
    private static final int REQUEST_SETUP_PFC = 5;

    private View rootView;
    private Profile profile;
    private EatingDay eatingDay;
    private List<EatingItem> eatingItems;
    private List<WaterUnit> waterUnits;
    private Date selectedDate;
    private String eatingTemplateName;
    private List<Pair<EatingGroup, List<EatingItem>>> groupedEatingItems;
    private boolean useExpListView;
    private NestedExpandableListView eatingsExpListView;

    private ObjectAdapter<EatingItem> adapter;
    private ObjectExpandableListAdapter<EatingGroup, EatingItem> expAdapter;

    private FloatingActionButton fab;
    private TextView balance;
    private ValueProgressView caloriesProgress;
    private TextView caloriesInfo;
    private TextView caloriesMore;
    
    private TextView balance2;
    private ValueProgressView carbohydratesProgress;
    private TextView carbohydratesInfo;
    private TextView carbohydratesMore;
    
    private TextView balance3;
    private ValueProgressView fatsProgress;
    private TextView fatsInfo;
    private TextView fatsMore;
    private TextView carbohydratesInfo2;
    private TextView fatsInfo2;
    private ValueProgressView proteinsProgress;
    private TextView proteinsInfo;
    private TextView proteinsMore;
    private TextView gnInfo;
    private TextView proteinsInfo2;
    private ValueProgressView waterProgress;

    private ProgressBar progressBar;
    private EditText dateEdt;
    private TextView totalCalories;

    private TextView totalCarbohydrates;

    private TextView totalFats;

    private TextView totalProteins;

    private TextView totalBreadUnits;

    private TextView totalGN;
    private TextView totalWeight;
    
    private TextView dailyWeight;
    private TextView caloriesMore2;
    private ValueProgressView animalProtProgress;
    private ValueProgressView animalFatProgress;
    private TextView profName;
    private TextView commentText;

    private TextView eatingHint;

    private BroadcastReceiver broadcastReceiver;

    private boolean off_gn;
    private boolean off_gi;
    private boolean off_bread_units;
    private boolean off_bju;
    private boolean off_delete;

    private boolean on_ext;
    private boolean animal_pref;

    private int likeState = 0;
    private int likePeriod = 0;

    private LinearLayout likeLinear;
    private TextView likeText;
    private Button likeYesBtn;
    private Button likeNoBtn;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    private DecimalFormat decimalFormat;

    private String lastTimeStr;

    private LoadTask loadTask;

    boolean askChangeNorm = false;

    private Timer timeTimer;

    private final int MENU_COPY_LIST = 1;
    private final int MENU_COPY2_EXP = 2;
    private final int MENU_DELETE_LIST = 3;
    private final int MENU_DELETE_EXP = 4;
    private final int MENU_ADD_MORE = 5;

    boolean isCommentChanged = false;

    static {
        // Loads the native library "v0" when the class is first initialized. If it cannot be
        // loaded, the class fails to initialize with UnsatisfiedLinkError.
        System.loadLibrary("v0");
    }

    /**
     * The result comes back to this fragment with the REQUEST_SETUP_PFC request code.
     */
    private void StartSetLimits() {
        startActivityForResult(new Intent(getContext(), PFCActivity.class), REQUEST_SETUP_PFC);
    }

    /**
     * Does nothing until the day's items are loaded (list is null). The list is sorted before
     * regrouping, so groups are built from time-ordered items. Only the flat adapter is notified
     * here.
     */
    private void addEatingItem(EatingItem eatingItem) {
        if (eatingItems != null) {
            eatingItems.add(eatingItem);
            Collections.sort(eatingItems, getEatingItemComparator());
            rebuildGroupedEatingItems(eatingItem);
            if (!useExpListView)
                adapter.notifyDataSetChanged();
            recalcAndSaveEatingDay();
        }
    }

    /**
     * Sums the proteins and fats of animal items. Both bars are hidden only when both sums are
     * zero.
     */
    private void calcAnimal() {
        double animalProt = 0;
        double animalFats = 0;
        for (EatingItem eatingItem : eatingItems) {
            if (eatingItem.isAnimal()) {
                animalProt += eatingItem.getProteins();
                animalFats += eatingItem.getFats();
            }
        }
        if ((animalFats == 0) && (animalProt == 0)) {
            animalProtProgress.setVisibility(View.GONE);
            animalFatProgress.setVisibility(View.GONE);
        } else {
            animalProtProgress.setVisibility(View.VISIBLE);
            animalFatProgress.setVisibility(View.VISIBLE);
            animalProtProgress.setMaxValue((int) Math.round(eatingDay.getProteinsSummary()));
            animalProtProgress.setValue((int) Math.round(animalProt));
            animalFatProgress.setMaxValue((int) Math.round(eatingDay.getFatsSummary()));
            animalFatProgress.setValue((int) Math.round(animalFats));

        // Share of the day's total, in percent. With 80 g fats in total and 20 g animal: 20 / 0.8
        // = 25 % animal, 75 % vegetable.
        double animalfatP = animalFats / (eatingDay.getFatsSummary() / 100);
        double animalprotP = animalProt / (eatingDay.getProteinsSummary() / 100);
        double vegprotP = 100 - animalprotP;
        double vegfatP = 100 - animalfatP;
        // Vegetable grams use the rounded total minus the unrounded animal amount. A total of 79.6
        // and 20 animal gives 80 - 20 = 60.
        double vegprot = Math.round(eatingDay.getProteinsSummary()) - animalProt;
        double vegfats = Math.round(eatingDay.getFatsSummary()) - animalFats;

            animalProtProgress.setCaption(String.format(getString(R.string.animal_prot), 
        (int) Math.round(animalprotP), (int) Math.round(vegprotP), (int) Math.round(vegprot), (int) Math.round(animalProt)));
            animalFatProgress.setCaption(String.format(getString(R.string.animal_fat), (int) Math.round(animalfatP), 
        (int) Math.round(vegfatP), (int) Math.round(vegfats), (int) Math.round(animalFats)));
        }
    }

    /**
     * Deletes every item of the current profile dated within the calendar day of eatingDay, in the
     * device's default time zone. Does nothing when eatingDay is null.
     */
    private void clearEatingDay() {
        if (eatingDay != null) {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(eatingDay.getDay());
                // The bounds run from 00:00:00.000 to 23:59:59.999, and between() includes both
                // ends, so the whole day is covered.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                Date startDay = calendar.getTime();

                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);

                Date finishDay = calendar.getTime();

                DeleteBuilder<EatingItem, Long> deleteBuilder = EatingItem.getDAO().deleteBuilder();
                // Needs a non-null profile.
                deleteBuilder.where().eq("profile_id", profile.getId()).and()
                        .between("date_time", startDay, finishDay);
                deleteBuilder.delete();

                // In-memory lists are cleared only after the database delete succeeds. On
                // SQLException, the lists and totals stay as they were and the error is only
                // printed.
                eatingItems.clear();
                groupedEatingItems.clear();
                // Only the adapter for the view in use is invalidated.
                if (useExpListView)
                    expAdapter.notifyDataSetInvalidated();
                else
                    adapter.notifyDataSetInvalidated();

                recalcAndSaveEatingDay();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every text change copies the comment into eatingDay and marks it changed. This includes
     * programmatic setText, so eatingDay must be set before the field's text changes.
     */
    private void createChangeListeners(View rootView) {
        EditText commentEdt = rootView.findViewById(R.id.eatingCommentEdt);
        commentEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                eatingDay.setComment(s.toString());
                isCommentChanged = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                eatingDay.setComment(s.toString());
                isCommentChanged = true;
            }
        });
    }
    
    /**
     * Builds the day as a BBCode table in the background and copies it to the clipboard. A spinner
     * dialog shows while the table is built.
     */
    private void doGetBBCodeForEatingDay() {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(getString(R.string.share));
        progressDialog.setMessage(getString(R.string.form_bbcode));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... objects) {
                // objects[0] is the profile. objects[1] is the joined balance text used in the
                // total row.
                Profile profile = (Profile) objects[0];
                ArrayList<String> strList = new ArrayList<>();
                strList.add("[b]" + dateFormat.format(selectedDate) + "[/b]");
                strList.add("[table]");
                strList.add("[tr]");
                strList.add("[td][b]" + getString(R.string.time) + "[/b][/td]");
                strList.add("[td][b]" + getString(R.string.nazvanie) + "[/b][/td]");
                strList.add("[td][b]" + getString(R.string.gramm) + "[/b][/td]");
                strList.add("[td][b]" + getString(R.string.prots) + "[/b][/td]");
                strList.add("[td][b]" + getString(R.string.fats) + "[/b][/td]");
                strList.add("[td][b]" + getString(R.string.carbs) + "[/b][/td]");
                strList.add("[td][b]" + getString(R.string.ccal) + "[/b][/td]");
                // The GI, XE and GN columns exist only when their off_ flag is false. Every row
                // below must add cells under the same conditions, or the columns shift.
                if (!off_gi)
                    strList.add("[td][b]" + getString(R.string.gi) + "[/b][/td]");
                if (!off_bread_units)
                    strList.add("[td][b]" + getString(R.string.xe) + "[/b][/td]");
                if (!off_gn)
                    strList.add("[td][b]" + getString(R.string.gn) + "[/b][/td]");
                strList.add("[/tr]");

                // Local format: at most two fraction digits with a comma separator. 12.5 gives
                // "12,5", 3.0 gives "3", 1.256 gives "1,26".
                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.setDecimalSeparatorAlwaysShown(false);
                decimalFormat.setMaximumFractionDigits(2);
                DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
                decimalFormatSymbols.setDecimalSeparator(',');
                decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);

                // Rows follow the grouping, so items appear under their group rather than in one
                // flat list.
                for (Pair<EatingGroup, List<EatingItem>> pair : groupedEatingItems) {
                    for (EatingItem eatingItem : pair.second) {
                        strList.add("[tr]");
                        strList.add("[td]" + eatingItem.getTime() + "[/td]");
                        strList.add("[td]" + eatingItem.getProductName() + "[/td]");
                        strList.add("[td]" + eatingItem.getWeight() + "[/td]");
                        strList.add("[td]" + decimalFormat.format(eatingItem.getProteins()) + "[/td]");
                        strList.add("[td]" + decimalFormat.format(eatingItem.getFats()) + "[/td]");
                        strList.add("[td]" + decimalFormat.format(eatingItem.getCarbohydrates()) + "[/td]");
                        strList.add("[td]" + eatingItem.getCalories() + "[/td]");
                        if (!off_gi) {
                            // -1 means no GI value. An empty cell is still added to keep the
                            // column count.
                            if (eatingItem.getProduct().getGi() != -1)
                                strList.add("[td]" + eatingItem.getProduct().getGi() + "[/td]");
                            else
                                strList.add("[td][/td]");
                        }
                        if (!off_bread_units)
                            strList.add("[td]" + decimalFormat.format(eatingItem.getBreadUnits()) + "[/td]");
                        if (!off_gn) {
                            if (eatingItem.getGN() != -1)
                                strList.add("[td]" + eatingItem.getGN() + "[/td]");
                            else
                                strList.add("[td][/td]");
                        }
                        strList.add("[/tr]");
                    }
                    // A bold subtotal row follows each group's items. The GI cell stays blank
                    // because GI is not summed.
                    strList.add("[tr]");
                    strList.add("[td][/td]");
                    strList.add("[td][b]" + pair.first.getName() + "[/b][/td]");
                    strList.add("[td][b]" + pair.first.getWeight() + "[/b][/td]");
                    strList.add("[td][b]" + Math.round(pair.first.getProteins()) + "[/b][/td]");
                    strList.add("[td][b]" + Math.round(pair.first.getFats()) + "[/b][/td]");
                    strList.add("[td][b]" + Math.round(pair.first.getCarbohydrates()) + "[/b][/td]");
                    strList.add("[td][b]" + Math.round(pair.first.getCalories()) + "[/b][/td]");
                    if (!off_gi)
                        strList.add("[td][/td]");
                    if (!off_bread_units)
                        strList.add("[td][b]" + decimalFormat.format(pair.first.getBreadUnits()) + "[/b][/td]");
                    if (!off_gn) {
                        if (pair.first.getGN() != -1)
                            strList.add("[td]" + pair.first.getGN() + "[/td]");
                        else
                            strList.add("[td][/td]");
                    }
                    strList.add("[/tr]");
                }
                // Grand total row for the whole day, in red.
                strList.add("[tr]");
                strList.add("[td][/td]");
                strList.add("[td][color=red][b]" + getString(R.string.total_balance, objects[1]) + "[/b][/color][/td]");
                strList.add("[td][color=red][b]" + Math.round(eatingDay.getWeightSummary()) + "[/b][/color][/td]");
                strList.add("[td][color=red][b]" + Math.round(eatingDay.getProteinsSummary()) + "[/b][/color][/td]");
                strList.add("[td][color=red][b]" + Math.round(eatingDay.getFatsSummary()) + "[/b][/color][/td]");
                strList.add("[td][color=red][b]" + Math.round(eatingDay.getCarbohydratesSummary()) + "[/b][/color][/td]");
                strList.add("[td][color=red][b]" + Math.round(eatingDay.getCaloriesSummary()) + "[/b][/color][/td]");
                if (!off_gi)
                    strList.add("[td][/td]");
                if (!off_bread_units)
                    strList.add("[td][color=red][b]" + decimalFormat.format(eatingDay.getBreadUnitsSummary()) + "[/b][/color][/td]");
                if (!off_gn) {
                    if (eatingDay.getGNSummary() != -1)
                        strList.add("[td][color=red][b]" + eatingDay.getGNSummary() + "[/b][/color][/td]");
                    else
                        strList.add("[td][/td]");
                }
                strList.add("[/tr]");
                strList.add("[/table]");
                strList.add("Отчет составлен в программе [URL=https://calories-app.example/]Калькулятор калорий Нутрик для Android[/URL]");
                // Tags are joined with no separators or line breaks.
                StringBuilder sb = new StringBuilder();
                for (String str : strList)
                    sb.append(str);
                return sb.toString();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs on the UI thread. requireContext() and requireActivity() throw
                // IllegalStateException if the fragment is detached by the time the task finishes.
                ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip has no label. Only the text matters.
                clipboard.setPrimaryClip(ClipData.newPlainText(null, s));
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(getString(R.string.share));
                builder.setMessage(R.string.bbcode_copied);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }.execute(profile, balance.getText().toString() + " / " + balance2.getText().toString() + " / " + balance3.getText().toString());
    }
}
