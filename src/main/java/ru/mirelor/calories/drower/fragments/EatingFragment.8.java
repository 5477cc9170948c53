package ru.mirelor.calories.drower.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.SelectProfileActivity;
import ru.mirelor.calories.activities.TemplatesActivity;
import ru.mirelor.calories.model.EatingGroup;
import ru.mirelor.calories.tools.DateUtils;
import ru.mirelor.calories.tools.ErrorReport;
import ru.mirelor.calories.tools.ObjectExpandableListAdapter;

public class EatingFragment extends BaseDrawerFragment implements View.OnClickListener {

    /**
     * Preference key holding the time, in milliseconds, of the last onPause.
     */
    private static final String LAST_OPEN_DATE_PREF_NAME = "loadEatingDayDate";
    public native double v1(int id, double value);
    public native int v2(int id, double value);

    private View rootView;
    private ProgressBar progressBar;

    private ObjectExpandableListAdapter<EatingGroup, EatingItem> expAdapter;
    private Timer timeTimer;
    private Date selectedDate; // дата приема пищи
    private EatingDay eatingDay; // день приема пищи
    private List<EatingItem> eatingItems; // массив всех записей для приема пищи за один день
    private DecimalFormat decimalFormat;
    /**
     * Flags that hide columns or the delete button in both list modes.
     */
    private boolean off_bread_units, off_gi, off_bju, off_gn, off_delete;
    private Profile profile;
    /**
     * When true, onPause saves the day.
     */
    boolean isCommentChanged;

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled only here, not in onPause or onStop.
        if (timeTimer != null) {
            timeTimer.cancel();
        }
    }

    public void onPause(){
        // The day is saved before the pause time is stored. Every pause overwrites that time, so
        // the one-hour count in onResume always starts from the latest pause.
        if (isCommentChanged) {
            saveEatingDay(eatingDay);
        }
        // record time when we go to background
        Core.get().getPreferences().edit().putLong(LAST_OPEN_DATE_PREF_NAME,
                new Date().getTime()).apply();
        super.onPause();
    }

    public void onResume(){
        // if app has been in background for more than an hour, the date is reset to current
        Date lastOpenDate = new Date();
        // When nothing has been stored yet, the default 0 is the epoch, so the elapsed minutes are
        // huge and the first load falls back to today.
        lastOpenDate.setTime(Core.get().getPreferences().getLong(LAST_OPEN_DATE_PREF_NAME, 0));
        int minutesElapsedAfterLastOpen = Core.get().minutesBetween(lastOpenDate, new Date());

        // selectedDate must already be set when this runs, because the comparison below
        // dereferences it.
        if (profile == null) {
            profile = initCurrentProfile();
        }
        // if selected date has been changed in CalendarFragment, update date
        if (Core.get().getCurrentSelectedDate() != null && !selectedDate.equals(Core.get().getCurrentSelectedDate()))
            selectedDate = Core.get().getCurrentSelectedDate();
        // Check if day not created:
        if (eatingDay == null || !eatingDay.getDay().equals(DateUtils.truncDate(selectedDate))) {
            eatingDay = findEatingDay(selectedDate);
            progressBar.setVisibility(View.VISIBLE);
            // if app has been in background for a while, it will reset date to current
            if (minutesElapsedAfterLastOpen > 60){
                selectedDate.setTime(new Date().getTime());
                Core.get().setCurrentSelectedDate(selectedDate);
                // The day is looked up again because the lookup above used the date from before
                // the reset; that first result is discarded.
                eatingDay = findEatingDay(selectedDate);
            }
            loadEatingDay();
        }
        createChangeListeners(rootView);
        super.onResume();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save_eatings_template) {
            doSaveEatingTemplate();
        }
        else if (item.getItemId() == R.id.menu_load_eatings_template) {
            doLoadEatingTemplate();
        }
        else if (item.getItemId() == R.id.menu_eatings_templates) {
            if (Core.get().isProVersion(341)>1) {
                startActivity(new Intent(getContext(), TemplatesActivity.class));
            } else {
                Core.get().showGetProVersion(requireActivity(), getString(R.string.pro_template));
            }
        }
        else if (item.getItemId() == R.id.menu_share_eating_day) {
            doShareEatingDay();
        }
        else if (item.getItemId() == R.id.menu_clear_eating_day) {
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
                // Request code 1 marks the result coming back from profile selection.
                startActivityForResult(intent, 1);
            }
            else {
                Core.get().showGetProVersion(requireActivity(), getString(R.string.pro_more_profile));
            }
        }
        else if (item.getItemId() == R.id.menu_past || item.getItemId() == R.id.menu_past_current) {
            // Only a null buffer counts as empty here. An empty list runs no iterations and still
            // reports ready.
            if (Core.get().getBufferEatingItems() == null) {
                Toast.makeText(getContext(), getString(R.string.buffer_empty), Toast.LENGTH_SHORT).show();
            } else {
                // The loop iterates over a copy, so changes made to the buffer list while pasting
                // cannot disturb it.
                List<EatingItem> clouds = new ArrayList<>(Core.get().getBufferEatingItems());
                for (EatingItem eatingItem : clouds) {
                    try {
                        Calendar itemDateTime = Calendar.getInstance();
                        Calendar selectDateTime = Calendar.getInstance();

                        if (item.getItemId() == R.id.menu_past_current) {
                            itemDateTime.setTime(new Date());
                        } else {
                            itemDateTime.setTime(eatingItem.getDateTime());
                        }

                        // Only the hour and minute come from the source, and the date comes from
                        // the open day. Example: an item eaten at 08:30 on another day lands on
                        // the open day at 08:30. With menu_past_current it lands at the clock time
                        // of the paste.
                        selectDateTime.setTime(eatingDay.getDay());
                        selectDateTime.set(Calendar.HOUR_OF_DAY, itemDateTime.get(Calendar.HOUR_OF_DAY));
                        selectDateTime.set(Calendar.MINUTE, itemDateTime.get(Calendar.MINUTE));
                        EatingItem ei = eatingItem.Clone();
                        ei.setDateTime(selectDateTime.getTime());
                        ei.setProfile(profile);
                        // A failed insert skips only that item, before it is added to the list.
                        // The other items are still pasted and the ready message is shown anyway.
                        EatingItem.getDAO().create(ei);
                        addEatingItem(ei);

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // Limits are recalculated once after the whole batch, not once per item.
                setDayLimits(false);
                Toast.makeText(getContext(), getString(R.string.ready), Toast.LENGTH_SHORT).show();
            }
        }
        else if (item.getItemId() == R.id.menu_copy_all) {
            if (Core.get().isProVersion(44) > 0) {
                try {
                    // Copies the items stored for the selected date and profile, read from the
                    // database rather than from the adapter.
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

        // Every branch falls through to here, and the superclass result is returned whether or not
        // the item was handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binder for the full list mode. Each set...ViewValue returns true for a column it filled
     * itself and false to leave that column to the adapter.
     */
    private class FullExpListViewBinder implements ObjectExpandableListAdapter.ViewBinder<EatingGroup, EatingItem> {

        // Here we are filling one row
        @Override
        public boolean setChildViewValue(View view, final Object fieldVal, String colName, boolean isGroup,
                                         final int groupPosition, final int childPosition, View row, final EatingItem item) {
            if (view instanceof ImageButton) {
                // With deleting switched off, the button is hidden and never gets a listener.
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
                                    // The database row is deleted first, so if that throws,
                                    // eatingItems and the adapter stay unchanged. The child is
                                    // looked up by the positions captured when the row was bound.
                                    EatingItem.getDAO().delete((EatingItem) expAdapter.getChild(groupPosition, childPosition));
                                    eatingItems.remove(item);
                                    expAdapter.removeChild(groupPosition, childPosition);
                                    // A group with no children left is removed so that no empty
                                    // heading remains.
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
                // A focusable button inside a list row takes focus and stops the row itself from
                // receiving clicks.
                view.setFocusable(false);
                return true;
            } else if (colName.equals("breadUnits") && off_bread_units) {
                view.setVisibility(View.GONE);
                row.findViewById(R.id.eatingItemBreadUnitsLabel).setVisibility(View.GONE);
                row.findViewById(R.id.eatingItemLeftSeparator).setVisibility(View.GONE);
                return true;
            } else if (colName.equals("GN")) {
                // GN is rounded before the colour thresholds are applied, so 9.6 becomes 10 and
                // takes the middle colour. Below 10 is cyan, 10 to 19 uses the fats colour, and 20
                // and above uses the carbohydrates colour.
                double gn = Math.round((double) fieldVal);
                TextView tv = (TextView) view;
                LinearLayout gi_linear_layout = row.findViewById(R.id.eatingItemGILayout);
                LinearLayout gn_linear_layout = row.findViewById(R.id.eatingItemGNLayout);
                // A negative GN means there is no value. The layout is then made invisible rather
                // than gone, so it keeps its space in the row.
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
                    row.findViewById(R.id.eatingItemRightSeparator).setVisibility(View.GONE);
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        row.findViewById(R.id.eatingItemLeftSeparator).setVisibility(View.GONE);
                    gn_linear_layout.setVisibility(View.INVISIBLE);
                    tv.setText("");
                    gn_linear_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
                // Separators sit between neighbouring columns, so which ones disappear depends on
                // which other columns are also switched off.
                if (off_gn) {
                    view.setVisibility(View.GONE);
                    row.findViewById(R.id.eatingItemGNLabel).setVisibility(View.GONE);
                    row.findViewById(R.id.eatingItemLeftSeparator).setVisibility(View.GONE);
                    if (off_gi)
                        row.findViewById(R.id.eatingItemRightSeparator).setVisibility(View.GONE);
                }
                // GI has no column of its own and is bound here together with GN, so any change to
                // this branch affects both.
                TextView tv_gi_label = row.findViewById(R.id.eatingItemGILabel);
                TextView tv_gi = row.findViewById(R.id.eatingItemGI);
                // -1 stands for no GI. It stays when the item has no product and the null pointer
                // is caught.
                int gi = -1;
                try {
                    gi = item.getProduct().getGi();
                } catch (NullPointerException e) {
                }
                if (gi >= 0) {
                    gi_linear_layout.setVisibility(View.VISIBLE);
                    tv_gi.setText(String.valueOf(gi));
                    // GI colours: below 30 is cyan, 30 to 59 uses the fats colour, and 60 and
                    // above uses the carbohydrates colour.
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
                // Any failure while reading the name is ignored, and the text is left as it was.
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
                double a = (double) fieldVal;
                // Only values strictly above 10 are rounded. 12.4 shows as 12, while 10.0 and 9.4
                // go through decimalFormat unchanged.
                if (a > 10) a = Math.round(a);
                TextView tv = (TextView) view;
                tv.setText(decimalFormat.format(a));
                return true;
            }
            else if (colName.equals("comment")) {
                if (item.getComment() == null || item.getComment().isEmpty())
                    view.setVisibility(View.GONE);
                else {
                    // Visibility is set both ways, so a view hidden by an earlier bind shows again
                    // when the item has a comment.
                    view.setVisibility(View.VISIBLE);
                    TextView tv = (TextView) view;
                    tv.setText(item.getComment());
                }
                return true;
            }
            // Returning false leaves the column to the adapter's default binding.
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
            if (colName.equals("breadUnits") && off_bread_units) {
                view.setVisibility(View.GONE);
                row.findViewById(R.id.eatingGroupBreadUnitsLabel).setVisibility(View.GONE);
                return true;
            } else if (colName.equals("GN")) {
                // In landscape, the group's right separator is always hidden, whatever the flags
                // say.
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
                // When GN is switched on, the view is explicitly made visible again. Otherwise the
                // label and separators are hidden according to off_bread_units.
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
                double a = (double) fieldVal;
                // Same rule as for the rows: only values above 10 are rounded, and calories are
                // included here.
                if (a > 10) a = Math.round(a);
                TextView tv = (TextView) view;
                tv.setText(decimalFormat.format(a));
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
            if (v instanceof ImageButton) {
                // The macros layout is hidden here for child rows and again when the group name is
                // bound, so both row types follow off_bju.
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
                                    // The positions were captured when the row was bound, and if
                                    // the list has shrunk since, they can point past the end.
                                    // Example: with 2 groups, groupPosition 2 fails this check,
                                    // nothing is deleted, and the list is only refreshed.
                                    if (expAdapter.getGroupCount() >= groupPosition + 1 &&
                                            expAdapter.getChildrenCount(groupPosition) >= childPosition + 1) {
                                        // As in the full mode, the database delete comes first, so
                                        // a failure leaves the in-memory list and the adapter
                                        // untouched.
                                        EatingItem.getDAO().delete((EatingItem) expAdapter.getChild(groupPosition, childPosition));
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
                double a = (double) fieldVal;
                if (a > 10) a = Math.round(a);
                TextView tv = (TextView) v;
                tv.setText(decimalFormat.format(a));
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
                double a = (double) fieldVal;
                if (a > 10) a = Math.round(a);
                TextView tv = (TextView) v;
                tv.setText(decimalFormat.format(a));
                return true;
            } else if (colName.equals("name")) {
                if (off_bju)
                    row.findViewById(R.id.bju_layout).setVisibility(View.GONE);
                TextView tv = (TextView)v; // group name
                // fieldVal for the name column must be a String, or the cast fails.
                tv.setText((String)fieldVal);
                return true;
            }
            return false;
        }

    }

}
