/*
 * Adds or edits one eaten-product entry. The launching intent supplies day totals, limits and mode
 * flags, and the entry is an EatingItem that is either loaded or newly built. The form and the
 * item are kept in step by text watchers. Choosing a product, a time preset, a portion or a new
 * product goes out through startActivityForResult and comes back in onActivityResult, which
 * updates the item and calls recalcVals to refill the nutrient fields from product and weight.
 * Saving runs SaveEatingItemAsyncTask, which writes the item and usage records unless it is a
 * template item, then returns the result in an intent and finishes. onCreate must fill the form
 * through loadEatingItemData before createEventHandlers attaches the watchers, so the initial
 * values are not written back into the item.
 */
package ru.mirelor.calories.activities;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.content.AsyncTaskLoader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.dao.EatingItemDAO;
import ru.mirelor.calories.ORM.model.AnimalProduct;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Measure;
import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.TimePreset;
import ru.mirelor.calories.ORM.model.UsedProduct;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;

public class EditEatingActivity extends NotificationReceiverActivity implements View.OnClickListener {

    /**
     * Intent extra keys used both to launch this screen and to return its result. Each lookup is
     * by plain string, so callers must use these exact constants.
     */
    public static final String EXTRA_DATE = "EditEatingActivity.Date";
    public static final String EXTRA_TIME = "EditEatingActivity.Time";
    public static final String EXTRA_EATING_ITEM_ID = "EditEatingActivity.EatingItem.id";
    public static final String EXTRA_GROUP_EATING_ITEMS_IDS = "EditEatingActivity.GroupItem.IdList";
    public static final String EXTRA_IS_CUSTOM_TIME = "EditEatingActivity.IsCustomTime";
    public static final String EXTRA_IS_EDIT_MODE = "EditEatingActivity.isEdit";
    public static final String EXTRA_IS_TEMPLATE_ITEM = "EditEatingActivity.isTemplateItem";
    public static final String EXTRA_IS_CUSTOM_BASE = "EditEatingActivity.isCustomBase";
    public static final String EXTRA_PRODUCT_ID = "EditEatingActivity.ProductID";
    public static final String EXTRA_ITEM_WEIGHT = "EditEatingActivity.ItemWeight";
    public static final String EXTRA_PROFILE_LIM_PROT = "EditEatingActivity.ProtLimit";
    public static final String EXTRA_PROFILE_LIM_FAT = "EditEatingActivity.FatLimit";
    public static final String EXTRA_PROFILE_LIM_CARB = "EditEatingActivity.CarbLimit";
    public static final String EXTRA_PROFILE_LIM_CALORIE = "EditEatingActivity.CalLimit";
    public static final String EXTRA_ITEM_PROT = "EditEatingActivity.ProtItem";
    public static final String EXTRA_ITEM_FAT = "EditEatingActivity.FatItem";
    public static final String EXTRA_ITEM_CARB = "EditEatingActivity.CarbItem";
    public static final String EXTRA_ITEM_CALORIE = "EditEatingActivity.CalItem";
    public static final String EXTRA_DAY_CURRENT_PROT = "EditEatingActivity.ProtCurrent";
    public static final String EXTRA_DAY_CURRENT_FAT = "EditEatingActivity.FatCurrent";
    public static final String EXTRA_DAY_CURRENT_CARB = "EditEatingActivity.CarbCurrent";
    public static final String EXTRA_DAY_CURRENT_CALORIE = "EditEatingActivity.CalCurrent";
    public static final String EXTRA_ITEM_BREAD = "EditEatingActivity.ItemBread";
    public static final String EXTRA_ITEM_GN = "EditEatingActivity.ItemGN";
    public static final String EXTRA_ITEM_COMMENT = "EditEatingActivity.Comment";
    public static final String EXTRA_ITEM_CUSTOM_NAME = "EditEatingActivity.CustomName";
    /**
     * Request codes tell the child screens apart in onActivityResult. REQUEST_NEW_PRODUCT saves
     * the entry as soon as the product comes back, while REQUEST_NEW_PRODUCT2 only selects the
     * product and leaves the form open.
     */
    public static final int REQUEST_SEARCH_PRODUCT = 1;
    public static final int REQUEST_SET_TIME = 2;
    public static final int REQUEST_NEW_PRODUCT = 3;
    public static final int REQUEST_PORTION = 4;
    public static final int REQUEST_NEW_PRODUCT2 = 5;
    private static final int PRODUCT_LOADER_ID = 1;
    /**
     * dd.MM.yyyy parses the EXTRA_DATE string and HH:mm formats the time field. Both are created
     * in onCreate and shared by the time watcher and the reset button.
     */
    private SimpleDateFormat dateFormat, timeFormat;
    /**
     * Shared formatter for nutrient values. onCreate configures it to one decimal place, a dot
     * separator and no grouping.
     */
    private DecimalFormat decimalFormat;
    private EatingDay eatingDay;
    /**
     * The entry being edited. Every watcher and listener writes into it, so it must be non-null
     * before createEventHandlers runs.
     */
    private EatingItem eatingItem;
    private TextView iteminfo;
    private TextView editEatingLimProt, editEatingLimFat, editEatingLimCarb, editEatingLimCal;
    private ImageButton addNewProduct, refreshTime;
    private EditText timeEdt, productEdt, weightEdt,
            proteinsEdt, fatsEdt, carbohydratesEdt, caloriesEdt, breadUnitsEdt, GNEdt, commentEdt;
    private CheckBox animalChkBox, changeTimeInGroupCheckBox;
    private ObjectAdapter<Product> productAdapter;
    private FloatingActionButton fab;
    private List<Product> productsBase;
    /**
     * The day totals (current) already include this entry's values from before editing (item). The
     * live counters therefore subtract the old item value and add the new one. All of these
     * default to 0 when the caller omits the extra.
     */
    private int prot_limit, fat_limit, carb_limit, cal_limit, cal_item;
    private double prot_current, prot_item, fat_current, fat_item, carb_current, carb_item, cal_current;
    /**
     * selectingProduct is raised while productEdt is filled by code, and findProductByName does
     * nothing while it is set. isCustomTime tells the caller whether the time was chosen by the
     * user or taken from the clock.
     */
    private boolean isCustomTime, isTemplateItem, selectingProduct;
    /**
     * Barcode and suggested name returned by the search screen with result code 99. The
     * add-product button passes them on to the product editor.
     */
    private String barcode, nameExtra;
    EditText numPorc;
    ArrayAdapter<String> porcAdapter;
    Spinner spinner;
    /**
     * Parallel lists: porcArray holds the spinner labels and porcWeightArray the gram weight at
     * the same index. Once loadPorc has run, index 0 is the '-' placeholder with weight 0.
     */
    private ArrayList<String> porcArray;
    private ArrayList<Integer> porcWeightArray;
    private List<Portion> porcList;
    private List<Measure> measureList;

    static {
        System.loadLibrary("v0");
    }

    /**
     * Gathers products from both the main and the custom base into one list on a background
     * thread.
     */
    private static class ProductsLoader extends AsyncTaskLoader<List<Product>> {

        ProductsLoader(Context context) {
            super(context);
        }

        @Override
        public List<Product> loadInBackground() {
            List<Product> result = new ArrayList<>();
            try {
                // Main-base products come first, then custom ones. If a query throws, the result
                // holds whatever was added before the failure, possibly nothing.
                result.addAll(MainProduct.getDAO().queryForAll());
                result.addAll(CustomProduct.getDAO().queryForAll());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return result;
        }

    }

    /**
     * Saves the item off the main thread, records the product as used for the current profile, and
     * then returns the result to the caller and closes the activity. A failed save is shown in a
     * dialog and the activity stays open.
     */
    class SaveEatingItemAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the background thread when the write fails. onPostExecute reads it on the main
         * thread to choose between the error dialog and finishing.
         */
        private Exception error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Template items are never written to the database here. Their values are handed back
            // to the caller in onPostExecute instead.
            if (!isTemplateItem) {
                try {
                    EatingItemDAO eatingItemDAO = EatingItem.getDAO();
                    // Inserts a new entry or updates the one loaded in edit mode. Its id is read
                    // afterwards for the result intent.
                    eatingItemDAO.createOrUpdate(eatingItem);
                    if (eatingItem.getProduct() != null) {
                        // Records which product the current profile ate and at what weight. When
                        // this product is picked again, the search result handling looks this
                        // record up to prefill the weight.
                        UsedProduct usedProduct = new UsedProduct();
                        usedProduct.setProductId(eatingItem.getProduct().getId());
                        usedProduct.setCustomBase(eatingItem.getProduct().isCustomBase());
                        usedProduct.setProfile(initProfile());
                        usedProduct.setWeight(eatingItem.getWeight());
                        usedProduct.setDate(Calendar.getInstance().getTime());
                        Core.get().addUsedProduct(usedProduct);
                        // Stores the animal checkbox state per product, so selecting the same
                        // product later restores the checkbox.
                        AnimalProduct animalProduct = new AnimalProduct();
                        animalProduct.setProductId(eatingItem.getProduct().getId());
                        animalProduct.setCustomBase(eatingItem.getProduct().isCustomBase());
                        animalProduct.setAnimal(animalChkBox.isChecked());
                        Core.get().addAnimalProduct(animalProduct);
                        // Only main-base products are marked as used in Core; custom products skip
                        // this step.
                        if (!eatingItem.getProduct().isCustomBase()) {
                            Core.get().markAsUsed(eatingItem.getProduct().getId());
                        }
                        // When the group checkbox is ticked, each group item whose id was passed
                        // in gets this entry's date and time. Ids that no longer resolve to an
                        // item are skipped.
                        long[] groupItemIdList = getIntent().getLongArrayExtra(EditEatingActivity.EXTRA_GROUP_EATING_ITEMS_IDS);
                        if (changeTimeInGroupCheckBox.isChecked() && groupItemIdList != null) {
                            for (long id : groupItemIdList) {
                                EatingItem groupItem = eatingItemDAO.getById(id);
                                if (groupItem != null) {
                                    groupItem.setDateTime(eatingItem.getDateTime());
                                    eatingItemDAO.update(groupItem);
                                }
                            }
                        }
                    }
                } catch (SQLException | NullPointerException e) {
                    e.printStackTrace();
                    error = e;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (error != null) {
                UITools.showErrorDialog(EditEatingActivity.this, getString(R.string.error), getString(R.string.save_error), error);
                return;
            }
            Intent intent = new Intent();
            // A saved entry returns its id, its time mode and time text, plus the edit flag and
            // group ids copied from the launching intent.
            if (!isTemplateItem) {
                intent.putExtra(EXTRA_EATING_ITEM_ID, eatingItem.getId());
                intent.putExtra(EXTRA_IS_CUSTOM_TIME, isCustomTime);
                intent.putExtra(EXTRA_TIME, timeEdt.getText().toString());
                intent.putExtra(EXTRA_IS_EDIT_MODE, getIntent().getBooleanExtra(EXTRA_IS_EDIT_MODE, false));
                intent.putExtra(EXTRA_GROUP_EATING_ITEMS_IDS, getIntent().getLongArrayExtra(EXTRA_GROUP_EATING_ITEMS_IDS));
            } else {
                intent.putExtra(EXTRA_IS_CUSTOM_TIME, true);
                intent.putExtra(EXTRA_TIME, timeEdt.getText().toString());
                intent.putExtra(EXTRA_IS_CUSTOM_BASE, eatingItem.getProduct().isCustomBase());
                intent.putExtra(EXTRA_PRODUCT_ID, eatingItem.getProductId());
                intent.putExtra(EXTRA_ITEM_WEIGHT, eatingItem.getWeight());
                intent.putExtra(EXTRA_ITEM_PROT, eatingItem.getProteins());
                intent.putExtra(EXTRA_ITEM_FAT, eatingItem.getFats());
                intent.putExtra(EXTRA_ITEM_CARB, eatingItem.getCarbohydrates());
                intent.putExtra(EXTRA_ITEM_CALORIE, eatingItem.getCalories());
                intent.putExtra(EXTRA_ITEM_BREAD, eatingItem.getBreadUnits());
                intent.putExtra(EXTRA_ITEM_GN, eatingItem.getGN());
                intent.putExtra(EXTRA_ITEM_COMMENT, eatingItem.getComment());
                intent.putExtra(EXTRA_ITEM_CUSTOM_NAME, eatingItem.getCustomName());
            }
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /**
     * Attaches the listeners that copy each field into eatingItem and refresh the live counters.
     * Numeric text passes through Tools.prepareNumberString before parsing. This must run after
     * loadEatingItemData, otherwise the initial fill would fire these watchers.
     */
    private void createEventHandlers() {
        timeEdt.setOnClickListener(this);
        timeEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the item's day and changes only hour and minute. For example, an item at
                // 08:15 edited to 13:40 stays on the same day at 13:40, and seconds are left as
                // they were.
                Calendar dateTime = Calendar.getInstance();
                dateTime.setTime(eatingItem.getDateTime());
                try {
                    Calendar clock = Calendar.getInstance();
                    clock.setTime(timeFormat.parse(editable.toString()));
                    dateTime.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
                    dateTime.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
                    eatingItem.setDateTime(dateTime.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        weightEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field stores weight 0 in the item.
                if (editable.toString().isEmpty()) {
                    eatingItem.setWeight(0);
                } else {
                    String weight = editable.toString();
                    try {
                        // A parse failure, for example a number beyond int range, shows the
                        // big-number dialog and keeps the previous weight in the item.
                        Integer num = Integer.parseInt(Tools.prepareNumberString(weight));
                        eatingItem.setWeight(num);
                    } catch (Exception e) {
                        UITools.showInfoDialog(EditEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                    }
                }
                // Runs after every edit, including rejected ones, so the nutrient fields follow
                // the stored weight and product whenever a real product is linked.
                recalcVals();
            }
        });
        proteinsEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty input stores 0 but leaves the protein counter showing its last value.
                if (editable.toString().isEmpty()) {
                    eatingItem.setProteins(0.0);
                } else {
                    // Deleting the leading dot edits the text again, which re-enters this watcher
                    // with the shortened text. So '.5' ends up parsed as '5'.
                    if (editable.charAt(0) == '.') {
                        editable.delete(0, 1);
                    }
                    String proteins = editable.toString();
                    try {
                        Double prot = Double.parseDouble(Tools.prepareNumberString(proteins));
                        eatingItem.setProteins(prot);
                        // Live day total is the old day total, minus this entry's original
                        // protein, plus the new value. For example, 60 - 12 + 20 = 68, shown
                        // rounded as '68/limit'.
                        double currVal = prot_current - prot_item + eatingItem.getProteins();
                        editEatingLimProt.setText(String.format("%d/%d", Math.round(currVal), prot_limit));
                    } catch (Exception e) {
                        UITools.showInfoDialog(EditEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                    }
                }
            }
        });

        // Any key event recalculates calories from the three macronutrients and overwrites the
        // calories field. Returning false lets the field still handle the key. The listener runs
        // before the field processes the key, so it uses the values stored from the text as it
        // stood before this key.
        proteinsEdt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                eatingItem.setCalories(eatingItem.calcCaloriesByPFC());
                caloriesEdt.setText(String.valueOf(eatingItem.getCalories()));
                return false;
            }
        });

        fatsEdt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                eatingItem.setCalories(eatingItem.calcCaloriesByPFC());
                caloriesEdt.setText(String.valueOf(eatingItem.getCalories()));
                return false;
            }
        });

        carbohydratesEdt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                eatingItem.setCalories(eatingItem.calcCaloriesByPFC());
                caloriesEdt.setText(String.valueOf(eatingItem.getCalories()));                     //рассчитанная
                // Carbohydrate keys also refresh bread units and, when a product is set, GN. A
                // calcGN result of -1 means no value and blanks the field.
                breadUnitsEdt.setText(decimalFormat.format(eatingItem.calcBreadUnits()));
                if (eatingItem.getProduct() != null) {
                    if (eatingItem.calcGN() == -1) {
                        GNEdt.setText("");
                    } else {
                        GNEdt.setText(decimalFormat.format(eatingItem.calcGN()));
                    }
                }
                return false;
            }
        });

        fatsEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rules as proteins: empty input stores 0, a leading dot is dropped, and the
                // fat counter shows the day total minus this entry's original fat plus the new
                // value.
                if (editable.toString().isEmpty()) {
                    eatingItem.setFats(0.0);
                } else {
                    if (editable.charAt(0) == '.') {
                        editable.delete(0, 1);
                    }
                    String fats = editable.toString();
                    try {
                        Double fat = Double.parseDouble(Tools.prepareNumberString(fats));
                        eatingItem.setFats(fat);
                        double currVal = fat_current - fat_item + eatingItem.getFats();
                        editEatingLimFat.setText(String.format("%d/%d", Math.round(currVal), fat_limit));
                    } catch (Exception e) {
                        UITools.showInfoDialog(EditEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                    }
                }
            }
        });

        carbohydratesEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rules as proteins, applied to carbohydrates and their counter.
                if (editable.toString().isEmpty()) {
                    eatingItem.setCarbohydrates(0.0);
                } else {
                    if (editable.charAt(0) == '.') {
                        editable.delete(0, 1);
                    }
                    String carb = editable.toString();
                    try {
                        Double carbs = Double.parseDouble(Tools.prepareNumberString(carb));
                        eatingItem.setCarbohydrates(carbs);
                        double currVal = carb_current - carb_item + eatingItem.getCarbohydrates();
                        editEatingLimCarb.setText(String.format("%d/%d", Math.round(currVal), carb_limit));
                    } catch (Exception e) {
                        UITools.showInfoDialog(EditEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                    }
                }
            }
        });

        caloriesEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Calories are parsed as an int. A parse failure shows the big-number dialog and
                // keeps the old calorie value.
                if (editable.toString().isEmpty()) {
                    eatingItem.setCalories(0);
                } else {
                    String cal = editable.toString();
                    try {
                        Integer calorie = Integer.parseInt(Tools.prepareNumberString(cal));
                        eatingItem.setCalories(calorie);
                        double currVal = cal_current - cal_item + eatingItem.getCalories();
                        editEatingLimCal.setText(String.format("%d/%d", Math.round(currVal), cal_limit));
                    } catch (Exception e) {
                        UITools.showInfoDialog(EditEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                    }
                }
                // The tolerance grows by 10 kcal per started 100 g. At 250 g, ceil(2.5) * 10 = 30,
                // so an entered 400 against a computed 360 (off by 40) marks the field with the
                // computed value. At weight 0 the tolerance is 0, so any nonzero difference marks
                // it.
                double avg_error = Math.ceil((double) eatingItem.getWeight() / 100) * 10;
                if (Math.abs((double) eatingItem.getCalories() - eatingItem.calcCaloriesByPFC()) > avg_error) {
                    caloriesEdt.setError(getString(R.string.ccal_error) + " " + eatingItem.calcCaloriesByPFC());
                } else {
                    caloriesEdt.setError(null);
                }
            }
        });

        breadUnitsEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty input stores 0 bread units. Invalid text shows the big-number dialog and
                // keeps the old value.
                if (editable.toString().isEmpty()) {
                    eatingItem.setBreadUnits(0.0);
                } else {
                    String bread = editable.toString();
                    try {
                        Double breadUnits = Double.parseDouble(Tools.prepareNumberString(bread));
                        eatingItem.setBreadUnits(breadUnits);
                    } catch (Exception e) {
                        UITools.showInfoDialog(EditEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                    }
                }
            }
        });

        GNEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // -1 is the no-value marker for GN, shared with loadEatingItemData and recalcVals.
                // Unparsable text is ignored without a dialog, unlike the other numeric fields.
                if (editable.toString().isEmpty()) {
                    eatingItem.setGN(-1.0);
                } else {
                    String gn = editable.toString();
                    try {
                        Double gnDouble = Double.parseDouble(Tools.prepareNumberString(gn));
                        eatingItem.setGN(gnDouble);
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        commentEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // The comment is stored as typed on every change. The input filter set in
                    // onCreate limits which characters can reach it.
                    eatingItem.setComment(editable.toString());
                } catch (Exception ignored) {
                }
            }
        });

    }

    /**
     * Links the item to a product only when exactly one product in productsBase matches the given
     * name, ignoring case and surrounding spaces. Zero or several matches clear the product, so
     * saving falls back to storing the typed text as a custom name.
     */
    private void findProductByName(String name) {
        // Skipped while the name field is being filled by code after a search or new-product
        // result.
        if (!selectingProduct) {
            ArrayList<Product> resultList = new ArrayList<>();
            for (Product product : productsBase) {
                if (product.getName().trim().toLowerCase().equals(name.trim().toLowerCase())) {
                    resultList.add(product);
                }
            }
            if (resultList.size() == 1) {
                eatingItem.setProduct(resultList.get(0));
                eatingItem.setCustomBase(resultList.get(0).isCustomBase());
                recalcVals();
            } else {
                eatingItem.setProduct(null);
            }
        }
    }

    /**
     * Looks up the profile whose id is stored under current_profile_id, passing -1 when that
     * preference is absent. The save task calls it on its background thread.
     */
    private Profile initProfile() throws SQLException {
        return Profile.getDAO().getById(Core.get().getPreferences().getInt("current_profile_id", -1));
    }

    /**
     * Copies the item into the form. In new mode no product is set yet, so only the time and an
     * empty weight appear. In edit mode every nutrient field, the comment, the animal flag and the
     * portion spinner are filled.
     */
    private void loadEatingItemData() {
        if (eatingItem != null) {
            timeEdt.setText(eatingItem.getTime());
            // Weight 0 is shown as an empty field rather than '0', so the user can type straight
            // away.
            if (eatingItem.getWeight() == 0) {
                weightEdt.setText("");
            } else {
                weightEdt.setText(String.valueOf(eatingItem.getWeight()));
            }
            // Selecting the whole weight text makes the first keystroke replace it.
            Selection.selectAll(weightEdt.getText());
            Product product = eatingItem.getProduct();
            if (product != null) {
                productEdt.setText(eatingItem.getProductName());
                // Product id -1 marks an entry with no linked product, so no per-100 g summary
                // line is shown for it.
                if (product.getId() != -1) {
                    iteminfo.setText(eatingItem.getProductName() + "  " +
                            decimalFormat.format(product.getProteins()) + " / " +
                            decimalFormat.format(product.getFats()) + " / " +
                            decimalFormat.format(product.getCarbohydrates()) + " / " +
                            decimalFormat.format(Math.round(product.getCalories())) + " " + getString(R.string.ccal_100));
                }
            }
            if (product != null) {
                if (eatingItem.getProteins() == 0) {
                    proteinsEdt.setText("0");
                } else {
                    proteinsEdt.setText(decimalFormat.format(eatingItem.getProteins()));
                }
                if (eatingItem.getFats() == 0) {
                    fatsEdt.setText("0");
                } else {
                    fatsEdt.setText(decimalFormat.format(eatingItem.getFats()));
                }
                if (eatingItem.getCarbohydrates() == 0) {
                    carbohydratesEdt.setText("0");
                } else {
                    carbohydratesEdt.setText(decimalFormat.format(eatingItem.getCarbohydrates()));
                }
                if (eatingItem.getCalories() == 0) {
                    caloriesEdt.setText("0");
                } else {
                    caloriesEdt.setText(String.valueOf(eatingItem.getCalories()));
                }
                if (eatingItem.getBreadUnits() == 0) {
                    breadUnitsEdt.setText("0");
                } else {
                    breadUnitsEdt.setText(decimalFormat.format(eatingItem.getBreadUnits()));
                }
                // GN -1 means no value and is shown as an empty field.
                if (eatingItem.getGN() == -1) {
                    GNEdt.setText("");
                } else {
                    GNEdt.setText(decimalFormat.format(eatingItem.getGN()));
                }
                commentEdt.setText(eatingItem.getComment());
                animalChkBox.setChecked(eatingItem.isAnimal());

                // Portions must be loaded first, because setPorcByWeight searches porcWeightArray
                // for a matching weight.
                loadPorc(eatingItem.getProductId(), eatingItem.isCustomBase());
                setPorcByWeight(eatingItem.getWeight());
            }
        }
    }

    /**
     * Rebuilds the spinner lists: the product's own portions first, then the common measures. For
     * example, the labels become ['-', 'slice', 'cup'] with weights [0, 30, 250].
     */
    private void loadPorc(int productId, boolean isCustomBase) {
        try {
            porcList = Portion.getDAO().getByProduct(productId, isCustomBase);
            measureList = Measure.getDAO().getAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The lists are cleared in place because the adapter wraps porcArray itself.
        // notifyDataSetChanged then redraws the spinner from the new contents.
        porcArray.clear();
        porcWeightArray.clear();

        // The placeholder keeps labels and weights aligned by index and lets the spinner show that
        // no portion is chosen.
        porcArray.add("-");
        porcWeightArray.add(0);

        for (Portion item : porcList) {
            porcArray.add(item.getName());
            porcWeightArray.add(item.getWeight());
        }
        for (Measure measure : measureList) {
            porcArray.add(measure.getName());
            porcWeightArray.add(measure.getWeight());
        }
        // Resets the spinner to the placeholder. The selection listener ignores index 0, so the
        // weight is not changed by this.
        spinner.setSelection(0);
        porcAdapter.notifyDataSetChanged();
    }

    /**
     * Refills the nutrient fields from the product and the current weight using the item's calc
     * methods. It is skipped when there is no real product, so values typed by hand stay. Once
     * watchers are attached, each setText fires the field's watcher, which parses the text back
     * into the item and refreshes the live counters.
     */
    private void recalcVals() {
        if (eatingItem.getProduct() != null && eatingItem.getProduct().getId() != -1) {
            double prot = eatingItem.calcProteins();
            proteinsEdt.setText(decimalFormat.format(prot));
            double fat = eatingItem.calcFats();
            fatsEdt.setText(decimalFormat.format(fat));
            double carb = eatingItem.calcCarbohydrates();
            carbohydratesEdt.setText(decimalFormat.format(carb));
            double calories = eatingItem.calcCalories();
            // Calories are truncated by the cast, not rounded: 123.9 becomes 123.
            caloriesEdt.setText(String.valueOf((int) calories));
            double breadUnit = eatingItem.calcBreadUnits();
            breadUnitsEdt.setText(decimalFormat.format(breadUnit));
            double gluc = eatingItem.calcGN();
            // A negative GN from calcGN means no value and blanks the field.
            if (gluc >= 0) {
                GNEdt.setText(decimalFormat.format(gluc));
            } else {
                GNEdt.setText("");
            }
        }
    }

    /**
     * Picks the first portion or measure whose weight divides the item weight evenly and shows the
     * count. For example, weight 300 with weights [0, 250, 100] skips 250, picks 100 and sets the
     * count to 3. Weight 0, or no entry that divides evenly, leaves the spinner and count as they
     * were.
     */
    private void setPorcByWeight(int weight) {
        if (weight != 0) {
            for (int i = 1; i < porcWeightArray.size(); i++) {
                // Zero-weight entries are skipped so the remainder never divides by zero.
                if (porcWeightArray.get(i) != 0) {
                    if (weight % porcWeightArray.get(i) == 0) {
                        spinner.setSelection(i);
                        Integer num = weight / porcWeightArray.get(i);
                        numPorc.setText(String.valueOf(num));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Opens the product editor in add mode with the typed name prefilled. Its result arrives under
     * REQUEST_NEW_PRODUCT, which links the new product and saves the entry at once.
     */
    private void showNewProductActivity() {
        Intent intent = new Intent(EditEatingActivity.this, EditProductActivity.class);
        intent.putExtra("AddNewProduct", true);
        intent.putExtra("ProductName", productEdt.getText().toString());
        startActivityForResult(intent, REQUEST_NEW_PRODUCT);
    }

    /**
     * Dispatches on the request code. For search, result code 99 starts barcode product creation,
     * and a result without data may close this screen; otherwise, results other than RESULT_OK
     * with data are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SET_TIME) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                TimePreset timePreset = Core.get().getTimePreset();
                // SelectedNum 1 to 6 picks one of the six preset times. Any other value leaves the
                // time text unchanged but still marks the time as custom. Setting the text fires
                // the time watcher, which moves the item's hour and minute.
                int selectedPresetId = data.getIntExtra("SelectedNum", 0);
                switch (selectedPresetId) {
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
                isCustomTime = true;
            }
        } else if (requestCode == REQUEST_SEARCH_PRODUCT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                int selectedProduct = data.getIntExtra("SearchProductActivity.SelectedProductId", -1);
                boolean isCustomBase = data.getBooleanExtra("SearchProductActivity.SelectedProductCustomBase", false);
                Product product = null;
                // Id and base flag together identify the product, because main and custom products
                // are read through separate DAOs.
                if (!isCustomBase) {
                    try {
                        product = MainProduct.getDAO().queryForId(selectedProduct);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        product = CustomProduct.getDAO().queryForId(selectedProduct);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                if (product != null && eatingItem != null) {
                    eatingItem.setProduct(product);
                    // A custom name left over from an earlier unlinked entry is cleared, since the
                    // item now has a real product.
                    eatingItem.setCustomName(null);
                    eatingItem.setCustomBase(eatingItem.getProduct().isCustomBase());

                    // The flag is raised only around this setText, so findProductByName does not
                    // react to the chosen name.
                    selectingProduct = true;
                    productEdt.setText(eatingItem.getProduct().getName());
                    selectingProduct = false;

                    iteminfo.setText(product.getName() + "  " +
                            decimalFormat.format(product.getProteins()) + " / " +
                            decimalFormat.format(product.getFats()) + " / " +
                            decimalFormat.format(product.getCarbohydrates()) + " / " +
                            decimalFormat.format(Math.round(product.getCalories())) + " " + getString(R.string.ccal_100));
                    // Prefills the weight from this profile's last recorded use of the product,
                    // but only when no weight has been entered yet. Setting the text fires the
                    // weight watcher, which stores the weight and recalculates.
                    try {
                        UsedProduct usedProduct = UsedProduct.getDAO().findByProduct(eatingItem.getProduct(), Core.get().getCurrentProfile());
                        if (usedProduct != null && usedProduct.getWeight() > 0) {
                            if (eatingItem.getWeight() == 0) {
                                weightEdt.setText(String.valueOf(usedProduct.getWeight()));
                            }
                        }
                    } catch (SQLException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    // Restores the animal checkbox saved for this product, and unticks it when no
                    // record exists.
                    try {
                        AnimalProduct animalProduct = AnimalProduct.getDAO().findByProduct(eatingItem.getProduct());
                        if (animalProduct != null) {
                            animalChkBox.setChecked(animalProduct.isAnimal());
                        } else {
                            animalChkBox.setChecked(false);
                        }
                    } catch (SQLException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    // Recalculates explicitly as well, because the weight may not have changed and
                    // so the weight watcher may not have run.
                    recalcVals();
                    weightEdt.requestFocus();
                    // Portions are reloaded for the new product, then the spinner is matched to
                    // the current weight.
                    loadPorc(product.getId(), product.isCustomBase());
                    setPorcByWeight(eatingItem.getWeight());
                }
            }
            // Result code 99 carries a barcode and a name. Clicking the add button reuses its
            // free-limit check before opening the product editor with these values.
            if (resultCode == 99) {
                barcode = data.getStringExtra("Barcode");
                nameExtra = data.getStringExtra("name");
                addNewProduct.callOnClick();
            }
            // A search closed without a result ends this screen too when the close_edit_eating
            // preference is on.
            if (data == null && Core.get().getPreferences().getBoolean("close_edit_eating", false)) finish();
        } else if (requestCode == REQUEST_NEW_PRODUCT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                int productId = data.getIntExtra("EditProductActivity.ProductId", -1);
                try {
                    // Newly created products are stored in the custom base, hence the fixed
                    // CustomProduct lookup and the custom flag. The entry is saved right away.
                    Product product = CustomProduct.getDAO().queryForId(productId);
                    eatingItem.setProduct(product);
                    eatingItem.setCustomBase(true);
                    recalcVals();
                    new SaveEatingItemAsyncTask().execute();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_PORTION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The weight is set first. Portions are then reloaded because the portion screen
                // may have added one. The spinner ends on the last entry whose label equals the
                // returned name, and the count defaults to 1 when 'kolvo' is missing.
                weightEdt.setText(String.valueOf(data.getIntExtra("weight", 0)));
                loadPorc(eatingItem.getProductId(), eatingItem.isCustomBase());
                String portionName = data.getStringExtra("name");
                for (int i = 0; i < porcArray.size(); i++) {
                    if (porcArray.get(i).toString().equals(portionName)) {
                        spinner.setSelection(i);
                    }
                }
                numPorc.setText(String.valueOf(data.getIntExtra("kolvo", 1)));
            }
        } else if (requestCode == REQUEST_NEW_PRODUCT2) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                int productId = data.getIntExtra("EditProductActivity.ProductId", -1);
                try {
                    // Unlike REQUEST_NEW_PRODUCT, this only links the new custom product and moves
                    // focus to the weight. Saving is left to the user.
                    Product product = CustomProduct.getDAO().queryForId(productId);
                    eatingItem.setProduct(product);
                    eatingItem.setCustomBase(true);
                    selectingProduct = true;
                    productEdt.setText(eatingItem.getProduct().getName());
                    selectingProduct = false;
                    recalcVals();
                    weightEdt.requestFocus();
                } catch (SQLException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the time field and the reset button, which are the only views registered with this
     * activity as click listener.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.editEatingTimeEdt) {
            UITools.hideKeyboard(this);
            final Calendar calendar = Calendar.getInstance();
            // Local HH:mm formatter; the picked time is written back in the same format the time
            // watcher parses.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            try {
                final EditText editText = (EditText) view;
                // The picker starts at the shown time. If the text does not parse, no picker
                // appears.
                calendar.setTime(dateFormat.parse(editText.getText().toString()));
                // The last argument selects the 24-hour view. A chosen time is written to the
                // field, and the time watcher stores it in the item.
                TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.MyTimePickerStyle, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        editText.setText(dateFormat.format(calendar.getTime()));
                        isCustomTime = true;
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (view.getId() == R.id.editEatingResetTimeBtn) {
            // Returns to clock time: the current time is shown and the entry is no longer reported
            // as custom.
            isCustomTime = false;
            Date date = new Date();
            timeEdt.setText(timeFormat.format(date));
        }
    }

    /**
     * Reads the intent and prepares the item for edit or new mode, then wires buttons and the
     * portion spinner. The form is filled before the field watchers are attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectingProduct = false;

        setContentView(R.layout.activity_edit_eating);

        Toolbar toolbar = findViewById(R.id.EditEatingToolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        timeFormat = new SimpleDateFormat("HH:mm");
        // Shows at most one decimal with a dot in every locale and no grouping. For example,
        // 12.345 becomes '12.3', 1500.0 becomes '1500' and 0.5 becomes '0.5'.
        decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(1);
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        decimalFormat.setGroupingUsed(false);
        changeTimeInGroupCheckBox = findViewById(R.id.editEatingChangeTimeInGroupCheckBox);

        // Counter inputs: the day totals, this entry's original values and the profile limits used
        // by the live counters.
        Intent intent = getIntent();
        prot_current = intent.getDoubleExtra(EXTRA_DAY_CURRENT_PROT, 0);
        prot_item = intent.getDoubleExtra(EXTRA_ITEM_PROT, 0);
        prot_limit = intent.getIntExtra(EXTRA_PROFILE_LIM_PROT, 0);
        fat_current = intent.getDoubleExtra(EXTRA_DAY_CURRENT_FAT, 0);
        fat_item = intent.getDoubleExtra(EXTRA_ITEM_FAT, 0);
        fat_limit = intent.getIntExtra(EXTRA_PROFILE_LIM_FAT, 0);
        carb_current = intent.getDoubleExtra(EXTRA_DAY_CURRENT_CARB, 0);
        carb_item = intent.getDoubleExtra(EXTRA_ITEM_CARB, 0);
        carb_limit = intent.getIntExtra(EXTRA_PROFILE_LIM_CARB, 0);
        cal_current = intent.getDoubleExtra(EXTRA_DAY_CURRENT_CALORIE, 0);
        cal_item = intent.getIntExtra(EXTRA_ITEM_CALORIE, 0);
        cal_limit = intent.getIntExtra(EXTRA_PROFILE_LIM_CALORIE, 0);

        isTemplateItem = intent.getBooleanExtra(EXTRA_IS_TEMPLATE_ITEM, false);

        // Edit mode loads the stored entry by id. The group time checkbox appears only when the
        // caller passed a group id list.
        if (intent.getBooleanExtra(EXTRA_IS_EDIT_MODE, false)) {
            try {
                eatingItem = EatingItem.getDAO().getById(intent.getLongExtra(EXTRA_EATING_ITEM_ID, -1));
                if (intent.getLongArrayExtra(EXTRA_GROUP_EATING_ITEMS_IDS) != null) {
                    changeTimeInGroupCheckBox.setVisibility(View.VISIBLE);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // A missing entry, or a failed query, is reported and the launch is answered with
            // RESULT_CANCELED.
            if (eatingItem == null) {
                Toast.makeText(this, R.string.eating_error, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            // New mode: a fresh item for the current profile.
            if (eatingItem == null) {
                eatingItem = new EatingItem();
            }

            eatingItem.setProfile(Core.get().getCurrentProfile());
            // Product id -1 marks that no product is linked yet; recalcVals and saveandexit test
            // for this value.
            eatingItem.setProductId(-1);

            try {
                Calendar date = Calendar.getInstance();
                // The day comes from EXTRA_DATE in dd.MM.yyyy. A parse failure shows a toast and
                // cancels the launch.
                date.setTime(dateFormat.parse(intent.getStringExtra(EXTRA_DATE)));
                Calendar time = Calendar.getInstance();
                // With a custom time flag and a time string, hour and minute come from EXTRA_TIME
                // with seconds 0. Otherwise the current clock time, including its seconds, is put
                // on the given day.
                if (intent.getBooleanExtra(EXTRA_IS_CUSTOM_TIME, false) && intent.getStringExtra(EXTRA_TIME) != null) {
                    time.setTime(timeFormat.parse(intent.getStringExtra(EXTRA_TIME)));
                    isCustomTime = true;
                } else {
                    isCustomTime = false;
                }
                date.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                date.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                date.set(Calendar.SECOND, time.get(Calendar.SECOND));
                eatingItem.setDateTime(date.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.eating_date_error, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }

            // New entries start with no weight and GN -1, the no-value marker.
            eatingItem.setWeight(0);
            eatingItem.setGN(-1.0);
        }

        final Intent searchProductIntent = new Intent(this, SearchProductActivity.class);
        ImageButton searchProductButton = findViewById(R.id.editEatingProductSearchBtn);
        searchProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(searchProductIntent, REQUEST_SEARCH_PRODUCT);
            }
        });

        final Intent setTimeIntent = new Intent(this, SelectEatingTimeActivity.class);
        ImageButton setTimeButton = findViewById(R.id.editEatingSetTimeBtn);
        setTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UITools.hideKeyboard(EditEatingActivity.this);
                startActivityForResult(setTimeIntent, REQUEST_SET_TIME);
            }
        });

        final Intent portionIntent = new Intent(this, PortionsActivity.class);
        ImageButton porcBtn = findViewById(R.id.editEatingPortionBtn);
        porcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UITools.hideKeyboard(EditEatingActivity.this);
                // Portions belong to a product, so without one a dialog explains that a product
                // must be chosen first.
                if (eatingItem.getProduct() != null) {
                    portionIntent.putExtra("PortionsActivity.ProductId", eatingItem.getProduct().getId());
                    portionIntent.putExtra("PortionsActivity.ProductCustomBase", eatingItem.getProduct().isCustomBase());
                    startActivityForResult(portionIntent, REQUEST_PORTION);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditEatingActivity.this, R.style.AlertDialogTheme);
                    builder.setTitle(R.string.porc_select);
                    builder.setMessage(R.string.porc_select_error);
                    builder.setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        addNewProduct = findViewById(R.id.editGoNewProduct);
        addNewProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // When the number of own products has reached the free limit and the pro check
                    // returns zero or less, an upgrade prompt is shown instead of the editor.
                    if (CustomProduct.getDAO().myProductsCount() >= Core.get().getFreeProductsLimit() && Core.get().isProVersion(22) <= 0) {
                        Core.get().showGetProVersion(EditEatingActivity.this, getString(R.string.free_prod));
                    } else {
                        Intent intent = new Intent(EditEatingActivity.this, EditProductActivity.class);
                        intent.putExtra("AddNewProduct", true);
                        intent.putExtra("Barcode", barcode);
                        if (nameExtra != null)
                            intent.putExtra("name", nameExtra);
                        startActivityForResult(intent, REQUEST_NEW_PRODUCT2);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });

        animalChkBox = findViewById(R.id.editEatingAnimal);
        // The preference only hides the checkbox. Its checked state is still saved with the entry
        // and in the animal record.
        if (!Core.get().getPreferences().getBoolean("animal_pref", true)) {
            animalChkBox.setVisibility(View.GONE);
        }
        animalChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                eatingItem.setAnimal(b);
            }
        });

        editEatingLimProt = findViewById(R.id.editEatingLimProt);
        editEatingLimCal = findViewById(R.id.editEatingLimCal);
        editEatingLimFat = findViewById(R.id.editEatingLimFat);
        editEatingLimCarb = findViewById(R.id.editEatingLimCarb);

        timeEdt = findViewById(R.id.editEatingTimeEdt);

        productEdt = findViewById(R.id.editEatingProductName);
        weightEdt = findViewById(R.id.editEatingProductWeightEdt);

        // In edit mode the product cannot be renamed, and focus goes to the weight.
        if (intent.getBooleanExtra(EditEatingActivity.EXTRA_IS_EDIT_MODE, false)) {
            productEdt.setEnabled(false);
            weightEdt.requestFocus();
        }

        weightEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });

        proteinsEdt = findViewById(R.id.editEatingProteinsEdt);
        fatsEdt = findViewById(R.id.editEatingFatsEdt);
        carbohydratesEdt = findViewById(R.id.editEatingCarbohydratesEdt);
        caloriesEdt = findViewById(R.id.editEatingCaloriesEdt);
        breadUnitsEdt = findViewById(R.id.editEatingBreadUnitsEdt);
        GNEdt = findViewById(R.id.editEatingGNEdt);
        commentEdt = findViewById(R.id.editEatingCommentEdt);
        commentEdt.setFilters(UITools.getNoEmojiInptuFilter());

        iteminfo = findViewById(R.id.textEatingItemInfo);

        TableRow breadUnitRow = findViewById(R.id.editEatingBreadUnitRow);
        TableRow GNRow = findViewById(R.id.editEatingGNRow);

        // Bread units and GN rows can each be hidden by preference. Their fields and watchers stay
        // active.
        if (Core.get().getPreferences().getBoolean("off_bread_units", false)) {
            breadUnitRow.setVisibility(View.GONE);
        } else {
            breadUnitRow.setVisibility(View.VISIBLE);
        }
        if (Core.get().getPreferences().getBoolean("off_gn", false)) {
            GNRow.setVisibility(View.GONE);
        } else {
            GNRow.setVisibility(View.VISIBLE);
        }

        refreshTime = findViewById(R.id.editEatingResetTimeBtn);
        refreshTime.setOnClickListener(this);

        // A new entry opens product search at once, but only on first creation, not when the
        // activity is recreated with saved state.
        if (!intent.getBooleanExtra(EditEatingActivity.EXTRA_IS_EDIT_MODE, false)) {
            if (savedInstanceState == null) {
                searchProductButton.callOnClick();        //сразу кидает на поиск продукта
            }
        }

        // Adds 5 g to the shown weight, treating an empty field as 0. The weight watcher then
        // recalculates.
        ImageButton plusBtn = findViewById(R.id.eatingPlusVes);
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int weight;
                if (weightEdt.getText().length() > 0) {
                    weight = Integer.parseInt(weightEdt.getText().toString());
                } else {
                    weight = 0;
                }
                weight = weight + 5;
                weightEdt.setText(String.valueOf(weight));
            }
        });

        ImageButton minusBtn = findViewById(R.id.eatingMinusVes);
        // Subtracts 5 g but clamps at 0. For example, 3 becomes -2, which is then set to 0.
        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int weight;
                if (weightEdt.getText().length() > 0) {
                    weight = Integer.parseInt(weightEdt.getText().toString());
                } else {
                    weight = 0;
                }
                weight = weight - 5;
                if (weight < 0) weight = 0;
                weightEdt.setText(String.valueOf(weight));
            }
        });

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveandexit();
            }
        });

        //------------------------------------- Portions -------------------------------

        porcArray = new ArrayList<>();
        porcWeightArray = new ArrayList<>();

        porcAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, porcArray);
        porcAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner = findViewById(R.id.editEatingPorcSpinner);
        spinner.setAdapter(porcAdapter);

        numPorc = findViewById(R.id.editEatingPorcNum);

        // Choosing a portion sets weight to portion weight times the count, with an empty count
        // meaning one portion. For example, 120 g × 2 = 240. The weight is selected so the next
        // keystroke replaces it.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selid, long id) {
                // The placeholder and zero-weight entries never change the weight.
                if (selid <= 0) return;
                if (porcWeightArray.get(selid) <= 0) return;

                int porcw = porcWeightArray.get(selid);
                int newWeight;
                if (numPorc.getText().toString().length() > 0) {
                    try {
                        newWeight = porcw * Integer.parseInt(numPorc.getText().toString());
                    } catch (NumberFormatException e) {
                        // Count text that does not parse as an int, for example one that is too
                        // long, shows the big-number dialog and leaves the weight unchanged.
                        UITools.showInfoDialog(EditEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                        return;
                    }
                } else {
                    newWeight = porcw;
                }

                weightEdt.setText(String.valueOf(newWeight));
                Selection.selectAll(weightEdt.getText());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // Changing the count recalculates the weight from the selected portion, using the same
        // rule as the spinner listener.
        numPorc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty count, the placeholder or a zero-weight portion leaves the weight as it
                // is.
                if (editable.toString().length() <= 0) return;
                if (spinner.getSelectedItemPosition() <= 0) return;
                if (porcWeightArray.get(spinner.getSelectedItemPosition()) <= 0) return;

                int newWeight;
                try {
                    newWeight = porcWeightArray.get(spinner.getSelectedItemPosition()) * Integer.parseInt(editable.toString());
                } catch (NumberFormatException e) {
                    UITools.showInfoDialog(EditEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                    return;
                }
                weightEdt.setText(String.valueOf(newWeight));

            }
        });


        // The form is filled before the watchers exist, so the initial setText calls do not write
        // values back into the item or recalculate.
        loadEatingItemData();
        createEventHandlers();

        ImageButton taraBtn = findViewById(R.id.eatingTare);
        // Tare dialog: the negative button, labelled plus, adds the entered value to the weight,
        // and the positive button, labelled minus, subtracts it, clamped at 0. For example, 350
        // minus 120 gives 230. The value is remembered in the eatings_tare preference for next
        // time.
        taraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog needs an existing weight, because both buttons parse the weight text.
                if (weightEdt.getText().length() <= 0) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(EditEatingActivity.this, R.style.AlertDialogTheme);
                builder.setTitle(R.string.calc_dialog_title);
                View customView = LayoutInflater.from(EditEatingActivity.this).inflate(R.layout.input_number_dialog_view, null);
                builder.setView(customView);

                final EditText editText = customView.findViewById(R.id.inputEditText);
                editText.setText(Core.get().getPreferences().getString("eatings_tare", "0"));
                editText.selectAll();

                builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(getString(R.string.plus_val), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editText.getText().length() > 0) {
                            Integer weight = Integer.valueOf(weightEdt.getText().toString()) + Integer.valueOf(editText.getText().toString());
                            weightEdt.setText(String.valueOf(weight));
                            Core.get().getPreferences().edit().putString("eatings_tare", editText.getText().toString()).apply();
                        }
                    }
                });

                builder.setPositiveButton(getString(R.string.minus_val), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editText.getText().length() > 0) {
                            Integer weight = Integer.valueOf(weightEdt.getText().toString()) - Integer.valueOf(editText.getText().toString());
                            if (weight < 0) weight = 0;
                            weightEdt.setText(String.valueOf(weight));
                            Core.get().getPreferences().edit().putString("eatings_tare", editText.getText().toString()).apply();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                editText.requestFocus();
                // The keyboard is hidden and then shown again so it comes up for the dialog's
                // input field.
                UITools.hideKeyboard(EditEatingActivity.this);
                UITools.showKeyboard(EditEatingActivity.this);
            }
        });
        View breadHintButton = findViewById(R.id.editEatingBreadHintBtn);
        breadHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UITools.showInfoDialog(EditEatingActivity.this, getString(R.string.title_activity_hint), getString(R.string.xe_hint));
            }
        });

        View GNHintButton = findViewById(R.id.editEatingGNHintBtn);
        GNHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UITools.showInfoDialog(EditEatingActivity.this, getString(R.string.title_activity_hint), getString(R.string.gn_hint));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.edit_eating_menu, menu);
        return true;
    }

    /**
     * Home goes back without saving. The save menu item runs the same checks as the floating
     * button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            UITools.hideKeyboard(this);
            onBackPressed();
            return true;
        } else if (menuItem.getItemId() == R.id.editEatingSaveMenuItem) {
            return saveandexit();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Only the product id and base flag survive recreation. The product is fetched again from the
     * matching DAO and put back on the item.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (eatingItem == null) {
            eatingItem = new EatingItem();
        }
        boolean isCustom = savedInstanceState.getBoolean("custom");
        int productId = savedInstanceState.getInt("product_id");
        Product product = null;
        if (!isCustom) {
            try {
                product = MainProduct.getDAO().queryForId(productId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            try {
                product = CustomProduct.getDAO().queryForId(productId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (product != null && eatingItem != null) {
            eatingItem.setProduct(product);
            eatingItem.setCustomBase(eatingItem.getProduct().isCustomBase());
        }
    }

    /**
     * The count field and its 'x' label appear only when the spinner has at least one real entry
     * besides the '-' placeholder.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TextView x = findViewById(R.id.editEatingX);
        if (porcAdapter.getCount() < 2) {
            numPorc.setVisibility(View.GONE);
            x.setVisibility(View.GONE);
        } else {
            numPorc.setVisibility(View.VISIBLE);
            x.setVisibility(View.VISIBLE);
        }

        if (weightEdt.hasFocus()) {
            UITools.showKeyboard(this);
        }
        UITools.showKeyboard(this, weightEdt);
    }

    /**
     * Saves just enough to relink the product after recreation. The field texts are restored by
     * the views themselves.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("product_id", eatingItem.getProductId());
        outState.putBoolean("custom", eatingItem.isCustomBase());
    }

    /**
     * A weight is required only when a product is linked (product id not -1), and a name is always
     * required. Without a linked product, the typed name is stored as a custom name with id -1. It
     * returns true in every case so the menu treats the item as handled; the save itself finishes
     * asynchronously.
     */
    public boolean saveandexit() {             //проверка на наличие веса и названия и сохранение

        UITools.hideKeyboard(this);
        if (weightEdt.getText().toString().isEmpty() && eatingItem.getProductId() != -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EditEatingActivity.this, R.style.AlertDialogTheme);
            builder.setTitle(R.string.save_eating);
            builder.setMessage(R.string.need_weight);
            builder.setCancelable(false);
            builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    weightEdt.requestFocus();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (productEdt.getText().toString().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EditEatingActivity.this, R.style.AlertDialogTheme);
            builder.setTitle(R.string.save_eating);
            builder.setMessage(R.string.need_name_prod);
            builder.setCancelable(false);
            builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    productEdt.requestFocus();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            if (eatingItem.getProduct() == null) {
                eatingItem.setProductId(-1);
                eatingItem.setCustomName(productEdt.getText().toString());
            }
            new SaveEatingItemAsyncTask().execute();
        }
        return true;
    }

    public native double v1(int val1, double val2);

    public native int v2(int val1, double val2);

}
