package ru.mirelor.calories.drower.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainBaseService;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.model.EatingGroup;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.ObjectExpandableListAdapter;
import ru.mirelor.calories.tools.UITools;

/**
 * Fragment for one profile's eating day. It shows the day's items and norms, loads and saves
 * templates, shares the day, and handles results from the edit and profile screens.
 */
public class EatingFragment extends BaseDrawerFragment implements View.OnClickListener {
    private Timer timeTimer;
    private String eatingTemplateName;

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
        // -1 leaves no item checked, so pressing a button without choosing reaches the
        // INVALID_POSITION branch.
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
        // The neutral button loads the same template but stamps every item with the current time
        // instead of the template times.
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
        // Cleared before the dialog shows. It holds a name only after a choice is confirmed with
        // the positive or neutral button.
        eatingTemplateName = null;
        builder.create().show();
    }

    public void doSaveEatingTemplate() {
        if (Core.get().isProVersion(1)<=0){
            Core.get().showGetProVersion(requireActivity(), getString(R.string.pro_template_saving));
            return;
        }
        // Items come from the expandable adapter when it exists, otherwise from the flat adapter.
        // If the adapter used yields no items, or neither exists, nothing is saved and a message
        // is shown.
        final List<EatingItem> items = new ArrayList<>();
        if (getExpAdapter() != null) {
            ObjectExpandableListAdapter<EatingGroup, EatingItem> adapter = getExpAdapter();
            for (int g=0; g<adapter.getGroupCount(); g++) {
                for (int ch = 0; ch < adapter.getChildrenCount(g); ch++) {
                    items.add((EatingItem) adapter.getChild(g, ch));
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
        // The positive button gets no listener here. The real one is attached in onShow, so a
        // missing or taken name leaves the dialog open instead of the default click closing it.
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
                            // Only a non-empty name not already used by another template is saved.
                            // Otherwise the error text is shown and the dialog stays open.
                            if (editText.getText().toString().isEmpty()){
                                errMsg.setText(R.string.template_need_name);
                                errMsg.setVisibility(View.VISIBLE);
                            }else{
                                String name = editText.getText().toString();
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

    public void doShareEatingDay() {
        // Sharing is offered only when the day has items. Choices 0 and 2 upload with modes 0 and
        // 1, and choice 1 builds BB code.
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

    private Date selectedDate;
    private View rootView;
    private LinearLayout likeLinear;
    private int likePeriod = 0;
    private ProgressBar progressBar;
    private TextView profName;
    private EditText dateEdt;
    private List<EatingItem> eatingItems;
    private EatingDay eatingDay;
    private TextView commentText;
    private TextView dailyWeight;
    private SimpleDateFormat dateFormat;
    private DecimalFormat decimalFormat;
    private FloatingActionButton fab;
    boolean askChangeNorm = false;
    private String lastTimeStr;

    private Profile profile;
    private LoadTask loadTask;
    private ObjectAdapter<EatingItem> adapter;
    private ObjectExpandableListAdapter<EatingGroup, EatingItem> expAdapter;

    /**
     * Creates one eating item per template entry on selectedDate. With load_now false each item
     * keeps its template "HH:mm" time, so "08:30" gives 08:30:00.000 on that day. With load_now
     * true all items get the current hour and minute. Seconds and milliseconds are always zeroed.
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
                ei.setBreadUnits(ei.calcBreadUnits());
                ei.setGN(ei.calcGN());
                ei.setAnimal(et.isAnimal());
                ei.setCustomName(et.getCustomName());
                EatingItem.getDAO().create(ei);
            } catch (SQLException | ParseException throwables) {
                throwables.printStackTrace();
            }
        }
        // Norms are copied into the day only when it has no calorie limit yet, so loading a
        // template into a day with its own norms keeps them.
        setDayLimits(eatingDay.getCaloriesLimit()==0);
        loadEatingDay();
    }

    public Date getSelectedDate() {
        return selectedDate;
    }

    /**
     * -1 is passed to LoadTask as the group index when no group is given.
     */
    public void loadEatingDay(){
        loadEatingDay(-1);
    }
    
    public void loadEatingDay(int groupIndex) {    
        askChangeNorm = false;
        // A calorie limit of 0 marks a day without its own norms. Such a day takes proteins, fats,
        // carbohydrates, calorie limit and water norm from the profile. This only changes the
        // object and does not save it.
        if (eatingDay.getCaloriesLimit() == 0) {
            eatingDay.setProteins(profile.getProteins());
            eatingDay.setFats(profile.getFats());
            eatingDay.setCarbohydrates(profile.getCarbohydrates());
            eatingDay.setCaloriesLimit(profile.getCaloriesLimit());
            eatingDay.setWaterNorm(profile.getWaterNorm());
        }

        String language = Core.get().getLanguage();
        // An empty language setting falls back to the device locale's language. Only if that is
        // also empty is the default-locale formatter used.
        language = (language.equals(""))? Locale.getDefault().getLanguage() : language;

        SimpleDateFormat smft;
        if (!language.equals("")) {
            Locale locale = new Locale(language);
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
                // Index 0 is empty because weekday arrays are indexed by Calendar.SUNDAY (1)
                // through Calendar.SATURDAY (7).
                final String dayOfWeek[] = {"", "Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"};
                DateFormatSymbols dfs = new DateFormatSymbols(locale);
                dfs.setMonths(months);
                dfs.setShortWeekdays(dayOfWeek);
                smft = new SimpleDateFormat("d MMM", dfs);
            } else {
                smft = new SimpleDateFormat("d MMM", locale);
            }
        }else{
            smft = new SimpleDateFormat("d MMM");
        }
        // Today shows the today label with "d MMM" and the accent button colour. Future days use
        // cyan and past days dark blue.
        if (isToday(eatingDay)){
            dateEdt.setText(getString(R.string.today) + ", " + smft.format(eatingDay.getDay()));
            fab.setBackgroundTintList(ColorStateList.
                    valueOf(getResources().getColor(R.color.colorAccent)));
        }else{
            dateEdt.setText(dateFormat.format(eatingDay.getDay()));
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
            countDays = (int) EatingDay.getDAO().getCountDays(profile);
            // likePeriod counts whole weeks of recorded days, so 15 days gives 2. If the count
            // fails, countDays stays 0 and likePeriod keeps its previous value.
            likePeriod = (int) (countDays / 7);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        // With fewer than two recorded days and no weight entered, the profile weight becomes the
        // day's weight.
        if (countDays < 2 && eatingDay.getWeight()==0){
            eatingDay.setWeight(profile.getWeight());
        }
        // A weight of 0 means none was entered and shows as an empty field.
        String strWeight = (eatingDay.getWeight()!=0)? decimalFormat.format(eatingDay.getWeight()): "";
        if (!strWeight.isEmpty()){
            dailyWeight.setText(strWeight);
        }else{
            dailyWeight.setText("");
        }

        // The like panel appears only when more weeks have passed than the stored like_period,
        // like_set is still 0 and the language contains "ru". It is never hidden here.
        if (likePeriodPref < likePeriod &&
            Core.get().getPreferences().getInt("like_set",0) == 0) {
            if (language.toLowerCase().contains("ru"))
                likeLinear.setVisibility(View.VISIBLE);
        }
        // An AsyncTask instance can run only once, so each load makes a new LoadTask. If the
        // previous one is still running, get() blocks this thread until it finishes, so two loads
        // never overlap. A task that is still pending is not waited for.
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

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 4){
            if (resultCode == Activity.RESULT_OK && data != null) {
                // -1 is read when the extra is missing.
                long idWithProfile = data.getLongExtra("EditEatingActivity.EatingItem.id", -1);
                // Only one timer may run, so the previous one is cancelled before a new custom
                // time is remembered.
                if (timeTimer!=null){
                    timeTimer.cancel();
                }
                if (data.getBooleanExtra("EditEatingActivity.IsCustomTime", false)) {
                    lastTimeStr = data.getStringExtra("EditEatingActivity.Time");
                    timeTimer = new Timer();
                    // The custom time from the edit screen is kept for 60 000 ms (one minute).
                    // TimeTimerTask then clears it on the timer's own thread.
                    timeTimer.schedule(new TimeTimerTask(), 1000 * 60);
                } else {
                    lastTimeStr = null;
                }
                if (data.getBooleanExtra("EditEatingActivity.isEdit", false)){
                    long[] groupIds = data.getLongArrayExtra("EditEatingActivity.GroupItem.IdList");
                    onEditEatingItem(idWithProfile, groupIds);
                }else {
                    try {
                        EatingItem newEatingItem = EatingItem.getDAO().getById(idWithProfile);
                        if (newEatingItem != null) {
                            setDayLimits(eatingDay.getCaloriesLimit() == 0);
                            addEatingItem(newEatingItem);
                            if (Core.get().getPreferences().getBoolean("reminder_eat_switch", false)) {
                                if (isToday(eatingDay)) {
                                    Intent eatingAlarmIntent = new Intent(getContext(), MainBaseService.class);
                                    eatingAlarmIntent.setAction("ru.mirelor.calories.mainBase.eatingsAlarm");
                                    // Request code 1 with the same action gives an equal
                                    // PendingIntent, so each new alarm replaces the previous
                                    // eating reminder rather than adding another. Recent Android
                                    // versions require FLAG_IMMUTABLE or a mutable flag on every
                                    // PendingIntent.
                                    PendingIntent pendingIntentEatingAlarm = PendingIntent.getService(getContext(), 1,
                                        eatingAlarmIntent, PendingIntent.FLAG_IMMUTABLE);
                                    AlarmManager alarmManagerEatingAlarm =
                                            (AlarmManager)requireContext().getSystemService(Context.ALARM_SERVICE);

                                    // The reminder time is the item's time plus the
                                    // reminderEatHour and reminderEatMinute preferences, with
                                    // seconds cleared. For example, an item at 12:40 with 3 and 15
                                    // fires at 15:55:00. A time already past sets no alarm.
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
        }else if (requestCode == 1 && data!=null){
            // -1 means no profile id was returned, and then nothing is reloaded.
            int profileId = data.getIntExtra("ProfileId",-1);
            if (data.getBooleanExtra("NewProfile", false)){
                Toast.makeText(getContext(), R.string.new_profile, Toast.LENGTH_LONG).show();
            }
            try {
                if (profileId != -1) {
                    profile = Profile.getDAO().getById(profileId);
                    if (profile != null) {
                        SharedPreferences.Editor editor = Core.get().getPreferences().edit();
                        // The chosen profile id is stored so it stays current. The day for
                        // selectedDate is then looked up for that profile and reloaded with the
                        // progress bar shown.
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

        }else if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                // The profile is reread, its norms are applied to this day, and the day is saved.
                profile = initCurrentProfile();
                setDayLimits(true);
                setProgressValues(true);
                saveEatingDay(eatingDay);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the remembered custom time when the one-minute timer fires.
     */
    private class TimeTimerTask extends TimerTask {
        @Override
        public void run() {
            lastTimeStr = null;
        }
    }

}
