/*
 * Shows and edits the water a profile drank on one selected day. It keeps a list of logged
 * portions and a progress bar measured against the profile's water norm. onCreate builds the date
 * formats and takes the selected date from Core. onResume resolves the profile, then the day
 * record, then builds the adapter and starts the background load. Every add, edit or delete writes
 * the unit to the DAO, updates the adapter and the day's water total, then calls setProgressState,
 * which saves the day and refreshes widgets. Moving to another date saves the current day before
 * replacing eatingDay and reloading.
 */
package ru.mirelor.calories.drower.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainBaseService;
import ru.mirelor.calories.MyWidget;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.TimePreset;
import ru.mirelor.calories.ORM.model.WaterUnit;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.SelectEatingTimeActivity;
import ru.mirelor.calories.activities.SupportSettingsActivity;
import ru.mirelor.calories.tools.DateUtils;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;
import ru.mirelor.calories.widgets.NestedListView;
import ru.mirelor.calories.widgets.ValueProgressView;

/**
 * onClick handles the header and volume buttons by switching on the view id, and onItemClick
 * handles taps on list rows by opening a volume editor for that unit.
 */
public class WaterCounterFragment extends BaseDrawerFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final int FRAGMENT_ID = 6;

    /**
     * Request code for the preset-time activity, matched in onActivityResult. drinkWater also uses
     * it as the PendingIntent request code for the drink reminder.
     */
    public static final int REQUEST_SET_TIME = 2;

    /**
     * Stays null until the first onResume. onResume uses that null check so the adapter is built
     * and the list loaded only once.
     */
    private ObjectAdapter<WaterUnit> adapter;
    private NestedListView listView;
    private View rootView;
    /**
     * Record for selectedDate. It may be a new, unsaved object from findEatingDay, and it is null
     * when no profile is available.
     */
    private EatingDay eatingDay;
    private Profile profile;
    /**
     * Day being shown. It is read from Core in onCreate and changed by the date buttons and the
     * picker only after checkMoveToDate accepts the target.
     */
    private Date selectedDate;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat todayFormat;
    private SimpleDateFormat timeFormat;
    /**
     * The background load writes this list and the main thread reads it after onPostExecute.
     * onItemClick rebuilds the day total by summing the volumes in it.
     */
    private List<WaterUnit> items;
    private EditText dateEdt;
    private EditText timeEdt;
    private ValueProgressView waterProgress;

    /**
     * Maps each WaterUnit's volume, time and id fields onto three views of the row layout. The
     * binder handles all three, and returning false leaves other columns to the adapter's default
     * binding. listView must already be inflated, so this has to run after onCreateView.
     */
    private void createAdapter() {
        adapter = new ObjectAdapter<>(getActivity(), WaterUnit.class, null,
                R.layout.item_water_unit,
                new String[]{"volume", "time", "id"},
                new int[]{R.id.waterUnitVolume, R.id.waterUnitTime, R.id.waterUnitDelBtn});

        adapter.setViewBinder(new ObjectAdapter.ViewBinder<WaterUnit>() {
            @Override
            public boolean setViewValue(View view, Object data, String columnName, int id, View itemView, final WaterUnit item) {
                if (columnName.equals("volume")) {
                    TextView v = (TextView) view;
                    v.setText(data.toString() + " " + getString(R.string.mili_dot));
                    return true;
                }
                if (columnName.equals("time")) {
                    TextView v = (TextView) view;
                    v.setText((String) data);
                    return true;
                }
                // The id column is not shown as text. The row's delete button gets a listener
                // instead, and it asks for confirmation before removing the unit.
                if (columnName.equals("id")) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String s = getString(R.string.ask_really_delete);
                            s += " " + String.valueOf(item.getVolume()) + getString(R.string.mili_dot);
                            s += " " + item.getTime() + "?";
                            UITools.showQuestionDialog(getContext(), getString(R.string.delete), s, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The unit is deleted from the database first. If that
                                        // throws, the adapter and the day total stay unchanged.
                                        WaterUnit.getDAO().delete(item);
                                        adapter.removeItem(item);
                                        // Subtracts the removed volume from the total. For
                                        // example, a 600 total minus a 200 unit leaves 400, and
                                        // setProgressState then saves that total.
                                        eatingDay.addWaterSummary(item.getVolume() * -1);
                                        setProgressState();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    return true;
                }
                return false;
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * Returns the stored day for this date and profile, or a new unsaved record with the day and
     * profile filled in. It returns null when there is no profile or when the query fails. A new
     * record is only written later, when saveEatingDay runs.
     */
    private EatingDay findEatingDay(Date date) {
        if (profile == null) return null;
        EatingDay tempEatingDay = null;
        try {
            tempEatingDay = EatingDay.getDAO().getByDay(date, profile);
        } catch (SQLException ex) {
            return null;
        }
        if (tempEatingDay == null) {
            tempEatingDay = new EatingDay();
            tempEatingDay.setDay(date);
            tempEatingDay.setProfile(profile);
        }
        return tempEatingDay;
    }

    public static WaterCounterFragment newInstance() {
        WaterCounterFragment fragment = new WaterCounterFragment();
        return fragment;
    }

    /**
     * The language comes from Core, or from the device default when Core's is empty. For a
     * language containing "ru", custom DateFormatSymbols replace the month names and short weekday
     * names with the arrays below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appLanguage = Core.get().getLanguage();
        if (appLanguage.equals("")) appLanguage = Locale.getDefault().getLanguage();
        if (!appLanguage.equals("")) {
            Locale locale = new Locale(appLanguage);
            if (appLanguage.toLowerCase().contains("ru")) {
                String mm[] = new String[]{"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря",};
                // DateFormatSymbols indexes short weekdays by Calendar.SUNDAY (1) through SATURDAY
                // (7). Entry 0 is never used, so it is left empty.
                String dd[] = new String[]{"", "Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"};
                DateFormatSymbols symbolsRU = new DateFormatSymbols(locale);
                symbolsRU.setMonths(mm);
                symbolsRU.setShortWeekdays(dd);
                // todayFormat gives labels such as "5 Mar", shown after the today caption.
                // dateFormat gives labels such as "5 March, Wed" for any other day.
                todayFormat = new SimpleDateFormat("d MMM", symbolsRU);
                dateFormat = new SimpleDateFormat("d MMMM, E", symbolsRU);
            } else {
                todayFormat = new SimpleDateFormat("d MMM", locale);
                dateFormat = new SimpleDateFormat("d MMMM, E", locale);
            }
        } else {
            // With no language at all, both formats fall back to the default locale.
            todayFormat = new SimpleDateFormat("d MMM");
            dateFormat = new SimpleDateFormat("d MMMM, E");
        }
        // 24-hour pattern matching the time text stored on each unit. drinkWater both parses and
        // formats with it.
        timeFormat = new SimpleDateFormat("HH:mm");
        // If Core has no date yet, today is used and written back to Core so the shared selection
        // is set.
        selectedDate = Core.get().getCurrentSelectedDate();
        if (selectedDate == null) {
            selectedDate = new Date();
            Core.get().setCurrentSelectedDate(selectedDate);
        }
    }

    /**
     * Wires up the views. The date field, both date arrows, settings and the four volume buttons
     * all go to this.onClick. The time field, set-time and reset buttons have their own listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_water_counter, container, false);
        dateEdt = rootView.findViewById(R.id.waterDateEdt);
        dateEdt.setOnClickListener(this);
        rootView.findViewById(R.id.waterPrevDateBtn).setOnClickListener(this);
        rootView.findViewById(R.id.waterNextDateBtn).setOnClickListener(this);
        rootView.findViewById(R.id.waterSettingsBtn).setOnClickListener(this);
        listView = rootView.findViewById(R.id.waterUnitsListView);
        waterProgress = rootView.findViewById(R.id.waterProgress);
        waterProgress.setCaption(getString(R.string.water));
        rootView.findViewById(R.id.waterGlassBtn).setOnClickListener(this);
        rootView.findViewById(R.id.waterHalfGlassBtn).setOnClickListener(this);
        rootView.findViewById(R.id.waterQuarterGlassBtn).setOnClickListener(this);
        rootView.findViewById(R.id.waterCustomBtn).setOnClickListener(this);
        timeEdt = rootView.findViewById(R.id.waterTimeEdt);
        Date now = new Date();
        // The time field starts at the current time. New portions are logged at whatever time the
        // field shows, not at the moment of the tap.
        timeEdt.setText(timeFormat.format(now));
        timeEdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a 24-hour picker at the time currently in the field and writes the chosen
                // HH:mm back into it. If the field text cannot be parsed, no dialog appears.
                final Calendar calendar = Calendar.getInstance();
                final SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
                try {
                    final EditText edt = (EditText) view;
                    calendar.setTime(tf.parse(edt.getText().toString()));
                    new TimePickerDialog(getContext(), R.style.MyTimePickerStyle, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i1) {
                            calendar.set(Calendar.HOUR_OF_DAY, i);
                            calendar.set(Calendar.MINUTE, i1);
                            edt.setText(tf.format(calendar.getTime()));
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        // Opens the preset-time chooser. The chosen preset is applied in onActivityResult.
        final Intent setTimeIntent = new Intent(getContext(), SelectEatingTimeActivity.class);
        rootView.findViewById(R.id.waterSetTimeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WaterCounterFragment.this.startActivityForResult(setTimeIntent, REQUEST_SET_TIME);
            }
        });
        rootView.findViewById(R.id.waterResetTimeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date now = new Date();
                timeEdt.setText(timeFormat.format(now));
            }
        });
        listView.setOnItemClickListener(this);
        return rootView;
    }

    /**
     * Persists the current day so the total survives leaving the screen. saveEatingDay ignores a
     * null day.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveEatingDay(eatingDay);
    }

    /**
     * The order matters here: findEatingDay needs the profile, and loading needs both the day and
     * the adapter. Because of the adapter check, later resumes keep the list that is already
     * shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (profile == null) profile = initCurrentProfile();
        if (eatingDay == null) eatingDay = findEatingDay(selectedDate);
        if (adapter == null) {
            createAdapter();
            loadWaterUnits();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Two days count as the same when they fall on the same calendar day, year included; the time
     * of day is ignored.
     */
    private boolean isToday(EatingDay day) {
        if (day == null) return false;
        Date s = DateUtils.truncDate(day.getDay());
        Date ss = DateUtils.truncDate(new Date());
        return s.equals(ss);
    }

    /**
     * An OK result with SelectedNum from 1 to 6 copies that preset's time into the field. A
     * missing extra reads as 0, and any other number leaves the field unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SET_TIME) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int selectedNum = data.getIntExtra("SelectedNum", 0);
                    TimePreset timePreset = Core.get().getTimePreset();
                    switch (selectedNum) {
                        case 1:
                            timeEdt.setText(timePreset.getTime1());
                            break;
                        case 2:
                            timeEdt.setText(timePreset.getTime2());
                            break;
                        case 3:
                            timeEdt.setText(timePreset.getTime3());
                            break;
                        case 4:
                            timeEdt.setText(timePreset.getTime4());
                            break;
                        case 5:
                            timeEdt.setText(timePreset.getTime5());
                            break;
                        case 6:
                            timeEdt.setText(timePreset.getTime6());
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the date label, for example "Today, 5 Mar" for the current day or "4 March, Tue" for
     * another. It then reloads the day's units off the main thread.
     */
    private void loadWaterUnits() {
        // Without a profile there is no day to load.
        if (eatingDay == null) return;
        if (isToday(eatingDay))
            dateEdt.setText(getString(R.string.today) + ", " + todayFormat.format(eatingDay.getDay()));
        else dateEdt.setText(dateFormat.format(eatingDay.getDay()));
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Clears the rows before the query, so rows from the previous day are not shown
                // while the new ones load.
                adapter.setItems(null);
            }

            @Override
            protected Void doInBackground(final Object... i) {
                // The list the adapter may still show is left as it is (the main thread draws it)
                // and replaced by the loaded one. The sort parses with its own format, as
                // SimpleDateFormat is not safe to share with the main thread.
                final SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
                try {
                    items = WaterUnit.getDAO().getByDay(selectedDate, profile);
                    // Sorts by parsed HH:mm, so "08:30" comes before "14:00". A time that fails to
                    // parse leaves its Calendar at the current moment, later than any parsed time,
                    // so such units sort last. Equal times return 0 and keep their stored order,
                    // because Collections.sort is stable.
                    Collections.sort(items, new Comparator<WaterUnit>() {
                        @Override
                        public int compare(WaterUnit u0, WaterUnit u1) {
                            Calendar c0 = Calendar.getInstance();
                            Calendar c1 = Calendar.getInstance();
                            try {
                                c0.setTime(tf.parse(u0.getTime()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            try {
                                c1.setTime(tf.parse(u1.getTime()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (c0.before(c1)) return -1;
                            else {
                                if (c1.before(c0)) return 1;
                                else return 0;
                            }
                        }
                    });
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                // The summary is zeroed and rebuilt from the loaded units here, on the main thread
                // that also adds and edits units, so it equals the sum of the stored volumes for
                // selectedDate.
                eatingDay.setWaterSummary(0);
                if (items != null) for (WaterUnit w : items) eatingDay.addWaterSummary(w.getVolume());
                adapter.setItems(items);
                setProgressState();
            }
        }.execute(new Object());
    }

    /**
     * The unit takes the day from eatingDay and the time from the time field. If the field cannot
     * be parsed, c keeps the current moment, so the stored time becomes now.
     */
    private void drinkWater(int volume) {
        WaterUnit wu = new WaterUnit();
        wu.setDay(eatingDay.getDay());
        wu.setVolume(volume);
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(timeFormat.parse(timeEdt.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        wu.setTime(timeFormat.format(c.getTime()));
        wu.setProfile(profile);
        try {
            // Creates the row, appends it to the adapter and raises the total. If creation fails,
            // an error dialog is shown and nothing else changes.
            WaterUnit.getDAO().create(wu);
            adapter.addItem(wu);
            eatingDay.addWaterSummary(volume);
            setProgressState();
        } catch (SQLException e) {
            e.printStackTrace();
            UITools.showErrorDialog(getContext(), getString(R.string.drower_water_counter_item), getString(R.string.add_water_error), e);
        }
        // Runs whether or not creation succeeded. It replaces the appended row with the sorted
        // stored list and recomputes the total from the database.
        loadWaterUnits();
        SharedPreferences sp = Core.get().getPreferences();
        boolean needReminder = sp.getBoolean("reminder_drink_switch", false);
        if (needReminder) {
            // Schedule the next drink reminder relative to this intake
            Intent i = new Intent(getContext(), MainBaseService.class);
            i.setAction("ru.mirelor.calories.mainBase.waterAlarm");
            // The request code and intent are the same on every call, so this PendingIntent
            // matches the previous one. Setting it again replaces any pending reminder instead of
            // adding another.
            PendingIntent pi = PendingIntent.getService(getContext(), REQUEST_SET_TIME, i, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            long nextTriggerTime = 0;
            Calendar dayCalendar = Calendar.getInstance();
            // Starts from wu.getDayTime() with seconds cleared, then adds the configured hours and
            // minutes. For example, 14:10 plus 1 h 30 min gives 15:40.
            dayCalendar.setTime(wu.getDayTime());
            dayCalendar.set(Calendar.SECOND, 0);
            dayCalendar.add(Calendar.HOUR_OF_DAY, sp.getInt("reminderDrinkHour", 0));
            dayCalendar.add(Calendar.MINUTE, sp.getInt("reminderDrinkMinute", 0));
            nextTriggerTime = dayCalendar.getTimeInMillis();
            // Only future triggers are scheduled. Logging an 08:00 portion at noon with a 2 h
            // interval gives 10:00, which is in the past, so no alarm is set.
            if (!dayCalendar.getTime().before(new Date()) && am != null) {
                am.set(AlarmManager.RTC_WAKEUP, nextTriggerTime, pi);
            }
        }
    }

    /**
     * createOrUpdate inserts a day record that is not stored yet or updates an existing one.
     * Failures are only logged.
     */
    private void saveEatingDay(EatingDay day) {
        if (day == null) return;
        try {
            EatingDay.getDAO().createOrUpdate(day);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bar's maximum is the profile's own water norm when it is positive, otherwise the
     * recommended norm. For example, a norm of 0 with a recommendation of 2000 gives a maximum of
     * 2000. Each call also saves the day and refreshes widgets. Without a profile it does nothing.
     */
    private void setProgressState() {
        if (profile != null) {
            if (profile.getWaterNorm() > 0) waterProgress.setMaxValue(profile.getWaterNorm());
            else waterProgress.setMaxValue(profile.getRecomendedWaterNorm());
            waterProgress.setValue(eatingDay.getWaterSummary());
            saveEatingDay(eatingDay);
            MyWidget.updateMyWidgets(getContext(), null);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.waterPrevDateBtn) {
            // Saves the current day before leaving it. Calendar arithmetic crosses month and year
            // edges, so 1 Jan steps back to 31 Dec of the previous year.
            saveEatingDay(eatingDay);
            Calendar c1 = Calendar.getInstance();
            c1.setTime(selectedDate);
            c1.add(Calendar.DAY_OF_YEAR, -1);
            // If checkMoveToDate refuses the target date, nothing changes and the same day stays
            // shown.
            if (Core.get().checkMoveToDate(c1.getTime(), getActivity())) selectedDate = c1.getTime();
            else return;
            eatingDay = findEatingDay(selectedDate);
            loadWaterUnits();
            return;
        }
        if (view.getId() == R.id.waterNextDateBtn) {
            saveEatingDay(eatingDay);
            Calendar c1 = Calendar.getInstance();
            c1.setTime(selectedDate);
            c1.add(Calendar.DAY_OF_YEAR, 1);
            if (Core.get().checkMoveToDate(c1.getTime(), getActivity())) selectedDate = c1.getTime();
            else return;
            eatingDay = findEatingDay(selectedDate);
            loadWaterUnits();
            return;
        }
        if (view.getId() == R.id.waterDateEdt) {
            final Calendar calendar = Calendar.getInstance();
            // The picker opens on selectedDate. Only the year, month and day are replaced, so the
            // time of day in selectedDate is kept.
            calendar.setTime(selectedDate);
            new DatePickerDialog(getContext(), R.style.MyDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    saveEatingDay(eatingDay);
                    if (Core.get().checkMoveToDate(calendar.getTime(), getActivity()))
                        selectedDate = calendar.getTime();
                    else return;
                    eatingDay = findEatingDay(selectedDate);
                    loadWaterUnits();
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            return;
        }
        if (view.getId() == R.id.waterGlassBtn) {
            final SharedPreferences sp = Core.get().getPreferences();
            // Preset volumes are stored as strings, with defaults of 200, 100 and 50. Each is
            // passed through Tools.prepareNumberString before Integer.valueOf.
            String s = sp.getString("water_full_glass_volume", "200");
            int i = Integer.valueOf(Tools.prepareNumberString(s));
            drinkWater(i);
            return;
        }
        if (view.getId() == R.id.waterHalfGlassBtn) {
            final SharedPreferences sp = Core.get().getPreferences();
            String s = sp.getString("water_half_glass_volume", "100");
            int i = Integer.valueOf(Tools.prepareNumberString(s));
            drinkWater(i);
            return;
        }
        if (view.getId() == R.id.waterQuarterGlassBtn) {
            final SharedPreferences sp = Core.get().getPreferences();
            String s = sp.getString("water_quarter_glass_volume", "50");
            int i = Integer.valueOf(Tools.prepareNumberString(s));
            drinkWater(i);
            return;
        }
        // Asks for a custom amount. Empty input is ignored. Any exception from parsing or from
        // drinkWater, such as a value beyond the int range, shows the big-number message instead.
        if (view.getId() == R.id.waterCustomBtn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            builder.setTitle(getString(R.string.set_water_amount));
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View dlgview = inflater.inflate(R.layout.input_number_dialog_view, null);
            builder.setView(dlgview);
            final EditText editText = dlgview.findViewById(R.id.inputEditText);
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UITools.hideKeyboardFrom(getContext(), editText);
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UITools.hideKeyboardFrom(getContext(), editText);
                    if (!editText.getText().toString().isEmpty()) {
                        try {
                            int i = Integer.parseInt(Tools.prepareNumberString(editText.getText().toString()));
                            drinkWater(i);
                        } catch (Exception e) {
                            UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                        }
                    }
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
            editText.requestFocus();
            UITools.showKeyboard(getActivity());
            return;
        }
        // Opens settings with the extra SupportSettingsActivity.ShowWaterCounterOnly set to true.
        if (view.getId() == R.id.waterSettingsBtn) {
            Intent intent = new Intent(getContext(), SupportSettingsActivity.class);
            intent.putExtra("SupportSettingsActivity.ShowWaterCounterOnly", true);
            startActivity(intent);
        }
    }

    /**
     * Edits the volume of the tapped unit using a signed-number input. Text that does not parse
     * returns without any change.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dlgview = inflater.inflate(R.layout.input_signed_number_dialog_view, null);
        builder.setView(dlgview);
        final EditText editText = dlgview.findViewById(R.id.inputEditText);
        final WaterUnit item = adapter.getItem(i);
        builder.setTitle(getString(R.string.enter_water_ml) + " " + item.getTime());
        editText.setText(String.valueOf(item.getVolume()));
        editText.selectAll();
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UITools.showKeyboard(getActivity());
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int volume;
                try {
                    volume = Integer.valueOf(Tools.prepareNumberString(editText.getText().toString()));
                } catch (NumberFormatException e) {
                    return;
                }
                item.setVolume(volume);
                try {
                    // The in-memory item has already been changed. A failed database update is
                    // only logged, so the list and total still show the new value.
                    WaterUnit.getDAO().update(item);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                // Rebuilds the total from every loaded unit instead of applying a difference. For
                // example, units of 200 and 300 with the 300 edited to 250 give a total of 450.
                eatingDay.setWaterSummary(0);
                for (WaterUnit w : items) eatingDay.addWaterSummary(w.getVolume());
                setProgressState();
                editText.requestFocus();
                UITools.showKeyboard(getActivity());
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        editText.requestFocus();
        UITools.showKeyboard(getActivity());
    }
}
