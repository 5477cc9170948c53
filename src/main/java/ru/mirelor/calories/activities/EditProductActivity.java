/*
 * Serves both new and existing products with one form: a null product field means a new one.
 * Portion changes stay in memory, in portions and removedPortions, until save runs, so leaving
 * without saving discards them. Save checks the fields, then writes the product, deletes the
 * removed portions and writes the rest in one transaction. A changed barcode then starts
 * MainBaseService.
 */
package ru.mirelor.calories.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.mirelor.calories.MainBaseService;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;

/**
 * Creates or edits one of the user's own products: name, proteins, fats, carbohydrates and
 * calories per 100 g, GI, barcode and portions. Extras: "EditProductActivity.ProductId" edits that
 * product; "AddNewProduct" makes a new one, its name from "name" or "ProductName" and its barcode
 * from "Barcode" when given. The saved product's id goes back under
 * "EditProductActivity.ProductId" with RESULT_OK.
 */
public class EditProductActivity extends AppCompatActivity {

    public static final String EXTRA_PRODUCT_ID = "EditProductActivity.ProductId";

    /**
     * Null while creating; save uses that to choose between a fresh object and an update, and to
     * decide whether the name must be checked.
     */
    private CustomProduct product;
    private EditText nameEdt, proteinsEdt, fatsEdt, carbsEdt, caloriesEdt, giEdt, barcodeEdt;
    private LinearLayout portionsLayout;
    /**
     * The portions as shown; saved with the product, the removed ones deleted then.
     */
    private final List<Portion> portions = new ArrayList<>();
    /**
     * Only portions that already had a row land here; they are deleted when save runs.
     */
    private final List<Portion> removedPortions = new ArrayList<>();
    private DecimalFormat decimalFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_product);
        setTitle(R.string.edit_product_title);

        // One fraction digit, '.' as separator, no grouping: 12.34 -> "12.3", 5.0 -> "5".
        decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(1);
        decimalFormat.setGroupingUsed(false);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);

        nameEdt = findViewById(R.id.editProductName);
        proteinsEdt = findViewById(R.id.editProductProteins);
        fatsEdt = findViewById(R.id.editProductFats);
        carbsEdt = findViewById(R.id.editProductCarbohydrates);
        caloriesEdt = findViewById(R.id.editProductCalories);
        giEdt = findViewById(R.id.editProductGI);
        barcodeEdt = findViewById(R.id.editProductBarcode);
        portionsLayout = findViewById(R.id.editProductPortionsLayout);
        nameEdt.setFilters(UITools.getNoEmojiInptuFilter());

        Intent intent = getIntent();
        int productId = intent.getIntExtra(EXTRA_PRODUCT_ID, -1);
        // The missing-extra default of -1 and the AddNewProduct flag both lead to the new-product
        // branch; editing needs a real id and no flag.
        if (!intent.getBooleanExtra("AddNewProduct", false) && productId != -1) {
            try {
                product = CustomProduct.getDAO().queryForId(productId);
                // Portions load only for a found product, so a missing one closes the activity
                // below without loading any.
                if (product != null) portions.addAll(Portion.getDAO().getByProduct(productId, true));
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // A missing row and a failed query both end here: the toast shows and the activity
            // closes without setting a result, which leaves RESULT_CANCELED.
            if (product == null) {
                Toast.makeText(this, R.string.edit_product_not_found, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            nameEdt.setText(product.getName());
            proteinsEdt.setText(decimalFormat.format(product.getProteins()));
            fatsEdt.setText(decimalFormat.format(product.getFats()));
            carbsEdt.setText(decimalFormat.format(product.getCarbohydrates()));
            // Calories are rounded to a whole number before formatting, e.g. 254.6 shows as "255",
            // while the macros keep one decimal.
            caloriesEdt.setText(decimalFormat.format(Math.round(product.getCalories())));
            // -1 means no GI, so the field stays empty; save writes -1 back when it is left empty.
            if (product.getGi() != -1) giEdt.setText(String.valueOf(product.getGi()));
            if (product.getBarcode() != null) barcodeEdt.setText(product.getBarcode());
        } else {
            // Callers name a new product under either key.
            String name = intent.getStringExtra("name");
            if (name == null) name = intent.getStringExtra("ProductName");
            if (name != null) nameEdt.setText(name.trim());
            String barcode = intent.getStringExtra("Barcode");
            if (barcode != null) barcodeEdt.setText(barcode);
        }
        showPortions();

        findViewById(R.id.editProductAddPortionBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPortion();
            }
        });
        findViewById(R.id.editProductSaveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Rebuilds every row from portions on each change; each delete button holds its own portion,
     * so a removal redraws from the updated list.
     */
    private void showPortions() {
        portionsLayout.removeAllViews();
        for (final Portion portion : portions) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_edit_product_portion, portionsLayout, false);
            ((TextView) row.findViewById(R.id.editProductPortionText)).setText(
                    portion.getName() + " — " + portion.getWeight() + " " + getString(R.string.gramm).toLowerCase());
            row.findViewById(R.id.editProductPortionDelBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    portions.remove(portion);
                    // A portion with id 0 never reached the database, so dropping it from the list
                    // is enough; one with a row needs a delete at save.
                    if (portion.getId() != 0) removedPortions.add(portion);
                    showPortions();
                }
            });
            portionsLayout.addView(row);
        }
    }

    /**
     * Asks for a portion's name and weight; one without a name or with no weight is not added.
     */
    private void addPortion() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_product_portion, null);
        final EditText nameEdt = view.findViewById(R.id.editProductPortionName);
        final EditText weightEdt = view.findViewById(R.id.editProductPortionWeight);
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.edit_product_add_portion)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ready, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameEdt.getText().toString().trim();
                        int weight;
                        try {
                            // Any text Integer.parseInt rejects becomes 0, which the check below
                            // treats like a zero or negative weight.
                            weight = Integer.parseInt(Tools.prepareNumberString(weightEdt.getText().toString()));
                        } catch (NumberFormatException e) {
                            weight = 0;
                        }
                        if (name.isEmpty() || weight <= 0) return;
                        Portion portion = new Portion();
                        portion.setName(name);
                        portion.setWeight(weight);
                        // No product id yet: save sets it after the product has been stored and
                        // has its id.
                        portion.setCustomBase(true);
                        portions.add(portion);
                        showPortions();
                    }
                }).show();
    }

    /**
     * On a parse failure the field gets focus and the exception is rethrown, so save's handler
     * stops before anything is stored and the user lands on the bad field. Proteins, fats and
     * carbohydrates go straight through here, while calories and GI first check for empty text so
     * that empty has its own meaning.
     */
    private double readNumber(EditText edt) {
        try {
            return Double.parseDouble(Tools.prepareNumberString(edt.getText().toString()));
        } catch (NumberFormatException e) {
            edt.requestFocus();
            throw e;
        }
    }

    /**
     * Checks the form, stores the product and its portions and returns its id. A new product's
     * name must not be taken by another own product. Calories left empty are counted from the
     * proteins, fats and carbohydrates. A product with a barcode is marked unsent, so
     * MainBaseService posts it.
     */
    private void save() {
        UITools.hideKeyboard(this);
        final String name = nameEdt.getText().toString().trim();
        if (name.isEmpty()) {
            nameEdt.requestFocus();
            nameEdt.setError(getString(R.string.edit_product_need_name));
            return;
        }
        final boolean isNew = product == null;
        final CustomProduct saved = isNew ? new CustomProduct() : product;
        try {
            // An existing product that keeps its name, or changes it only in case such as "Milk"
            // to "milk", skips the check, so it never clashes with itself.
            if ((isNew || !name.equalsIgnoreCase(product.getName()))
                    && CustomProduct.getDAO().isNameExists(name)) {
                nameEdt.requestFocus();
                UITools.showInfoDialog(this, getString(R.string.error), getString(R.string.edit_product_name_exists));
                return;
            }
            saved.setName(name);
            saved.setNameLower(name.toLowerCase().replace('ё', 'е'));
            saved.setProteins(readNumber(proteinsEdt));
            saved.setFats(readNumber(fatsEdt));
            saved.setCarbohydrates(readNumber(carbsEdt));
            // calcCaloriesByPFC works from the values set just above, so proteins, fats and
            // carbohydrates must be set before this step.
            if (caloriesEdt.getText().toString().trim().isEmpty())
                saved.setCalories(saved.calcCaloriesByPFC());
            else
                saved.setCalories(readNumber(caloriesEdt));
            String gi = giEdt.getText().toString().trim();
            // GI is rounded to a whole number, e.g. 55.6 gives 56; empty stores -1, the value
            // onCreate treats as no GI.
            saved.setGi(gi.isEmpty() ? -1 : (int) Math.round(readNumber(giEdt)));
        } catch (NumberFormatException e) {
            Toast.makeText(this, getString(R.string.save_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.save_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        String barcode = barcodeEdt.getText().toString().trim();
        // New only when non-empty and different from the stored value, so saving an unchanged
        // barcode sends nothing again; clearing the field stores null and sends nothing.
        boolean newBarcode = !barcode.isEmpty() && !TextUtils.equals(barcode, saved.getBarcode());
        saved.setBarcode(barcode.isEmpty() ? null : barcode);
        if (newBarcode) saved.setSync(false);
        saved.setCustomBase(true);
        // Every save clears the deleted flag, whatever it was before.
        saved.setDeleted(false);
        try {
            // The product and all portion changes share one ORMLite transaction: if any step
            // throws, none of them are kept and the activity stays open.
            TransactionManager.callInTransaction(CustomProduct.getDAO().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Runs first so that a new product has its generated id before the portions
                    // take it as productId.
                    CustomProduct.getDAO().createOrUpdate(saved);
                    // Only portions that had a row were put in removedPortions, so each delete
                    // targets an existing row.
                    for (Portion portion : removedPortions) Portion.getDAO().delete(portion);
                    for (Portion portion : portions) {
                        portion.setProductId(saved.getId());
                        portion.setCustomBase(true);
                        Portion.getDAO().createOrUpdate(portion);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.save_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Started only after the transaction has committed, so the service can find the stored
        // unsent product.
        if (newBarcode) MainBaseService.startSendBarcodes(this);
        Toast.makeText(this, R.string.edit_product_saved, Toast.LENGTH_SHORT).show();
        Intent result = new Intent();
        // The id the product has in the database, e.g. the generated id of a newly created row.
        result.putExtra(EXTRA_PRODUCT_ID, saved.getId());
        setResult(RESULT_OK, result);
        finish();
    }
}
