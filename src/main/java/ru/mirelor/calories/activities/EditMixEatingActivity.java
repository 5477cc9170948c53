/*
 * Lets the user add or edit one ingredient of a mix that lives in the in-memory list returned by
 * Core.get().getMixItems(). onCreate finds the views, attaches the listeners and loads a
 * MixEatingItem: a clone of the list entry in edit mode, or a fresh item otherwise. Text watchers
 * copy each field back into that item, and weight changes call recalcVals, which fills the
 * nutrient fields from the chosen product. SearchProductActivity, EditProductActivity and
 * PortionsActivity return their picks through onActivityResult. Saving logs a UsedProduct, writes
 * the item into the list (replacing its index or appending) and finishes with RESULT_OK.
 */
package ru.mirelor.calories.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Measure;
import ru.mirelor.calories.ORM.model.MixEatingItem;
import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.UsedProduct;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;

public class EditMixEatingActivity extends NotificationReceiverActivity {

    /**
     * Intent extra keys. The edit-mode flag is read both in onCreate and in saveEatingItem, and
     * the item id is used as a list index into Core.get().getMixItems(), not as a database id.
     */
    public static final String EXTRA_IS_EDIT_MODE = "EditEatingActivity.isEdit";
    public static final String EXTRA_EATING_ITEM_ID = "EditEatingActivity.EatingItem.id";
    public static final String EXTRA_GROUP_EATING_ITEMS_IDS = "EditEatingActivity.GroupItem.IdList";
    /**
     * Request codes dispatched in onActivityResult. REQUEST_NEW_PRODUCT comes from the save flow
     * and saves at once. REQUEST_NEW_PRODUCT2 comes from the add-product button and only selects
     * the product.
     */
    public static final int REQUEST_SEARCH_PRODUCT = 1;
    public static final int REQUEST_NEW_PRODUCT = 3;
    public static final int REQUEST_PORTION = 4;
    public static final int REQUEST_NEW_PRODUCT2 = 5;
    private static final int PRODUCT_LOADER_ID = 1;
    private EditText weightEdt;
    private EditText productEdt;
    private EditText proteinsEdt;
    private EditText fatsEdt;
    private EditText carbohydratesEdt;
    private EditText caloriesEdt;
    private EditText breadUnitsEdt;
    private EditText commentEdt;
    private EditText GNEdt;

    private ObjectAdapter<Product> productAdapter;
    private List<Product> productsBase;

    private ImageButton addNewProduct;

    /**
     * Barcode handed back by the search screen with result code 99; it is forwarded to
     * EditProductActivity, and while it is non-null the add-product button skips the free-product
     * limit check.
     */
    private String barcode;

    /**
     * Working copy edited by every watcher; in edit mode it is a clone, so the list entry stays
     * unchanged until saveEatingItem stores this object in its place.
     */
    private MixEatingItem eatingItem;
    /**
     * Raised around programmatic productEdt.setText calls so findProductByName returns at once
     * instead of re-matching the name it was just given.
     */
    private boolean selectingProduct;

    /**
     * Formatter for displayed decimals, set up in onCreate with at most one fraction digit, '.' as
     * separator and no grouping: 12.34 shows as "12.3", 5.0 as "5" and 1234.5 as "1234.5".
     */
    private DecimalFormat decimalFormat;

    private List<Portion> porcList;

    /**
     * Parallel lists behind the portion spinner, both indexed by spinner position. Index 0 is the
     * "-" placeholder with weight 0, followed by the product's portions and then every measure, as
     * built by loadPorc.
     */
    private ArrayList porcArray;
    private ArrayList<Integer> porcWeightArray;
    ArrayAdapter<String> porcAdapter;
    Spinner spinner;
    private List<Measure> measureList;
    /**
     * Portion count; the weight becomes the selected portion weight times this number.
     */
    EditText numPorc;

    private TextView iteminfo;

    static {
        // Loads the native library that supplies v1 and v2; it runs once when the class is
        // initialised, before recalcVals can call them.
        System.loadLibrary("v0");
    }

    /**
     * Attaches all field listeners. It must run after every EditText has been found in onCreate,
     * and before loadEatingItemData fills them, so that those initial setText calls pass through
     * the watchers into eatingItem.
     */
    private void createEventHandlers() {
        // Key listeners on proteins, fats and carbohydrates recompute calories from the item's
        // stored P/F/C values. Returning false leaves the key for the EditText to handle normally.
        proteinsEdt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                eatingItem.setCalories(eatingItem.calcCaloriesByPFC());
                caloriesEdt.setText(String.valueOf(eatingItem.getCalories()));
                return false;
            }
        });
        fatsEdt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                eatingItem.setCalories(eatingItem.calcCaloriesByPFC());
                caloriesEdt.setText(String.valueOf(eatingItem.getCalories()));
                return false;
            }
        });

        carbohydratesEdt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                eatingItem.setCalories(eatingItem.calcCaloriesByPFC());
                caloriesEdt.setText(String.valueOf(eatingItem.getCalories()));
                // Only the carbohydrates key listener also refreshes bread units and GN.
                breadUnitsEdt.setText(decimalFormat.format(eatingItem.calcBreadUnits()));
                // GN needs the product's GI, so with no product chosen the field is left as it is.
                if (eatingItem.getProduct() != null) {
                    // calcGN returns -1 when GN cannot be computed; that sentinel is shown as an
                    // empty field, matching how loadEatingItemData and recalcVals display it.
                    if (eatingItem.calcGN() == -1) GNEdt.setText("");
                    else
                        GNEdt.setText(decimalFormat.format(eatingItem.calcGN()));
                }
                return false;
            }
        });

        weightEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty weight counts as 0. A parse failure, such as "99999999999" overflowing
                // int, shows the big_number dialog and keeps the previous weight. recalcVals runs
                // in either case.
                if (s.toString().isEmpty()) {
                    eatingItem.setWeight(0);
                } else
                    try {
                        eatingItem.setWeight(Integer.parseInt(Tools.prepareNumberString(s.toString())));
                    } catch (Exception e) {
                        UITools.showInfoDialog(EditMixEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                    }
                recalcVals();
            }
        });

        proteinsEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The P/F/C watchers only store the value and do not call recalcVals. An empty
                // field stores 0 and returns before parsing.
                if (s.toString().isEmpty()) {
                    eatingItem.setProteins(0);
                    return;
                }
                // A leading '.' is removed. The delete re-enters this watcher with the shortened
                // text, and the outer call then parses that same text too, so ".5" ends up stored
                // as 5.
                if (s.charAt(0) == '.') s.delete(0, 1);
                try {
                    eatingItem.setProteins(Double.parseDouble(Tools.prepareNumberString(s.toString())));
                } catch (Exception e) {
                    UITools.showInfoDialog(EditMixEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                }

            }
        });

        fatsEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    eatingItem.setFats(0);
                    return;
                }
                if (s.charAt(0) == '.') s.delete(0, 1);
                try {
                    eatingItem.setFats(Double.parseDouble(Tools.prepareNumberString(s.toString())));
                } catch (Exception e) {
                    UITools.showInfoDialog(EditMixEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                }
            }
        });

        carbohydratesEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    eatingItem.setCarbohydrates(0);
                    return;
                }
                if (s.charAt(0) == '.') s.delete(0, 1);
                try {
                    eatingItem.setCarbohydrates(Double.parseDouble(Tools.prepareNumberString(s.toString())));
                } catch (Exception e) {
                    UITools.showInfoDialog(EditMixEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                }
            }
        });

        caloriesEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Calories are parsed as an int, so a decimal entry such as "12.5" fails and shows
                // the big_number dialog instead of being rounded.
                if (s.toString().isEmpty()) {
                    eatingItem.setCalories(0);
                    return;
                }
                try {
                    eatingItem.setCalories(Integer.parseInt(Tools.prepareNumberString(s.toString())));
                } catch (Exception e) {
                    UITools.showInfoDialog(EditMixEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                }
            }
        });

        breadUnitsEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    eatingItem.setBreadUnits(0);
                    return;
                }
                try {
                    eatingItem.setBreadUnits(Double.parseDouble(Tools.prepareNumberString(s.toString())));
                } catch (Exception e) {
                    UITools.showInfoDialog(EditMixEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                }
            }
        });

        GNEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty GN field stores the -1 "no value" sentinel. Unparsable input is ignored
                // silently and leaves the previous GN in place.
                if (s.toString().isEmpty()) {
                    eatingItem.setGN(-1);
                    return;
                }
                try {
                    eatingItem.setGN(Double.parseDouble(Tools.prepareNumberString(s.toString())));
                } catch (Exception e) {
                }
            }
        });

        commentEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    eatingItem.setComment(s.toString());
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectingProduct = false;
        setContentView(R.layout.activity_edit_eating);

        Toolbar toolbar = findViewById(R.id.EditEatingToolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Both formatters are local and are not read later in this method.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        // Configures the shared formatter; the worked values are described on the field.
        decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(1);
        decimalFormat.setDecimalSeparatorAlwaysShown(false);

        // Fixing '.' as the separator keeps the displayed text independent of a locale whose
        // default separator is a comma.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');

        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        decimalFormat.setGroupingUsed(false);

        weightEdt = findViewById(R.id.editEatingProductWeightEdt);
        // The shared activity_edit_eating layout also has animal and time controls. This screen
        // hides or disables them because a mix ingredient carries no time of its own.
        findViewById(R.id.editEatingAnimal).setVisibility(View.GONE);

        productEdt = findViewById(R.id.editEatingProductName);

        Intent intent = getIntent();
        // In edit mode, EXTRA_EATING_ITEM_ID is the position in the mix list. The product name is
        // locked, and focus goes to the weight field with the keyboard shown.
        boolean isEdit = intent.getBooleanExtra(EXTRA_IS_EDIT_MODE, false);
        if (isEdit) {
            eatingItem = Core.get().getMixItems().get(intent.getIntExtra(EXTRA_EATING_ITEM_ID, -1)).Clone();
            productEdt.setEnabled(false);

            weightEdt.requestFocus();
            UITools.showKeyboard(this);

            if (eatingItem == null) {
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }


        } else {
            // A new item starts with weight 0, which loadEatingItemData shows as an empty field,
            // and GN -1, which shows as an empty GN field.
            if (eatingItem == null) {
                eatingItem = new MixEatingItem();
            }
            eatingItem.setWeight(0);
            eatingItem.setGN(-1);
        }


        // Opens product search; the chosen product returns under REQUEST_SEARCH_PRODUCT.
        final Intent searchProductIntent = new Intent(EditMixEatingActivity.this, SearchProductActivity.class);
        ImageButton searchProductBtn = findViewById(R.id.editEatingProductSearchBtn);
        searchProductBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(searchProductIntent, REQUEST_SEARCH_PRODUCT);
            }
        });

        findViewById(R.id.editTimeRow).setVisibility(View.GONE);

        findViewById(R.id.editEatingSetTimeBtn).setEnabled(false);

        final Intent portionIntent = new Intent(EditMixEatingActivity.this, PortionsActivity.class);
        // Portions belong to a product, so without one a dialog explains the problem instead.
        // Otherwise the product id and custom-base flag go to PortionsActivity, whose result
        // supplies weight, name and count.
        findViewById(R.id.editEatingPortionBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UITools.hideKeyboard(EditMixEatingActivity.this);
                if (eatingItem.getProduct()!=null) {
                    portionIntent.putExtra("PortionsActivity.ProductId", eatingItem.getProduct().getId());
                    portionIntent.putExtra("PortionsActivity.ProductCustomBase", eatingItem.getProduct().isCustomBase());
                    startActivityForResult(portionIntent, REQUEST_PORTION);
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(EditMixEatingActivity.this, R.style.AlertDialogTheme);
                    dialog.setTitle(getString(R.string.porc_select));
                    dialog.setMessage(getString(R.string.porc_select_error));
                    dialog.setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                }

            }
        });

        // Добавить новый продукт

        addNewProduct = findViewById(R.id.editGoNewProduct);
        addNewProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Blocks creation when the user's custom-product count has reached the free
                    // limit, isProVersion(1) is 0 or less, and no scanned barcode is pending; in
                    // that case the pro-version offer appears. A SQLException from the count is
                    // printed and nothing opens.
                    if ((CustomProduct.getDAO().myProductsCount() >= Core.get().getFreeProductsLimit())
                            && (Core.get().isProVersion(1) <= 0)&&(barcode==null)) {
                        Core.get().showGetProVersion(EditMixEatingActivity.this, getString(R.string.free_prod));
                    } else {
                        Intent intent1 = new Intent(EditMixEatingActivity.this, EditProductActivity.class);
                        intent1.putExtra("AddNewProduct", true);
                        intent1.putExtra("Barcode", barcode);
                        startActivityForResult(intent1, REQUEST_NEW_PRODUCT2);

                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.editEatingTimeEdt).setEnabled(false);

        proteinsEdt = findViewById(R.id.editEatingProteinsEdt);
        fatsEdt = findViewById(R.id.editEatingFatsEdt);
        carbohydratesEdt = findViewById(R.id.editEatingCarbohydratesEdt);
        caloriesEdt = findViewById(R.id.editEatingCaloriesEdt);
        breadUnitsEdt = findViewById(R.id.editEatingBreadUnitsEdt);
        GNEdt = findViewById(R.id.editEatingGNEdt);
        commentEdt = findViewById(R.id.editEatingCommentEdt);
        // The comment field gets the no-emoji input filter from UITools.
        commentEdt.setFilters(UITools.getNoEmojiInptuFilter());

        iteminfo = findViewById(R.id.textEatingItemInfo);


        TableRow breadUnitRow = findViewById(R.id.editEatingBreadUnitRow);
        TableRow GNRow = findViewById(R.id.editEatingGNRow);

        // The preferences off_bread_units and off_gn only hide their rows. The values are still
        // computed and stored in eatingItem.
        boolean off = Core.get().getPreferences().getBoolean("off_bread_units", false);
        if (off) breadUnitRow.setVisibility(View.GONE);
        else breadUnitRow.setVisibility(View.VISIBLE);


        off = Core.get().getPreferences().getBoolean("off_gn", false);
        if (off) GNRow.setVisibility(View.GONE);
        else GNRow.setVisibility(View.VISIBLE);


        // Order matters here: the listeners must exist before loadEatingItemData, so that its
        // setText calls write into eatingItem. In edit mode the weight text triggers recalcVals
        // first, and the stored P/F/C values set afterwards then replace the recalculated ones on
        // screen.
        createEventHandlers();
        findViewById(R.id.editEatingResetTimeBtn).setEnabled(false);


        // For a new item, product search opens at once. After a restore savedInstanceState is
        // non-null, so a rotation does not reopen it.
        if (!(isEdit)&&(savedInstanceState == null)) searchProductBtn.callOnClick();


        // Steps the weight by 5 g, and the resulting text change runs the weight watcher and
        // recalcVals. The minus button floors at 0, so 3 becomes -2 and is shown as 0.
        findViewById(R.id.eatingPlusVes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int k = 0;
                if (weightEdt.getText().length() > 0) {
                    k = Integer.parseInt(weightEdt.getText().toString());
                }
                k += 5;
                weightEdt.setText(String.valueOf(k));

            }
        });

        (findViewById(R.id.eatingMinusVes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int k = 0;
                if (weightEdt.getText().length() > 0) {
                    k = Integer.parseInt(weightEdt.getText().toString());
                }
                k -= 5;
                if (k < 0) k = 0;
                weightEdt.setText(String.valueOf(k));
            }
        });

        // The spinner adapter wraps porcArray directly, so loadPorc refreshes it by mutating the
        // list and calling notifyDataSetChanged.
        porcArray = new ArrayList<String>();
        porcWeightArray = new ArrayList<Integer>();
        porcAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, porcArray);
        porcAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = findViewById(R.id.editEatingPorcSpinner);
        spinner.setAdapter(porcAdapter);
        numPorc = findViewById(R.id.editEatingPorcNum);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, and so are weightless entries; neither changes
                // anything. For example, a 150 g portion with count "2" sets the weight to 300,
                // and an empty count uses 150 once.
                if (position > 0)
                    if (porcWeightArray.get(position) > 0) {
                        int k = porcWeightArray.get(position);
                        if (numPorc.getText().toString().length() > 0)
                            try {
                                k = k * Integer.parseInt(numPorc.getText().toString());
                            } catch (NumberFormatException e) {
                                UITools.showInfoDialog(EditMixEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                                return;
                            }
                        weightEdt.setText(String.valueOf(k));
                    }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        numPorc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Changing the count recomputes the weight only when a real portion with a
                // positive weight is selected: with a 40 g portion, typing "3" sets 120.
                if (editable.toString().length() > 0) {
                    if (spinner.getSelectedItemPosition() > 0) {
                        if (porcWeightArray.get(spinner.getSelectedItemPosition()) > 0) {
                            int k;
                            try {
                                k = porcWeightArray.get(spinner.getSelectedItemPosition()) * Integer.parseInt(editable.toString());
                            } catch (NumberFormatException e) {
                                UITools.showInfoDialog(EditMixEatingActivity.this, getString(R.string.error), getString(R.string.big_number));
                                return;
                            }
                            weightEdt.setText(String.valueOf(k));
                        }
                    }
                }
            }
        });

        // The tare dialog opens only when a weight is present. It is prefilled with the last tare,
        // held in the eatings_tare preference with "0" as the default.
        findViewById(R.id.eatingTare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (weightEdt.getText().length() > 0) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(EditMixEatingActivity.this, R.style.AlertDialogTheme);
                    dialog.setTitle(R.string.calc_dialog_title);
                    View view1 = LayoutInflater.from(EditMixEatingActivity.this).inflate(R.layout.input_number_dialog_view, null);
                    dialog.setView(view1);
                    final EditText inputEdt = view1.findViewById(R.id.inputEditText);
                    inputEdt.setText(Core.get().getPreferences().getString("eatings_tare", "0"));
                    inputEdt.selectAll();


                    dialog.setNeutralButton(EditMixEatingActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // The plus and minus buttons add the entered tare to the weight or subtract
                    // it, with subtraction floored at 0: 250 minus 300 gives 0. Either button
                    // saves the entered tare as the new default. An empty entry changes nothing.
                    dialog.setNegativeButton(getString(R.string.plus_val), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int k = 0;
                            if (inputEdt.getText().length() > 0) {
                                k = Integer.valueOf(weightEdt.getText().toString()) + Integer.valueOf(inputEdt.getText().toString());
                                weightEdt.setText(String.valueOf(k));
                                Core.get().getPreferences().edit().putString("eatings_tare", inputEdt.getText().toString()).apply();
                            }
                        }
                    });
                    dialog.setPositiveButton(getString(R.string.minus_val), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int k = 0;
                            if (inputEdt.getText().length() > 0) {
                                k = Integer.valueOf(weightEdt.getText().toString()) - Integer.valueOf(inputEdt.getText().toString());
                                if (k < 0) k = 0;
                                weightEdt.setText(String.valueOf(k));
                                Core.get().getPreferences().edit().putString("eatings_tare", inputEdt.getText().toString()).apply();
                            }
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                    inputEdt.requestFocus();
                    // The keyboard is hidden and then shown again after focus moves to the
                    // dialog's input field, so the keyboard opens for that field.
                    UITools.hideKeyboard(EditMixEatingActivity.this);
                    UITools.showKeyboard(EditMixEatingActivity.this);
                }
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                saveandexit();
            }
        });

        // This must come last, because it calls loadPorc and setPorcByWeight, which need the
        // spinner, its lists and numPorc created above.
        loadEatingItemData();
    }

    /**
     * Matches the typed name against productsBase after trimming and lower-casing both sides. Only
     * a single match selects that product and recalculates; zero or several matches clear the
     * product.
     */
    private void findProductByName(String productName) {
        if (selectingProduct) return;
        List<Product> foundProducts = new ArrayList<Product>();
        for (Product product : productsBase) {
            if (product.getName().trim().toLowerCase().equals(productName.trim().toLowerCase())) {
                foundProducts.add(product);
            }
        }
        if (foundProducts.size() == 1) {
            eatingItem.setProduct(foundProducts.get(0));
            eatingItem.setCustomBase(foundProducts.get(0).isCustomBase());
            recalcVals();
        } else {
            eatingItem.setProduct(null);
        }

    }

    /**
     * Looks up the profile whose id is stored under current_profile_id, using -1 when that key is
     * absent.
     */
    private Profile initProfile() throws SQLException {
        int profileId = Core.get().getPreferences().getInt("current_profile_id", -1);
        return Profile.getDAO().getById(profileId);
    }

    /**
     * Fills every field from eatingItem. A zero weight shows empty so the hint is visible, and
     * selecting the whole weight text lets typing replace it. Zero nutrient values show "0", and a
     * GN of -1 shows empty.
     */
    private void loadEatingItemData() {
        if (eatingItem.getWeight()==0) weightEdt.setText("");
        else weightEdt.setText(String.valueOf(eatingItem.getWeight()));
        Selection.selectAll(weightEdt.getText());
        Product product = eatingItem.getProduct();

        if (product != null) {
            productEdt.setText(product.getName());
            // The info line shows the product's per-100 g P/F/C and calories; calories are rounded
            // here.
            iteminfo.setText(product.getName() + "  " + decimalFormat.format(product.getProteins()) + " / " + decimalFormat.format(product.getFats()) + " / " + decimalFormat.format(product.getCarbohydrates()) + " / " + decimalFormat.format(Math.round(product.getCalories())) + " ккал на 100 грамм");
        }

        if (eatingItem.getProteins()==0) proteinsEdt.setText("0");
        else proteinsEdt.setText(decimalFormat.format(eatingItem.getProteins()));

        if (eatingItem.getFats()==0) fatsEdt.setText("0");
        else fatsEdt.setText(decimalFormat.format(eatingItem.getFats()));

        if (eatingItem.getCarbohydrates()==0) carbohydratesEdt.setText("0");
        else carbohydratesEdt.setText(decimalFormat.format(eatingItem.getCarbohydrates()));

        if (eatingItem.getCalories()==0) caloriesEdt.setText("0");
        else caloriesEdt.setText(String.valueOf(eatingItem.getCalories()));

        if (eatingItem.getBreadUnits()==0) breadUnitsEdt.setText("0");
        else breadUnitsEdt.setText(decimalFormat.format(eatingItem.getBreadUnits()));

        if (eatingItem.getGN()==-1) {
            GNEdt.setText("");
        }
        else {
            GNEdt.setText(decimalFormat.format(eatingItem.getGN()));
        }
        commentEdt.setText(eatingItem.getComment());

        // Rebuilds the portion choices for the item's product, then picks one that fits the
        // current weight.
        loadPorc(eatingItem.getProductId(), eatingItem.isCustomBase());
        setPorcByWeight(eatingItem.getWeight());

    }

    /**
     * Fills the parallel lists: the placeholder first, then the product's portions, then all
     * measures, so both lists always stay the same length. The spinner is reset to the placeholder
     * before the adapter is notified.
     */
    private void loadPorc(int productId, boolean productCustomBase) {
        try {
            porcList = Portion.getDAO().getByProduct(productId, productCustomBase);
            measureList = Measure.getDAO().getAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        porcArray.clear();
        porcWeightArray.clear();
        porcArray.add("-");
        porcWeightArray.add(0);
        for (Portion item : porcList) {
            porcArray.add(item.getName());
            porcWeightArray.add(item.getWeight());
        }

        for (Measure item : measureList) {
            porcArray.add(item.getName());
            porcWeightArray.add(item.getWeight());
        }

        spinner.setSelection(0);
        porcAdapter.notifyDataSetChanged();
    }

    /**
     * Dispatches the results of the four request codes. Each branch updates eatingItem and the
     * fields only when the result carries the expected extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SEARCH_PRODUCT) {
            if (resultCode == RESULT_OK && data != null) {
                // The custom-base flag selects which table the id refers to: MainProduct when
                // false, CustomProduct when true.
                int productId = data.getIntExtra("SearchProductActivity.SelectedProductId", -1);
                boolean productCustomBase = data.getBooleanExtra("SearchProductActivity.SelectedProductCustomBase", false);
                Product product = null;

                if (!productCustomBase) {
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
                    eatingItem.setName(product.getName());

                    // The selectingProduct guard stops the programmatic name change from being
                    // matched by findProductByName.
                    selectingProduct = true;
                    productEdt.setText(eatingItem.getProduct().getName());
                    selectingProduct = false;

                    iteminfo.setText(product.getName() + "  " + decimalFormat.format(product.getProteins()) + " / " + decimalFormat.format(product.getFats()) + " / " + decimalFormat.format(product.getCarbohydrates()) + " / " + decimalFormat.format(product.getCalories()) + " ккал на 100 грамм");

                    // When the weight is still 0, it is prefilled from the last recorded use of
                    // this product by the current profile: a previous 200 g shows as "200". Lookup
                    // errors are only printed.
                    try {
                        UsedProduct up = UsedProduct.getDAO().findByProduct(eatingItem.getProduct(), Core.get().getCurrentProfile());
                        if ((up != null) && (up.getWeight() > 0) && (eatingItem.getWeight() == 0)) {
                            weightEdt.setText(String.valueOf(up.getWeight()));
                        }
                    } catch (SQLException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    recalcVals();
                    weightEdt.requestFocus();
                    UITools.showKeyboard(this);

                    // Portions are reloaded for the new product, and the spinner is set to a
                    // portion that fits the current weight.
                    loadPorc(product.getId(), product.isCustomBase());
                    setPorcByWeight(eatingItem.getWeight());
                }

            }
            // Result code 99 from the search carries a scanned barcode. It is kept and the
            // add-product button is pressed, which then skips the free-limit check.
            if (resultCode == 99) {
                barcode = data.getStringExtra("Barcode");
                addNewProduct.callOnClick();

            }
            // A search that returns no data, for example when left with back, also closes this
            // screen.
            if (data == null) {
                finish();
            }
        } else if (requestCode == REQUEST_NEW_PRODUCT) {
            // The product was created from the save flow, so it is selected and the item is saved
            // immediately.
            if (resultCode == RESULT_OK && data != null) {
                int productId = data.getIntExtra("EditProductActivity.ProductId", -1);
                try {
                    Product product = CustomProduct.getDAO().queryForId(productId);

                    eatingItem.setProduct(product);
                    eatingItem.setCustomBase(true);

                    recalcVals();
                    saveEatingItem();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_PORTION) {
            // Applies the weight chosen in PortionsActivity, reloads portions (the list may have
            // changed there) and selects the entry whose name matches. The count then comes from
            // "kolvo", default 1, and its watcher sets the weight to portion weight times count.
            if (resultCode == RESULT_OK && data != null) {
                int weight = data.getIntExtra("weight", 0);
                weightEdt.setText(String.valueOf(weight));
                loadPorc(eatingItem.getProductId(), eatingItem.isCustomBase());
                String name = data.getStringExtra("name");

                for (int i = 0; i < porcArray.size(); i++) {
                    if (porcArray.get(i).toString().equals(name)) spinner.setSelection(i);
                }
                numPorc.setText(String.valueOf(data.getIntExtra("kolvo", 1)));
            }
        } else if (requestCode == REQUEST_NEW_PRODUCT2) {
            // The product was created from the add button, so it is only selected. The user goes
            // on to enter the weight and saves separately.
            if (resultCode == RESULT_OK && data != null) {
                int productId = data.getIntExtra("EditProductActivity.ProductId", -1);
                try {
                    Product product = CustomProduct.getDAO().queryForId(productId);

                    eatingItem.setProduct(product);
                    eatingItem.setCustomBase(true);
                    selectingProduct = true;
                    productEdt.setText(eatingItem.getProduct().getName());
                    selectingProduct = false;
                    recalcVals();
                    weightEdt.requestFocus();
                    UITools.showKeyboard(this);

                } catch (SQLException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Подбор порции, на которую вес делится без остатка
    private void setPorcByWeight(int weight) {
        if (weight != 0) {
            for (int i = 1; i < porcWeightArray.size(); i++) {
                if (porcWeightArray.get(i) != 0)
                    if (weight % porcWeightArray.get(i) == 0) {
                        spinner.setSelection(i);
                        Integer k = weight / porcWeightArray.get(i);
                        numPorc.setText(String.valueOf(k));
                        return;
                    }
            }
        }
    }

    /**
     * This does nothing without a product. Each of P, F and C passes the weight and the product's
     * per-100 g value to v1, and calories go through v2. Bread units and GN are computed
     * afterwards, so they see the values the field watchers have just stored.
     */
    private void recalcVals() {
        if (eatingItem.getProduct() != null) {
            double k = v1(eatingItem.getWeight(), eatingItem.getProduct().getProteins());
            proteinsEdt.setText(decimalFormat.format(k));

            k = v1(eatingItem.getWeight(), eatingItem.getProduct().getFats());
            fatsEdt.setText(decimalFormat.format(k));

            k = v1(eatingItem.getWeight(), eatingItem.getProduct().getCarbohydrates());
            carbohydratesEdt.setText(decimalFormat.format(k));

            int k2 = v2(eatingItem.getWeight(), eatingItem.getProduct().getCalories());
            caloriesEdt.setText(String.valueOf(k2));

            k = eatingItem.calcBreadUnits();
            breadUnitsEdt.setText(decimalFormat.format(k));

            k = eatingItem.calcGN();
            // A negative GN result shows as an empty field.
            if (k >= 0) GNEdt.setText(decimalFormat.format(k));
            else GNEdt.setText("");
        }
    }

    /**
     * Records the product use (product, current profile, weight, now); errors are printed and
     * saving continues. The item then replaces its list index in edit mode or is appended, and the
     * screen closes with RESULT_OK.
     */
    private void saveEatingItem() {
        try {
            UsedProduct up = new UsedProduct();
            up.setProductId(eatingItem.getProduct().getId());
            up.setCustomBase(eatingItem.getProduct().isCustomBase());
            up.setProfile(initProfile());
            up.setWeight(eatingItem.getWeight());
            up.setDate(Calendar.getInstance().getTime());
            Core.get().addUsedProduct(up);

        } catch (SQLException | NullPointerException e) {
            e.printStackTrace();
        }

        List<MixEatingItem> mixEatingItems = Core.get().getMixItems();
        Intent intent = getIntent();
        if (intent.getBooleanExtra(EXTRA_IS_EDIT_MODE, false)) {
            mixEatingItems.set(intent.getIntExtra(EXTRA_EATING_ITEM_ID, -1), eatingItem);
        } else {
            mixEatingItems.add(eatingItem);
        }

        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_eating_menu, menu);
        return true;
    }

    /**
     * The home arrow hides the keyboard and behaves like back, closing without saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            UITools.hideKeyboard(this);
            onBackPressed();
            return true;
        }
        // The save menu item uses the same checks as the floating button.
        if (item.getItemId() == R.id.editEatingSaveMenuItem) {
           return saveandexit();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores only the product, reloaded by the id and custom flag from onSaveInstanceState; no
     * other field of eatingItem is touched here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (eatingItem == null) {
            eatingItem = new MixEatingItem();
        }

        boolean productCustom = savedInstanceState.getBoolean("custom");
        int productId = savedInstanceState.getInt("product_id");

        Product product = null;

        if (!productCustom) {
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
     * When the adapter holds only the "-" placeholder (count below 2), the count field and the
     * editEatingX view are hidden; otherwise both are shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TextView xx = findViewById(R.id.editEatingX);
        if (porcAdapter.getCount()<2) {
            numPorc.setVisibility(View.GONE);
            xx.setVisibility(View.GONE);
        }
        else {
            numPorc.setVisibility(View.VISIBLE);
            xx.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves only the product id and custom-base flag, which onRestoreInstanceState uses to reload
     * the product.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("product_id", eatingItem.getProductId());
        outState.putBoolean("custom", eatingItem.isCustomBase());

    }


    /**
     * Native methods from the library loaded in the static block; recalcVals calls them with the
     * weight and a per-100 g value.
     */
    public native double v1(int weight, double val100);

    public native int v2(int weight, double val100);

    /**
     * Saves only when a weight is entered and a product is chosen. A missing product triggers an
     * offer to create one from the typed name. It returns true in every case, so the menu item
     * always counts as handled.
     */
    public boolean saveandexit()
    {
        UITools.hideKeyboard(EditMixEatingActivity.this);
        if (weightEdt.getText().toString().isEmpty()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(EditMixEatingActivity.this, R.style.AlertDialogTheme);
            dialog.setTitle(R.string.saving);
            dialog.setMessage(getString(R.string.need_weight));
            dialog.setCancelable(false);
            dialog.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();
            return true;
        }

        // Если пустой продукт
        if (eatingItem.getProduct() == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(EditMixEatingActivity.this, R.style.AlertDialogTheme);
            dialog.setTitle(getString(R.string.saving));
            dialog.setMessage(getString(R.string.add_prod));
            dialog.setCancelable(false);
            dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    showNewProductActivity();
                }
            });
            dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();

            return true;
        }

        saveEatingItem();
        return true;
    }


    /**
     * Opens product creation prefilled with the typed name. The result returns as
     * REQUEST_NEW_PRODUCT, which selects the new product and saves immediately.
     */
    private void showNewProductActivity() {
        Intent intent = new Intent(EditMixEatingActivity.this, EditProductActivity.class);
        intent.putExtra("AddNewProduct", true);
        intent.putExtra("ProductName", productEdt.getText().toString());
        startActivityForResult(intent, REQUEST_NEW_PRODUCT);
    }
}
