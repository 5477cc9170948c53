/*
 * Lets the user build or edit a mix, which is a custom product made from a list of eaten items
 * whose nutrients are combined into per-100 g values. The item list comes from
 * CaloriesApp.getMixItems(), and refresh and onActivityResult read it again before recalculate
 * sums it. In onCreate, the preference MixID picks the mode: -1 starts an empty mix, and a
 * positive id loads that product and its items from the database. recalculate writes the totals
 * and the per-100 g fields, and save stores those values with the items, linked by the product id.
 */
package ru.mirelor.calories.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import ru.mirelor.calories.CaloriesApp;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.MixEatingItem;
import ru.mirelor.calories.R;
import ru.mirelor.calories.utils.DaoListAdapter;
import ru.mirelor.calories.widgets.NestedListView;

import static ru.mirelor.calories.utils.Tools.closeKeyboard;
import static ru.mirelor.calories.utils.Tools.commentFilters;
import static ru.mirelor.calories.utils.Tools.nameFilters;
import static ru.mirelor.calories.utils.Tools.showErrorDialog;

public class Mixer extends AppCompatActivity {

    private NestedListView eatingListView;
    private CustomProduct product;
    /**
     * Always the list held by CaloriesApp. refresh and onActivityResult fetch it again, and the
     * adapter shows the same list.
     */
    List<MixEatingItem> items;
    DaoListAdapter<MixEatingItem> adapter;
    boolean breadUnitsOff;
    boolean gnOff;
    boolean giOff;
    private TextView nameView;
    private TextView caloriesView;
    private TextView carbsView;
    private TextView proteinsView;
    private TextView fatsView;
    private TextView sumCaloriesView;
    private TextView sumCarbsView;
    private TextView sumFatsView;
    private TextView sumProteinsView;
    private TextView sumVesView;
    EditText uvarkaEdit;
    EditText vesPosleEdit;
    /**
     * Raw sum of the item weights, before uvarka is subtracted.
     */
    int totalWeight;
    /**
     * True only while recalculate runs. That includes its write into vesPosleEdit, because setText
     * calls that field's text watcher synchronously.
     */
    boolean recalculating = false;
    private EditText commentEdit;
    private EditText giEdit;
    /**
     * Per-100 g values of the finished weight. They stay 0 when that weight is 0.
     */
    private double totalCalories;
    private double totalCarbs;
    private double totalFats;
    private double totalProteins;
    /**
     * Set by onActivityResult when an item editor returns RESULT_OK. When true, back asks whether
     * to save.
     */
    boolean modified;
    DecimalFormat numberFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modified = false;
        // Prints at most one fraction digit with '.' and no grouping, for example 12.345 as "12.3"
        // and 12.0 as "12".
        numberFormat = new DecimalFormat();
        numberFormat.setDecimalSeparatorAlwaysShown(false);
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setGroupingUsed(false);
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        numberFormat.setDecimalFormatSymbols(otherSymbols);
        setContentView(R.layout.activity_mixer);
        nameView = (TextView) findViewById(R.id.mixerName);
        nameView.setFilters(nameFilters());
        caloriesView = (TextView) findViewById(R.id.mixerCalories);
        carbsView = (TextView) findViewById(R.id.mixerCarbs);
        fatsView = (TextView) findViewById(R.id.mixerFats);
        proteinsView = (TextView) findViewById(R.id.mixerProteins);
        sumCaloriesView = (TextView) findViewById(R.id.mixerSumCalories);
        sumCarbsView = (TextView) findViewById(R.id.mixerSumCarbs);
        sumFatsView = (TextView) findViewById(R.id.mixerSumFats);
        sumProteinsView = (TextView) findViewById(R.id.mixerSumProteins);
        sumVesView = (TextView) findViewById(R.id.mixerSumVes);
        giEdit = (EditText) findViewById(R.id.mixerGI);
        commentEdit = (EditText) findViewById(R.id.MixerComment);
        commentEdit.setFilters(commentFilters());
        uvarkaEdit = (EditText) findViewById(R.id.mixerUvarka);
        vesPosleEdit = (EditText) findViewById(R.id.mixerVesPosle);
        Button mixerVideoBtn = (Button) findViewById(R.id.mixerVideo);
        mixerVideoBtn.setOnClickListener(new VideoClickListener(this));
        // Because the watchers are attached here, the setText calls later in onCreate and in
        // recalculate also reach them.
        vesPosleEdit.addTextChangedListener(new VesPosleWatcher(this));
        uvarkaEdit.addTextChangedListener(new UvarkaWatcher(this));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));


        //FloatingActionButton save main button
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new SaveFabClickListener(this));

        // Read once per creation, so a changed preference applies only the next time the screen is
        // created.
        breadUnitsOff = CaloriesApp.getInstance().getPreferences().getBoolean("off_bread_units", false);
        gnOff = CaloriesApp.getInstance().getPreferences().getBoolean("off_gn", false);
        giOff = CaloriesApp.getInstance().getPreferences().getBoolean("off_gi", false);
        // Paired by index with the view ids below. "product" is bound twice, to the name view and
        // to the delete button.
        String[] from = new String[]{"id", "product", "calories", "weight", "proteins", "fats", "carbohydrates", "product","breadUnits","GN"};
        int[] to = new int[]{R.id.eatingItemTime, R.id.eatingItemName, R.id.eatingItemCalories,
                R.id.eatingItemWeight, R.id.eatingItemProteins, R.id.eatingItemFats,
                R.id.eatingItemCarbohydrates, R.id.eatingItemDelBtn, R.id.eatingItemBreadUnits, R.id.eatingItemGN};
        // Starts with no list. refresh hands it the shared items.
        adapter = new DaoListAdapter<>(this, MixEatingItem.class, null, R.layout.item_eating, from, to);
        adapter.setOnItemDeleteListener(new ItemDeleteListener(this));
        adapter.setBackgroundColorRes(android.R.color.transparent);
        adapter.setEvenRowColor(R.color.colorListItemEven);
        eatingListView = (NestedListView) findViewById(R.id.eatingListView);
        eatingListView.setAdapter(adapter);
        eatingListView.setOnItemClickListener(new ItemClickListener(this));
        items = CaloriesApp.getInstance().getMixItems();

        // For a new mix, the shared list is cleared only on a fresh start. After recreation, the
        // items already added are kept.
        if (CaloriesApp.getInstance().getPreferences().getInt("MixID", -1) == -1) {
            product = new CustomProduct();
            if (savedInstanceState == null) {
                items.clear();
            }
        }

        if (CaloriesApp.getInstance().getPreferences().getInt("MixID", -1) > 0) {
            try {
                // The items are loaded only on a fresh start, and the product row is read again on
                // every creation.
                if (savedInstanceState == null)
                    items.addAll(MixEatingItem.getDAO().getByMixId(CaloriesApp.getInstance().getPreferences().getInt("MixID", -1)));
                product = CustomProduct.getDAO().getProductById(CaloriesApp.getInstance().getPreferences().getInt("MixID", -1));
                nameView.setText(product.getName());
                uvarkaEdit.setText(String.valueOf(product.getUvarka()));
                commentEdit.setText(product.getComment());
                // -1 marks a mix without GI, so the field stays empty. save writes -1 back when
                // the field is empty.
                if (product.getGi() != -1)
                    giEdit.setText(String.valueOf(product.getGi()));
            } catch (SQLException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.bd_error, Toast.LENGTH_LONG).show();
                // Returning here skips refresh, because the activity is already finishing.
                finish();
                return;
            }
        }
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_mixer_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends a single back press on SDK levels above 5 to onBackPressed, so unsaved changes
        // still get the save prompt.
        if ( (Integer.parseInt(Build.VERSION.SDK) > 5)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (modified) {
            // Yes, No and Cancel each go to their own listener. Without changes, back closes the
            // screen at once.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            dialog.setTitle(getString(R.string.drawer_mix));
            dialog.setMessage(R.string.save_edit_mix);
            dialog.setCancelable(true);
            dialog.setPositiveButton(getString(R.string.yes), new ConfirmSaveListener(this));
            dialog.setNegativeButton(getString(R.string.no), new DiscardChangesListener(this));
            dialog.setNeutralButton(getString(R.string.cancel), new CancelExitListener(this));
            dialog.create().show();
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The first item saves over the loaded mix, and the second saves a copy under a new
        // product.
        if (item.getItemId() == R.id.edit_mix_save_menu_item) {
            save(false);
        }
        if (item.getItemId() == R.id.edit_mix_save_new_menu_item) {
            save(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("edit", true);
    }

    /**
     * Sums calories, nutrients and weight over every item, reads uvarka from its field, and stores
     * it in the current product. It then divides the nutrient sums by the remaining weight to get
     * per-100 g values.
     */
    final void recalculate() {
        recalculating = true;
        double calories = 0, proteins = 0, fats = 0, carbohydrates = 0;
        // All totals are reset first, so when the remaining weight is 0 the per-100 g values show
        // as 0.
        totalCarbs = totalFats = totalProteins = totalCalories = totalWeight = 0;

        for (MixEatingItem item : items) {
            calories += item.getCalories();
            fats += item.getFats();
            proteins += item.getProteins();
            carbohydrates += item.getCarbohydrates();
            totalWeight += item.getWeight();
        }
        String uvarkaStr = uvarkaEdit.getText().toString();
        // A lone minus sign, as typed before the digits, counts as an empty field, which means
        // uvarka 0.
        if (uvarkaStr.equals("-"))
            uvarkaStr = "";
        int uvarka = 0;
        if (!uvarkaStr.isEmpty())
            uvarka = Integer.valueOf(uvarkaStr);
        uvarkaEdit.setTextColor(getResources().getColor(android.R.color.black));
        product.setUvarka(uvarka);
        sumVesView.setText(numberFormat.format(totalWeight));
        // values per 100 g of the finished weight
        int weightTotal = totalWeight - uvarka;
        // Example: items weighing 500 g with 400 kcal and 60 g carbs, with uvarka 100, give 400 g,
        // then round(400 * 100 / 400) = 100 kcal and 60 * 100 / 400 = 15 g carbs.
        if (weightTotal != 0) {
            totalCarbs = carbohydrates * 100.0 / weightTotal;
            totalFats = fats * 100.0 / weightTotal;
            // Only the calories are rounded to a whole number. The other nutrients keep their
            // fraction, and the display formatter cuts it to one digit.
            totalCalories = Math.round(calories * 100.0 / weightTotal);
            totalProteins = proteins * 100.0 / weightTotal;
        }
        caloriesView.setText(numberFormat.format(totalCalories));
        fatsView.setText(numberFormat.format(totalFats));
        proteinsView.setText(numberFormat.format(totalProteins));
        carbsView.setText(numberFormat.format(totalCarbs));
        // The sum fields show the raw totals over all items, not per 100 g.
        sumCaloriesView.setText(numberFormat.format(calories));
        sumFatsView.setText(numberFormat.format(fats));
        sumProteinsView.setText(numberFormat.format(proteins));
        sumCarbsView.setText(numberFormat.format(carbohydrates));

        // The field is not overwritten while it has focus, so text the user is typing there is not
        // replaced.
        if (!vesPosleEdit.hasFocus()) {
            vesPosleEdit.setText(String.valueOf(weightTotal));
        }
        recalculating = false;
    }

    /**
     * Returns true when the screen stays open because of a validation or database error, and
     * false after the mix is stored and the activity finishes. The stored totals are the ones from
     * the last recalculate.
     */
    public boolean save(boolean newProduct) {
        closeKeyboard(this);

        // An empty name stops the save before any field of the product is changed.
        if (nameView.getText().toString().isEmpty()) {
            nameView.requestFocus();
            Toast.makeText(this, R.string.error_prod_name, Toast.LENGTH_LONG).show();
            return true;
        }

        // A save as new refused for its name or by the database keeps the loaded mix for a later
        // plain save.
        CustomProduct loaded = product;
        try {
            // Saving as new builds a fresh product, so the mix that was loaded is left unchanged.
            // recalculate stored the cooking loss in the loaded mix only.
            if (newProduct) {
                product = new CustomProduct();
                product.setUvarka(loaded.getUvarka());
            }
            // Every saved mix is marked as a mix, for sync, and as a custom base product, whether
            // it is new or edited.
            product.setMix(true);
            product.setSync(true);
            product.setCustomBase(true);
            product.setName(nameView.getText().toString());
            product.setProteins(totalProteins);
            product.setFats(totalFats);
            product.setCarbohydrates(totalCarbs);
            product.setCalories(totalCalories);
            product.setComment(commentEdit.getText().toString());
            // An empty GI field is stored as -1, the same value onCreate treats as no GI.
            if (!giEdit.getText().toString().isEmpty()) {
                int gi = Integer.valueOf(giEdit.getText().toString());
                product.setGi(gi);
            } else product.setGi(-1);
            // The name must be unused only when the screen was opened to add a new product or the
            // save is as new. A plain save of a loaded mix may keep its own name.
            if (isNameTaken(product.getName()) && (getIntent().getBooleanExtra("AddNewProduct", false)||newProduct)) {
                nameView.requestFocus();
                showErrorDialog(this, getString(R.string.error), getString(R.string.mix_name_error));
                product = loaded;
                return true;
            }
            // The product is written first, because the items below are linked through
            // product.getId().
            CustomProduct.getDAO().createOrUpdate(product);
        } catch (SQLException e) {
            e.printStackTrace();
            product = loaded;
            showErrorDialog(this, getString(R.string.error), getString(R.string.save_error));
            return true;
        }
        try {
            // For a plain save, the old item rows of this mix are deleted before the current items
            // are written. A failure here is only logged, and the save goes on.
            if (!newProduct)
                MixEatingItem.getDAO().deleteByMixId(product.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Each item is pointed at the saved product. For a save as new, create adds fresh rows
        // instead of updating the rows of the loaded mix.
        for (MixEatingItem item : items) {
            item.setMixProductId(product.getId());
            try {
                if (!newProduct)
                    MixEatingItem.getDAO().createOrUpdate(item);
                else MixEatingItem.getDAO().create(item);
            } catch (SQLException e) {
                e.printStackTrace();
                showErrorDialog(this, getString(R.string.error), getString(R.string.save_error));
                return true;
            }

        }

        Intent intent = new Intent();
        // RESULT_OK tells the calling screen that a mix was stored.
        setResult(Activity.RESULT_OK, intent);
        finish();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any editor returning RESULT_OK reloads the shared
        // items and marks the mix modified.
        if (resultCode == Activity.RESULT_OK) {
            items = CaloriesApp.getInstance().getMixItems();
            refresh();
            modified = true;
        }
    }

    final void refresh() {
        items = CaloriesApp.getInstance().getMixItems();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        recalculate();
    }

    /**
     * Custom products are searched first. The main product table is queried only when no custom
     * product has the name.
     */
    private boolean isNameTaken(String name) {
        boolean result = CustomProduct.getDAO().isNameExists(name);
        if(!result)
            result = MainProduct.getDAO().isNameExists(name);
        return result;
    }

    private void openEditor(int id) {
        Intent intent = new Intent(this, EditMixEatingActivity.class);
        intent.putExtra("EditEatingActivity.isEdit", true);
        intent.putExtra("EditEatingActivity.EatingItem.id", id);
        // The result comes back in onActivityResult under request code 5.
        startActivityForResult(intent, 5);
    }
}
