/*
 * Shows and edits one day of a food diary for the current profile. It loads the day record and its
 * food entries through the ORMLite DAOs, groups the entries into meals by the time gap between
 * them, sums them into the day record, and draws lists, progress bars and totals. A date change
 * from the arrow buttons, the date picker or onResume sets selectedDate and eatingDay through
 * findEatingDay and then calls loadEatingDay, whose LoadTask fetches entries and water in the
 * background and hands eatingItems and groupedEatingItems to whichever of the two adapters exists.
 * Adding and editing go through EditEatingActivity with startActivityForResult; onActivityResult
 * folds the saved entry back in through addEatingItem or onEditEatingItem, which re-sort, regroup
 * and then call recalcAndSaveEatingDay, so group sums are rebuilt before day sums are taken from
 * them. Sharing either builds BBCode for the clipboard or builds HTML and CSV reports that
 * AsyncHttpClient posts one after the other.
 */
package ru.mirelor.calories.drower.fragments;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.stringcare.library.SC;
import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ru.mirelor.calories.App;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainBaseService;
import ru.mirelor.calories.MyWidget;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingItemComparator;
import ru.mirelor.calories.ORM.model.EatingItemComparatorDesc;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.WaterUnit;
import ru.mirelor.calories.R;
import ru.mirelor.calories.SyncService;
import ru.mirelor.calories.activities.EditEatingActivity;
import ru.mirelor.calories.activities.PFCActivity;
import ru.mirelor.calories.activities.SelectProfileActivity;
import ru.mirelor.calories.activities.SyncActivity;
import ru.mirelor.calories.activities.TemplatesActivity;
import ru.mirelor.calories.model.EatingGroup;
import ru.mirelor.calories.tools.DateUtils;
import ru.mirelor.calories.tools.ErrorReport;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.ObjectExpandableListAdapter;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;
import ru.mirelor.calories.widgets.NestedExpandableListView;
import ru.mirelor.calories.widgets.NestedListView;
import ru.mirelor.calories.widgets.ValueProgressView;

//Фрагмент - Дневник питания
public class EatingFragment extends BaseDrawerFragment implements View.OnClickListener {
	public static final int FRAGMENT_ID = 3;
    /**
     * Request code for EditEatingActivity, used by the add button and by editEatingItem.
     * REQ_CODE_ADD_OTHER_EATING further down has the same value 4, so results of activities
     * started by startAddEating also land in the REQUEST_EDIT_EATING branch of onActivityResult.
     */
    public static final int REQUEST_EDIT_EATING = 4;
    /**
     * Request code for PFCActivity, started when any of the four nutrient progress bars is tapped.
     * On RESULT_OK, onActivityResult rereads the profile and copies its limits into the current
     * day.
     */
    private static final int REQUEST_SETUP_PFC = 5;

    /**
     * Inflated once per view in onCreateView. getRootView returns it, createChangeListeners finds
     * the comment field in it, and the sync receiver and button handlers look up views through it.
     */
    private View rootView;
    //Профиль
    private Profile profile;
    /**
     * Either the stored record for selectedDate or a new, not yet saved record built by
     * findEatingDay. Its summary fields are zeroed and summed again by LoadTask and by
     * recalcAndSaveEatingDay, and saveEatingDay writes it with createOrUpdate.
     */
    private EatingDay eatingDay; // день приема пищи
    /**
     * Replaced by LoadTask with the DAO result for selectedDate and kept sorted with
     * getEatingItemComparator. In flat list mode this list is handed to the adapter, and the add,
     * edit and delete paths change it before regrouping.
     */
    private List<EatingItem> eatingItems; // массив всех записей для приема пищи за один день
    /**
     * Water records of the selected day, loaded by LoadTask and sorted by their HH:mm time; the
     * time of the last one goes into the water bar caption.
     */
    private List<WaterUnit> waterUnits;
    /**
     * Every change is also stored with Core.setCurrentSelectedDate, and onResume takes over a
     * different date from Core, so another screen can move this one to a new day.
     */
    private Date selectedDate; // дата приема пищи
    /**
     * Name picked in the template dialog of doLoadEatingTemplate; it is set to null before that
     * dialog is shown.
     */
    private String eatingTemplateName;
    /**
     * Meals of the day as pairs of an EatingGroup with its entries, in the same order as
     * eatingItems. It is created once in onCreate and afterwards only cleared and refilled in
     * place by LoadTask and rebuildGroupedEatingItems, never reassigned in this class.
     */
    private List<Pair<EatingGroup, List<EatingItem>>> groupedEatingItems;
    //Переключение на ExpandableListView
    private boolean useExpListView;
    /**
     * Expandable list used when useExpListView is true; group positions passed to expandGroup are
     * zero-based indexes into groupedEatingItems.
     */
    private NestedExpandableListView eatingsExpListView;

    /**
     * Flat list adapter, created only when split_meals is off; it is null in meal-grouped mode,
     * which is why several callers test it first.
     */
    private ObjectAdapter<EatingItem> adapter;
    /**
     * Meal-grouped adapter, created only when split_meals is on; null otherwise.
     */
    private ObjectExpandableListAdapter<EatingGroup, EatingItem> expAdapter;

    /**
     * Add button; loadEatingDay tints it by whether the shown day is today, a future day or a past
     * day.
     */
    private FloatingActionButton fab;
    //Баланс БЖУ
    private TextView balance;
    //Прогрессбары Б Ж У и каллории
    private ValueProgressView caloriesProgress;
    /**
     * Despite its name, setProgressValues puts the day's bread units sum into this view, and its
     * tap shows the bread units hint.
     */
    private TextView caloriesInfo;
    /**
     * Shows either "+excess | percent%" when the calorie limit is passed, or only the percentage
     * of the limit.
     */
    private TextView caloriesMore;
    
    /**
     * Shows the fat share of the day; balance holds the protein share and balance3 the
     * carbohydrate share. The report builders join the three texts with " / " for the total row.
     */
    private TextView balance2;
    /**
     * Carbohydrate bar; its maximum is the chosen carbohydrate limit and its value the rounded day
     * sum.
     */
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
    /**
     * Shows the day's GN sum, but only when some calories are eaten; setProgressValues clears it
     * first.
     */
    private TextView gnInfo;
    private TextView proteinsInfo2;
    /**
     * Water bar; setProgressState chooses its maximum from the day's or the profile's water norm.
     */
    private ValueProgressView waterProgress;

    /**
     * Visible while LoadTask runs; hidden again in its onPostExecute.
     */
    private ProgressBar progressBar;
    /**
     * Date label; a tap opens the date picker through onClick.
     */
    private EditText dateEdt;
    //Общее количество Б Ж У
    private TextView totalCalories;

    private TextView totalCarbohydrates;

    private TextView totalFats;

    private TextView totalProteins;

    private TextView totalBreadUnits;

    /**
     * Day total of GN, formatted with decimalFormat; the record's GN sum starts at 0, so it shows
     * 0 when no entry has a GN.
     */
    private TextView totalGN;
    /**
     * Sum of the weights of the day's entries.
     */
    private TextView totalWeight;
    
    /**
     * Body weight stored on the day record, set through weightBtnClick and shown without
     * reformatting after input.
     */
    private TextView dailyWeight;
    /**
     * Shows the calories left to the limit as "(N ...)", or is emptied when the limit is passed.
     */
    private TextView caloriesMore2;
    /**
     * Protein bar of the animal share; calcAnimal shows it only when animal entries exist, and
     * setTotals hides it when animal_pref is off.
     */
    private ValueProgressView animalProtProgress;
    private ValueProgressView animalFatProgress;
    private TextView profName;
    private TextView commentText;

    /**
     * Hint shown while the list has no items and hidden as soon as it has any.
     */
    private TextView eatingHint;

    /**
     * Receives sync results; registered on the activity in onCreateView and unregistered in
     * onDestroyView, so each created view has exactly one registration.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * The progress dialog of a report under way. It is closed with the view, because a window left
     * open when the activity goes (a rotation) cannot be closed by the answer that comes later.
     */
    private ProgressDialog reportProgress;

    /**
     * The off_* flags are reread from preferences in every onCreateView. off_gn, off_gi and
     * off_bread_units default to true, so those columns stay hidden in rows and in the HTML and
     * BBCode reports until the user enables them.
     */
    private boolean off_gn;
    private boolean off_gi;
    private boolean off_bread_units;
    /**
     * When true, the nutrient rows and progress areas are hidden in onCreateView and the mini
     * binders hide each row's bju_layout.
     */
    private boolean off_bju;
    /**
     * When true, every row binder hides the delete button instead of wiring it.
     */
    private boolean off_delete;

    /**
     * Read from the preference off_extcalories. When true, the nutrient info lines show eaten
     * calories over the day's limit times a per-gram factor instead of eaten calories with a unit.
     */
    private boolean on_ext;
    /**
     * Defaults to true; setTotals then calls calcAnimal, otherwise both animal bars are hidden.
     */
    private boolean animal_pref;

    /**
     * State of the rating panel: 0 before its first button tap, 1 after, when the next Yes or No
     * tap finishes it.
     */
    private int likeState = 0;
    /**
     * Number of whole weeks of recorded days, countDays / 7 from loadEatingDay; the panel appears
     * when it exceeds the stored like_period.
     */
    private int likePeriod = 0;

    private LinearLayout likeLinear;
    private TextView likeText;
    private Button likeYesBtn;
    private Button likeNoBtn;

    /**
     * Built in onCreate with the pattern "d MMMM, E". Besides labels and reports, isToday compares
     * two dates by their strings in this format, which ignores the time of day.
     */
    private SimpleDateFormat dateFormat;
    /**
     * "HH:mm" format used for water times, both when a water record is created and when LoadTask
     * sorts them.
     */
    private SimpleDateFormat timeFormat;

    //Десятичный формат числа
    private DecimalFormat decimalFormat;

    /**
     * Time of the last entry saved with a custom time. The add button passes it to the editor as a
     * preset, and TimeTimerTask clears it one minute after the save.
     */
    private String lastTimeStr;

    /**
     * Last started load task. AsyncTask instances run only once, so loadEatingDay creates a new
     * one for every load.
     */
    private LoadTask loadTask;

    /**
     * Set once the limits question of setDayLimits has been shown, so one load asks at most once;
     * loadEatingDay resets it to false.
     */
    boolean askChangeNorm = false;

    /**
     * One-shot timer that clears lastTimeStr; cancelled before a new save schedules another and in
     * onDestroy.
     */
    private Timer timeTimer;

    /**
     * Context menu item ids. The _LIST items belong to the flat list, the _EXP items to the
     * expandable list, and MENU_ADD_MORE is added to both menus.
     */
    private final int MENU_COPY_LIST = 1;
    private final int MENU_COPY_EXP = 2;
    private final int MENU_DELETE_LIST = 3;
    private final int MENU_DELETE_EXP = 4;
    private final int MENU_ADD_MORE = 5;

    /**
     * When true, eatingDay holds an unsaved comment. Every date change saves it first and clears
     * the flag, because eatingDay is then replaced by the record for the new date. When true,
     * onPause saves the day.
     */
    boolean isCommentChanged = false;

    static {
        // Static initializer, so the library is loaded when the class is first initialized, before
        // any native method of the class can be called; if loading fails the class fails to
        // initialize with UnsatisfiedLinkError.
        System.loadLibrary("v0");
    }

    /**
     * Opens the nutrient limits screen; the result is handled in the REQUEST_SETUP_PFC branch of
     * onActivityResult.
     */
    private void StartSetLimits() {
        startActivityForResult(new Intent(getContext(), PFCActivity.class), REQUEST_SETUP_PFC);
    }

    /**
     * Inserts a new entry into the loaded day. Nothing happens before the first load has set
     * eatingItems. The list is re-sorted, the meals are rebuilt with the new entry's meal
     * expanded, and only then are sums recomputed, because recalcAndSaveEatingDay reads
     * groupedEatingItems and not eatingItems.
     */
    private void addEatingItem(EatingItem eatingItem) {
        if (eatingItems != null) {
            eatingItems.add(eatingItem);
            Collections.sort(eatingItems, getEatingItemComparator());
            rebuildGroupedEatingItems(eatingItem);
            // The flat adapter needs its own refresh here; in grouped mode
            // rebuildGroupedEatingItems already notified expAdapter.
            if (!useExpListView)
                adapter.notifyDataSetChanged();
            recalcAndSaveEatingDay();
        }
    }

    /**
     * Sums the proteins and fats of entries flagged isAnimal and shows them against the day's
     * whole protein and fat sums. The bar maximum is the rounded day sum and the value the rounded
     * animal part.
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
        // With neither animal protein nor animal fat both bars are hidden and no caption is built.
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

        // Shares are computed as part / (total / 100). Example: day proteins 80 and animal
        // proteins 20 give 20 / 0.8 = 25 percent animal, 75 percent for vegprotP, and vegprot =
        // round(80) - 20 = 60.
        double animalfatP = animalFats / (eatingDay.getFatsSummary() / 100);
        double animalprotP = animalProt / (eatingDay.getProteinsSummary() / 100);
        double vegprotP = 100 - animalprotP;
        double vegfatP = 100 - animalfatP;
        // The remainder subtracts the unrounded animal part from the rounded day sum.
        double vegprot = Math.round(eatingDay.getProteinsSummary()) - animalProt;
        double vegfats = Math.round(eatingDay.getFatsSummary()) - animalFats;

            // The caption arguments go in the order animal percent, remaining percent, remaining
            // grams, animal grams, all rounded to int, into the R.string.animal_prot and
            // R.string.animal_fat patterns.
            animalProtProgress.setCaption(String.format(getString(R.string.animal_prot), 
        (int) Math.round(animalprotP), (int) Math.round(vegprotP), (int) Math.round(vegprot), (int) Math.round(animalProt)));
            animalFatProgress.setCaption(String.format(getString(R.string.animal_fat), (int) Math.round(animalfatP), 
        (int) Math.round(vegfatP), (int) Math.round(vegfats), (int) Math.round(animalFats)));
        }
    }

    /**
     * Deletes every entry of the current profile that falls on eatingDay's day and then empties
     * the shown lists. Water records are not touched by this method. On SQLException only the
     * stack trace is printed and the lists and sums stay as they were.
     */
    private void clearEatingDay() {
        if (eatingDay != null) {
            try {
                // The day's range runs from 00:00:00.000 to 23:59:59.999 of eatingDay's date, and
                // between includes both ends, so entries at midnight and at the last millisecond
                // are removed too.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(eatingDay.getDay());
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
                deleteBuilder.where().eq("profile_id", profile.getId()).and()
                        .between("date_time", startDay, finishDay);
                deleteBuilder.delete();

                // The in-memory lists are cleared only after the database delete returned, so the
                // screen never shows an empty day that still has rows in the database.
                eatingItems.clear();
                groupedEatingItems.clear();
                if (useExpListView)
                    expAdapter.notifyDataSetInvalidated();
                else
                    adapter.notifyDataSetInvalidated();

                // With empty groups this zeroes all day sums, refreshes the views and saves the
                // day record with those zeros.
                recalcAndSaveEatingDay();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies every change of the comment field into eatingDay and marks it as unsaved through
     * isCommentChanged. The text is written to the database only later, when the date changes or
     * onPause runs, and LoadTask clears the flag after a load has filled the field.
     */
    private void createChangeListeners(View rootView) {
        EditText commentEdt = rootView.findViewById(R.id.eatingCommentEdt);
        commentEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both callbacks write the same text; afterTextChanged sees the final Editable
                // content after the change.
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
     * Builds a BBCode table of the day in the background, copies it to the clipboard and shows a
     * confirmation. Columns for GI, bread units and GN appear only when their off_* flag is false,
     * and the same flags are checked for the header, every entry row, every meal row and the total
     * row so all rows keep the same cell count.
     */
    private void doGetBBCodeForEatingDay() {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(getString(R.string.share));
        progressDialog.setMessage(getString(R.string.form_bbcode));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // Kept in the field so onDestroyView can close the dialog if the view goes before the task
        // ends.
        reportProgress = progressDialog;
        // Execution arguments are the profile and the three balance texts joined with " / "; both
        // are read on the UI thread when execute is called, before doInBackground runs.
        new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... objects) {
                Profile profile = (Profile) objects[0];
                ArrayList<String> strList = new ArrayList<>();
                // The table starts with the bold selected date in dateFormat, then a bold header
                // row.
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
                if (!off_gi)
                    strList.add("[td][b]" + getString(R.string.gi) + "[/b][/td]");
                if (!off_bread_units)
                    strList.add("[td][b]" + getString(R.string.xe) + "[/b][/td]");
                if (!off_gn)
                    strList.add("[td][b]" + getString(R.string.gn) + "[/b][/td]");
                strList.add("[/tr]");

                // A local format that shadows the field: at most two fraction digits and a comma
                // as decimal separator. Example: 3.5 is written as "3,5" and 2.0 as "2".
                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.setDecimalSeparatorAlwaysShown(false);
                decimalFormat.setMaximumFractionDigits(2);
                DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
                decimalFormatSymbols.setDecimalSeparator(',');
                decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);

                // For each meal its entry rows come first, then a bold summary row with the meal's
                // name and its sums.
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
                            // A GI or GN of -1 means no value and produces an empty cell, keeping
                            // the columns aligned.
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
                    // Meal summary rows round proteins, fats, carbohydrates and calories to whole
                    // numbers, while entry rows keep two fraction digits.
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
                // The final red row shows the day totals, with the total_balance string holding
                // the joined balance percentages passed as the second argument.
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
                // The pieces are joined without separators, so the whole BBCode text is one line.
                StringBuilder sb = new StringBuilder();
                for (String str : strList)
                    sb.append(str);
                return sb.toString();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the UI thread before doInBackground, so the spinner is
                // visible during the whole build.
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs on the UI thread. If the fragment is detached by the time the task finishes,
                // only the progress dialog is closed.
                if (!isAdded()) {
                    progressDialog.dismiss();
                    return;
                }
                // The text is put on the clipboard as plain text without a label.
                ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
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

    /**
     * A CSV field of user text: text holding ';', '"' or a line break goes in double quotes with
     * its quotes doubled, so it stays one field of one row. Other text is written as it is.
     */
    private static String csvField(String text) {
        // Example: the name a;b becomes "a;b" in quotes, and say "hi" becomes "say ""hi""" in
        // quotes. A null argument is returned as null, which StringBuilder.append writes as the
        // four letters null.
        if (text == null || !(text.contains(";") || text.contains("\"") || text.contains("\n") || text.contains("\r")))
            return text;
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    /**
     * Builds the day report twice in the background, as HTML in element 0 and as CSV in element 1,
     * then posts the HTML and, after that succeeds, the CSV. how2send 0 shows a dialog with the
     * first response text as a link once the CSV upload succeeds; how2send 1 opens the share
     * chooser with that text right after the first upload.
     */
    private void doUploadEatingDay(final int how2send) {
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setTitle(getString(R.string.share));
        dialog.setMessage(getString(R.string.share4));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        // Kept in the field so onDestroyView can close this dialog when the view ends before the
        // uploads answer.
        reportProgress = dialog;

        final AsyncTask<Object, Void, InputStream[]> asyncTask = new AsyncTask<Object, Void, InputStream[]>() {

            @Override
            protected InputStream[] doInBackground(Object... args) {
                Profile profil = (Profile) args[0];
                ArrayList<String> all = new ArrayList<String>();

                all.add("<div class=\"contentall\">");
                all.add("<div class=\"date-div\">" +
                        dateFormat.format(selectedDate) +
                        "</div>");

                // Each limit is the day's own value when it is non-zero, otherwise the profile's.
                // Example: a day fat limit of 0 with a profile fat limit of 70 gives 70.
                int fats = eatingDay.getFats() != 0 ? eatingDay.getFats() : profil.getFats();
                int proteins = eatingDay.getProteins() != 0 ? eatingDay.getProteins() : profil.getProteins();
                int carbohydrates = eatingDay.getCarbohydrates() != 0 ? eatingDay.getCarbohydrates() : profil.getCarbohydrates();
                int caloriesLimit = eatingDay.getCaloriesLimit() != 0 ? eatingDay.getCaloriesLimit() : profil.getCaloriesLimit();

                // The bar width is capped at 100 percent. Example: 130 percent of the protein
                // limit draws a full bar while the text still shows the eaten and limit numbers.
                int proteinsProc = (int) Math.round(eatingDay.getProteinsProc(proteins)) > 100 ? 100 : (int) Math.round(eatingDay.getProteinsProc(proteins));
                all.add("<div class=\"progress\" style=\"margin-left:0px\">" +
                        "<div class=\"progress-bar progress-bar-prot\" " +
                        "role=\"progressbar\" aria-valuenow=\"" + Math.round(eatingDay.getProteinsSummary()) +
                        "\" aria-valuemin=\"0\" aria-valuemax=\"" + proteins + "\" " +
                        "style=\"width: " + proteinsProc + "%;\">" +
                        getString(R.string.prots) + "&nbsp;" + Math.round(eatingDay.getProteinsSummary()) + "/" + proteins +
                        "</div>" +
                        "</div>");

                int fatsProc = (int) Math.round(eatingDay.getFatsProc(fats)) > 100 ? 100 : (int) Math.round(eatingDay.getFatsProc(fats));
                all.add("<div class=\"progress\">" +
                        "<div class=\"progress-bar progress-bar-fat\" " +
                        "role=\"progressbar\" aria-valuenow=\"" + Math.round(eatingDay.getFatsSummary()) + "\" " +
                        "aria-valuemin=\"0\" aria-valuemax=\"" + fats + "\" " +
                        "style=\"width: " + fatsProc + "%;\">" +
                        getString(R.string.fats) + "&nbsp;" + Math.round(eatingDay.getFatsSummary()) + "/" + fats +
                        "</div>" +
                        "</div>");

                int carbohydratesProc = (int) Math.round(eatingDay.getCarbohydratesProc(carbohydrates)) > 100 ? 100 : (int) Math.round(eatingDay.getCarbohydratesProc(carbohydrates));

                all.add("<div class=\"progress\">" +
                        "<div class=\"progress-bar progress-bar-carb\" " +
                        "role=\"progressbar\" aria-valuenow=\"" + Math.round(eatingDay.getCarbohydratesSummary()) + "\" " +
                        "aria-valuemin=\"0\" aria-valuemax=\"" + carbohydrates + "\" " +
                        "style=\"width: " + carbohydratesProc + "%;\">" +
                        getString(R.string.carbs) + "&nbsp;" + Math.round(eatingDay.getCarbohydratesSummary()) + "/" + carbohydrates +
                        "</div>" +
                        "</div>");

                int caloriesProc = (int) Math.round(eatingDay.getCaloriesProc(caloriesLimit)) > 100 ? 100 : (int) Math.round(eatingDay.getCaloriesProc(caloriesLimit));

                all.add("<div class=\"progress\">" +
                        "<div class=\"progress-bar progress-bar-kkal\" " +
                        "role=\"progressbar\" aria-valuenow=\"" + Math.round(eatingDay.getCaloriesSummary()) + "\" " +
                        "aria-valuemin=\"0\" aria-valuemax=\"" + caloriesLimit + "\" " +
                        "style=\"width: " + caloriesProc + "%;\">" +
                        getString(R.string.kaolorii) + "&nbsp;" + Math.round(eatingDay.getCaloriesSummary()) + "/" + caloriesLimit +
                        "</div>" +
                        "</div>");

                // The comment column is added only when at least one entry of the day has a
                // non-empty comment; otherwise no row gets that cell.
                boolean showComments = false;

                for (Pair<EatingGroup, List<EatingItem>> groupListPair : groupedEatingItems) {
                    for (EatingItem eatingItem : groupListPair.second) {
                        if (eatingItem.getComment() != null && !eatingItem.getComment().isEmpty())
                            showComments = true;
                    }
                }

                all.add("<table class=\"simple-little-table\" cellspacing=\"0\">");
                all.add("<tr class=\"onerow\">");
                all.add("<td><b>" + getString(R.string.time) + "</b></td>");
                all.add("<td><b>" + getString(R.string.nazvanie) + "</b></td>");
                all.add("<td><b>" + getString(R.string.gramm) + "</b></td>");
                all.add("<td><b>" + getString(R.string.prots) + "</b></td>");
                all.add("<td><b>" + getString(R.string.fats) + "</b></td>");
                all.add("<td><b>" + getString(R.string.carbs) + "</b></td>");
                all.add("<td><b>" + getString(R.string.ccal) + "</b></td>");
                if (!off_gi)
                    all.add("<td><b>" + getString(R.string.gi) + "</b></td>");
                if (!off_bread_units)
                    all.add("<td><b>" + getString(R.string.xe) + "</b></td>");
                if (!off_gn)
                    all.add("<td><b>" + getString(R.string.gn) + "</b></td>");
                if (showComments)
                    all.add("<td><b>" + getString(R.string.comment) + "</b></td>");
                all.add("</tr>");

                DecimalFormat format = new DecimalFormat();
                format.setDecimalSeparatorAlwaysShown(false);
                format.setMaximumFractionDigits(2);
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator(',');
                format.setDecimalFormatSymbols(symbols);


                // Row class depends on the meal number's parity, so all rows of one meal share a
                // background and neighbouring meals alternate.
                for (Pair<EatingGroup, List<EatingItem>> groupListPair : groupedEatingItems) {
                    for (EatingItem eatingItem : groupListPair.second) {
                        if (groupListPair.first.getNumber() % 2 == 0)
                            all.add("<tr>");
                        else all.add("<tr class=\"even\">");
                        all.add("<td>" + eatingItem.getTime() + "</td>");
                        // Product names and comments are HTML-encoded; String.valueOf turns a null
                        // name into the text null before encoding.
                        all.add("<td>" + TextUtils.htmlEncode(String.valueOf(eatingItem.getProductName())) + "</td>");
                        all.add("<td>" + eatingItem.getWeight() + "</td>");
                        all.add("<td>" + format.format(eatingItem.getProteins()) + "</td>");
                        all.add("<td>" + format.format(eatingItem.getFats()) + "</td>");
                        all.add("<td>" + format.format(eatingItem.getCarbohydrates()) + "</td>");
                        all.add("<td>" + eatingItem.getCalories() + "</td>");
                        if (!off_gi) {
                            if (eatingItem.getProduct().getGi() != -1) {
                                // GI cells are coloured by band: below 30 lime, below 60 yellow,
                                // otherwise light red; -1 gives an empty cell.
                                if (eatingItem.getProduct().getGi() < 30)
                                    all.add("<td bgcolor=\"lime\">"
                                            + eatingItem.getProduct().getGi() + "</td>");
                                else if (eatingItem.getProduct().getGi() < 60)
                                    all.add("<td bgcolor=\"yellow\">"
                                            + eatingItem.getProduct().getGi() + "</td>");
                                else all.add("<td bgcolor=\"#ff6666\">"
                                        + eatingItem.getProduct().getGi() + "</td>");
                            } else all.add("<td></td>");
                        }
                        if (!off_bread_units)
                            all.add("<td>" + format.format(eatingItem.getBreadUnits()) + "</td>");
                        if (!off_gn) {
                            if (eatingItem.getGN() != -1) {
                                // GN cells use the bands below 10, below 20 and the rest, with the
                                // same three colours.
                                if (eatingItem.getGN() < 10)
                                    all.add("<td bgcolor=\"lime\">"
                                            + eatingItem.getGN() + "</td>");
                                else if (eatingItem.getGN() < 20)
                                    all.add("<td bgcolor=\"yellow\">"
                                            + eatingItem.getGN() + "</td>");
                                else all.add("<td bgcolor=\"#ff6666\">"
                                        + eatingItem.getGN() + "</td>");
                            } else all.add("<td></td>");
                        }
                        if (showComments)
                            if (eatingItem.getComment() == null ||
                                    eatingItem.getComment().isEmpty())
                                all.add("<td></td>");
                            else all.add("<td>" + TextUtils.htmlEncode(eatingItem.getComment()) + "</td>");
                        all.add("</tr>");
                    }

                    // Meal summary row, numbered with the group number through
                    // R.string.itog_priem, with GN coloured by the same bands as entries.
                    if (groupListPair.first.getNumber() % 2 == 0)
                        all.add("<tr>");
                    else all.add("<tr class=\"even\">");
                    all.add("<td></td>");
                    all.add("<td><b>" + getString(R.string.itog_priem, String.valueOf(groupListPair.first.getNumber())) + "</b></td>");
                    all.add("<td><b>" + groupListPair.first.getWeight() + "</b></td>");
                    all.add("<td><b>" + Math.round(groupListPair.first.getProteins()) + "</b></td>");
                    all.add("<td><b>" + Math.round(groupListPair.first.getFats()) + "</b></td>");
                    all.add("<td><b>" + Math.round(groupListPair.first.getCarbohydrates()) + "</b></td>");
                    all.add("<td><b>" + Math.round(groupListPair.first.getCalories()) + "</b></td>");
                    if (!off_gi)
                        all.add("<td></td>");
                    if (!off_bread_units)
                        all.add("<td><b>" + format.format(
                                groupListPair.first.getBreadUnits()) + "</b></td>");
                    if (!off_gn) {
                        if (groupListPair.first.getGN() != -1) {
                            if (groupListPair.first.getGN() < 10)
                                all.add("<td bgcolor=\"lime\">"
                                        + groupListPair.first.getGN() + "</td>");
                            else if (groupListPair.first.getGN() < 20)
                                all.add("<td bgcolor=\"yellow\">"
                                        + groupListPair.first.getGN() + "</td>");
                            else all.add("<td bgcolor=\"#ff6666\">"
                                    + groupListPair.first.getGN() + "</td>");
                        } else all.add("<td></td>");
                    }
                    if (showComments)
                        all.add("<td></td>");
                    all.add("</tr>");
                }
                // Day total row with a yellow background in every cell; the comment cell, when
                // present, stays plain.
                all.add("<tr>");
                all.add("<td bgcolor=\"yellow\"></td>");
                all.add("<td bgcolor=\"yellow\"><b>" + getString(R.string.total_balance, args[1]) + "</b></td>");
                all.add("<td bgcolor=\"yellow\"><b>" + Math.round(eatingDay.getWeightSummary()) + "</b></td>");
                all.add("<td bgcolor=\"yellow\"><b>" + Math.round(eatingDay.getProteinsSummary()) + "</b></td>");
                all.add("<td bgcolor=\"yellow\"><b>" + Math.round(eatingDay.getFatsSummary()) + "</b></td>");
                all.add("<td bgcolor=\"yellow\"><b>" + Math.round(eatingDay.getCarbohydratesSummary()) + "</b></td>");
                all.add("<td bgcolor=\"yellow\"><b>" + Math.round(eatingDay.getCaloriesSummary()) + "</b></td>");
                if (!off_gi)
                    all.add("<td bgcolor=\"yellow\"></td>");
                if (!off_bread_units)
                    all.add("<td bgcolor=\"yellow\"><b>" + format.format(eatingDay.getBreadUnitsSummary()) + "</b></td>");
                if (!off_gn)
                {
                    if (eatingDay.getGNSummary() != -1)
                        all.add("<td bgcolor=\"yellow\"><b>" + eatingDay.getGNSummary() + "</b></td>");
                    else all.add("<td bgcolor=\"yellow\"></td>");
                }
                if (showComments)
                    all.add("<td></td>");
                all.add("</tr>");

                all.add("</table>");

                // The water bar is added only when some water was recorded. Unlike the nutrient
                // bars its width is not capped: 2500 of a 2000 norm gives 125 percent.
                if (eatingDay.getWaterSummary() > 0) {
                    double waterProc = (double) eatingDay.getWaterSummary() * 100D / eatingDay.getWaterNorm();
                    all.add("<div class=\"progress\" style=\"width: 100%; margin-left: 0px;\"><div class=\"progress-bar progress-bar-water\" role=\"progressbar\" aria-valuenow=\"" + eatingDay.getWaterSummary() + "\" aria-valuemin=\"0\" aria-valuemax=\"" + eatingDay.getWaterNorm() + "\" style=\"width: " + Math.round(waterProc) + "%;\">" + getString(R.string.water) + "&nbsp;" + eatingDay.getWaterSummary() +
                            "/" + eatingDay.getWaterNorm() + "</div></div>");
                }

                all.add("</div>");

                StringBuilder builder = new StringBuilder();
                for (String s : all) {
                    builder.append(s).append("\n");
                }

                InputStream[] inputStreams = new InputStream[2];
                // The HTML is encoded as UTF-8 bytes and wrapped in an in-memory stream for the
                // multipart upload.
                InputStream inputStream = new ByteArrayInputStream(builder.toString().getBytes(StandardCharsets.UTF_8));
                inputStreams[0] = inputStream;

                // The list is reused for the CSV, which unlike the HTML always has every column
                // regardless of the off_* flags.
                all.clear();
                // Header fields: time, name, weight, proteins, fats, carbohydrates, calories, GI,
                // bread units, GN, an unnamed field that rows fill with the meal number, and
                // comment, with a trailing separator.
                all.add(
                                getString(R.string.time) + ";" +
                                getString(R.string.nazvanie) + ";" +
                                getString(R.string.gramm) + ";" +
                                getString(R.string.prots) + ";" +
                                getString(R.string.fats) + ";" +
                                getString(R.string.carbs) + ";" +
                                getString(R.string.ccal) + ";" +
                                getString(R.string.gi) + ";" +
                                getString(R.string.xe) + ";" +
                                getString(R.string.gn) + ";" + ";" +
                                getString(R.string.comment) + ";"
                );

                // Each entry row writes time; name; weight; proteins; fats; carbohydrates;
                // calories; GI; bread units; GN; meal number; comment. Name and comment go through
                // csvField so a separator or quote inside them does not shift the columns.
                for (Pair<EatingGroup, List<EatingItem>> groupListPair : groupedEatingItems) {
                    for (EatingItem eatingItem : groupListPair.second) {
                        // Null entries are skipped, and a missing product leaves the GI and GN
                        // fields empty instead of throwing.
                        if (eatingItem != null) {
                            StringBuilder builder1 = new StringBuilder();
                            builder1.append(eatingItem.getTime())
                                    .append(";")
                                    .append(csvField(eatingItem.getProductName()))
                                    .append(";")
                                    .append(eatingItem.getWeight())
                                    .append(";")
                                    .append(format.format(eatingItem.getProteins()))
                                    .append(";")
                                    .append(format.format(eatingItem.getFats()))
                                    .append(";")
                                    .append(format.format(eatingItem.getCarbohydrates()))
                                    .append(";")
                                    .append(eatingItem.getCalories())
                                    .append(";");
                            Product product = eatingItem.getProduct();
                            if (product != null && product.getGi() != -1)
                                builder1.append(eatingItem.getProduct().getGi());
                            builder1.append(";")
                            .append(format.format(eatingItem.getBreadUnits()))
                            .append(";");
                            if (product != null && eatingItem.getGN() != -1)
                                builder1.append(eatingItem.getGN());
                            builder1.append(";")
                            .append(groupListPair.first.getNumber())
                            .append(";");
                            if (eatingItem.getComment() != null &&
                                    !eatingItem.getComment().isEmpty())
                                builder1.append(csvField(eatingItem.getComment()));
                            all.add(builder1.toString());
                        }
                    }
                    // Meal rows start with an empty time field, leave GI empty, and end with the
                    // meal number followed by two empty fields.
                    StringBuilder builder2 = new StringBuilder(";");
                    builder2.append(groupListPair.first.getName())
                            .append(";")
                            .append(groupListPair.first.getWeight())
                            .append(";")
                            .append(Math.round(groupListPair.first.getProteins()))
                            .append(";")
                            .append(Math.round(groupListPair.first.getFats()))
                            .append(";")
                            .append(Math.round(groupListPair.first.getCarbohydrates()))
                            .append(";")
                            .append(Math.round(groupListPair.first.getCalories()))
                            .append(";")
                            .append(";")
                            .append(format.format(groupListPair.first.getBreadUnits()))
                            .append(";");
                    if (groupListPair.first.getGN() != -1)
                        builder2.append(groupListPair.first.getGN());
                    builder2.append(";")
                            .append(groupListPair.first.getNumber())
                            .append(";;");
                    all.add(builder2.toString());
                }
                // The total row starts with an empty field, carries the balance text and the
                // rounded day sums, leaves GI empty, and ends with three separators.
                StringBuilder builder3 = new StringBuilder(";");
                        builder3.append(getString(R.string.total_balance, args[1]))
                                .append(";")
                                .append(Math.round(eatingDay.getWeightSummary()))
                                .append(";")
                                .append(Math.round(eatingDay.getProteinsSummary()))
                                .append(";")
                                .append(Math.round(eatingDay.getFatsSummary()))
                                .append(";")
                                .append(Math.round(eatingDay.getCarbohydratesSummary()))
                                .append(";")
                                .append(Math.round(eatingDay.getCaloriesSummary()))
                                .append(";;")
                                .append(format.format(eatingDay.getBreadUnitsSummary()))
                                .append(";");
                        if (eatingDay.getGNSummary() != -1)
                            builder3.append(eatingDay.getGNSummary());
                        builder3.append(";;;");

                all.add(builder3.toString());

                builder = new StringBuilder();
                for (String s : all) {
                    builder.append(s).append("\n");
                }

                // Element 1 holds the CSV as UTF-8 bytes; the upload code expects exactly this
                // order.
                inputStream = new ByteArrayInputStream(builder.toString().getBytes(StandardCharsets.UTF_8));
                inputStreams[1] = inputStream;

                return inputStreams;
            }

            @Override
            protected void onPostExecute(InputStream[] inputStream) {
                super.onPostExecute(inputStream);
                // One client serves both posts; the second post is started from the first one's
                // success callback.
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                // The first request carries a size field, a value produced by the calls on the
                // next lines, a fixed id, a random anti value that differs per request, and the
                // HTML stream as the part DF2SOW named share.htm. Its address comes from
                // Core.get().AlterDNS applied to a value derived from a string resource.
                params.put("MAX_FILE_SIZE", "30000000");
                SC.init(App.get().getApplicationContext());
                params.put("hash", SC.obfuscate(EatingFragment.this.a("null")));
                params.put("id", "2");
                params.put("anti", String.valueOf(new Random().nextLong()));
                params.put("DF2SOW", inputStream[0], "share.htm", "text/html");
                client.post(Core.get().AlterDNS(SC.reveal(R.string.iiilliii)), params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        dialog.dismiss();
                        if (isAdded())
                            UITools.showErrorDialog(getContext(), getString(R.string.error), getString(R.string.share_error), (Exception) throwable);

                    }

                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {
                        // The callback may arrive after a long network delay. If the user has left
                        // the screen by then, the progress dialog is closed and nothing more is done.
                        if (!isAdded()) {
                            dialog.dismiss();
                            return;
                        }
                        // The builder is prepared now but, for mode 0, shown only after the CSV
                        // post succeeds.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        if (how2send == 0) {
                            builder.setTitle(R.string.share_racion);
                            LayoutInflater inflater = LayoutInflater.from(getContext());
                            View input = inflater.inflate(R.layout.input_string_dialog_view, null);
                            TextView inputLabel = input.findViewById(R.id.inputLabel);
                            inputLabel.setText(R.string.racion_link);
                            EditText inputEditText = input.findViewById(R.id.inputEditText);
                            // The response body of the first post is used as the link text that
                            // can be copied or opened.
                            inputEditText.setText(s);
                            builder.setView(input);
                            builder.setPositiveButton(getString(R.string.copy), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ClipboardManager clipboard = (ClipboardManager)
                                            requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText(null, s);
                                    clipboard.setPrimaryClip(clip);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setNeutralButton(R.string.open, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // An Intent.ACTION_VIEW with the response text as Uri; without
                                    // an app to handle it a short error toast is shown.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else if (how2send == 1) {
                            // Mode 1 sends the response text as plain text through the system
                            // chooser, without waiting for the CSV post.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);

                            try {
                                EatingFragment.this.startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // The second request has the same fields apart from anti and sends the CSV
                        // stream as the part DF2SOW named share.csv, to an address derived in the
                        // same way from another string resource.
                        RequestParams params = new RequestParams();
                        params.put("MAX_FILE_SIZE", "30000000");
                        SC.init(App.get().getApplicationContext());
                        params.put("hash", SC.obfuscate(EatingFragment.this.a("null")));
                        params.put("id", "2");
                        String url = Core.get().AlterDNS(SC.reveal(R.string.iliiliii));
                        params.put("DF2SOW", inputStream[1], "share.csv", "text/html");
                        client.post(url, params, new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                                dialog.dismiss();
                                if (isAdded())
                                    UITools.showErrorDialog(getContext(), getString(R.string.error), getString(R.string.share_error2), (Exception) throwable);
                            }

                            @Override
                            public void onSuccess(int i, Header[] headers, String s) {
                                // The progress dialog is closed here, in either failure
                                // callback or when the screen was left before the first answer,
                                // so one of the four paths ends it, if the view's end has not.
                                dialog.dismiss();
                                // Only mode 0 shows the link dialog here, and only while the
                                // fragment is attached.
                                if (how2send == 0 && isAdded()) {
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            }
                        });
                    }
                });
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The spinner is shown before the report is built.
                dialog.show();
            }
        };
        asyncTask.execute(profile, balance.getText().toString() + " / " + balance2.getText().toString() + " / " + balance3.getText().toString());
    }

    /**
     * Adds ml millilitres as a water record on eatingDay's day, timed with the current wall-clock
     * HH:mm even when another day is shown. The record is inserted first; the day's water sum, the
     * bar and the saved day change only if the insert succeeded, and an SQLException shows an
     * error dialog instead.
     */
    private void drinkWater(int ml) {
        WaterUnit waterUnit = new WaterUnit();

        waterUnit.setDay(eatingDay.getDay());
        waterUnit.setVolume(ml);
        waterUnit.setTime(timeFormat.format(new Date()));

        // The caption is updated before the insert, so it shows the new time even when the insert
        // fails.
        waterProgress.setCaption(getString(R.string.water) + " (" + timeFormat.format(new Date()) + ")");

        waterUnit.setProfile(profile);
        try {
            WaterUnit.getDAO().create(waterUnit);
            eatingDay.addWaterSummary(ml);
            setProgressState();
            saveEatingDay(eatingDay);
        } catch (SQLException e) {
            e.printStackTrace();
            UITools.showErrorDialog(getContext(), getString(R.string.drower_water_counter_item), getString(R.string.add_water_error), e);
        }

        // A drink reminder is scheduled only when the reminder switch is on and the shown day is
        // today. Request code 2 with FLAG_CANCEL_CURRENT replaces the previous reminder, so each
        // drink pushes the next reminder later.
        if (Core.get().getPreferences().getBoolean("reminder_drink_switch", false) && isToday(eatingDay)) {
            Intent intent = new Intent(getContext(), MainBaseService.class);
            intent.setAction("ru.mirelor.calories.mainBase.waterAlarm");
            int flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getService(getContext(), 2, intent, flag);
            } else {
                pendingIntent = PendingIntent.getService(getContext(), 2, intent, flag);
            }
            AlarmManager alarmManager = (AlarmManager) requireContext().getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            // The trigger is now plus the configured hours and minutes with seconds cut off.
            // Example: a drink at 14:37:25 with an interval of 1 hour 30 minutes fires at
            // 16:07:00.
            calendar.add(Calendar.HOUR_OF_DAY, Core.get().getPreferences().getInt("reminderDrinkHour", 0));
            calendar.add(Calendar.MINUTE, Core.get().getPreferences().getInt("reminderDrinkMinute", 0));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long triggerTime = calendar.getTimeInMillis();
            if (alarmManager != null) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            }
        }
    }

    /**
     * Opens the editor for an existing entry. It passes the selected date as dd.MM.yyyy, the entry
     * id, the ids of the other entries of the same meal when the entry is found in a group, and
     * for proteins, fats, carbohydrates and calories the profile limit, the day's current sum and
     * the entry's own value.
     */
    private void editEatingItem(EatingItem eatingItem) {
        Intent intent = new Intent(getContext(), EditEatingActivity.class);

        intent.putExtra("EditEatingActivity.isEdit", true);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");

        String date = simpleDateFormat.format(getSelectedDate());
        intent.putExtra("EditEatingActivity.Date", date);

        intent.putExtra("EditEatingActivity.EatingItem.id", eatingItem.getId());
        // getEatingGroupItemsIds returns null when the entry is in no group; the id list extra is
        // then left out.
        long[] ids = getEatingGroupItemsIds(eatingItem);
        if (ids != null) {
            intent.putExtra("EditEatingActivity.GroupItem.IdList", ids);
        }

        intent.putExtra("EditEatingActivity.ProtLimit", profile.getProteins());
        intent.putExtra("EditEatingActivity.ProtCurrent", eatingDay.getProteinsSummary());
        intent.putExtra("EditEatingActivity.ProtItem", eatingItem.getProteins());

        intent.putExtra("EditEatingActivity.FatLimit", profile.getFats());
        intent.putExtra("EditEatingActivity.FatCurrent", eatingDay.getFatsSummary());
        intent.putExtra("EditEatingActivity.FatItem", eatingItem.getFats());

        intent.putExtra("EditEatingActivity.CarbLimit", profile.getCarbohydrates());
        intent.putExtra("EditEatingActivity.CarbCurrent", eatingDay.getCarbohydratesSummary());
        intent.putExtra("EditEatingActivity.CarbItem", eatingItem.getCarbohydrates());

        intent.putExtra("EditEatingActivity.CalLimit", profile.getCaloriesLimit());
        intent.putExtra("EditEatingActivity.CalCurrent", eatingDay.getCaloriesSummary());
        intent.putExtra("EditEatingActivity.CalItem", eatingItem.getCalories());

        startActivityForResult(intent, REQUEST_EDIT_EATING);
    }

    /**
     * Returns the stored day for date and the current profile, or a fresh record carrying that
     * date and profile when none is stored. The fresh record is written only by a later
     * saveEatingDay. Without a profile, or on SQLException, it returns null.
     */
    private EatingDay findEatingDay(Date date) {
        if (profile != null) {
            try {
                EatingDay day = EatingDay.getDAO().getByDay(date, profile);
                if (day == null) {
                    day = new EatingDay();
                    day.setDay(date);
                    day.setProfile(profile);
                }
                return day;
            } catch (SQLException ignored) {
            }
        }
        return null;
    }

    /**
     * Finds the meal that holds eatingItem and returns the ids of its other entries; returns null
     * when no meal holds it and an empty array when the entry is alone.
     */
    private long[] getEatingGroupItemsIds(EatingItem eatingItem) {
        for (Pair<EatingGroup, List<EatingItem>> group : groupedEatingItems) {
            if (group.second != null) {
                for (EatingItem item : group.second) {
                    if (item.equals(eatingItem)) {
                        // ids of the other items of the same group
                        long[] ids = new long[group.second.size() - 1];
                        // k becomes 1 once the entry itself is passed, shifting later ids down one
                        // slot. Example: meal ids 10, 11, 12 with entry 11 give j=0 to slot 0,
                        // skip j=1, and j=2 to slot 1, so the result is 10, 12.
                        int k = 0;
                        for (int j = 0; j < group.second.size(); j++) {
                            if (group.second.get(j).getId() != eatingItem.getId()) {
                                ids[j - k] = group.second.get(j).getId();
                            } else {
                                k = 1;
                            }
                        }
                        return ids;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The sort_meals_desc preference chooses descending or ascending order; grouping and numbering
     * depend on the same preference through getSplitCoefficient.
     */
    private Comparator<EatingItem> getEatingItemComparator() {
        if (Core.get().getPreferences().getBoolean("sort_meals_desc", false)) {
            return new EatingItemComparatorDesc();
        }
        return new EatingItemComparator();
    }

    /**
     * Returns -1 in descending order so that time differences between neighbouring entries, which
     * are then negative, become positive minutes. Example: 13:00 followed by 11:30 gives -90,
     * times -1 is 90.
     */
    private long getSplitCoefficient() {
        return Core.get().getPreferences().getBoolean("sort_meals_desc", false) ? -1 : 1;
    }

    /**
     * Two dates count as the same day when their dateFormat strings match; a null day is never
     * today.
     */
    private boolean isToday(EatingDay eatingDay) {
        if (eatingDay == null) return false;
        String dbDate = dateFormat.format(eatingDay.getDay());
        Date curDate = new Date();
        String strDate = dateFormat.format(curDate);
        return dbDate.equals(strDate);
    }

    /**
     * Applies a finished edit: every entry in memory is re-read from the database, and the one
     * with eatingItemId is replaced by a freshly loaded copy. The list is then re-sorted,
     * regrouped with the edited entry's meal expanded, and the sums recomputed and saved.
     */
    private void onEditEatingItem(long eatingItemId, long[] newGrouppedIds) {
        if (eatingItems != null) {
            EatingItem eatingItem = null;
            EatingItem editedEatingItem = null;
            for (int i = 0; i < eatingItems.size(); i++) {
                eatingItem = eatingItems.get(i);
                try {
                    // Refreshing every entry picks up database changes to entries other than the
                    // edited one.
                    EatingItem.getDAO().refresh(eatingItem);
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
                if (eatingItem.getId() == eatingItemId) {
                    try {
                        // The fresh copy is put back at the same index, so the loop continues over
                        // the list without skipping an element.
                        eatingItems.remove(i);
                        eatingItems.add(i, EatingItem.getDAO().getById(eatingItemId));
                        editedEatingItem = eatingItems.get(i);
                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }
                }
            }

            Collections.sort(eatingItems, getEatingItemComparator());
            rebuildGroupedEatingItems(editedEatingItem);
            if (!useExpListView)
                adapter.notifyDataSetChanged();

            recalcAndSaveEatingDay();
            // Called after recalcAndSaveEatingDay so the expanded list shows the recomputed meal
            // sums.
            if (useExpListView)
                expAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Splits the sorted eatingItems into meals: a new meal starts when the whole minutes between
     * an entry and the one before it, times getSplitCoefficient, exceed split_meals_gap (default
     * 60). Example with gap 60 in ascending order: 8:00, 8:40 and 10:00 give 40 minutes, same
     * meal, then 80 minutes, meal 2. A gap of exactly 60 stays in the same meal.
     */
    private void rebuildGroupedEatingItems(EatingItem editedEatingItem) {
        // Integer.valueOf throws NumberFormatException when the prepared preference text is not an
        // integer.
        int splitMealGap = Integer.valueOf(Tools.prepareNumberString(Core.get().getPreferences().getString("split_meals_gap", "60")));
        groupedEatingItems.clear();
        EatingGroup group = null;
        EatingItem prevEatingItem = null;
        int number = 1;
        Pair<EatingGroup, List<EatingItem>> groupPair = null;
        int foundGroupNumber = -1;
        for (EatingItem eatingItem : eatingItems) {
            if (group == null) {
                group = new EatingGroup();
                group.setNumber(number);
                group.setTime(eatingItem.getTime());
                group.setGN(-1.0);
                ArrayList<EatingItem> ei = new ArrayList<>();
                groupPair = new Pair<EatingGroup, List<EatingItem>>(group, ei);
                groupedEatingItems.add(groupPair);
            }
            // toMinutes truncates, so 59 minutes 59 seconds count as 59.
            if ((prevEatingItem != null) && (TimeUnit.MILLISECONDS.toMinutes(eatingItem.getDateTime().getTime() - prevEatingItem.getDateTime().getTime()) * getSplitCoefficient() > splitMealGap)) {
                number++;
                group = new EatingGroup();
                group.setNumber(number);
                group.setGN(-1.0);
                group.setTime(eatingItem.getTime());
                ArrayList<EatingItem> ei = new ArrayList<>();
                groupPair = new Pair<>(group, ei);
                groupedEatingItems.add(groupPair);
            }

            // number - 1 is the zero-based position of the current meal in groupedEatingItems,
            // which is what expandGroup needs even after descending renumbering.
            if (eatingItem.equals(editedEatingItem)) foundGroupNumber = number - 1;

            group.setCalories(group.getCalories() + eatingItem.getCalories());
            group.setCarbohydrates(group.getCarbohydrates() + eatingItem.getCarbohydrates());
            group.setFats(group.getFats() + eatingItem.getFats());
            group.setProteins(group.getProteins() + eatingItem.getProteins());
            group.setWeight(group.getWeight() + eatingItem.getWeight());
            group.setBreadUnits(group.getBreadUnits() + eatingItem.getBreadUnits());

            // A meal's GN stays -1, meaning no value, until its first entry with GN of 0 or more;
            // from then on entry GNs are added.
            if (eatingItem.getGN() >= 0.0) {
                if (group.getGN() == -1.0)
                    group.setGN(0.0);
                group.setGN(group.getGN() + eatingItem.getGN());
            }

            groupPair.second.add(eatingItem);
            prevEatingItem = eatingItem;
        }
        // In descending mode the meals are renumbered from the end, so the earliest meal, shown
        // last, gets number 1.
        if (getSplitCoefficient() == -1) {
            number = 1;
            for (int i = groupedEatingItems.size() - 1; i >= 0; i--) {
                groupedEatingItems.get(i).first.setNumber(number);
                number++;
            }
        }
        if (useExpListView) {
            expAdapter.notifyDataSetChanged();
            // The index is checked against the adapter's group count before expanding.
            if (foundGroupNumber > -1 && foundGroupNumber < expAdapter.getGroupCount())
                eatingsExpListView.expandGroup(foundGroupNumber);
        }
    }

    /**
     * Recomputes every meal and the day from groupedEatingItems: all sums are zeroed, meals are
     * renumbered, each meal's time becomes its first entry's time, and every entry is added to its
     * meal and to the day. Callers must therefore update the groups before calling. It then
     * refreshes the bars and totals, saves the day and updates the home screen widgets.
     */
    private void recalcAndSaveEatingDay() {
        if (eatingDay != null) {
            eatingDay.setBreadUnitsSummary(0.0);
            eatingDay.setProteinsSummary(0.0);
            eatingDay.setFatsSummary(0.0);
            eatingDay.setCarbohydratesSummary(0.0);
            eatingDay.setCaloriesSummary(0.0);
            // The day's GN sum starts at 0, unlike meal GN, which starts at -1 for no value.
            eatingDay.setGNSummary(0.0);
            eatingDay.setWeightSummary(0.0);

            boolean forward = getSplitCoefficient() != -1;
            // Numbers run 1..n in ascending mode and n..1 in descending mode, matching
            // rebuildGroupedEatingItems. Example: three meals in descending mode get 3, 2, 1 from
            // top to bottom.
            int number = forward ? 1 : groupedEatingItems.size();
            for (Pair<EatingGroup, List<EatingItem>> gr : groupedEatingItems) {
                EatingGroup group = gr.first;
                group.setCalories(0.0);
                group.setCarbohydrates(0.0);
                group.setFats(0.0);
                group.setProteins(0.0);
                group.setWeight(0);
                group.setBreadUnits(0.0);
                group.setGN(-1.0);
                group.setNumber(number);
                if (forward) number++;
                else number--;
                // An empty meal keeps its previous time.
                if (!gr.second.isEmpty()) group.setTime(gr.second.get(0).getTime());
                for (EatingItem eatingItem : gr.second) {
                    group.setCalories(group.getCalories() + eatingItem.getCalories());
                    group.setCarbohydrates(group.getCarbohydrates() + eatingItem.getCarbohydrates());
                    group.setFats(group.getFats() + eatingItem.getFats());
                    group.setProteins(group.getProteins() + eatingItem.getProteins());
                    group.setWeight(group.getWeight() + eatingItem.getWeight());
                    group.setBreadUnits(group.getBreadUnits() + eatingItem.getBreadUnits());
                    if (eatingItem.getGN() >= 0.0) {
                        if (group.getGN() == -1.0)
                            group.setGN(0.0);
                        group.setGN(group.getGN() + eatingItem.getGN());
                    }

                    eatingDay.addWeightSummary(eatingItem.getWeight());
                    eatingDay.addProteinsSummary(eatingItem.getProteins());
                    eatingDay.addFatsSummary(eatingItem.getFats());
                    eatingDay.addCarbohydratesSummary(eatingItem.getCarbohydrates());
                    eatingDay.addCaloriesSummary(eatingItem.getCalories());
                    eatingDay.addBreadUnitsSummary(eatingItem.getBreadUnits());

                    if (eatingItem.getGN() >= 0.0) {
                        eatingDay.addGNSummary(eatingItem.getGN());
                    }
                }
            }
            if (useExpListView)
                expAdapter.notifyDataSetChanged();
            // A day without its own calorie limit is drawn against the profile's limits.
            setProgressValues(eatingDay.getCaloriesLimit() == 0);
            setTotals();

            saveEatingDay(eatingDay);
            MyWidget.updateMyWidgets(getContext(), null);
        }
    }

    /**
     * Writes the day and may copy its body weight into the profile. That happens only when the day
     * weight is non-zero, differs from the profile weight, and the day is not before the start of
     * the day of the profile's last weight update; without such an update the day itself is the
     * reference. Example: with the last update on day D, a weight for D-1 leaves the profile
     * alone, while one for D or D+2 updates it and moves the last update to that day.
     */
    private void saveEatingDay(EatingDay eatingDay) {
        if (eatingDay != null) {
            try {
                EatingDay.getDAO().createOrUpdate(eatingDay);

                Calendar calendar = Calendar.getInstance();
                if (profile.getLastUpdate() != null)
                    calendar.setTime(profile.getLastUpdate());
                else
                    calendar.setTime(eatingDay.getDay());
                // truncate to the start of the day
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                if (profile.getWeight() != eatingDay.getWeight() && eatingDay.getWeight() != 0 &&
                        (calendar.getTime().before(eatingDay.getDay()) || calendar.getTime().equals(eatingDay.getDay()))) {

                    profile.setWeight(eatingDay.getWeight());
                    profile.setLastUpdate(eatingDay.getDay());
                    Profile.getDAO().createOrUpdate(profile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With firstLoad the profile's limits and water norm are copied into the day. If the day's
     * calorie, fat, carbohydrate or protein limit still differs from the profile and the question
     * was not asked during this load, the user is asked whether to take the profile's values.
     * Water norm is copied but never compared.
     */
    private void setDayLimits(boolean firstLoad) {
        if (firstLoad) {
            eatingDay.setProteins(profile.getProteins());
            eatingDay.setFats(profile.getFats());
            eatingDay.setCarbohydrates(profile.getCarbohydrates());
            eatingDay.setCaloriesLimit(profile.getCaloriesLimit());
            eatingDay.setWaterNorm(profile.getWaterNorm());
        }
        if ((eatingDay.getCaloriesLimit() != profile.getCaloriesLimit() ||
                eatingDay.getFats() != profile.getFats() ||
                eatingDay.getCarbohydrates() != profile.getCarbohydrates() ||
                eatingDay.getProteins() != profile.getProteins())
                && !askChangeNorm) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
            alertDialogBuilder.setTitle(getString(R.string.attention));
            alertDialogBuilder.setMessage(R.string.ask_change_norm);
            alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes copies all five values from the profile, saves the day and reloads it;
                    // the reload then finds no difference.
                    eatingDay.setProteins(profile.getProteins());
                    eatingDay.setFats(profile.getFats());
                    eatingDay.setCarbohydrates(profile.getCarbohydrates());
                    eatingDay.setCaloriesLimit(profile.getCaloriesLimit());
                    eatingDay.setWaterNorm(profile.getWaterNorm());
                    try {
                        EatingDay.getDAO().createOrUpdate(eatingDay);
                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }
                    loadEatingDay();
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // Set after showing, so repeated calls during the same load do not open the question
            // again.
            askChangeNorm = true;
        }
    }

    /**
     * Sets the water bar. A past or future day with a stored norm uses that norm; today, or a day
     * without one, uses the profile's norm when it is positive and otherwise the profile's
     * recommended norm. Example: today with profile norm 0 and recommended norm 2100 gives a
     * maximum of 2100.
     */
    private void setProgressState() {
        if (profile != null) {
            int maxProgress = eatingDay != null && (!isToday(eatingDay) && eatingDay.getWaterNorm() != 0) ? eatingDay.getWaterNorm() : (profile.getWaterNorm() > 0 ? profile.getWaterNorm() : profile.getRecomendedWaterNorm());
            waterProgress.setMaxValue(maxProgress);
            waterProgress.setValue(eatingDay.getWaterSummary());
            MyWidget.updateMyWidgets(getContext(), null);
        }
    }

    /**
     * Same value as REQUEST_EDIT_EATING, so onActivityResult handles both request codes in one
     * branch.
     */
    public static final int REQ_CODE_ADD_OTHER_EATING = 4;

    //Установка значений для прогрессбаров
    private void setProgressValues(boolean onLimit) {
        // With onLimit true every bar uses the profile limits; otherwise each uses the day's own
        // non-zero limit and falls back to the profile's. Example: day protein limit 90, profile
        // 100 gives 90 when onLimit is false and 100 when it is true.
        if (profile != null){
            if (useExpListView){
                // The empty hint is hidden when the adapter holds items and shown when it holds
                // none; a null item list counts as none.
                if ((expAdapter.getItems() != null ? expAdapter.getItems().size() : 0)>0) eatingHint.setVisibility(View.GONE);
            } else {
                if ((adapter.getItems() != null ? adapter.getItems().size() : 0)>0) eatingHint.setVisibility(View.GONE);
            }
            if (useExpListView){
                if ((expAdapter.getItems() != null ? expAdapter.getItems().size() : 0)==0) eatingHint.setVisibility(View.VISIBLE);
            } else {
                if ((adapter.getItems() != null ? adapter.getItems().size() : 0)==0) eatingHint.setVisibility(View.VISIBLE);
            }
            String textColor = "";
            int proteins, fats, carbo, cal;
            proteins = (eatingDay!= null && eatingDay.getProteins() != 0 && !onLimit) ? eatingDay.getProteins() : profile.getProteins();
            fats = (eatingDay!= null && eatingDay.getFats()!= 0 && !onLimit) ? eatingDay.getFats() : profile.getFats();
            carbo = (eatingDay!= null && eatingDay.getCarbohydrates() != 0 && !onLimit) ? eatingDay.getCarbohydrates() : profile.getCarbohydrates();
            cal = (eatingDay!= null && eatingDay.getCaloriesLimit() != 0 && !onLimit) ? eatingDay.getCaloriesLimit() : profile.getCaloriesLimit();
            proteinsProgress.setMaxValue(proteins);
            proteinsProgress.setValue((int) Math.round(eatingDay.getProteinsSummary()));
            fatsProgress.setMaxValue(fats);
            fatsProgress.setValue((int) Math.round(eatingDay.getFatsSummary()));
            carbohydratesProgress.setMaxValue(carbo);
            carbohydratesProgress.setValue((int) Math.round(eatingDay.getCarbohydratesSummary()));
            caloriesProgress.setMaxValue(cal);
            caloriesProgress.setValue((int) Math.round(eatingDay.getCaloriesSummary()));

            double proteinsProc = eatingDay.getProteinsProc(proteins);
            double proteinsCal = eatingDay.getProteinsCalories();
            // The on_ostatok preference decides whether the remaining amount is shown while under
            // a limit.
            boolean show_remainder = Core.get().getPreferences().getBoolean("on_ostatok", false);
            // Info lines stay empty until both the percentage and the calories from protein are
            // non-zero. With on_ext the second line shows eaten calories over the day's protein
            // limit times 4: a limit of 100 g shows "/400"; fats use 9 and carbohydrates 4.
            if (proteinsProc != 0 && proteinsCal != 0){
                if (on_ext){
                    proteinsInfo.setText(Math.round(proteinsProc) + "%");
                    proteinsInfo2.setText("(" + Math.round(proteinsCal) + "/"+ (eatingDay.getProteins()*4) + ")");
                } else{
                    proteinsInfo.setText(Math.round(proteinsProc) + "%");
                    proteinsInfo2.setText("(" + Math.round(proteinsCal) + " " + getString(R.string.ccal) + ")");
                }
            } else {
                proteinsInfo.setText("");
                proteinsInfo2.setText("");
            }
            // Over the day's limit the excess shows as "+N" in the highlight colour. Example:
            // 112.4 eaten of 100 gives "+12". Under it the absolute rounded difference shows in
            // the info colour: 80.6 of 100 gives 19, visible only with on_ostatok. A day limit of
            // 0 always takes the second branch.
            if (eatingDay.getProteinsSummary() > (eatingDay.getProteins()) && eatingDay.getProteins()>0){
                proteinsMore.setText("+" + Math.round(eatingDay.getProteinsSummary() - eatingDay.getProteins()));
                proteinsMore.setVisibility(View.VISIBLE);
                proteinsMore.setTextColor(getResources().getColor(R.color.colorUsedInCustomBase));
            } else {
                if (!show_remainder){
                    proteinsMore.setVisibility(View.GONE);
                } else {
                    proteinsMore.setVisibility(View.VISIBLE);
                }
                // The colour is copied from proteinsInfo2 through a string and back, which yields
                // the same int.
                textColor = proteinsInfo2.getCurrentTextColor() + "";
                proteinsMore.setText(Math.abs(Math.round(eatingDay.getProteinsSummary() - eatingDay.getProteins()))+"");
                proteinsMore.setTextColor(Integer.parseInt(textColor));
            }
            double fatsProc = eatingDay.getFatsProc(fats);
            double fatsCal = eatingDay.getFatsCalories();
            if (fatsProc != 0 && fatsCal != 0){
                if (on_ext) {
                    fatsInfo.setText(Math.round(fatsProc) + "%");
                    fatsInfo2.setText("(" + Math.round(fatsCal) + "/" + (eatingDay.getFats()*9) + ")");
                } else {
                    fatsInfo.setText(Math.round(fatsProc)+ "%");
                    fatsInfo2.setText("(" + Math.round(fatsCal) + " " + getString(R.string.ccal) + ")");
                }
            } else {
                fatsInfo.setText("");
                fatsInfo2.setText("");
            }
            if (eatingDay.getFatsSummary() > (eatingDay.getFats()) && eatingDay.getFats()>0){
                fatsMore.setText("+" + Math.round(eatingDay.getFatsSummary() - eatingDay.getFats()));
                fatsMore.setVisibility(View.VISIBLE);
                fatsMore.setTextColor(getResources().getColor(R.color.colorUsedInCustomBase));
            } else {
                if (!show_remainder){
                    fatsMore.setVisibility(View.GONE);
                } else {
                    fatsMore.setVisibility(View.VISIBLE);
                }
                textColor = proteinsInfo2.getCurrentTextColor() + "";
                fatsMore.setText(Math.abs(Math.round(eatingDay.getFatsSummary() - eatingDay.getFats()))+"");
                fatsMore.setTextColor(Integer.parseInt(textColor));
            }
            double carbohydratesProc = eatingDay.getCarbohydratesProc(carbo);
            double carbohydratesCal = eatingDay.getCarbohydratesCalories();
            if (carbohydratesProc != 0 && carbohydratesCal != 0){
                if (on_ext) {
                    carbohydratesInfo.setText(Math.round(carbohydratesProc) + "%");
                    carbohydratesInfo2.setText("(" + Math.round(carbohydratesCal) + "/" + (eatingDay.getCarbohydrates()*4) + ")");
                }
                else {
                    carbohydratesInfo.setText(Math.round(carbohydratesProc) + "%");
                    carbohydratesInfo2.setText("(" + Math.round(carbohydratesCal)
                            + " " + getString(R.string.ccal) + ")");
                }
            } else {
                carbohydratesInfo.setText("");
                carbohydratesInfo2.setText("");
            }
            if (eatingDay.getCarbohydratesSummary() > (eatingDay.getCarbohydrates()) && eatingDay.getCarbohydrates()>0){
                carbohydratesMore.setText("+" + Math.round(eatingDay.getCarbohydratesSummary() - eatingDay.getCarbohydrates()));
                carbohydratesMore.setVisibility(View.VISIBLE);
                carbohydratesMore.setTextColor(getResources().getColor(R.color.colorUsedInCustomBase));
            } else {
                if (!show_remainder){
                    carbohydratesMore.setVisibility(View.GONE);
                } else {
                    carbohydratesMore.setVisibility(View.VISIBLE);
                }
                textColor = proteinsInfo2.getCurrentTextColor() + "";
                carbohydratesMore.setText(Math.abs(Math.round(eatingDay.getCarbohydratesSummary() - eatingDay.getCarbohydrates()))+"");
                carbohydratesMore.setTextColor(Integer.parseInt(textColor));
            }
            //Заголовки для ХЕ и ГИ
            gnInfo.setText("");
            //Дополнительные данные для калорий - проценты и левые калории
            double caloriesProc = eatingDay.getCaloriesProc(cal);
            // With no calorie percentage the calorie extras and all three macro remainders are
            // hidden. Otherwise caloriesInfo gets the bread units sum and gnInfo the GN sum.
            if (caloriesProc != 0){
                caloriesInfo.setText(decimalFormat.format(eatingDay.getBreadUnitsSummary()));
                gnInfo.setText(decimalFormat.format(eatingDay.getGNSummary()));
                // Over a positive limit: "+excess | percent%". Example: 2300 of 2000 gives "+300 |
                // 115%". Otherwise "75%" with "(500 ...)" to the limit for 1500 of 2000.
                if (eatingDay.getCaloriesSummary() > cal && cal > 0) {
                    caloriesMore.setVisibility(View.VISIBLE);
                    caloriesMore2.setVisibility(View.VISIBLE);
                    caloriesMore.setText("+" + Math.round(eatingDay.getCaloriesSummary() - cal) + " | " + Math.round(caloriesProc) + "%");
                    caloriesMore.setTextColor(getResources().getColor(R.color.colorUsedInCustomBase));
                    caloriesMore2.setText("");
                } else {
                    caloriesMore.setVisibility(View.VISIBLE);
                    caloriesMore2.setVisibility(View.VISIBLE);
                    double caloriesRemain = cal - eatingDay.getCaloriesSummary();
                    caloriesMore.setText(Math.round(caloriesProc)+"%");
                    caloriesMore2.setText("(" + Math.round(caloriesRemain) + " " + getString(R.string.do_limita) + ")");
                    caloriesMore.setTextColor(carbohydratesInfo.getTextColors());
                }
            } else {
                caloriesInfo.setText("");
                caloriesMore.setVisibility(View.GONE);
                caloriesMore2.setVisibility(View.GONE);
                carbohydratesMore.setVisibility(View.GONE);
                proteinsMore.setVisibility(View.GONE);
                fatsMore.setVisibility(View.GONE);
            }
        } else {
            // Without a profile every info and remainder view is cleared or hidden.
            proteinsInfo.setText("");
            proteinsInfo2.setText("");
            fatsInfo.setText("");
            fatsInfo2.setText("");
            carbohydratesInfo.setText("");
            carbohydratesInfo2.setText("");
            caloriesInfo.setText("");
            proteinsMore.setVisibility(View.GONE);
            fatsMore.setVisibility(View.GONE);
            carbohydratesMore.setVisibility(View.GONE);
            caloriesMore.setVisibility(View.GONE);
            caloriesMore2.setVisibility(View.GONE);
        }
    }

    //Установка итоговых значений дня в таблице сверху
    private void setTotals() {
        // Sums below 10 keep one decimal and larger ones are rounded to whole numbers. Example:
        // 9.46 shows "9.5" and 12.6 shows "13".
        if (eatingDay.getProteinsSummary() < 10) {
            totalProteins.setText(decimalFormat.format(eatingDay.getProteinsSummary()));
        } else {
            totalProteins.setText(decimalFormat.format(Math.round(eatingDay.getProteinsSummary())));
        }
        if (eatingDay.getFatsSummary() < 10) {
            totalFats.setText(decimalFormat.format(eatingDay.getFatsSummary()));
        } else {
            totalFats.setText(decimalFormat.format(Math.round(eatingDay.getFatsSummary())));
        }
        if (eatingDay.getCarbohydratesSummary() < 10) {
            totalCarbohydrates.setText(decimalFormat.format(eatingDay.getCarbohydratesSummary()));
        } else {
            totalCarbohydrates.setText(decimalFormat.format(Math.round(eatingDay.getCarbohydratesSummary())));
        }
        totalCalories.setText(decimalFormat.format(eatingDay.getCaloriesSummary()));

        totalBreadUnits.setText(decimalFormat.format(eatingDay.getBreadUnitsSummary()));
        totalGN.setText(decimalFormat.format(eatingDay.getGNSummary()));
        totalWeight.setText(decimalFormat.format(eatingDay.getWeightSummary()));


        // The balance is the energy share of each nutrient, grams times the profile's per-gram
        // calories, divided by their sum. With factors 4, 9 and 4, 100 g protein, 50 g fat and 150
        // g carbohydrates give 400, 450 and 600 of 1450, shown as 28, 31 and 41. With
        // on_sbju_gramm the grams themselves are shared out.
        double proteinsProc = 0, fatsProc = 0, carbohydratesProc = 0;
        double proteinsCal = 0, fatsCal = 0, carbohydratesCal = 0;
        if (!Core.get().getPreferences().getBoolean("on_sbju_gramm", false)){
            proteinsCal = eatingDay.getProteinsSummary() * profile.getProteinsCalories();
            fatsCal = eatingDay.getFatsSummary() * profile.getFatsCalories();
            carbohydratesCal = eatingDay.getCarbohydratesSummary() * profile.getCarbohydratesCalories();
        } else {
            proteinsCal = eatingDay.getProteinsSummary();
            fatsCal = eatingDay.getFatsSummary();
            carbohydratesCal = eatingDay.getCarbohydratesSummary();
        }
        double summ = proteinsCal + fatsCal + carbohydratesCal;
        // With nothing eaten the three balance texts are emptied instead of dividing by zero.
        if (summ > 0) {
            if (!Core.get().getPreferences().getBoolean("on_sbju_gramm", false)){
                proteinsProc = (eatingDay.getProteinsSummary() * profile.getProteinsCalories() * 100) / summ;
                fatsProc = (eatingDay.getFatsSummary() * profile.getFatsCalories() * 100) / summ;
                carbohydratesProc = (eatingDay.getCarbohydratesSummary() * profile.getCarbohydratesCalories() * 100) / summ;
            } else {
                proteinsProc = (eatingDay.getProteinsSummary() * 100) / summ;
                fatsProc = (eatingDay.getFatsSummary() * 100) / summ;
                carbohydratesProc = (eatingDay.getCarbohydratesSummary() * 100) / summ;
            }
            balance.setText(Math.round(proteinsProc) + "");
            balance2.setText(Math.round(fatsProc) + "");
            balance3.setText(Math.round(carbohydratesProc) + "");
        } else {
            balance.setText("");
            balance2.setText("");
            balance3.setText("");
        }
        if (animal_pref){
            calcAnimal();
        } else {
            animalProtProgress.setVisibility(View.GONE);
            animalFatProgress.setVisibility(View.GONE);
        }
    }

    public native String a(String input);

    /**
     * Opens the editor in add mode with addTime as a fixed custom time and zero item values, so a
     * further product joins the tapped entry's or meal's time. The result comes back under request
     * code 4.
     */
    private void startAddEating(String addTime) {
        Intent intent = new Intent(getContext(), EditEatingActivity.class);
        intent.putExtra("EditEatingActivity.isEdit", false);
        intent.putExtra("EditEatingActivity.Date", (new SimpleDateFormat("dd.MM.yyyy")).format(getSelectedDate()));
        intent.putExtra("EditEatingActivity.IsCustomTime", true);
        intent.putExtra("EditEatingActivity.Time", addTime);
        intent.putExtra("EditEatingActivity.ProtLimit", profile.getProteins());
        intent.putExtra("EditEatingActivity.ProtCurrent", eatingDay.getProteinsSummary());
        intent.putExtra("EditEatingActivity.ProtItem", 0d);
        intent.putExtra("EditEatingActivity.FatLimit", profile.getFats());
        intent.putExtra("EditEatingActivity.FatCurrent", eatingDay.getFatsSummary());
        intent.putExtra("EditEatingActivity.FatItem", 0d);
        intent.putExtra("EditEatingActivity.CarbLimit", profile.getCarbohydrates());
        intent.putExtra("EditEatingActivity.CarbCurrent", eatingDay.getCarbohydratesSummary());
        intent.putExtra("EditEatingActivity.CarbItem", 0d);
        intent.putExtra("EditEatingActivity.CalLimit", profile.getCaloriesLimit());
        intent.putExtra("EditEatingActivity.CalCurrent", eatingDay.getCaloriesSummary());
        intent.putExtra("EditEatingActivity.CalItem", 0);
        startActivityForResult(intent, REQ_CODE_ADD_OTHER_EATING);
    }

    /**
     * Asks for the day's body weight, pre-filled when non-zero. An empty field stores 0, a value
     * above 400 or unparsable text shows an error and saves nothing; otherwise the day is saved,
     * which may also update the profile weight through saveEatingDay.
     */
    private void weightBtnClick() {
        AlertDialog dialog;
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        final EditText inputEdt;
        builder.setTitle(getString(R.string.set_day_weight) + " " + dateFormat.format(eatingDay.getDay()));
        final View view = getLayoutInflater().inflate(R.layout.input_decimal_number_dialog_view, null);
        inputEdt = view.findViewById(R.id.inputEditText);
        if (eatingDay.getWeight() != 0){
            inputEdt.setText(decimalFormat.format(eatingDay.getWeight()));
        }
        inputEdt.selectAll();
        builder.setView(view);
        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = inputEdt.getText().toString();
                if (!text.isEmpty()){
                    try {
                        // The prepared text is parsed once for the 400 check and again to store
                        // the value.
                        if (Double.parseDouble(Tools.prepareNumberString(text)) >400){
                            UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.weight_big));
                            return;
                        }
                        eatingDay.setWeight(Double.parseDouble(Tools.prepareNumberString(text)));
                    } catch (Exception e) {
                        UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                        return;
                    }
                } else {
                    eatingDay.setWeight(0);
                }
                saveEatingDay(eatingDay);

                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(inputEdt.getWindowToken(), 0);
                }
                dialog.dismiss();
                // The label shows the text as typed, not reformatted, and is cleared when the
                // field was emptied.
                dailyWeight.setText(text);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(inputEdt.getWindowToken(), 0);
                }
                dialog.cancel();
            }
        });
        dialog = builder.create();
        dialog.show();
        // Focus and keyboard are requested after show so the field exists on screen.
        inputEdt.requestFocus();
        UITools.showKeyboard(requireActivity());
    }

    /**
     * Loads a saved meal template into the selected day. It requires isProVersion(4) to be
     * positive and otherwise shows the upgrade offer. Load keeps each template entry's time; Load
     * now stamps every entry with the current time. Pressing either without a selection shows a
     * template canceled message.
     */
    public void doLoadEatingTemplate(){
        if (Core.get().isProVersion(4)<=0){
            Core.get().showGetProVersion(requireActivity(), getString(R.string.pro_load_template));
            return;
        }
        List<String> names = null;
        try {
            names = Core.get().getEatingTemplateNames();
        } catch (SQLException e) {
            e.printStackTrace();
            UITools.showErrorDialog(getContext(), getString(R.string.get_template_list_error), null, e);
            return;
        }
        //show dialog for selecting templates
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.select_dialog_singlechoice, names);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.select_template);
        // No click listener: a tap only marks the row checked, and the buttons read the checked
        // position.
        builder.setSingleChoiceItems(adapter,-1, null);
        builder.setPositiveButton(R.string.load, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView listView = ((AlertDialog)dialog).getListView();
                int selPos = listView.getCheckedItemPosition();
                if (selPos != ListView.INVALID_POSITION) {
                    eatingTemplateName = (String)listView.getAdapter().getItem(selPos);
                    try {
                        List<EatingTemplate> templateList = Core.get().getEatingTemplate(eatingTemplateName);
                        loadTemplate(templateList, false);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        UITools.showErrorDialog(getContext(), getString(R.string.load_template_error2), null, e);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    builder.setTitle(R.string.loading_template);
                    builder.setMessage(R.string.template_canceled);

                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        });
        builder.setNeutralButton(R.string.loadNow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView listView = ((AlertDialog)dialog).getListView();
                int selPos = listView.getCheckedItemPosition();
                if (selPos != ListView.INVALID_POSITION) {
                    eatingTemplateName = (String) listView.getAdapter().getItem(selPos);
                    try {
                        List<EatingTemplate> templateList = Core.get().getEatingTemplate(eatingTemplateName);
                        loadTemplate(templateList, true);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        UITools.showErrorDialog(getContext(), getString(R.string.load_template_error2), null, e);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    builder.setTitle(R.string.loading_template);
                    builder.setMessage(R.string.template_canceled);

                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        eatingTemplateName = null;
        builder.create().show();
    }

    /**
     * Saves the shown entries as a named template. It requires isProVersion(1) to be positive.
     * Entries are taken from expAdapter group by group when it exists, otherwise from the flat
     * adapter; with none an information dialog is shown instead.
     */
    public void doSaveEatingTemplate() {
        if (Core.get().isProVersion(1)<=0){
            Core.get().showGetProVersion(requireActivity(), getString(R.string.pro_template_saving));
            return;
        }
        final List<EatingItem> items = new ArrayList<>();
        if (getExpAdapter() != null) {
            ObjectExpandableListAdapter<EatingGroup, EatingItem> adapter = getExpAdapter();
            for (int g=0; g<adapter.getGroupCount(); g++) {
                for (int ch = 0; ch < adapter.getChildrenCount(g); ch++) {
                    items.add(adapter.getChild(g, ch));
                }
            }
        } else if (getAdapter() != null) {
            items.addAll(getAdapter().getItems());
        }
        if (items.isEmpty()){
            //show message
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.template_saving);
            builder.setMessage(R.string.template_nothing_save);

            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getString(R.string.template_saving));

        final View dlgView = LayoutInflater.from(getContext()).inflate(R.layout.input_string_dialog_view, null);
        ((TextView)dlgView.findViewById(R.id.inputLabel)).setText(R.string.template_name_colon);
        final EditText editText = dlgView.findViewById(R.id.inputEditText);
        editText.setFilters(UITools.getLetterDigitSpaceDotMinusInptuFilter());
        final TextView errMsg = dlgView.findViewById(R.id.inputErrorMessage);

        builder.setView(dlgView);
        // The positive button gets no listener here because a standard dialog button closes the
        // dialog on click. The listener installed in onShow replaces it so an empty or taken name
        // shows an error and keeps the dialog open.
        builder.setPositiveButton(getString(R.string.saving), null);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (editText.getText().toString().isEmpty()){
                                errMsg.setText(R.string.template_need_name);
                                errMsg.setVisibility(View.VISIBLE);
                            }else{
                                String name = editText.getText().toString();
                                // A name already in use shows an error rather than overwriting the
                                // template.
                                if (Core.get().isEatingTemplateExists(name)) {
                                    errMsg.setText(R.string.template_need_another_name);
                                    errMsg.setVisibility(View.VISIBLE);
                                }else {
                                    Core.get().saveEatingTemplate(items, name);
                                    dialog.dismiss();
                                }
                            }
                        }
                    });
                }
            });
        dlg.show();
    }

    /**
     * Offers the three share formats only when entries are loaded: item 0 posts the report and
     * shows the link dialog, item 1 copies BBCode, item 2 posts and opens the share chooser. With
     * no entries an empty-list message is shown.
     */
    public void doShareEatingDay() {
        if (eatingItems != null && eatingItems.size() > 0) {
            String[] shareItems = {getString(R.string.share1), getString(R.string.share2), getString(R.string.share3)};
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(getString(R.string.share));
            builder.setItems(shareItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        doUploadEatingDay(0);
                    } else if (which == 1) {
                        doGetBBCodeForEatingDay();
                    } else if (which == 2) {
                        doUploadEatingDay(1);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getString(R.string.share));
        builder.setMessage(R.string.eating_list_empty);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Creates one database entry per template line on selectedDate, at the line's HH:mm or, with
     * load_now, at the current hour and minute, with seconds and milliseconds zeroed. Example: a
     * line at 08:15 becomes 08:15:00.000 on the selected day. A line that fails to parse or to
     * insert is skipped; the rest still load.
     */
    public void loadTemplate(List<EatingTemplate> templateList, Boolean load_now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        Calendar cl = Calendar.getInstance();
        for (EatingTemplate et: templateList){
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            try {
                // Parsing "HH:mm" yields a time on the epoch day; only its hour and minute are
                // used.
                cl.setTime(sdf.parse(et.getTime()));
                if (!load_now) {
                    calendar.set(Calendar.HOUR_OF_DAY, cl.get(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, cl.get(Calendar.MINUTE));
                }else{
                    calendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                }
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                EatingItem ei = new EatingItem();
                ei.setProfile(profile);
                ei.setDateTime(calendar.getTime());
                ei.setProduct(et.getProduct());
                ei.setCustomBase(et.isCustomBase());
                ei.setWeight(et.getWeight());
                ei.setAnimal(et.isAnimal());
                ei.setComment(et.getComment());
                ei.setProteins(et.getProteins());
                ei.setFats(et.getFats());
                ei.setCarbohydrates(et.getCarbohydrates());
                ei.setCalories(et.getCalories());
                // Bread units and GN are computed by the new item itself rather than copied from
                // the template.
                ei.setBreadUnits(ei.calcBreadUnits());
                ei.setGN(ei.calcGN());
                ei.setAnimal(et.isAnimal());
                ei.setCustomName(et.getCustomName());
                EatingItem.getDAO().create(ei);
            } catch (SQLException | ParseException throwables) {
                throwables.printStackTrace();
            }
        }
        // After all inserts, limits are set (first-load style when the day has no calorie limit)
        // and the day is reloaded from the database instead of adding entries one by one.
        setDayLimits(eatingDay.getCaloriesLimit()==0);
        loadEatingDay();
    }

    public Date getSelectedDate() {
        return selectedDate;
    }

    /**
     * -1 means no entry's meal should be expanded after loading.
     */
    public void loadEatingDay(){
        loadEatingDay(-1);
    }

    
    /**
     * Redraws the header for eatingDay and starts a LoadTask. The argument is handed to LoadTask,
     * which compares it with entry ids and expands the meal holding the matching entry. Requires
     * profile and eatingDay to be non-null.
     */
    public void loadEatingDay(int groupIndex) {    
        askChangeNorm = false;
        // A day without a calorie limit, such as a new day, takes all limits and the water norm
        // from the profile.
        if (eatingDay.getCaloriesLimit() == 0) {
            eatingDay.setProteins(profile.getProteins());
            eatingDay.setFats(profile.getFats());
            eatingDay.setCarbohydrates(profile.getCarbohydrates());
            eatingDay.setCaloriesLimit(profile.getCaloriesLimit());
            eatingDay.setWaterNorm(profile.getWaterNorm());
        }

        // An empty app language falls back to the device language.
        String language = Core.get().getLanguage();
        language = (language.equals(""))? Locale.getDefault().getLanguage() : language;

        SimpleDateFormat smft;
        if (!language.equals("")) {
            Locale locale = new Locale(language);
            // Russian months are replaced by lowercase genitive names. The weekday array starts
            // with an empty string because DateFormatSymbols indexes short weekdays by the
            // Calendar constants 1 to 7, with Sunday as 1.
            if (language.toLowerCase().contains("ru")) {
                final String months[] = {
                        "января",
                        "февраля",
                        "марта",
                        "апреля",
                        "мая",
                        "июня",
                        "июля",
                        "августа",
                        "сентября",
                        "октября",
                        "ноября",
                        "декабря"
                };
                final String dayOfWeek[] = {"", "Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"};
                DateFormatSymbols dfs = new DateFormatSymbols(locale);
                dfs.setMonths(months);
                dfs.setShortWeekdays(dayOfWeek);
                smft = new SimpleDateFormat("d MMMM", dfs);
            } else {
                smft = new SimpleDateFormat("d MMM", locale);
            }
        }else{
            smft = new SimpleDateFormat("d MMM");
        }
        // Today shows the today label with "d MMM" ("d MMMM" with the Russian month names above)
        // and the accent button colour. Future days use cyan and past days dark blue.
        if (isToday(eatingDay)){
            dateEdt.setText(getString(R.string.today) + ", " + smft.format(eatingDay.getDay()));
            fab.setBackgroundTintList(ColorStateList.
                    valueOf(getResources().getColor(R.color.colorAccent)));
        }else{
            dateEdt.setText(dateFormat.format(eatingDay.getDay()));
            // Compares the day with the current moment, so a later day gets the cyan tint and an
            // earlier one dark blue.
            if (eatingDay.getDay().after(new Date())){
                fab.setBackgroundTintList(ColorStateList.
                    valueOf(getResources().getColor(R.color.colorCyan2)));
            }else {
                fab.setBackgroundTintList(ColorStateList.
                        valueOf(getResources().getColor(R.color.dark_blue)));
            }
        }
        profName.setText(profile.getName());
        commentText.setText(eatingDay.getComment());

        int likePeriodPref = Core.get().getPreferences().getInt("like_period",0);
        int countDays = 0;
        try {
            // Weeks of recorded days, by integer division. Example: 23 days give 3.
            countDays = (int) EatingDay.getDAO().getCountDays(profile);
            likePeriod = countDays / 7;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        // With fewer than two recorded days and no day weight, the profile weight is put on the
        // day in memory; it is saved only by a later save.
        if (countDays < 2 && eatingDay.getWeight()==0){
            eatingDay.setWeight(profile.getWeight());
        }
        String strWeight = (eatingDay.getWeight()!=0)? decimalFormat.format(eatingDay.getWeight()): "";
        if (!strWeight.isEmpty()){
            dailyWeight.setText(strWeight);
        }else{
            dailyWeight.setText("");
        }

        // The rating panel appears when the week count passed the stored period, rating was never
        // finished, and the language contains ru.
        if (likePeriodPref < likePeriod &&
            Core.get().getPreferences().getInt("like_set",0) == 0) {
            if (language.toLowerCase().contains("ru"))
                likeLinear.setVisibility(View.VISIBLE);
        }
        // If the previous task is still running, get() blocks the UI thread until its background
        // work ends, so two tasks never fill the shared lists at the same time. A new task is then
        // created because an AsyncTask can be executed only once.
        if (loadTask==null) {
            loadTask = new LoadTask();
            loadTask.execute(groupIndex);
        }else{
            if (loadTask.getStatus()== AsyncTask.Status.RUNNING){
                try {
                    loadTask.get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }
            loadTask = new LoadTask();
            loadTask.execute(groupIndex);
        }
    }

    public ObjectAdapter<EatingItem> getAdapter() {
        return adapter;
    }

    public ObjectExpandableListAdapter<EatingGroup, EatingItem> getExpAdapter() {
        return expAdapter;
    }

    /**
     * Returns the view inflated in onCreateView.
     */
    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Handles three results: a saved entry from the editor, a chosen profile, and changed nutrient
     * limits. super is called last in each case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == REQUEST_EDIT_EATING){
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Id of the entry the editor saved, or -1 when the extra is missing.
                long idWithProfile = data.getLongExtra("EditEatingActivity.EatingItem.id", -1);
                // When the editor used a custom time, that time is kept for 60000 ms, one minute,
                // so the add button offers it again; otherwise the kept time is dropped at once.
                if (timeTimer!=null){
                    timeTimer.cancel();
                }
                if (data.getBooleanExtra("EditEatingActivity.IsCustomTime", false)) {
                    lastTimeStr = data.getStringExtra("EditEatingActivity.Time");
                    timeTimer = new Timer();
                    timeTimer.schedule(new TimeTimerTask(), 1000 * 60);
                } else {
                    lastTimeStr = null;
                }
                if (data.getBooleanExtra("EditEatingActivity.isEdit", false)){
                    long[] groupIds = data.getLongArrayExtra("EditEatingActivity.GroupItem.IdList");
                    onEditEatingItem(idWithProfile, groupIds);
                }else {
                    try {
                        // A new entry is loaded by id, limits are checked, and the entry is merged
                        // in through addEatingItem; a null result is ignored.
                        EatingItem newEatingItem = EatingItem.getDAO().getById(idWithProfile);
                        if (newEatingItem != null) {
                            setDayLimits(eatingDay.getCaloriesLimit() == 0);
                            addEatingItem(newEatingItem);
                            // For today only, an eating reminder is set at the entry's time plus
                            // the configured hours and minutes, seconds cut off. Example: an entry
                            // at 12:20 with 3 hours gives 15:20:00. A time already past sets no
                            // alarm.
                            if (Core.get().getPreferences().getBoolean("reminder_eat_switch", false)) {
                                if (isToday(eatingDay)) {
                                    Intent eatingAlarmIntent = new Intent(getContext(), MainBaseService.class);
                                    eatingAlarmIntent.setAction("ru.mirelor.calories.mainBase.eatingsAlarm");
                                    PendingIntent pendingIntentEatingAlarm = PendingIntent.getService(getContext(), 1,
                                        eatingAlarmIntent, PendingIntent.FLAG_IMMUTABLE);
                                    AlarmManager alarmManagerEatingAlarm =
                                            (AlarmManager)requireContext().getSystemService(Context.ALARM_SERVICE);

                                    Calendar calAddReminder = Calendar.getInstance();
                                    calAddReminder.setTime(newEatingItem.getDateTime());
                                    calAddReminder.add(Calendar.HOUR_OF_DAY, Core.get().getPreferences().getInt("reminderEatHour", 0));
                                    calAddReminder.add(Calendar.MINUTE, Core.get().getPreferences().getInt("reminderEatMinute", 0));
                                    calAddReminder.set(Calendar.SECOND, 0);
                                    calAddReminder.set(Calendar.MILLISECOND, 0);

                                    long timeAlarm2 = calAddReminder.getTimeInMillis();
                                    if (!(calAddReminder.getTime().before(new Date()))) {
                                        if (alarmManagerEatingAlarm != null) {
                                            alarmManagerEatingAlarm.set(AlarmManager.RTC_WAKEUP, timeAlarm2, pendingIntentEatingAlarm);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }
                }
            }
        }else if (requestCode == ProfileFragment.REQUEST_SELECT_PROFILE && data!=null){
            int profileId = data.getIntExtra("ProfileId",-1);
            if (data.getBooleanExtra("NewProfile", false)){
                Toast.makeText(getContext(), R.string.new_profile, Toast.LENGTH_LONG).show();
            }
            try {
                if (profileId != -1) {
                    profile = Profile.getDAO().getById(profileId);
                    if (profile != null) {
                        SharedPreferences.Editor editor = Core.get().getPreferences().edit();
                        editor.putInt("current_profile_id", profileId);
                        editor.apply();
                        initCurrentProfile();
                        eatingDay = findEatingDay(selectedDate);
                        progressBar.setVisibility(View.VISIBLE);
                        loadEatingDay();
                    }
                }

            } catch (SQLException throwables) {
                throwables.printStackTrace();
                Toast.makeText(getContext(), getString(R.string.load_profile_error) + " " + throwables.getMessage(), Toast.LENGTH_LONG).show();
            }

        }else if (requestCode == REQUEST_SETUP_PFC) {
            // On RESULT_OK the profile is reread, its limits and water norm are copied into the
            // day, the bars are drawn against the profile limits and the day is saved.
            if (resultCode == Activity.RESULT_OK) {
                profile = initCurrentProfile();
                setDayLimits(true);
                setProgressValues(true);
                saveEatingDay(eatingDay);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs once on the Timer's thread, a minute after scheduling, and forgets the kept custom
     * time.
     */
    private class TimeTimerTask extends TimerTask {
        @Override
        public void run() {
            lastTimeStr = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Prepares the shared formats and the meal list before onCreateView builds views that use
     * them, and takes the selected date from Core or today.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        timeFormat = new SimpleDateFormat("HH:mm");
        groupedEatingItems = new ArrayList<Pair<EatingGroup, List<EatingItem>>>();

        String language = Core.get().getLanguage();
        if (language.equals("")) {
            language =Locale.getDefault().getLanguage();
        }

        // Without any language the pattern uses the default locale; Russian gets the overridden
        // month and weekday names as in loadEatingDay.
        if (language.equals("")) {
            dateFormat = new SimpleDateFormat("d MMMM, E");
        }else {
            Locale locale = new Locale(language);
            if (language.toLowerCase().contains("ru")) {
                /// Переопределяем названия месецев, чтобы они не были с большой буквы
                String[] months = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа",
                  "сентября", "октября", "ноября", "декабря"};
                /// Переопределяем названия дней недели
                String[] days = {"", "Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"};

                DateFormatSymbols symbols = new DateFormatSymbols(locale);

                symbols.setMonths(months);
                symbols.setShortWeekdays(days);

                dateFormat = new SimpleDateFormat("d MMMM, E", symbols);
            }else{
                dateFormat = new SimpleDateFormat("d MMMM, E", locale);
            }
        }

        // Shared number format: at most one fraction digit, dot as separator, no grouping, no
        // trailing separator. Example: 1234.56 shows "1234.6" and 5.0 shows "5".
        decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        decimalFormat.setMaximumFractionDigits(1);
        decimalFormat.setGroupingUsed(false);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);

        selectedDate = Core.get().getCurrentSelectedDate();

        if (selectedDate == null) {
            selectedDate = new Date(); // today
            Core.get().setCurrentSelectedDate(selectedDate);
        }
    }

    /**
     * Handles the date buttons, the weight label and button, and the water buttons. Before any
     * date change an unsaved comment is written, because eatingDay is then replaced by another
     * day's record.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.eatingPrevDateBtn) {
            if (isCommentChanged) {
                saveEatingDay(eatingDay);
                isCommentChanged = false;
            }

            Calendar tmp = Calendar.getInstance();
            tmp.setTime(selectedDate);
            // Calendar.add carries over month and year ends: the last day of a year plus one is
            // the first day of the next.
            tmp.add(Calendar.DAY_OF_YEAR, -1);

            // Core.checkMoveToDate may refuse the new date; the shown day then stays unchanged.
            if(Core.get().checkMoveToDate(tmp.getTime(), requireActivity())) {
                selectedDate = tmp.getTime(); // move to previous day
                Core.get().setCurrentSelectedDate(selectedDate);
                eatingDay = findEatingDay(selectedDate);
                loadEatingDay();
            }
        } else if (v.getId() == R.id.eatingNextDateBtn) {
            if (isCommentChanged) {
                saveEatingDay(eatingDay);
                isCommentChanged = false;
            }

            Calendar tmp = Calendar.getInstance();
            tmp.setTime(selectedDate);
            tmp.add(Calendar.DAY_OF_YEAR, 1);

            if(Core.get().checkMoveToDate(tmp.getTime(), requireActivity())) {
                selectedDate = tmp.getTime(); // move to next day
                Core.get().setCurrentSelectedDate(selectedDate);
                eatingDay = findEatingDay(selectedDate);
                loadEatingDay();
            }
        }else if(v.getId() == R.id.eatingDateEdt){
            final Calendar  tmp = Calendar.getInstance();
            tmp.setTime(selectedDate);
            DatePickerDialog dp = new DatePickerDialog(requireContext(), R.style.MyDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // The picked year, month and day replace the date while the time of day of the
                    // old selection stays.
                    tmp.set(Calendar.YEAR, year);
                    tmp.set(Calendar.MONTH, monthOfYear);
                    tmp.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    if (isCommentChanged) {
                        saveEatingDay(eatingDay);
                        isCommentChanged = false;
                    }

                    if(Core.get().checkMoveToDate(tmp.getTime(), requireActivity())) {
                        selectedDate = tmp.getTime();
                        Core.get().setCurrentSelectedDate(selectedDate);
                        eatingDay = findEatingDay(selectedDate);
                        loadEatingDay();
                    }
                }
            }, tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp.get(Calendar.DAY_OF_MONTH));
            dp.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.today), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isCommentChanged) {
                        saveEatingDay(eatingDay);
                        isCommentChanged = false;
                    }

                    // The Today button of the picker takes the current moment without the
                    // checkMoveToDate check.
                    selectedDate = Calendar.getInstance().getTime();
                    Core.get().setCurrentSelectedDate(selectedDate);
                    eatingDay = findEatingDay(selectedDate);
                    loadEatingDay();
                }
            });
            dp.show();
        }else if(v.getId() == R.id.eatingDailyWeightTextView){
            weightBtnClick();
        }else if(v.getId() == R.id.eatingEditWeightBtn){
            weightBtnClick();
        }else if(v.getId() == R.id.waterGlassBtn){
            // Glass sizes come from preferences, defaults 200, 100 and 50; a value that is not an
            // integer makes Integer.valueOf throw.
            int full =  Integer.valueOf(Tools.prepareNumberString(Core.get().getPreferences().getString("water_full_glass_volume", "200")));
            drinkWater(full);
        }else if(v.getId() == R.id.waterHalfGlassBtn){
            int half = Integer.valueOf(Tools.prepareNumberString(Core.get().getPreferences().getString("water_half_glass_volume", "100")));
            drinkWater(half);
        }else if(v.getId() == R.id.waterQuarterGlassBtn){
            int quarter =  Integer.valueOf(Tools.prepareNumberString(Core.get().getPreferences().getString("water_quarter_glass_volume", "50")));
            drinkWater(quarter);
        }else if(v.getId() == R.id.waterCustomBtn){
            AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
            b.setTitle(R.string.set_water_amount);
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            View dialogView = inflater.inflate(R.layout.input_number_dialog_view, null);
            b.setView(dialogView);
            final EditText inputEdt = dialogView.findViewById(R.id.inputEditText);

            b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UITools.hideKeyboardFrom(requireContext(), inputEdt);
                    dialog.dismiss();
                }
            });
            b.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UITools.hideKeyboardFrom(requireContext(), inputEdt);
                    // An empty field does nothing; unparsable input shows the big number error
                    // instead of adding water.
                    if(!inputEdt.getText().toString().isEmpty())
                    try {
                        String s = inputEdt.getText().toString();
                        s = Tools.prepareNumberString(s);
                        int ml = Integer.parseInt(s);
                        drinkWater(ml);
                    } catch (Exception e) {
                        UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                    }
                }
            });

            b.create().show();

            // Focus and keyboard are requested after show so the dialog's field is on screen.
            inputEdt.requestFocus();
            UITools.showKeyboard(requireActivity());

        }
    }

    /**
     *  Обрабатываем нажатие на пункт контекстного меню
     */

    @Override
    public boolean onContextItemSelected(final MenuItem item) { //удаление продукта или целого приема пищи

        // Deleting from the flat list first asks for confirmation with the product's name. The
        // entry is removed from the database and from eatingItems; the meals are then rebuilt and
        // the sums recomputed even if the delete failed.
        if (item.getItemId() == MENU_DELETE_LIST) { //Действие - удаление продукта
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            UITools.showQuestionDialog(getContext(), getString(R.string.delete_eating), getString(R.string.ask_delete) + " "
              + adapter.getItem(menuInfo.position).getProductName() + "?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    try {
                        EatingItem.getDAO().delete(adapter.getItem(menuInfo.position)); //удаляем продукт бд
                        eatingItems.remove(adapter.getItem(menuInfo.position)); //удаляем продукт из списка продуктов
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();

                    rebuildGroupedEatingItems(null);/// Перестраиваем сгруппированный список

                    recalcAndSaveEatingDay(); //пересчитываем КБЖУ
                }
            });

        }

        //DELETE-LIST
        if (item.getItemId() == MENU_DELETE_EXP) //Действие - удаление продукта или группы
        {
            // In the expandable list a long press may hit an entry or a whole meal; the question
            // names the product only for an entry.
            AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
            b.setTitle(R.string.delete_eating);
            ExpandableListView.ExpandableListContextMenuInfo info = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo());

            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                b.setMessage(getString(R.string.ask_delete)+" "+expAdapter.getChild(groupPos, childPos).getProductName() + "?");
            }
            else {
                b.setMessage(getString(R.string.ask_delete)+"?");
            }

            b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (expAdapter != null) {
                        ExpandableListView.ExpandableListContextMenuInfo info = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo());

                        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

                        // An entry is deleted from the database, eatingItems and the adapter; a
                        // meal left without entries is removed too.
                        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                            try {
                                int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                                int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

                                EatingItem.getDAO().delete(expAdapter.getChild(groupPos, childPos)); //удаляем продукт бд
                                eatingItems.remove(expAdapter.getChild(groupPos, childPos)); //удаляем продукт из списка продуктов
                                expAdapter.removeChild(groupPos, childPos);

                                if (expAdapter.getChildrenCount(ExpandableListView.getPackedPositionGroup(info.packedPosition)) == 0) {
                                    expAdapter.removeGroup(ExpandableListView.getPackedPositionGroup(info.packedPosition));
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            // A meal is deleted with all its entries in one deleteList call, then
                            // each entry leaves eatingItems and the group leaves the adapter.
                            try {
                                EatingItem.getDAO().deleteList(expAdapter.getGroupChilds(ExpandableListView.getPackedPositionGroup(info.packedPosition)));//удаляем список продуктов бд
                                for (EatingItem e: expAdapter.getGroupChilds(ExpandableListView.getPackedPositionGroup(info.packedPosition))){
                                    eatingItems.remove(e);
                                }
                                expAdapter.removeGroup(ExpandableListView.getPackedPositionGroup(info.packedPosition));
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        // Regrouping after the removal renumbers meals and recomputes sums from
                        // what is left.
                        rebuildGroupedEatingItems(null);/// Перестраиваем сгруппированный список
                        recalcAndSaveEatingDay(); //пересчитываем КБЖУ
                    }
                }
            });

            b.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = b.create();
            alertDialog.show();
        }

        // Копируем элемент
        if((item.getItemId() == MENU_COPY_LIST) && (adapter != null)){
            // Puts the long-pressed entry into Core's buffer, from where the paste menu items copy
            // it into a day.
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            EatingItem i = adapter.getItem(menuInfo.position);

            Core.get().saveBufferItem(i);

            Toast.makeText(getContext(), getString(R.string.copied)+" " + i.getProductName(), Toast.LENGTH_SHORT) .show();
        }

        //copy list
        if((item.getItemId() == MENU_COPY_EXP) && (expAdapter != null)){
            // An entry copies itself alone; a meal copies its whole entry list.
            ExpandableListView.ExpandableListContextMenuInfo info = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo());
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
                EatingItem i = expAdapter.getChild(groupPos, childPos);
                Core.get().saveBufferItem(i);
                Toast.makeText(getContext(), getString(R.string.copied)+" " + i.getProductName(), Toast.LENGTH_SHORT) .show();
            }
            else {
                List<EatingItem> list = expAdapter.getGroupChilds(ExpandableListView.getPackedPositionGroup(info.packedPosition));
                Core.get().saveBufferItemList(list);
                Toast.makeText(getContext(), R.string.copied_prod_group, Toast.LENGTH_SHORT) .show();
            }
        }

        //Add more in my list

        if((item.getItemId() == MENU_ADD_MORE) ){

            // Opens the editor at the tapped entry's time, or at the meal's time for a meal row.
            // Only one adapter exists, so only one of the two branches runs.
            if (expAdapter != null) {
                ExpandableListView.ExpandableListContextMenuInfo info = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo());

                int type = ExpandableListView.getPackedPositionType(info.packedPosition);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                    int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

                    startAddEating(expAdapter.getChild(groupPos, childPos).getTime());
                }
                else {

                    int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                  startAddEating( expAdapter.getGroup(groupPos).getTime());
                }
            }

            if (adapter != null) {
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                startAddEating( adapter.getItem(menuInfo.position).getTime());
            }

        }

        // Returning false lets other handlers also process the menu item.
        return false;
    }

    /**
     * Одним из параметров меню является AdapterContextMenuInfo: При этом реализация этого интерфейса зависит от типа AdapterView, к которому присоединяется контекстное меню.
     * Преимущество здесвя в том, что можно предоставить дополнительную инфорию о том,
     * элемент какого адаптера был выбран и функцию contextMenuInfo.position,
     * который вернет позицию элемента в списке, для которого вызвано контекстное меню.
     */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The menu depends on which list was long-pressed, so the item ids tell
        // onContextItemSelected which context-info type to expect.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getId() == R.id.eatingListView) {
            menu.add(Menu.NONE, MENU_COPY_LIST, 1, R.string.copy);
            menu.add(Menu.NONE, MENU_DELETE_LIST, 1, R.string.menu_delete);
            menu.add(Menu.NONE, MENU_ADD_MORE, 1, R.string.menu_add_more);
        }

        if (v.getId() == R.id.eatingExpandableListView) {
            menu.add(Menu.NONE, MENU_COPY_EXP, 1, R.string.copy);
            menu.add(Menu.NONE, MENU_DELETE_EXP, 1, R.string.menu_delete);
            menu.add(Menu.NONE, MENU_ADD_MORE, 1, R.string.menu_add_more);
        }
    }

    /**
     * Создаем меню в БАРЕ
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The profile switch is hidden when isProVersion(55) returns 0.
        inflater.inflate(R.menu.eatings_menu, menu);
        /// Убираем пункт меню в бесплатной версии
        if (Core.get().isProVersion(55) == 0) {
            menu.findItem(R.id.menu_change_profile2).setVisible(false);
        }
    }

    /**
     * Builds the whole screen from current preferences, so setting changes apply on the next view
     * creation. The list mode and the off_* flags choose layouts and binders; the sync receiver is
     * registered at the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // инициализация StringCare
        SC.init(App.get().getApplicationContext());

        // переинициализация настроек
        off_bread_units = Core.get().getPreferences().getBoolean("off_bread_units", true);
        off_gn = Core.get().getPreferences().getBoolean("off_gn", true);
        off_gi = Core.get().getPreferences().getBoolean("off_gi", true);
        off_bju = Core.get().getPreferences().getBoolean("off_bju", false);
        off_delete = Core.get().getPreferences().getBoolean("off_delete", false);
        // The on_ext flag is read from the preference off_extcalories.
        on_ext = Core.get().getPreferences().getBoolean("off_extcalories", false);
        animal_pref = Core.get().getPreferences().getBoolean("animal_pref", true);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_eating, container, false);

        Button likeBtnClose = rootView.findViewById(R.id.eatingLikeClose);
        likeYesBtn = rootView.findViewById(R.id.eatingLikeYes);
        likeNoBtn = rootView.findViewById(R.id.eatingLikeNo);
        likeLinear = rootView.findViewById(R.id.eatingLikeLinear);
        likeText = rootView.findViewById(R.id.eatingLikeText);

        // Closing the panel stores the current week count so it stays hidden until more weeks
        // pass, then asks about rating: rate opens the store page, later only closes, never sets
        // like_set to 1.
        likeBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeLinear.setVisibility(View.GONE);
                Core.get().getPreferences().edit().putInt("like_period", likePeriod).apply();

                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(R.string.rate_text);
                builder.setPositiveButton(R.string.rate_app2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The store app's view intent is tried first; on ActivityNotFoundException
                        // the web page is opened instead.
                        final String appPackageName = requireActivity().getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setNeutralButton(R.string.never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Core.get().getPreferences().edit().putInt("like_set", 1).apply(); // больше не спрашиваем
                    }
                });
                builder.show();

            }
        });

        // First tap turns the panel into a rating request; the second tap hides it, stores a
        // period three weeks beyond the current count, marks rating done and opens the store page.
        likeYesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (likeState==0) {
                    likeYesBtn.setText(R.string.do_it);
                    likeNoBtn.setText(getString(R.string.later));
                    likeText.setText(R.string.rate_app);
                    likeState=1;
                }
                else {
                    likeLinear.setVisibility(View.GONE);
                    likePeriod+=3;
                    Core.get().getPreferences().edit().putInt("like_period", likePeriod).apply();
                    Core.get().getPreferences().edit().putInt("like_set", 1).apply(); // больше не спрашиваем
                    final String appPackageName = requireActivity().getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            }

        });

        // First tap asks for a review; the second tap only hides the panel and stores the current
        // week count.
        likeNoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (likeState==0) {
                    likeText.setText(R.string.ask_to_do);
                    likeYesBtn.setText(R.string.write_review);
                    likeNoBtn.setText(getString(R.string.later));
                    likeState=1;
                }
                else {
                    likeLinear.setVisibility(View.GONE);
                    Core.get().getPreferences().edit().putInt("like_period", likePeriod).apply();
                }
            }

        });

        likeYesBtn =rootView.findViewById(R.id.eatingLikeYes);

        // показываем воду?
        if (!Core.get().getPreferences().getBoolean("water_in_eating", true)){
            rootView.findViewById(R.id.eatingWaterCard).setVisibility(View.GONE);
        }
        else{
            rootView.findViewById(R.id.eatingWaterCard).setVisibility(View.VISIBLE);
        }
        waterProgress = rootView.findViewById(R.id.eatingWaterProgress);
        waterProgress.setCaption(getString(R.string.water));

        animalFatProgress = rootView.findViewById(R.id.eatingAnimalFatProgress);
        animalProtProgress = rootView.findViewById(R.id.eatingAnimalProtProgress);

        dateEdt = rootView.findViewById(R.id.eatingDateEdt);
        dateEdt.setOnClickListener(this);

        Button previousBtn = rootView.findViewById(R.id.eatingPrevDateBtn);
        previousBtn.setOnClickListener(this);

        Button nextBtn = rootView.findViewById(R.id.eatingNextDateBtn);
        nextBtn.setOnClickListener(this);

        dailyWeight = rootView.findViewById(R.id.eatingDailyWeightTextView);
        dailyWeight.setOnClickListener(this);

        profName = rootView.findViewById(R.id.profName);

        Button editWeightBtn = rootView.findViewById(R.id.eatingEditWeightBtn);
        commentText = rootView.findViewById(R.id.eatingCommentEdt);
        //подключаем фильтр для удаления эмоджи
        commentText.setFilters(UITools.getNoEmojiInptuFilter());

        eatingHint = rootView.findViewById(R.id.eatingHint);

        try {
            int versionCode= requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Core.get().getPreferences().getInt("appver", 0);
        // The update card is hidden at creation; its button opens the store page.
        rootView.findViewById(R.id.eatingUpdateCard).setVisibility(View.GONE);

        Button updateBut = rootView.findViewById(R.id.eatingUpdateBtn);
        updateBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = requireActivity().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        // The profile card appears only when off_cardprof is false and isProVersion(4) is
        // positive.
        if (!Core.get().getPreferences().getBoolean("off_cardprof", true) && Core.get().isProVersion(4) > 0) {
            rootView.findViewById(R.id.cardProfile).setVisibility(View.VISIBLE);
        }
        if (!Core.get().getPreferences().getBoolean("on_balance", false)) {
            rootView.findViewById(R.id.eatingBalance).setVisibility(View.GONE);
        }

        if (Core.get().getPreferences().getBoolean("off_zametki", false)) {
            rootView.findViewById(R.id.eatingCommentCardView).setVisibility(View.GONE);
        }
       if (Core.get().getPreferences().getBoolean("off_editweight", false)) {
            rootView.findViewById(R.id.your_weight_layout).setVisibility(View.GONE);
        }
       if (!off_bread_units){
        }
       else{
            // Hiding bread units also hides caloriesInfo, because that view shows the bread units
            // sum.
            rootView.findViewById(R.id.eatingCaloriesInfoTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.eatingTitleBreadUnits).setVisibility(View.GONE);
            rootView.findViewById(R.id.eatingTotalBreadUnitsTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.eatingXEtitle).setVisibility(View.GONE);
        }

        if (!off_gn){
        }
       else{
            // Hiding GN removes its titles, the GN info view and the GN total.
            rootView.findViewById(R.id.eatingGNtitle).setVisibility(View.GONE);
            rootView.findViewById(R.id.eatingTitleGN).setVisibility(View.GONE);
            rootView.findViewById(R.id.eatingGNInfoTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.eatingTotalGN).setVisibility(View.GONE);
        }

        editWeightBtn.setOnClickListener(this);

        proteinsProgress = rootView.findViewById(R.id.eatingProteinsProgress);
        proteinsProgress.setCaption(getString(R.string.prots));
        // A tap on any of the four nutrient bars opens the limits screen.
        proteinsProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartSetLimits();
            }
        });

        fatsProgress = rootView.findViewById(R.id.eatingFatsProgress);
        fatsProgress.setCaption(getString(R.string.fats));
        fatsProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartSetLimits();
            }
        });

        carbohydratesProgress = rootView.findViewById(R.id.eatingCarbohidratesProgress);
        carbohydratesProgress.setCaption(getString(R.string.carbs_eating));
        carbohydratesProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartSetLimits();
            }
        });

        caloriesProgress = rootView.findViewById(R.id.eatingCaloriesProgress);
        caloriesProgress.setCaption(getString(R.string.kaolorii));
        caloriesProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartSetLimits();
            }
        });

        proteinsInfo = rootView.findViewById(R.id.eatingProteinsInfoTextView);
        proteinsInfo2 = rootView.findViewById(R.id.eatingProteinsInfoTextView2);
        fatsInfo = rootView.findViewById(R.id.eatingFatsInfoTextView);
        fatsInfo2 = rootView.findViewById(R.id.eatingFatsInfoTextView2);
        carbohydratesInfo = rootView.findViewById(R.id.eatingCarbohydratesInfoTextView);
        carbohydratesInfo2 = rootView.findViewById(R.id.eatingCarbohydratesInfoTextView2);
        caloriesInfo = rootView.findViewById(R.id.eatingCaloriesInfoTextView);
        gnInfo = rootView.findViewById(R.id.eatingGNInfoTextView);

        proteinsMore = rootView.findViewById(R.id.eatingProteinsMoreTextView);
        fatsMore = rootView.findViewById(R.id.eatingFatsMoreTextView);
        carbohydratesMore = rootView.findViewById(R.id.eatingCarbohydratesMoreTextView);
        caloriesMore = rootView.findViewById(R.id.eatingCaloriesMoreTextView);
        caloriesMore2 = rootView.findViewById(R.id.eatingCaloriesMoreTextView2);

        progressBar = rootView.findViewById(R.id.progressBar);

        eatingsExpListView = rootView.findViewById(R.id.eatingExpandableListView);
        NestedListView eatingsListView = rootView.findViewById(R.id.eatingListView);

        // Only the adapter for the chosen mode is created; the other list view is hidden but still
        // registered for context menus.
        useExpListView = Core.get().getPreferences().getBoolean("split_meals", true);
        if (useExpListView) {
            // When GN, bread units and GI are all off, the mini layouts and binders are used. The
            // product field is bound twice, once to the name and once to the delete ImageButton,
            // which the binders recognise by view type.
            if (off_gn && off_bread_units && off_gi) {
                expAdapter = new ObjectExpandableListAdapter<>(getContext(),
                        EatingGroup.class, EatingItem.class, null, R.layout.item_eating_group_mini, new String[]{
                        "name", "time", "weight", "proteins", "fats", "carbohydrates", "calories"},
                        new int[]{R.id.eatingGroupName, R.id.eatingGroupTime, R.id.eatingGroupWeight, R.id.eatingGroupProteins, R.id.eatingGroupFats, R.id.eatingGroupCarbohydrates, R.id.eatingGroupCalories},
                        R.layout.item_eating_mini, new String[]{
                        "time", "product", "calories", "weight", "proteins", "fats", "carbohydrates", "product", "comment"},
                        new int[]{R.id.eatingItemTime, R.id.eatingItemName, R.id.eatingItemCalories, R.id.eatingItemWeight, R.id.eatingItemProteins, R.id.eatingItemFats, R.id.eatingItemCarbohydrates, R.id.eatingItemDelBtn, R.id.eatingItemComment});
                        expAdapter.setViewBinder(new MiniExpListViewBinder());
            } else {
                expAdapter = new ObjectExpandableListAdapter<>(getContext(), EatingGroup.class, EatingItem.class,
                        null, R.layout.item_eating_group,
                        new String[]{"name", "time", "weight", "proteins", "fats", "carbohydrates", "calories", "breadUnits", "GN"},
                        new int[]{R.id.eatingGroupName, R.id.eatingGroupTime, R.id.eatingGroupWeight, R.id.eatingGroupProteins, R.id.eatingGroupFats, R.id.eatingGroupCarbohydrates, R.id.eatingGroupCalories, R.id.eatingGroupBreadUnits, R.id.eatingGroupGN},
                        R.layout.item_eating, new String[]{
                        "time", "product", "calories", "weight", "proteins", "fats", "carbohydrates", "product", "breadUnits", "GN", "comment"},
                        new int[]{R.id.eatingItemTime, R.id.eatingItemName, R.id.eatingItemCalories, R.id.eatingItemWeight, R.id.eatingItemProteins, R.id.eatingItemFats, R.id.eatingItemCarbohydrates, R.id.eatingItemDelBtn, R.id.eatingItemBreadUnits, R.id.eatingItemGN, R.id.eatingItemComment});
                expAdapter.setViewBinder(new FullExpListViewBinder());
            }
            eatingsExpListView.setAdapter(expAdapter);
            // A tap on an entry opens it for editing; returning false leaves default handling in
            // place.
            eatingsExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition,
                                            int childPosition,
                                            long id) {
                    EatingItem eItem = expAdapter.getChild(groupPosition, childPosition);
                    editEatingItem(eItem);

                    return false;
                }
            });
            eatingsExpListView.setVisibility(View.VISIBLE);
            eatingsListView.setVisibility(View.GONE);
        } else {
            if (off_gn && off_bread_units && off_gi){
                adapter = new ObjectAdapter<>(getContext(),
                        EatingItem.class, null, R.layout.item_eating_mini, new String[]{
                        "time", "product", "calories", "weight", "proteins", "fats", "carbohydrates", "product", "comment"},
                        new int[]{R.id.eatingItemTime, R.id.eatingItemName, R.id.eatingItemCalories, R.id.eatingItemWeight, R.id.eatingItemProteins, R.id.eatingItemFats, R.id.eatingItemCarbohydrates, R.id.eatingItemDelBtn, R.id.eatingItemComment});
                adapter.setViewBinder(new MiniListViewBinder());
            }
            else {
                adapter = new ObjectAdapter<>(getContext(),
                        EatingItem.class, null, R.layout.item_eating, new String[]{
                        "time", "product", "calories", "weight", "proteins", "fats", "carbohydrates", "product", "breadUnits", "GN", "comment"},
                        new int[]{R.id.eatingItemTime, R.id.eatingItemName, R.id.eatingItemCalories, R.id.eatingItemWeight, R.id.eatingItemProteins, R.id.eatingItemFats, R.id.eatingItemCarbohydrates, R.id.eatingItemDelBtn, R.id.eatingItemBreadUnits, R.id.eatingItemGN, R.id.eatingItemComment});
                adapter.setViewBinder(new FullListViewBinder());
            }
            // Flat rows alternate between transparent and the even-row colour.
            adapter.setOddColor(android.R.color.transparent);
            adapter.setEvenColor(R.color.colorListItemEven);
            eatingsListView.setAdapter(adapter);
            eatingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    EatingItem eItem = adapter.getItem(position);
                    editEatingItem(eItem);

                }
            });
            eatingsExpListView.setVisibility(View.GONE);
            eatingsListView.setVisibility(View.VISIBLE);
        }

        registerForContextMenu(eatingsListView);
        registerForContextMenu(eatingsExpListView);

        balance = rootView.findViewById(R.id.eatingBalanceTextView);
        balance2 = rootView.findViewById(R.id.eatingBalanceTextView2);
        balance3 = rootView.findViewById(R.id.eatingBalanceTextView3);
        TextView balanceHint = rootView.findViewById(R.id.eatingBalanceHint);
        balanceHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.balance_hint, Toast.LENGTH_LONG).show();
            }
        });
        balance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.balance_hint, Toast.LENGTH_LONG).show();
            }
        });
        TextView xeTitle = rootView.findViewById(R.id.eatingXEtitle);
        xeTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.xe_hint, Toast.LENGTH_LONG).show();
            }
        });
        // The bread units hint also opens from caloriesInfo, which shows the bread units sum.
        caloriesInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.xe_hint, Toast.LENGTH_LONG).show();
            }
        });
        TextView gnTitle = rootView.findViewById(R.id.eatingGNtitle);
        gnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.gn_hint, Toast.LENGTH_LONG).show();
            }
        });
        gnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.gn_hint, Toast.LENGTH_LONG).show();
            }
        });

        totalWeight = rootView.findViewById(R.id.eatingTotalWeightTextView);
        totalProteins = rootView.findViewById(R.id.eatingTotalProteinsTextView);
        totalGN = rootView.findViewById(R.id.eatingTotalGN);
        totalFats = rootView.findViewById(R.id.eatingTotalFatsTextView);
        totalCarbohydrates = rootView.findViewById(R.id.eatingTotalCarbohydratesTextView);
        totalCalories = rootView.findViewById(R.id.eatingTotalCaloriesTextView);
        totalBreadUnits = rootView.findViewById(R.id.eatingTotalBreadUnitsTextView);

        fab = rootView.findViewById(R.id.fab);
        // Opens the editor in add mode with the selected date. The custom time flag and time come
        // from lastTimeStr, so within a minute of a custom-time save the same time is offered
        // again.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getContext(), EditEatingActivity.class);
                intent.putExtra("EditEatingActivity.isEdit", false);
                intent.putExtra("EditEatingActivity.Date", new SimpleDateFormat("dd.MM.yyyy").format(getSelectedDate()));
                intent.putExtra("EditEatingActivity.IsCustomTime", lastTimeStr!=null);
                intent.putExtra("EditEatingActivity.Time", lastTimeStr);

                intent.putExtra("EditEatingActivity.ProtLimit", profile.getProteins());
                intent.putExtra("EditEatingActivity.ProtCurrent", eatingDay.getProteinsSummary());
                intent.putExtra("EditEatingActivity.ProtItem", 0d);
                intent.putExtra("EditEatingActivity.FatLimit", profile.getFats());
                intent.putExtra("EditEatingActivity.FatCurrent", eatingDay.getFatsSummary());
                intent.putExtra("EditEatingActivity.FatItem", 0d);
                intent.putExtra("EditEatingActivity.CarbLimit", profile.getCarbohydrates());
                intent.putExtra("EditEatingActivity.CarbCurrent", eatingDay.getCarbohydratesSummary());
                intent.putExtra("EditEatingActivity.CarbItem", 0d);
                intent.putExtra("EditEatingActivity.CalLimit", profile.getCaloriesLimit());
                intent.putExtra("EditEatingActivity.CalCurrent", eatingDay.getCaloriesSummary());
                intent.putExtra("EditEatingActivity.CalItem", 0);

                startActivityForResult(intent, REQUEST_EDIT_EATING);
            }
        });

        // добавление воды по кнопкам
        Button waterFullGlassBtn = rootView.findViewById(R.id.waterGlassBtn);
        waterFullGlassBtn.setOnClickListener(this);
        Button waterHalfGlassBtn = rootView.findViewById(R.id.waterHalfGlassBtn);
        waterHalfGlassBtn.setOnClickListener(this);
        Button waterQuarterGlassBtn = rootView.findViewById(R.id.waterQuarterGlassBtn);
        waterQuarterGlassBtn.setOnClickListener(this);
        Button waterCustomBtn = rootView.findViewById(R.id.waterCustomBtn);
        waterCustomBtn.setOnClickListener(this);

        // настройка отображения кнопок добавления стаканов воды
        String amount=Core.get().getPreferences().getString("water_full_glass_volume","200");
        waterFullGlassBtn.setText("+ "+Tools.prepareNumberString(amount));
        amount=Core.get().getPreferences().getString("water_half_glass_volume","100");
        waterHalfGlassBtn.setText("+ "+Tools.prepareNumberString(amount));
        amount=Core.get().getPreferences().getString("water_quarter_glass_volume","50");
        waterQuarterGlassBtn.setText("+ "+Tools.prepareNumberString(amount));

        // With off_bju the two nutrient rows, the carbohydrate bar and its layout are hidden.
        if (off_bju) {
            final View ll =rootView.findViewById(R.id.eatingRow1);
            ll.setVisibility(View.GONE);
            final View ll2 =rootView.findViewById(R.id.eatingRow2);
            ll2.setVisibility(View.GONE);
            final View vp1 =rootView.findViewById(R.id.eatingCarbohidratesProgress);
            vp1.setVisibility(View.GONE);
            final View ll3 =rootView.findViewById(R.id.eatingCarbLayout);
            ll3.setVisibility(View.GONE);
         }

        rootView.findViewById(R.id.newsCardView).setVisibility(View.GONE);

        rootView.findViewById(R.id.closeNewsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.newsCardView).setVisibility(View.GONE);
                Core.get().getPreferences().edit().putBoolean("newsEatingsShowed", true).apply();
                UITools.showNews(requireActivity());
            }
        });

        rootView.findViewById(R.id.newsMoreBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the news address from preferences when one is stored; without an app to
                // handle it a toast is shown.
                String url=Core.get().getPreferences().getString("newsURL",null);
                if (url!=null && !url.isEmpty()) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Sync requires isProVersion(1232) to be non-zero. Without a selected account or its
        // stored settings, the user is offered the sync settings screen.
        rootView.findViewById(R.id.EatingSync).setOnClickListener(view -> {
            // проверяем версию програмы
            if (Core.get().isProVersion(1232) == 0) {
                Core.get().showGetProVersion(requireActivity(), getString(R.string.pro_sync));
                return;
            }
            String selectedAcc = Core.get().getPreferences().getString("sync_selected_acc", "");
            String json = Core.get().getPreferences().getString("sync_" + selectedAcc, "");
            if (json.equals("") || selectedAcc.equals("")) {
                UITools.showQuestionDialog(getContext(), getString(R.string.need_settings), getString(R.string.open_sync_question),
                        (dialog, which) -> startActivity(new Intent(getContext(), SyncActivity.class)));
            }
            else {
                // The sync button is hidden once sending starts. The receiver below shows it again
                // when the sync fails, so the user can retry.
                view.setVisibility(View.GONE);
                SyncService.startActionSendAll(getContext(), selectedAcc, json, profile.getId());
            }
        });
        // результат синхронизации
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A success puts the message extra, as it arrives, into the text. A failure shows it
                // in an error dialog and brings back the sync button.
                boolean success = intent.getBooleanExtra("ru.mirelor.calories.extra.sync.result.success", false);
                if (success){
                    TextView tv=rootView.findViewById(R.id.eatingSyncTextView);
                    tv.setText(intent.getStringExtra("ru.mirelor.calories.extra.sync.result.message"));
                } else {
                    rootView.findViewById(R.id.EatingSync).setVisibility(View.VISIBLE);
                    UITools.showInfoDialog(getContext(), getString(R.string.error), intent.getStringExtra("ru.mirelor.calories.extra.sync.result.message"));
                }
            }
        };
        // The sync card shows when the last sync is more than three days ago; a missing value of 0
        // counts from the epoch, so the card shows.
        Core c=Core.get();
        long mils = Core.get().getPreferences().getLong("last_sync_date",0);
        if(c.daysBetween(new Date(mils), new Date())>3) { // показываем только если синхронизация была более 3 дней назад
            rootView.findViewById(R.id.eatingSyncCardView).setVisibility(View.VISIBLE);
        }
        // регистрируем обработчик
        IntentFilter filter1 = new IntentFilter("ru.mirelor.calories.action.sync.broadcast.notify");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(requireActivity(), broadcastReceiver, filter1 , ContextCompat.RECEIVER_NOT_EXPORTED);
        return rootView;
    }

    /**
     * Preference key for the moment the screen was last paused, compared in onResume.
     */
    private static final String LAST_OPEN_DATE_PREF_NAME = "loadEatingDayDate";

    public native double v1(int id, double value);

    public native int v2(int id, double value);

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver registered in onCreateView holds this view; each new view registers its own.
        requireActivity().unregisterReceiver(broadcastReceiver);
        if (reportProgress != null) reportProgress.dismiss();
    }

    
    public void onStop() {
        super.onStop();
    }

    /**
     * Cancelling the timer stops its thread, so a pending clear of lastTimeStr does not run after
     * the fragment ends.
     */
    public void onDestroy() {
        super.onDestroy();
        if (timeTimer != null) {
            timeTimer.cancel();
        }
    }

    /**
     * Writes a pending comment before leaving. The flag is not cleared here, so a later date
     * change writes the day again.
     */
    public void onPause(){
        if (isCommentChanged) {
            saveEatingDay(eatingDay);
        }
        // record time when we go to background
        Core.get().getPreferences().edit().putLong(LAST_OPEN_DATE_PREF_NAME,
                new Date().getTime()).apply();
        super.onPause();
    }

    /**
     * Reloads when there is no day or the day differs from the truncated selectedDate, possibly
     * taken over from Core. Only on that reload path is the date reset to today after more than 60
     * minutes in the background: 90 minutes away jumps to today, 30 minutes keeps the date.
     */
    public void onResume(){
        // if app has been in background for more than an hour, the date is reset to current
        Date lastOpenDate = new Date();
        // Without a stored pause time the value is 0, the epoch, so the elapsed time is very
        // large.
        lastOpenDate.setTime(Core.get().getPreferences().getLong(LAST_OPEN_DATE_PREF_NAME, 0));
        int minutesElapsedAfterLastOpen = Core.get().minutesBetween(lastOpenDate, new Date());

        if (profile == null) {
            profile = initCurrentProfile();
        }
        // if selected date has been changed in CalendarFragment, update date
        if (Core.get().getCurrentSelectedDate() != null && !selectedDate.equals(Core.get().getCurrentSelectedDate()))
            selectedDate = Core.get().getCurrentSelectedDate();
        // Check if day not created (without a profile there is no day: the user is asked to fill one):
        if (profile != null && (eatingDay == null || !eatingDay.getDay().equals(DateUtils.truncDate(selectedDate)))) {
            eatingDay = findEatingDay(selectedDate);
            progressBar.setVisibility(View.VISIBLE);
            // if app has been in background for a while, it will reset date to current
            if (minutesElapsedAfterLastOpen > 60){
                selectedDate.setTime(new Date().getTime());
                Core.get().setCurrentSelectedDate(selectedDate);
                eatingDay = findEatingDay(selectedDate);
            }
            loadEatingDay();
        }
        createChangeListeners(rootView);
        super.onResume();
    }

    /**
     * Dispatches the options menu; each branch handles one item and the call always ends in super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save_eatings_template) {
            doSaveEatingTemplate();
        }
        else if (item.getItemId() == R.id.menu_load_eatings_template) {
            doLoadEatingTemplate();
        }
        else if (item.getItemId() == R.id.menu_eatings_templates) {
            // The templates screen requires isProVersion(341) to be positive.
            if (Core.get().isProVersion(341)>0) {
                startActivity(new Intent(getContext(), TemplatesActivity.class));
            } else {
                Core.get().showGetProVersion(requireActivity(), getString(R.string.pro_template));
            }
        }
        else if (item.getItemId() == R.id.menu_share_eating_day) {
            doShareEatingDay();
        }
        else if (item.getItemId() == R.id.menu_clear_eating_day) {
            // Clearing the day asks first; clearEatingDay then deletes its entries.
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(getString(R.string.delete));
            builder.setMessage(R.string.ask_delete_all_eating);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    clearEatingDay();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        else if (item.getItemId() == R.id.menu_change_profile2) {
            if (Core.get().isProVersion(37)>0) {
                Intent intent = new Intent(getContext(), SelectProfileActivity.class);
                startActivityForResult(intent, ProfileFragment.REQUEST_SELECT_PROFILE);
            }
            else {
                Core.get().showGetProVersion(requireActivity(), getString(R.string.pro_more_profile));
            }
        }
        else if (item.getItemId() == R.id.menu_past || item.getItemId() == R.id.menu_past_current) {
            // Pasting copies the buffer into the shown day. menu_past keeps each entry's hour and
            // minute, menu_past_current uses the current time. Each clone gets the current
            // profile, is inserted and merged through addEatingItem, and afterwards the limits
            // question may appear.
            if (Core.get().getBufferEatingItems() == null) {
                Toast.makeText(getContext(), getString(R.string.buffer_empty), Toast.LENGTH_SHORT).show();
            } else {
                // A copy of the buffer list is iterated, so the loop does not depend on Core's
                // list staying unchanged.
                List<EatingItem> bufferItems = new ArrayList<>(Core.get().getBufferEatingItems());
                for (EatingItem eatingItem : bufferItems) {
                    try {
                        Calendar itemDateTime = Calendar.getInstance();
                        Calendar selectDateTime = Calendar.getInstance();

                        if (item.getItemId() == R.id.menu_past_current) {
                            itemDateTime.setTime(new Date());
                        } else {
                            itemDateTime.setTime(eatingItem.getDateTime());
                        }

                        selectDateTime.setTime(eatingDay.getDay());
                        selectDateTime.set(Calendar.HOUR_OF_DAY, itemDateTime.get(Calendar.HOUR_OF_DAY));
                        selectDateTime.set(Calendar.MINUTE, itemDateTime.get(Calendar.MINUTE));
                        EatingItem ei = eatingItem.Clone();
                        ei.setDateTime(selectDateTime.getTime());
                        ei.setProfile(profile);
                        EatingItem.getDAO().create(ei);
                        addEatingItem(ei);

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                setDayLimits(false);
                Toast.makeText(getContext(), getString(R.string.ready), Toast.LENGTH_SHORT).show();
            }
        }
        else if (item.getItemId() == R.id.menu_copy_all) {
            // Copy all needs isProVersion(44) to be positive and puts every stored entry of the
            // selected day into the buffer.
            if (Core.get().isProVersion(44) > 0) {
                try {
                    Core.get().saveBufferItemList(EatingItem.getDAO().getByDay(selectedDate,profile));
                    Toast.makeText(getContext(), R.string.all_prod_copied, Toast.LENGTH_SHORT).show();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            else {
                Core.get().showGetProVersion(requireActivity(), getString(R.string.pro_copy_all_eatings));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds rows of the full meal-grouped layouts. Each method returns true for columns it has
     * filled itself and false for the rest.
     */
    private class FullExpListViewBinder implements ObjectExpandableListAdapter.ViewBinder<EatingGroup, EatingItem> {

        // Here we are filling one row
        @Override
        public boolean setChildViewValue(View view, final Object fieldVal, String colName, boolean isGroup,
                                         final int groupPosition, final int childPosition, View row, final EatingItem item) {
            // The delete button is bound through the product column. Its click confirms, deletes
            // the entry at the bound positions from the database, eatingItems and the adapter,
            // removes an emptied meal and recomputes the sums.
            if (view instanceof ImageButton) {
                if (off_delete){
                    view.setVisibility(View.GONE);
                    return true;
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Here we create a pop-up-dialog to confirm the deletion of a recording:
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setTitle(R.string.delete_eating);
                        Product product = (Product) fieldVal;
                        builder.setMessage(getString(R.string.ask_delete)+ " " + item.getProductName() + "?");
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    EatingItem.getDAO().delete(expAdapter.getChild(groupPosition, childPosition));
                                    eatingItems.remove(item);
                                    expAdapter.removeChild(groupPosition, childPosition);
                                    if (expAdapter.getChildrenCount(groupPosition) == 0)
                                        expAdapter.removeGroup(groupPosition);
                                    recalcAndSaveEatingDay();

                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
                // A focusable button inside a list row takes focus and keeps row clicks from
                // firing, so the button is made non-focusable.
                view.setFocusable(false);
                return true;
            } else if (colName.equals("breadUnits") && off_bread_units) {
                view.setVisibility(View.GONE);
                row.findViewById(R.id.eatingItemBreadUnitsLabel).setVisibility(View.GONE);
                row.findViewById(R.id.eatingItemLeftSeparator).setVisibility(View.GONE);
                return true;
            } else if (colName.equals("GN")) {
                double gn = Math.round((double) fieldVal);
                TextView tv = (TextView) view;
                LinearLayout gi_linear_layout = row.findViewById(R.id.eatingItemGILayout);
                LinearLayout gn_linear_layout = row.findViewById(R.id.eatingItemGNLayout);
                if (gn >= 0) {
                    gn_linear_layout.setVisibility(View.VISIBLE);
                    // A reused row may come from an item without GN, whose separators were hidden.
                    row.findViewById(R.id.eatingItemRightSeparator).setVisibility(View.VISIBLE);
                    // In landscape the left separator is shown only when bread units are shown.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !off_bread_units)
                        row.findViewById(R.id.eatingItemLeftSeparator).setVisibility(View.VISIBLE);
                    tv.setText(decimalFormat.format(gn));
                    if (gn < 10)
                        tv.setTextColor(getResources().getColor(R.color.colorCyan));
                    else if (gn < 20)
                        tv.setTextColor(getResources().getColor(R.color.colorFatsNew));
                    else
                        tv.setTextColor(getResources().getColor(R.color.colorCarbohydratesNew));
                } else {
                    row.findViewById(R.id.eatingItemRightSeparator).setVisibility(View.GONE);
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        row.findViewById(R.id.eatingItemLeftSeparator).setVisibility(View.GONE);
                    gn_linear_layout.setVisibility(View.INVISIBLE);
                    tv.setText("");
                    gn_linear_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
                // GN off hides the value, its label and the left separator; with GI also off the
                // right separator goes too.
                if (off_gn) {
                    view.setVisibility(View.GONE);
                    row.findViewById(R.id.eatingItemGNLabel).setVisibility(View.GONE);
                    row.findViewById(R.id.eatingItemLeftSeparator).setVisibility(View.GONE);
                    if (off_gi)
                        row.findViewById(R.id.eatingItemRightSeparator).setVisibility(View.GONE);
                }
                TextView tv_gi_label = row.findViewById(R.id.eatingItemGILabel);
                TextView tv_gi = row.findViewById(R.id.eatingItemGI);
                // GI stays -1 when the entry has no product, which the catch of
                // NullPointerException covers.
                int gi = -1;
                try {
                    gi = item.getProduct().getGi();
                } catch (NullPointerException e) {
                }
                // GI bands are below 30, below 60, and the rest, with the same colours as GN.
                if (gi >= 0) {
                    gi_linear_layout.setVisibility(View.VISIBLE);
                    tv_gi.setText(String.valueOf(gi));
                    if (gi < 30)
                        tv_gi.setTextColor(getResources().getColor(R.color.colorCyan));
                    else if (gi < 60)
                        tv_gi.setTextColor(getResources().getColor(R.color.colorFatsNew));
                    else
                        tv_gi.setTextColor(getResources().getColor(R.color.colorCarbohydratesNew));
                }
                else {
                    gi_linear_layout.setVisibility(View.INVISIBLE);
                    tv_gi.setText("");
                    gi_linear_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
                if (off_gi) {
                    tv_gi_label.setVisibility(View.GONE);
                    tv_gi.setVisibility(View.GONE);
                    if (off_bread_units)
                        row.findViewById(R.id.eatingItemLeftSeparator).setVisibility(View.GONE);
                }
                return true;
            } else if (colName.equals("product")) {
                TextView tv = (TextView) view;
                try {
                    tv.setText(item.getProductName());
                } catch (Exception ignored) {
                }
                return true;
            } else if (colName.equals("time")) {
                TextView tv = (TextView) view;
                tv.setText(item.getTime());
                return true;
            } else if (colName.equals("proteins") || colName.equals("carbohydrates") || colName.equals("fats")) {
                // values above 10 are rounded to whole numbers
                double value = (double) fieldVal;
                // Example: 10.4 shows "10", while 9.46 keeps one decimal as "9.5".
                if (value > 10) value = Math.round(value);
                TextView tv = (TextView) view;
                tv.setText(decimalFormat.format(value));
                return true;
            }
            else if (colName.equals("comment")) {
                // Rows without a comment hide the comment view; rows with one show it, since rows
                // are reused.
                if (item.getComment() == null || item.getComment().isEmpty())
                    view.setVisibility(View.GONE);
                else {
                    view.setVisibility(View.VISIBLE);
                    TextView tv = (TextView) view;
                    tv.setText(item.getComment());
                }
                return true;
            }
            return false;
        }

        /**
         * This method fills in the values of one group.
         * 
         * @param view             view to be bound. The view corresponding to the object item. For
         *                         example, a TextView containing the name of the object.
         * @param fieldVal         the value supplied to this view to be bound.
         * @param colName          column name.
         * @param activated        flag passed by the adapter.
         * @param groupPosition    the object's group position.
         * @param row              View of the fully groped viewed row of the expandable list
         * @param obj              Object with data.
         * 
         */
        @Override
        public boolean setGroupViewValue(View view, Object fieldVal, String colName, boolean activated,
                                         int groupPosition, View row, EatingGroup obj) {
            // Meal rows hide bread units and its label when bread units are off.
            if (colName.equals("breadUnits") && off_bread_units) {
                view.setVisibility(View.GONE);
                row.findViewById(R.id.eatingGroupBreadUnitsLabel).setVisibility(View.GONE);
                return true;
            } else if (colName.equals("GN")) {
                // In landscape the meal row's right separator is hidden before GN is drawn.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    row.findViewById(R.id.eatingGroupRightSeparator).setVisibility(View.GONE);
                double gn = (double) fieldVal;
                gn = Math.round(gn);
                TextView tv = (TextView) view;
                LinearLayout gn_linear_layout = row.findViewById(R.id.eatingGroupGNLayout);
                if (gn >= 0) {
                    gn_linear_layout.setVisibility(View.VISIBLE);
                    tv.setText(decimalFormat.format(gn));
                    if (gn < 10)
                        tv.setTextColor(getResources().getColor(R.color.colorCyan));
                    else if (gn < 20)
                        tv.setTextColor(getResources().getColor(R.color.colorFatsNew));
                    else
                        tv.setTextColor(getResources().getColor(R.color.colorCarbohydratesNew));
                } else {
                    gn_linear_layout.setVisibility(View.INVISIBLE);
                    tv.setText("");
                    gn_linear_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
                // GN off hides the value and label and the right separator; with bread units also
                // off the left separator too.
                if (off_gn) {
                    view.setVisibility(View.GONE);
                    row.findViewById(R.id.eatingGroupGNLabel).setVisibility(View.GONE);
                    if (off_bread_units)
                        row.findViewById(R.id.eatingGroupLeftSeapartor).setVisibility(View.GONE);
                    row.findViewById(R.id.eatingGroupRightSeparator).setVisibility(View.GONE);
                }else view.setVisibility(View.VISIBLE);
                return true;
            }
            else if (colName.equals("proteins") || colName.equals("carbohydrates") || colName.equals("fats")
                    || colName.equals("calories")) {
                // Meal sums above 10 are rounded to whole numbers, calories included.
                double value = (double) fieldVal;
                if (value > 10) value = Math.round(value);
                TextView tv = (TextView) view;
                tv.setText(decimalFormat.format(value));
                return true;
            }

            return false;
        }
    }

    /**
     * Class to fill rows in mini mode
     * - parent - [name+bju] - group
     *           - child1 data(icon + time+product+comment) - item
     *           - child2 data
     */
    private class MiniExpListViewBinder implements ObjectExpandableListAdapter.ViewBinder<EatingGroup, EatingItem> {

        @Override
        public boolean setChildViewValue(View v, final Object fieldVal, String colName, boolean isGroup, final int groupPosition, final int childPosition, View row, final EatingItem item) {
            // The delete button column is bound on every row, so it also serves to hide the row's
            // bju_layout when off_bju is set.
            if (v instanceof ImageButton) {
                if (off_bju)
                    row.findViewById(R.id.bju_layout).setVisibility(View.GONE);
                if (off_delete){
                    v.setVisibility(View.GONE);
                    return true;
                }
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Here we create a pop-up-dialog to confirm the deletion of a recording:
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setTitle(R.string.delete_eating);
                        Product product = (Product) fieldVal;
                        builder.setMessage(getString(R.string.ask_delete) + " " + item.getProductName() + "?");
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Positions captured when the row was bound can be stale after
                                    // earlier deletes. When they no longer fit the adapter an INFO
                                    // report is sent and the list is refreshed instead of
                                    // deleting.
                                    if (expAdapter.getGroupCount() >= groupPosition + 1 &&
                                            expAdapter.getChildrenCount(groupPosition) >= childPosition + 1) {
                                        EatingItem.getDAO().delete(expAdapter.getChild(groupPosition, childPosition));
                                        eatingItems.remove(item);
                                        expAdapter.removeChild(groupPosition, childPosition);
                                        if (expAdapter.getChildrenCount(groupPosition) == 0)
                                            expAdapter.removeGroup(groupPosition);
                                        recalcAndSaveEatingDay();
                                    } else {
                                        String comment = "Выход за границу списка и его перезаполнение";
                                        ErrorReport.Report(ErrorReport.INFO,comment);
                                        // Refresh the list:
                                        expAdapter.notifyDataSetChanged();
                                    }

                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
                v.setFocusable(false);
                return true;
            }
            else if (colName.equals("product")){ // Display product names in sub lines
                TextView tv = (TextView)v;
                tv.setText(item.getProductName());
                return true;
            }
            else if (colName.equals("time")){
                TextView tv = (TextView)v;
                tv.setText(item.getTime());
                return true;
            }
            else if (colName.equals("proteins") || colName.equals("carbohydrates") || colName.equals("fats")) {
                // values above 10 are rounded to whole numbers
                double value = (double) fieldVal;
                if (value > 10) value = Math.round(value);
                TextView tv = (TextView) v;
                tv.setText(decimalFormat.format(value));
                return true;
            }
            else if (colName.equals("comment")) {
                if (item.getComment() == null || item.getComment().isEmpty())
                    v.setVisibility(View.GONE);
                else {
                    v.setVisibility(View.VISIBLE);
                    TextView tv = (TextView) v;
                    tv.setText(item.getComment());
                }
                return true;
            }
            return false;
        }

        /**
         * This method fills in the values to the groups (meal category name data) fields.
         * 
         * @param v           view to be bound. The view corresponding to the object item. For
         *                    example, a TextView containing the name of the object.
         * @param fieldVal    the value supplied to this view to be bound.
         * @param colName     column name.
         * @param activated   flag passed by the adapter.
         * @param groupPosition the object's group position.
         * @param row         View of the fully groped viewed row of the expandable list
         * @param obj         Object with data.
         * 
         */
        @Override
        public boolean setGroupViewValue(View v, Object fieldVal, String colName, boolean activated, int groupPosition, View row, EatingGroup obj) {
            // Display amount of proteins, fats, carbohydrates, calories in main line:
            if (colName.equals("proteins") || colName.equals("carbohydrates") || colName.equals("fats") || colName.equals("calories")) {
                // values above 10 are rounded to whole numbers
                double value = (double) fieldVal;
                // Meal sums above 10 are rounded; smaller ones keep one decimal.
                if (value > 10) value = Math.round(value);
                TextView tv = (TextView) v;
                tv.setText(decimalFormat.format(value));
                return true;
            } else if (colName.equals("name")) {
                // With off_bju the group row's bju_layout is hidden when its name is bound.
                if (off_bju)
                    row.findViewById(R.id.bju_layout).setVisibility(View.GONE);
                TextView tv = (TextView)v; // group name
                tv.setText((String)fieldVal);
                return true;
            }
            return false;
        }

    }

    /**
     * Binds rows of the full flat layout. Nutrient values above 2, not 10 as in the grouped
     * binders, are rounded.
     */
    private class FullListViewBinder implements ObjectAdapter.ViewBinder<EatingItem> {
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
                                    // Deletes the entry at the bound position, removes it from the
                                    // adapter, then regroups and recomputes the sums.
                                    EatingItem.getDAO().delete(adapter.getItem(position));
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

            if (fieldName.equals("breadUnits") && off_bread_units) {
                view.setVisibility(View.GONE);
                row.findViewById(R.id.eatingItemBreadUnitsLabel).setVisibility(View.GONE);
                return true;
            }

            // Draws GN and GI with the same bands and hiding rules as the grouped binder.
            if (fieldName.equals("GN")) {
                Double number = (Double) value;
                number = (double) Math.round(number);

                TextView viewItem = (TextView) view;


                LinearLayout eatingItemGILayout = row.findViewById(R.id.eatingItemGILayout);
                LinearLayout eatingItemGNLayout = row.findViewById(R.id.eatingItemGNLayout);
                if (number >= 0) {
                    eatingItemGNLayout.setVisibility(View.VISIBLE);
                    viewItem.setText(decimalFormat.format(number));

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
                    if (off_gi) {
                        row.findViewById(R.id.eatingItemRightSeparator).setVisibility(View.GONE);
                    }
                }

                TextView gi_label = row.findViewById(R.id.eatingItemGILabel);
                TextView eatingItemGI = row.findViewById(R.id.eatingItemGI);

                int gi = -1;
                try {
                    gi = item.getProduct().getGi();
                } catch (NullPointerException e) {

                }
                if (gi >= 0) {
                    eatingItemGILayout.setVisibility(View.VISIBLE);
                    eatingItemGI.setText(String.valueOf(gi));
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
                // Example: 2.4 shows "2", while 1.75 keeps one decimal as "1.8".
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
                // Other fields go back to the adapter's default binding.
                return false;
            }
            return true;
        }
    }

    /**
     * Binds rows of the mini flat layout; the product column also hides bju_layout when off_bju is
     * set.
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
                                    EatingItem.getDAO().delete(adapter.getItem(position));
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

            // The product column is bound on every row, so it also hides bju_layout when off_bju
            // is set.
            if (fieldName.equals("product")) {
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
     * Loads the selected day in the background: zeroes the day sums, fetches entries and water for
     * selectedDate and profile, sorts both, and builds the meals and day sums in one pass. It
     * returns the zero-based meal index holding the entry whose id equals the argument, or -1.
     */
    private class LoadTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... integers) {
            int itemId = integers[0];
            int scrollTo = -1;

            try {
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
                    // Water records are ordered by their HH:mm time. A time that fails to parse
                    // leaves its Calendar at the current moment, later than any parsed time on the
                    // epoch day, so such records sort last.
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

                Collections.sort(eatingItems, getEatingItemComparator());
                // Grouping here follows the same gap rule as rebuildGroupedEatingItems, so a load
                // and a later rebuild give the same meals.
                int splitGap = Integer.valueOf(Tools.prepareNumberString(
                        Core.get().getPreferences().getString("split_meals_gap", "60")));

                groupedEatingItems.clear();
                EatingItem lastItem = null;
                EatingGroup lastGroup = null;
                Pair<EatingGroup, List<EatingItem>> entry = null;
                int number = 1;
                for (Iterator<EatingItem> iterator = eatingItems.iterator(); iterator.hasNext(); ) {
                    EatingItem item = iterator.next();
                    if (lastGroup == null) {
                        lastGroup = new EatingGroup();
                        lastGroup.setNumber(number);
                        lastGroup.setTime(item.getTime());
                        lastGroup.setGN(-1.0);
                        entry = new Pair<>(lastGroup, new ArrayList<EatingItem>());
                        groupedEatingItems.add(entry);
                    }
                    if (lastItem != null) {
                        long diff = TimeUnit.MILLISECONDS.toMinutes(
                                item.getDateTime().getTime() - lastItem.getDateTime().getTime());
                        // In descending order the difference is negative and the coefficient turns
                        // it positive before the gap test.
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
                    // As in rebuildGroupedEatingItems, a meal's GN leaves -1 only with its first
                    // entry of GN 0 or more.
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
                    // number - 1 is the meal's position in groupedEatingItems, which onPostExecute
                    // passes to expandGroup.
                    if (item.getId() == itemId) {
                        scrollTo = number - 1;
                    }
                }
                // Descending mode renumbers meals from the end so the earliest meal is number 1.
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
            // After detachment nothing is touched, because the views may no longer exist.
            if (isAdded()) {
                if (useExpListView) {
                    expAdapter.setItems(groupedEatingItems);

                    if (scrollTo != -1 && expAdapter.getGroupCount() > scrollTo) {
                        eatingsExpListView.expandGroup(scrollTo);
                    }
                } else {
                    adapter.setItems(eatingItems);
                }

                // Draws bars and totals from the sums built in doInBackground; the load path does
                // not save the day.
                setProgressValues(eatingDay.getCaloriesLimit() == 0);
                setTotals();

                progressBar.setVisibility(View.GONE);

                // The water bar and its caption come from the loaded water records.
                setProgressState();

                if (waterUnits.size() > 0) {
                    waterProgress.setCaption(getString(R.string.water) + " ("
                            + waterUnits.get(waterUnits.size() - 1).getTime() + ")");
                } else {
                    waterProgress.setCaption(getString(R.string.water));
                }

                // loadEatingDay puts the day's comment into the field, and the field's watcher may
                // then mark it as changed; clearing the flag keeps a plain load from counting as
                // an edit.
                isCommentChanged = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread: the spinner shows and, when entries are loaded, both adapters
            // and both lists are emptied before new data arrives.
            progressBar.setVisibility(View.VISIBLE);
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
}
