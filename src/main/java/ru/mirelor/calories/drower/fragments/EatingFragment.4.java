package ru.mirelor.calories.drower.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.EditEatingActivity;
import ru.mirelor.calories.model.EatingGroup;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.ObjectExpandableListAdapter;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;
import ru.mirelor.calories.widgets.ValueProgressView;

//Фрагмент - Дневник питания
public class EatingFragment extends BaseDrawerFragment implements  View.OnClickListener{
    /**
     * Must differ from other request codes whose results reach this fragment.
     */
    public static final int REQ_CODE_ADD_OTHER_EATING = 4;

    //Профиль
    private Profile profile;
    //День
    private EatingDay eatingDay;
    /**
     * Used only for the date in the weight dialog title.
     */
    private SimpleDateFormat dateFormat;

    //Общее количество Б Ж У
    private TextView totalProteins, totalCarbohydrates, totalFats, totalBreadUnits, totalCalories, gnInfo;
    //Баланс БЖУ
    private TextView balance, balance2, balance3, totalGN, totalWeight, dailyWeight;
    //Прогрессбары Б Ж У и каллории
    private ValueProgressView proteinsProgress, fatsProgress, carbohydratesProgress, caloriesProgress;
    private ValueProgressView animalProtProgress, animalFatProgress;
    private boolean animal_pref;
    //Переключение на ExpandableListView
    private boolean useExpListView;
    //Десятичный формат числа
    private DecimalFormat decimalFormat;
    private TextView proteinsInfo2, fatsInfo2, carbohydratesInfo2, proteinsMore, fatsMore, carbohydratesMore, caloriesMore, caloriesMore2;
    private TextView proteinsInfo, fatsInfo, carbohydratesInfo, caloriesInfo, eatingHint;
    /**
     * Extended mode shows eaten calories against the day limit instead of plain kcal.
     */
    private boolean on_ext;

    /**
     * Only one of adapter and expAdapter is read, chosen by useExpListView.
     */
    private ObjectAdapter<EatingItem> adapter;
    private ObjectExpandableListAdapter<EatingGroup, EatingItem> expAdapter;

    //Установка значений для прогрессбаров
    private void setProgressValues(boolean onLimit) {
        if (profile != null){
            if (useExpListView){
                // A null item list counts as empty, so the hint is shown.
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
            // With onLimit true the profile limits are always used. Otherwise a day's own non-zero
            // limit wins, and a zero day limit falls back to the profile.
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
            boolean show_remainder = Core.get().getPreferences().getBoolean("on_ostatok", false);
            if (proteinsProc != 0 && proteinsCal != 0){
                if (on_ext){
                    proteinsInfo.setText(Math.round(proteinsProc) + "%");
                    // Extended mode shows eaten calories against the day's own protein limit at 4
                    // kcal per gram, e.g. a limit of 100 g gives "(350/400)". This uses the day
                    // value, not the fallback in proteins.
                    proteinsInfo2.setText("(" + Math.round(proteinsCal) + "/"+ (eatingDay.getProteins()*4) + ")");
                } else{
                    proteinsInfo.setText(Math.round(proteinsProc) + "%");
                    proteinsInfo2.setText("(" + Math.round(proteinsCal) + " " + getString(R.string.ccal) + ")");
                }
            } else {
                proteinsInfo.setText("");
                proteinsInfo2.setText("");
            }
            // The "+N" overrun only appears when the day's own limit is positive, e.g. 112.4 g
            // eaten against 100 g gives "+12" in the highlight color.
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
                // The remainder text is set even while hidden, and is shown only when the
                // "on_ostatok" preference is on. Its color is copied from proteinsInfo2 so it
                // matches the plain info text.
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
                // The color is taken from proteinsInfo2 for all three macros, not from the fats
                // views.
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
            // A zero calorie percentage hides every "more" view, overriding the visibility set for
            // the three macros above, so this block has to stay after them.
            if (caloriesProc != 0){
                // This calorie info field holds the bread units sum, not calories.
                caloriesInfo.setText(decimalFormat.format(eatingDay.getBreadUnitsSummary()));
                gnInfo.setText(decimalFormat.format(eatingDay.getGNSummary()));
                if (eatingDay.getCaloriesSummary() > (eatingDay.getCaloriesLimit()) && eatingDay.getCaloriesLimit()>0 ) {
                    caloriesMore.setVisibility(View.VISIBLE);
                    caloriesMore2.setVisibility(View.VISIBLE);
                    // Shows the overrun and the percentage together, e.g. 2300 eaten against a
                    // limit of 2000 gives "+300 | 115%" when the percentage is taken against that
                    // same 2000.
                    caloriesMore.setText("+" + Math.round(eatingDay.getCaloriesSummary() - eatingDay.getCaloriesLimit()) + " | " + Math.round(caloriesProc) + "%");
                    caloriesMore.setTextColor(getResources().getColor(R.color.colorUsedInCustomBase));
                    caloriesMore2.setText("");
                } else {
                    caloriesMore.setVisibility(View.VISIBLE);
                    caloriesMore2.setVisibility(View.VISIBLE);
                    double caloriesRemain = eatingDay.getCaloriesLimit() - eatingDay.getCaloriesSummary();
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
        // Values below 10 keep their fraction. From 10 up they are rounded to a whole number
        // first, e.g. 12.6 shows as 13.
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


        double proteinsProc = 0, fatsProc = 0, carbohydratesProc = 0;
        double proteinsCal = 0, fatsCal = 0, carbohydratesCal = 0;
        // With "on_sbju_gramm" on, the balance is a share of grams rather than of calories from
        // the profile's per-gram factors.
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
        // A zero sum means nothing was eaten. The balance is cleared instead of dividing by zero.
        if (summ > 0) {
            if (!Core.get().getPreferences().getBoolean("on_sbju_gramm", false)){
                proteinsProc = (eatingDay.getProteinsSummary() * profile.getProteinsCalories() * 100) / summ;
                fatsProc = (eatingDay.getFatsSummary() * profile.getFatsCalories() * 100) / summ;
                carbohydratesProc = (eatingDay.getCarbohydratesSummary() * profile.getCarbohydratesCalories() * 100) / summ;
            } else {
                // In gram mode the three shares add up to 100 before rounding, e.g. 50, 20 and 130
                // g give 25, 10 and 65.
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
        // Animal protein and fat bars are hidden unless animal_pref is set.
        if (animal_pref){
            calcAnimal();
        } else {
            animalProtProgress.setVisibility(View.GONE);
            animalFatProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Declared native, so a call fails with UnsatisfiedLinkError unless its library has been
     * loaded.
     */
    public native String a(String input);

    private void startAddEating(String addTime) {
        Intent intent = new Intent(getContext(), EditEatingActivity.class);
        intent.putExtra("EditEatingActivity.isEdit", false);
        // The date is passed as text in dd.MM.yyyy form.
        intent.putExtra("EditEatingActivity.Date", (new SimpleDateFormat("dd.MM.yyyy")).format(getSelectedDate()));
        intent.putExtra("EditEatingActivity.IsCustomTime", true);
        intent.putExtra("EditEatingActivity.Time", addTime);
        // Limits passed on are always the profile's, never the day's own overrides.
        intent.putExtra("EditEatingActivity.ProtLimit", profile.getProteins());
        intent.putExtra("EditEatingActivity.ProtCurrent", eatingDay.getProteinsSummary());
        // A new entry starts with zero item values.
        intent.putExtra("EditEatingActivity.ProtItem", 0d);
        intent.putExtra("EditEatingActivity.FatLimit", profile.getFats());
        intent.putExtra("EditEatingActivity.FatCurrent", eatingDay.getFatsSummary());
        intent.putExtra("EditEatingActivity.FatItem", 0d);
        intent.putExtra("EditEatingActivity.CarbLimit", profile.getCarbohydrates());
        intent.putExtra("EditEatingActivity.CarbCurrent", eatingDay.getCarbohydratesSummary());
        intent.putExtra("EditEatingActivity.CarbItem", 0d);
        intent.putExtra("EditEatingActivity.CalLimit", profile.getCaloriesLimit());
        intent.putExtra("EditEatingActivity.CalCurrent", eatingDay.getCaloriesSummary());
        // CalItem is an int while the other item extras are doubles, so the receiver must read it
        // with the int getter or it gets the default.
        intent.putExtra("EditEatingActivity.CalItem", 0);
        // The result comes back to this fragment under REQ_CODE_ADD_OTHER_EATING.
        startActivityForResult(intent, REQ_CODE_ADD_OTHER_EATING);
    }

    private void weightBtnClick() {
        AlertDialog dialog;
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        final EditText input2;
        builder.setTitle(getString(R.string.set_day_weight) + " " + dateFormat.format(eatingDay.getDay()));
        final View view = getLayoutInflater().inflate(R.layout.input_decimal_number_dialog_view, null);
        input2 = (EditText) view.findViewById(R.id.inputEditText);
        // A zero weight leaves the field empty, and an empty field saves as zero.
        if (eatingDay.getWeight() != 0){
            input2.setText(decimalFormat.format(eatingDay.getWeight()));
        }
        // Selecting the text lets typing replace the old weight.
        input2.selectAll();
        builder.setView(view);
        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input2.getText().toString();
                if (!text.isEmpty()){
                    try {
                        // Weights above 400 show an error and return before saving, so the stored
                        // weight and dailyWeight stay as they were.
                        if (Double.parseDouble(Tools.prepareNumberString(text)) >400){
                            UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.weight_big));
                            return;
                        }
                        eatingDay.setWeight(Double.parseDouble(Tools.prepareNumberString(text)));
                    } catch (Exception e) {
                        UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                    }
                } else {
                    eatingDay.setWeight(0);
                }
                saveEatingDay(eatingDay);

                // The keyboard is hidden through the field's window token before the dialog
                // closes.
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService("input_method");
                if (imm != null) {
                    imm.hideSoftInputFromWindow(input2.getWindowToken(), 0);
                }
                // The DialogInterface parameter is used here because the local dialog is assigned
                // only after this listener is built.
                dialog.dismiss();
                // The label shows the text as typed, not reformatted.
                dailyWeight.setText(text);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService("input_method");
                if (imm != null) {
                    imm.hideSoftInputFromWindow(input2.getWindowToken(), 0);
                }
                dialog.cancel();
            }
        });
        dialog = builder.create();
        dialog.show();
        // Focus and the keyboard are requested after show() so the field is in a visible window.
        input2.requestFocus();
        UITools.showKeyboard(requireActivity());
    }
}
