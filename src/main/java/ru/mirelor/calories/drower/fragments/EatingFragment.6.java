package ru.mirelor.calories.drower.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.R;
import ru.mirelor.calories.model.EatingGroup;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.ObjectExpandableListAdapter;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;

/**
 * Shows the food eaten on the selected date, as a flat or grouped list. It handles moving between
 * dates, adding water, and the copy, delete and add-more context actions.
 */
public class EatingFragment extends BaseDrawerFragment implements View.OnClickListener {

    private EatingDay eatingDay;
    private List<EatingItem> eatingItems; /// The list of food eaten on this date
    private List<Pair<EatingGroup, List<EatingItem>>> groupedEatingItems;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private Date selectedDate;
    private DecimalFormat decimalFormat;
    private ObjectAdapter<EatingItem> adapter;
    private ObjectExpandableListAdapter<EatingGroup, EatingItem> expAdapter;

    /**
     * When true, eatingDay holds an unsaved comment. Every date change saves it first and clears
     * the flag, because eatingDay is then replaced by the record for the new date.
     */
    boolean isCommentChanged ;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // 24-hour clock, e.g. "08:05" or "21:30".
        timeFormat = new SimpleDateFormat("HH:mm");
        groupedEatingItems = new ArrayList<Pair<EatingGroup, List<EatingItem>>>();

        // An empty language setting falls back to the device language. If that is also empty, the
        // pattern is built with the default locale.
        String l = Core.get().getLanguage();
        if (l.equals("")) {
            l =Locale.getDefault().getLanguage();
        }

        if (l.equals("")) {
            dateFormat = new SimpleDateFormat("d MMMM, E");
        }else {
            Locale locale = new Locale(l);
            // Any language code that contains "ru" gets the hand-made symbols: lowercase genitive
            // month names and two-letter weekdays. Other languages use the stock symbols of their
            // locale.
            if (l.toLowerCase().contains("ru")) {
                /// Переопределяем названия месецев, чтобы они не были с большой буквы
                String[] months = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа",
                  "сентября", "октября", "ноября", "декабря"};
                /// Переопределяем названия дней недели
                String[] days = {"", "Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"};

                DateFormatSymbols symbols = new DateFormatSymbols(locale);

                symbols.setMonths(months);
                // The short-weekday array is indexed by Calendar.SUNDAY (1) through
                // Calendar.SATURDAY (7), so index 0 stays empty. Pattern "E" reads these names,
                // which gives output like "5 марта, Ср".
                symbols.setShortWeekdays(days);

                dateFormat = new SimpleDateFormat("d MMMM, E", symbols);
            }else{
                dateFormat = new SimpleDateFormat("d MMMM, E", locale);
            }
        }

        // Numbers are shown with at most one fraction digit, no grouping and always '.' as the
        // separator, whatever the locale. For example, 1234.56 becomes "1234.6" and 12.0 becomes
        // "12", with no trailing dot.
        decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        decimalFormat.setMaximumFractionDigits(1);
        decimalFormat.setGroupingUsed(false);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);

        // The selected date is shared through Core, so it outlives this fragment. Null means none
        // was chosen yet, so today is used and stored back.
        selectedDate = Core.get().getCurrentSelectedDate();

        if (selectedDate == null) {
            selectedDate = new Date(); // today
            Core.get().setCurrentSelectedDate(selectedDate);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.eatingPrevDateBtn) {
            if (isCommentChanged) {
                saveEatingDay(eatingDay);
                isCommentChanged = false;
            }

            Calendar tmp = Calendar.getInstance();
            tmp.setTime(selectedDate);
            // Calendar.add rolls over month and year boundaries. For example, 1 January minus one
            // day gives 31 December of the previous year.
            tmp.add(Calendar.DAY_OF_YEAR, -1);

            // The date only moves when checkMoveToDate allows it. If it refuses, selectedDate and
            // eatingDay stay as they were, but the pending comment has already been saved.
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
            // final because the listener reads it. The picker's month is 0-based like
            // Calendar.MONTH, so it is passed and set back without conversion.
            final Calendar  tmp = Calendar.getInstance();
            tmp.setTime(selectedDate);
            DatePickerDialog dp = new DatePickerDialog(requireContext(), R.style.MyDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Only year, month and day are replaced. The time of day carries over from
                    // selectedDate.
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
            // The "today" button goes straight to the current moment and does not pass through
            // checkMoveToDate.
            dp.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.today), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isCommentChanged) {
                        saveEatingDay(eatingDay);
                        isCommentChanged = false;
                    }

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
            // The default volumes apply only when the preference is absent: 200, 100 and 50 ml.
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
                    dialog.dismiss();
                    UITools.showKeyboard(requireActivity());
                }
            });
            b.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UITools.hideKeyboardFrom(requireContext(), inputEdt);
                    // The if statement controls the whole try block. Empty input does nothing, and
                    // input that does not parse as an int shows the big_number error. That
                    // includes values beyond 2147483647.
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

            // Focus and keyboard are requested after show(), once the dialog view is attached.
            inputEdt.requestFocus();
            UITools.showKeyboard(requireActivity());

        }
    }

    /**
     *  Обрабатываем нажатие на пункт контекстного меню
     */

    @Override
    public boolean onContextItemSelected(final MenuItem item) { //удаление продукта или целого приема пищи

        if (item.getItemId() == 3) { //Действие - удаление продукта
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            UITools.showQuestionDialog(getContext(), getString(R.string.delete_eating), getString(R.string.ask_delete) + " "
              + adapter.getItem(menuInfo.position).getProductName() + "?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The position is read again when the dialog is confirmed, not when it was
                    // opened.
                    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    try {
                        // The row leaves eatingItems only if the database delete succeeds. The
                        // refresh, regrouping and recalculation below run in either case.
                        EatingItem.getDAO().delete((EatingItem) adapter.getItem(menuInfo.position)); //удаляем продукт бд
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
        if (item.getItemId() == 4) //Действие - удаление продукта или группы
        {
            AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
            b.setTitle(R.string.delete_eating);
            ExpandableListView.ExpandableListContextMenuInfo info = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo());

            // A long press on a group header gives a group type. The prompt then names no product,
            // and confirming deletes every item of that group.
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
                    // Confirming does nothing when there is no expandable adapter.
                    if (expAdapter != null) {
                        ExpandableListView.ExpandableListContextMenuInfo info = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo());

                        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

                        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                            try {
                                int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                                int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

                                EatingItem.getDAO().delete((EatingItem) expAdapter.getChild(groupPos, childPos)); //удаляем продукт бд
                                eatingItems.remove(expAdapter.getChild(groupPos, childPos)); //удаляем продукт из списка продуктов
                                // The child is removed from the adapter as well as from
                                // eatingItems. If its group is left empty, the group goes too, so
                                // no header without items remains.
                                expAdapter.removeChild(groupPos, childPos);

                                if (expAdapter.getChildrenCount(ExpandableListView.getPackedPositionGroup(info.packedPosition)) == 0) {
                                    expAdapter.removeGroup(ExpandableListView.getPackedPositionGroup(info.packedPosition));
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            try {
                                // The whole group is deleted from the database in one call. Its
                                // items are then removed one by one from eatingItems, which is
                                // matched by object.
                                EatingItem.getDAO().deleteList(expAdapter.getGroupChilds(ExpandableListView.getPackedPositionGroup(info.packedPosition)));//удаляем список продуктов бд
                                for (EatingItem e: expAdapter.getGroupChilds(ExpandableListView.getPackedPositionGroup(info.packedPosition))){
                                    eatingItems.remove(e);
                                }
                                expAdapter.removeGroup(ExpandableListView.getPackedPositionGroup(info.packedPosition));
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        // The grouped list is rebuilt from eatingItems after either kind of
                        // deletion, so it matches the flat list before the totals are
                        // recalculated.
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
        if((item.getItemId() == 1) && (adapter != null)){
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            EatingItem i = adapter.getItem(menuInfo.position);

            Core.get().saveBufferItem(i);

            Toast.makeText(getContext(), getString(R.string.copied)+" " + i.getProductName(), Toast.LENGTH_SHORT) .show();
        }

        //copy list
        if((item.getItemId() == 2) && (expAdapter != null)){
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
                // Copying a group header buffers all of its items as one list instead of a single
                // item.
                List<EatingItem> list = expAdapter.getGroupChilds(ExpandableListView.getPackedPositionGroup(info.packedPosition));
                Core.get().saveBufferItemList(list);
                Toast.makeText(getContext(), R.string.copied_prod_group, Toast.LENGTH_SHORT) .show();
            }
        }

        //Add more in my list

        if((item.getItemId() == 5) ){

            if (expAdapter != null) {
                ExpandableListView.ExpandableListContextMenuInfo info = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo());

                int type = ExpandableListView.getPackedPositionType(info.packedPosition);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                    int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

                    // Add more reuses the time of the pressed item. For a group header it uses the
                    // group's time, so the new product lands in the same meal.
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

        // Returning false lets normal context menu processing continue, so the selection is not
        // consumed here.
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
        super.onCreateContextMenu(menu, v, menuInfo);

        // Menu item ids are shared with onContextItemSelected. The flat list uses 1 (copy), 3
        // (delete) and 5 (add more). The expandable list uses 2, 4 and 5.
        if (v.getId() == R.id.eatingListView) {
            menu.add(Menu.NONE, 1, 1, R.string.copy);
            menu.add(Menu.NONE, 3, 1, R.string.menu_delete);
            menu.add(Menu.NONE, 5, 1, R.string.menu_add_more);
        }

        if (v.getId() == R.id.eatingExpandableListView) {
            menu.add(Menu.NONE, 2, 1, R.string.copy);
            menu.add(Menu.NONE, 4, 1, R.string.menu_delete);
            menu.add(Menu.NONE, 5, 1, R.string.menu_add_more);
        }
    }

    /**
     * Создаем меню в БАРЕ
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.eatings_menu, menu);
        /// Убираем пункт меню в бесплатной версии
        if (Core.get().isProVersion(55) == 0) {
            menu.findItem(R.id.menu_change_profile2).setVisible(false);
        }
    }

}
