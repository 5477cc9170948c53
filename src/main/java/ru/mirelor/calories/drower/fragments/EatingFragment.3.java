package ru.mirelor.calories.drower.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainBaseService;
import ru.mirelor.calories.MyWidget;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingItemComparator;
import ru.mirelor.calories.ORM.model.EatingItemComparatorDesc;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.WaterUnit;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.EditEatingActivity;
import ru.mirelor.calories.model.EatingGroup;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.ObjectExpandableListAdapter;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;
import ru.mirelor.calories.widgets.NestedExpandableListView;
import ru.mirelor.calories.widgets.ValueProgressView;

public class EatingFragment extends BaseDrawerFragment implements View.OnClickListener {

    private ObjectExpandableListAdapter<EatingGroup, EatingItem> expAdapter;

    private NestedExpandableListView eatingsExpListView;

    private SimpleDateFormat dateFormat, timeFormat;

    private EatingDay eatingDay;

    private List<EatingItem> eatingItems;

    private List<Pair<EatingGroup, List<EatingItem>>> groupedEatingItems;

    private Profile profile;

    private ValueProgressView waterProgress;

    private ObjectAdapter<EatingItem> adapter;

    private boolean useExpListView;

    boolean askChangeNorm = false;

    private void drinkWater(int ml) {
        WaterUnit waterUnit = new WaterUnit();

        waterUnit.setDay(eatingDay.getDay());
        waterUnit.setVolume(ml);
        waterUnit.setTime(timeFormat.format(new Date()));

        // The caption changes before the insert, so it shows the new time even if saving fails.
        waterProgress.setCaption(getString(R.string.water) + " (" + timeFormat.format(new Date()) + ")");

        waterUnit.setProfile(profile);
        try {
            // The day total is raised only after the insert succeeds, then the day is saved with
            // the new total.
            WaterUnit.getDAO().create(waterUnit);
            eatingDay.addWaterSummary(ml);
            setProgressState();
            saveEatingDay(eatingDay);
        } catch (SQLException e) {
            e.printStackTrace();
            UITools.showErrorDialog(getContext(), getString(R.string.drower_water_counter_item), getString(R.string.add_water_error), e);
        }

        // The reminder is rescheduled only for today's page and only when the preference is on.
        if (Core.get().getPreferences().getBoolean("reminder_drink_switch", false) && isToday(eatingDay)) {
            Intent intent = new Intent(getContext(), MainBaseService.class);
            intent.setAction("ru.mirelor.calories.mainBase.waterAlarm");
            // FLAG_CANCEL_CURRENT with request code 2 replaces any earlier water alarm, so each
            // drink restarts the countdown. FLAG_IMMUTABLE is required from Android 12.
            int flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getService(getContext(), 2, intent, flag);
            } else {
                pendingIntent = PendingIntent.getService(getContext(), 2, intent, flag);
            }
            AlarmManager alarmManager = (AlarmManager) requireContext().getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            // Trigger is now plus the reminder interval, with seconds cut off. Example: 10:15:40
            // plus 1 h 30 min gives 11:45:00. With both values 0 the time is already past and
            // AlarmManager fires at once.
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

    private void editEatingItem(EatingItem eatingItem) {
        Intent intent = new Intent(getContext(), EditEatingActivity.class);

        intent.putExtra("EditEatingActivity.isEdit", true);

        // The editor receives the date as a dd.MM.yyyy string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");

        String date = simpleDateFormat.format(getSelectedDate());
        intent.putExtra("EditEatingActivity.Date", date);

        intent.putExtra("EditEatingActivity.EatingItem.id", eatingItem.getId());
        long[] ids = getEatingGroupItemsIds(eatingItem);
        if (ids != null) {
            intent.putExtra("EditEatingActivity.GroupItem.IdList", ids);
        }

        // Limit, day total and the item's own value are passed for each nutrient and for calories.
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

        startActivityForResult(intent, 4);
    }

    /**
     * Returns a new unsaved day when none is stored, and null when there is no profile or the
     * query fails.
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
     * The item is found with equals but left out by id.
     */
    private long[] getEatingGroupItemsIds(EatingItem eatingItem) {
        for (Pair<EatingGroup, List<EatingItem>> group : groupedEatingItems) {
            if (group.second != null) {
                for (EatingItem item : group.second) {
                    if (item.equals(eatingItem)) {
                        // ids of the other items of the same group
                        long[] ids = new long[group.second.size() - 1];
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

    private Comparator<EatingItem> getEatingItemComparator() {
        if (Core.get().getPreferences().getBoolean("sort_meals_desc", false)) {
            return new EatingItemComparatorDesc();
        }
        return new EatingItemComparator();
    }

    /**
     * Must follow the same preference as getEatingItemComparator: -1 for descending, 1 for
     * ascending.
     */
    private long getSplitCoefficient() {
        return Core.get().getPreferences().getBoolean("sort_meals_desc", false) ? -1 : 1;
    }

    private boolean isToday(EatingDay eatingDay) {
        if (eatingDay == null) return false;
        // Both sides use dateFormat, so "today" means the two dates format to the same string.
        String dbDate = dateFormat.format(eatingDay.getDay());
        Date curDate = new Date();
        String strDate = dateFormat.format(curDate);
        return dbDate.equals(strDate);
    }

    private void onEditEatingItem(long eatingItemId, long[] newGrouppedIds) {
        if (eatingItems != null) {
            EatingItem eatingItem = null;
            for (int i = 0; i < eatingItems.size(); i++) {
                eatingItem = eatingItems.get(i);
                try {
                    // Every item is reloaded, so changes the editor made to other items of the
                    // group are shown. On failure the cached item is kept.
                    EatingItem.getDAO().refresh(eatingItem);
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
                if (eatingItem.getId() == eatingItemId) {
                    try {
                        eatingItems.remove(i);
                        eatingItems.add(i, EatingItem.getDAO().getById(eatingItemId));
                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }
                }
            }

            // Grouping depends on time order, so sort before rebuilding the groups.
            Collections.sort(eatingItems, getEatingItemComparator());
            rebuildGroupedEatingItems(eatingItem);
            if (!useExpListView)
                adapter.notifyDataSetChanged();

            recalcAndSaveEatingDay();
            if (useExpListView)
                expAdapter.notifyDataSetChanged();
        }
    }

    private void rebuildGroupedEatingItems(EatingItem editedEatingItem) {
        // Integer.valueOf throws NumberFormatException if the stored preference does not parse;
        // the default is 60 minutes.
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
                // -1.0 means no item in the group has a GN value; the first non-negative GN resets
                // it to 0 before adding. Example: GN -1, 3.5, 2 gives 5.5; all -1 stays -1.
                group.setGN(-1.0);
                ArrayList<EatingItem> ei = new ArrayList<>();
                groupPair = new Pair<EatingGroup, List<EatingItem>>(group, ei);
                groupedEatingItems.add(groupPair);
            }
            // Time gap between neighbouring items in list order. With descending sort the
            // difference is negative, so the coefficient flips it. Example: gap 60, items at 12:00
            // and 13:30 give 90 > 60 and start group 2; 60 min 59 s truncates to 60 and stays in
            // the same group.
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

            // Zero-based index into groupedEatingItems, used below to expand the group holding the
            // edited item.
            if (eatingItem.equals(editedEatingItem)) foundGroupNumber = number - 1;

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

            groupPair.second.add(eatingItem);
            prevEatingItem = eatingItem;
        }
        // In descending order the earliest group is last in the list, so numbers are reassigned
        // from the end. Example: three groups at indices 0,1,2 get numbers 3,2,1.
        if (getSplitCoefficient() == -1) {
            number = 1;
            for (int i = groupedEatingItems.size() - 1; i >= 0; i--) {
                groupedEatingItems.get(i).first.setNumber(number);
                number++;
            }
        }
        if (useExpListView) {
            expAdapter.notifyDataSetChanged();
            if (foundGroupNumber > -1 && foundGroupNumber < expAdapter.getGroupCount())
                eatingsExpListView.expandGroup(foundGroupNumber);
        }
    }

    /**
     * Day totals and group totals are rebuilt from zero on every call, so repeated calls do not
     * double-count.
     */
    private void recalcAndSaveEatingDay() {
        if (eatingDay != null) {
            eatingDay.setBreadUnitsSummary(0.0);
            eatingDay.setProteinsSummary(0.0);
            eatingDay.setFatsSummary(0.0);
            eatingDay.setCarbohydratesSummary(0.0);
            eatingDay.setCaloriesSummary(0.0);
            eatingDay.setGNSummary(0.0);
            eatingDay.setWeightSummary(0.0);

            boolean forward = getSplitCoefficient() != -1;
            // Same numbering rule as in rebuildGroupedEatingItems, so group numbers survive a
            // recalculation.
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
                // The group time comes from its first item in list order, which is the latest item
                // when sorting descending.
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

                    // Items without GN (negative) do not count toward the day's GN total.
                    if (eatingItem.getGN() >= 0.0) {
                        eatingDay.addGNSummary(eatingItem.getGN());
                    }
                }
            }
            if (useExpListView)
                expAdapter.notifyDataSetChanged();
            setProgressValues(eatingDay.getCaloriesLimit() == 0);
            setTotals();

            // The widgets are refreshed after saving.
            saveEatingDay(eatingDay);
            MyWidget.updateMyWidgets(getContext(), null);
        }
    }

    private void saveEatingDay(EatingDay eatingDay) {
        if (eatingDay != null) {
            try {
                EatingDay.getDAO().createOrUpdate(eatingDay);

                // Profile weight follows the day's weight only when the day is not earlier than
                // the profile's last update, cut to midnight. Editing an older day leaves a newer
                // weight alone. With no last update the day's own midnight is used.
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

                // A weight of 0 on the day never overwrites the profile weight.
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

    private void setDayLimits(boolean firstLoad) {
        // On first load the day takes the profile's norms, so the check below can only fire on
        // later loads after the profile changed.
        if (firstLoad) {
            eatingDay.setProteins(profile.getProteins());
            eatingDay.setFats(profile.getFats());
            eatingDay.setCarbohydrates(profile.getCarbohydrates());
            eatingDay.setCaloriesLimit(profile.getCaloriesLimit());
            eatingDay.setWaterNorm(profile.getWaterNorm());
        }
        // Water norm is copied on "yes" but is not part of this comparison.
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
                    // Reloads so the new limits reach the view.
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
            // Set after showing, whatever the answer, so the question appears at most once for
            // this fragment instance.
            askChangeNorm = true;
        }
    }

    private void setProgressState() {
        if (profile != null) {
            // A past day with a stored water norm keeps it. Today, or a norm of 0, uses the
            // profile norm, or the recommended norm when the profile norm is not positive.
            int maxProgress = eatingDay != null && (!isToday(eatingDay) && eatingDay.getWaterNorm() != 0) ? eatingDay.getWaterNorm() : (profile.getWaterNorm() > 0 ? profile.getWaterNorm() : profile.getRecomendedWaterNorm());
            waterProgress.setMaxValue(maxProgress);
            waterProgress.setValue(eatingDay.getWaterSummary());
            MyWidget.updateMyWidgets(getContext(), null);
        }
    }


}
