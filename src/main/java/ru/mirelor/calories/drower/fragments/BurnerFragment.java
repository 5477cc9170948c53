/*
 * Shows and edits the burned-calorie entries (BurnerItem) of the current profile for one selected
 * day, and keeps that day's EatingDay totals and the progress view in step. A date change from the
 * arrow buttons or the date picker passes through Core.checkMoveToDate, then findEatingDay and
 * loadBurnerItems reload the list. Adding through EditBurnerActivity, deleting a row, changing a
 * duration, clearing and pasting all end in recalcAll. It sums the adapter's items, writes the
 * totals into the EatingDay, saves it and updates MyWidget. The shared fields profile, eatingDay,
 * selectedDate and adapter are set up in onCreate, onCreateView and onResume before any of this
 * runs.
 */
package ru.mirelor.calories.drower.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MyWidget;
import ru.mirelor.calories.ORM.model.BurnerItem;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.EditBurnerActivity;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;
import ru.mirelor.calories.widgets.NestedListView;
import ru.mirelor.calories.widgets.ValueProgressView;

public class BurnerFragment extends BaseDrawerFragment implements View.OnClickListener {

    public static final int FRAGMENT_ID = 2;
    /**
     * Request code given to startActivityForResult for EditBurnerActivity and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_NEW_BURNER_ITEM = 1;
    private View rootView;
    private ImageButton prevBtn;
    private ImageButton nextBtn;
    private EditText dateEdt;
    private NestedListView listView;
    private SimpleDateFormat dateFormat;
    /**
     * Null when no profile exists; findEatingDay then returns null and setProgressValues does
     * nothing.
     */
    private Profile profile;
    /**
     * Day on screen, taken from Core's shared selected date in onCreate.
     */
    private Date selectedDate;
    /**
     * Totals record for selectedDate; it can be a new object that is not yet stored until
     * saveEatingDay runs.
     */
    private EatingDay eatingDay;
    private ObjectAdapter<BurnerItem> adapter;
    private ValueProgressView burnerProgress;
    private TextView progressBalance;
    private TextView balanceText;
    private TextView timeText;

    /**
     * Deletes every entry of the current profile whose day falls within the shown calendar day,
     * then empties the list and lets recalcAll set and save zero totals.
     */
    private void clearBurnerDay() {
        if (eatingDay != null) {
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(eatingDay.getDay());
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                //границы удаления дня
                Date firstMoment = c.getTime();
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 59);
                c.set(Calendar.MILLISECOND, 999);
                Date lastMoment = c.getTime();
                // Both bounds are inclusive, running from 00:00:00.000 to 23:59:59.999 of the same
                // day, so entries stored with any time of day are matched.
                DeleteBuilder<BurnerItem, Long> builder = BurnerItem.getDAO().deleteBuilder();
                // The profile is refreshed from the database before its id is used in the filter.
                Profile.getDAO().refresh(profile);
                builder.where().eq("profile_id", profile.getId()).and().between("day", firstMoment, lastMoment);
                builder.delete();
                adapter.clear();
                adapter.notifyDataSetChanged();
                recalcAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps name, duration (twice, for the minutes and hours fields), calories, id and comment to
     * row views. The binder handles the id, hours, minutes and comment cases itself and returns
     * false for the rest, so the adapter shows those as usual. It needs listView to be found
     * already.
     */
    private void createAdapter() {
        adapter = new ObjectAdapter<>(getContext(), BurnerItem.class, null,
                R.layout.item_burner,
                new String[]{"name", "duration", "duration", "calories", "id", "comment"},
                new int[]{R.id.burnerItemName, R.id.burnerItemDuration, R.id.burnerItemHours,
                        R.id.burnerItemCalories, R.id.burn_delete_btn, R.id.burnerItemComment});
        adapter.setViewBinder(new ObjectAdapter.ViewBinder<BurnerItem>() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation, final int position, View rootRowView, final BurnerItem item) {
                // The id column belongs to the delete button: it shows no text and gets a click
                // listener that asks for confirmation first.
                if (textRepresentation.equals("id")) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                            builder.setTitle(getString(R.string.delete));
                            builder.setMessage(getString(R.string.ask_delete) + " " + item.getName() + "?");
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                // The row is removed from the database first, then
                                                // from the list, and recalcAll rewrites the day
                                                // totals from the entries that remain.
                                                BurnerItem.getDAO().delete(adapter.getItem(position));
                                                adapter.removeItem(item);
                                                recalcAll();
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                    return true;
                }
                if (view.getId() == R.id.burnerItemHours) {
                    //send to time text
                    int hours = (int) Math.floor(item.getDuration() / 60);
                    TextView textView = (TextView) view;
                    textView.setText(String.valueOf(hours));
                    // Rows are reused: the hours are shown again for a row that has them.
                    int visibility = hours == 0 ? View.GONE : View.VISIBLE;
                    textView.setVisibility(visibility);
                    rootRowView.findViewById(R.id.burnerItemHourLabel).setVisibility(visibility);
                    return true;
                }
                if (view.getId() == R.id.burnerItemDuration) {
                    int minutes = item.getDuration() % 60;
                    TextView textView = (TextView) view;
                    textView.setText(String.valueOf(minutes));
                    return true;
                }
                if (textRepresentation.equals("comment")) {
                    // A null or empty comment hides the field; otherwise it is made visible
                    // explicitly, since a reused row may have hidden it.
                    if (item.getComment() != null && !item.getComment().isEmpty()) {
                        TextView textView = (TextView) view;
                        textView.setText(item.getComment());
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });
        listView.setAdapter(adapter);

    }


    /**
     * Returns the stored EatingDay for the day, or a new one bound to the profile when none is
     * stored. It returns null without a profile or on a database error, and loadBurnerItems then
     * does nothing.
     */
    private EatingDay findEatingDay(Date day) {
        if (profile != null) {
            try {
                EatingDay eday = EatingDay.getDAO().getByDay(day, profile);
                if (eday == null) {
                    eday = new EatingDay();
                    eday.setDay(day);
                    eday.setProfile(profile);
                }
                return eday;
            } catch (SQLException e) {
                return null;
            }
        }
        return null;
    }

    private void loadBurnerItems() {
        if (eatingDay != null) {
            // The date field changes before the query, so it shows the new day even if loading
            // fails.
            dateEdt.setText(dateFormat.format(eatingDay.getDay()));
            // Totals start at zero and are summed from the loaded items; recalcAll then computes
            // them again from the adapter and saves the day.
            eatingDay.setBurnedCalories(0);
            eatingDay.setBurnerDuration(0);
            try {
                List<BurnerItem> items = BurnerItem.getDAO().getByDay(eatingDay.getDay(), profile);
                adapter.setItems(items);

                for (BurnerItem item : items) {
                    eatingDay.setBurnedCalories(eatingDay.getBurnedCalories() + item.getCalories());
                    eatingDay.setBurnerDuration(eatingDay.getBurnerDuration() + item.getDuration());
                }
                recalcAll();
            } catch (SQLException e) {
                e.printStackTrace();
                // The previous day's items must not stay listed under the new date.
                adapter.setItems(new ArrayList<BurnerItem>());
                Toast.makeText(getContext(), getString(R.string.error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            setProgressValues();
        }
    }

    /**
     * Relies on eatingDay being set and on the balance and time views being found. The sums come
     * from the adapter, so they match what the list shows.
     */
    private void recalcAll() {
        int totalCalories = 0;
        int totalDuration = 0;
        for (BurnerItem item : adapter.getItems()) {
            totalCalories += item.getCalories();
            totalDuration += item.getDuration();
        }
        //установка итогов времни в часах и минутах
        balanceText.setText(String.valueOf(totalCalories));
        int hours = (int) Math.floor(totalDuration / 60);
        String timeString  = "";
        // The hours part appears only from 60 minutes on: 59 gives "59", and 135 gives "2 ч 15".
        if (totalDuration > 59) {
            timeString += String.valueOf(hours) + " ч ";
        }
        timeString += String.valueOf(totalDuration % 60);
        timeText.setText(timeString);
        eatingDay.setBurnedCalories(totalCalories);
        eatingDay.setBurnerDuration(totalDuration);
        saveEatingDay(eatingDay);
        //update widget
        MyWidget.updateMyWidgets(getContext(), null);
        setProgressValues();
    }

    private void saveEatingDay(EatingDay eatingDay) {
        if (eatingDay != null) {
            try {
                // createOrUpdate inserts a day built new by findEatingDay and updates one that was
                // already stored.
                EatingDay.getDAO().createOrUpdate(eatingDay);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The bar's maximum is the day's calorie summary and its value the burned calories. The
     * balance is their difference: a summary of 2000 and 350 burned show 1650.
     */
    private void setProgressValues() {
        if (profile != null) {
            burnerProgress.setMaxValue((int) Math.round(eatingDay.getCaloriesSummary()));
            burnerProgress.setValue(Math.round(eatingDay.getBurnedCalories()));
            int balance = (int) Math.round(eatingDay.getCaloriesSummary() - eatingDay.getBurnedCalories());
            progressBalance.setText(String.valueOf(balance));
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from EditBurnerActivity are handled. An id of 0, the default when the extra
        // is absent, means no entry is added.
        if (requestCode == REQUEST_NEW_BURNER_ITEM) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                long itemId = data.getLongExtra("ru.mirelor.calories.activities.EditBurnerActivity.EXTRA_BURNER_ID", 0);
                if (itemId != 0) {
                    try {
                        // The new entry is read back by its id and appended, so the list needs no
                        // full reload.
                        BurnerItem item = BurnerItem.getDAO().queryForId(itemId);
                        adapter.addItem(item);
                        recalcAll();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onClick(View v) {
        // The arrows shift selectedDate by one day. Core.checkMoveToDate can refuse the move, and
        // then the date and the list stay as they are.
        if (v.getId() == R.id.burnerPrevDateBtn) {
            Calendar c = Calendar.getInstance();
            c.setTime(selectedDate);
            c.add(Calendar.DAY_OF_YEAR, -1);//на сутки назад
            if (Core.get().checkMoveToDate(c.getTime(), getActivity())) {
                selectedDate = c.getTime();
                eatingDay = findEatingDay(selectedDate);
                loadBurnerItems();
            }
            return;
        }
        if (v.getId() == R.id.burnerNextDateBtn) {
            Calendar c = Calendar.getInstance();
            c.setTime(selectedDate);
            c.add(Calendar.DAY_OF_YEAR, +1);//на сутки вперед
            if (Core.get().checkMoveToDate(c.getTime(), getActivity())) {
                selectedDate = c.getTime();
                eatingDay = findEatingDay(selectedDate);
                loadBurnerItems();
            }
            return;
        }
        if (v.getId() == R.id.burnerDateEdt) {
            // The picker starts on the shown date. The chosen year, month and day are written into
            // the same Calendar, so the time of day is kept.
            final Calendar c = Calendar.getInstance();
            c.setTime(selectedDate);
            DatePickerDialog dp = new DatePickerDialog(getContext(), R.style.MyDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    c.set(Calendar.YEAR, year);
                    c.set(Calendar.MONTH, month);
                    c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    if (Core.get().checkMoveToDate(c.getTime(), getActivity())) {
                        selectedDate = c.getTime();
                        eatingDay = findEatingDay(selectedDate);
                        loadBurnerItems();
                    }
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dp.show();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Turns on the options menu, so onCreateOptionsMenu and onOptionsItemSelected get called
        // for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        selectedDate = Core.get().getCurrentSelectedDate();
        // A missing shared date is replaced by the current moment and stored back in Core, so
        // other screens get the same day.
        if (selectedDate == null) {
            selectedDate = new Date();
            Core.get().setCurrentSelectedDate(selectedDate);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.burner_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_burner, container, false);
        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), EditBurnerActivity.class);
                // The editor gets the shown date as dd.MM.yyyy text, the format set in onCreate.
                intent.putExtra("ru.mirelor.calories.activities.EditBurnerActivity.EXTRA_DATE", dateFormat.format(selectedDate));
                BurnerFragment.this.startActivityForResult(intent, REQUEST_NEW_BURNER_ITEM);
            }
        });
        prevBtn = rootView.findViewById(R.id.burnerPrevDateBtn);
        nextBtn = rootView.findViewById(R.id.burnerNextDateBtn);
        dateEdt = rootView.findViewById(R.id.burnerDateEdt);
        balanceText = rootView.findViewById(R.id.burnerBalanceText);
        timeText = rootView.findViewById(R.id.burnerTimeText);
        prevBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        dateEdt.setOnClickListener(this);
        listView = rootView.findViewById(R.id.burnerListView);
        // createAdapter runs after listView is found and before loadBurnerItems, which fills the
        // adapter it creates.
        createAdapter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                builder.setTitle(R.string.time_edit_min);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View dialogView = inflater.inflate(R.layout.input_signed_number_dialog_view, null);
                builder.setView(dialogView);
                final EditText editText = dialogView.findViewById(R.id.inputEditText);
                final BurnerItem item = adapter.getItem(position);
                editText.setText(String.valueOf(item.getDuration()));
                editText.selectAll();
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UITools.showKeyboard(getActivity());
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The typed text goes through Tools.prepareNumberString before parsing,
                        // and item.recalc runs after the new duration is set and before the
                        // update.
                        item.setDuration(Integer.valueOf(Tools.prepareNumberString(editText.getText().toString())));
                        item.recalc();
                        try {
                            BurnerItem.getDAO().update(item);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), getString(R.string.save_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                            // The list and totals go back to what is stored.
                            loadBurnerItems();
                        }
                        recalcAll();
                        adapter.notifyDataSetChanged();
                        UITools.showKeyboard(getActivity());
                    }
                });
                AlertDialog dlg = builder.create();
                dlg.show();
                UITools.showKeyboard(getActivity());
            }
        });
        profile = initCurrentProfile();
        progressBalance = rootView.findViewById(R.id.burnerBalance);
        burnerProgress = rootView.findViewById(R.id.burnerProgress);
        burnerProgress.setCaption(getString(R.string.rashod));
        // findEatingDay needs profile from above. loadBurnerItems needs the adapter and the
        // balance, time and progress views, which are all set by this point.
        eatingDay = findEatingDay(selectedDate);
        loadBurnerItems();
        Button hint = rootView.findViewById(R.id.burnerHint);
        hint.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                UITools.showInfoDialog(getContext(), getString(R.string.title_activity_hint), getString(R.string.burner_hint));
            }
        });
        SharedPreferences sp = Core.get().getPreferences();
        // The hint opens automatically just once; the flag is saved right after the first showing.
        if (!sp.getBoolean("alert_burner", false)) {
            UITools.showInfoDialog(getContext(), getString(R.string.attention), getString(R.string.burner_hint));
            sp.edit().putBoolean("alert_burner", true).apply();
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Clearing asks for confirmation first, and only the yes button calls clearBurnerDay.
        if (id == R.id.menu_burner_clear_eating_day) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            builder.setTitle(getString(R.string.delete));
            builder.setMessage(R.string.ask_delete_burner);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    clearBurnerDay();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        if (id == R.id.menu_burner_copy_all) {
            // Copying proceeds only when Core.isProVersion returns a positive value; otherwise
            // Core shows its offer for the full version.
            int isPro = Core.get().isProVersion(31);
            if (isPro > 0) {
                if (eatingDay != null) {
                    try {
                        // Entries are read fresh from the database, not taken from the adapter,
                        // and handed to Core as the copy buffer.
                        List<BurnerItem> items = BurnerItem.getDAO().getByDay(eatingDay.getDay(), profile);
                        Core.get().saveBurnerItemList(items);
                        Toast.makeText(getContext(), R.string.copyed_all_burner, Toast.LENGTH_LONG).show();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.copy_nothing, Toast.LENGTH_LONG).show();
                }
            } else {
                Core.get().showGetProVersion(getActivity(), getString(R.string.pro_burner_text));
            }
        }
        if (id == R.id.menu_burner_past) {
            // Paste copies Core's buffer into a new list, moves each entry to the shown day and
            // inserts it. An entry that fails is skipped while the rest are still inserted, and
            // the list is reloaded afterward.
            if (Core.get().getBufferBurnerItems() == null) {
                Toast.makeText(getContext(), R.string.buffer_empty, Toast.LENGTH_LONG).show();
            } else if (eatingDay != null) {
                List<BurnerItem> bItems = new ArrayList<>();
                bItems.addAll(Core.get().getBufferBurnerItems());
                //добавляем в базу
                for (BurnerItem bitem : bItems) {
                    try {
                        bitem.setDay(eatingDay.getDay());
                        BurnerItem.getDAO().create(bitem);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                loadBurnerItems();
                Toast.makeText(getContext(), R.string.ready, Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The day's totals are stored again whenever the fragment pauses.
        saveEatingDay(eatingDay);
    }

    @Override
    public void onResume() {
        super.onResume();
        //проверяем наличие объектов
        if (profile == null) {
            profile = initCurrentProfile();
        }
        if (eatingDay == null) {
            eatingDay = findEatingDay(selectedDate);
        }
        if (adapter == null) {
            createAdapter();
            loadBurnerItems();
        }
    }

}
