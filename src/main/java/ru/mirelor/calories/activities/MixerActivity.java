/*
 * Builds a mixed dish from a list of MixEatingItem entries, shows their total nutrients and
 * per-100-gram values, and saves the result as a CustomProduct marked as a mix. onCreate wires the
 * views and either starts an empty mix (MixID preference -1) or fills the fields and items of a
 * stored mix (positive MixID). loadMixItems pushes the list from Core.get().getMixItems() into the
 * adapter, and recalcMix recomputes every total from it. Items are added or edited in
 * EditMixEatingActivity; a RESULT_OK from there reloads the list and sets editmix, so that going
 * back asks whether to save. savemix writes the product first and then its items, linked by the
 * product id.
 */
package ru.mirelor.calories.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.MixEatingItem;
import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.UITools;
import ru.mirelor.calories.widgets.NestedListView;

public class MixerActivity extends AppCompatActivity {

    /**
     * Both request codes are only sent out; onActivityResult does not tell them apart.
     */
    private final static int REQUEST_PRODUCT = 4;
    private final static int REQUEST_EDIT_EATING = 5;

    private ObjectAdapter<MixEatingItem> adapter;
    /**
     * The activity changes this list in place (clear, addAll, remove) instead of building its own
     * copy.
     */
    private List<MixEatingItem> items;
    private NestedListView eatingsListView;
    private CustomProduct customProduct;
    private DecimalFormat decimalFormat;

    /**
     * Per-100-gram values that recalcMix computes by dividing the totals by vespos; savemix stores
     * them in the product, and they stay 0 when vespos is 0.
     */
    private double calories100;
    private double fats100;
    private double proteins100;
    private double carbs100;

    /**
     * Sum of item weights in grams from the last recalcMix; the editVesPosle watcher subtracts the
     * typed weight from it to get uvarka.
     */
    int totalSumGramm;

    private TextView textCalories;
    private TextView textCarbs;
    private TextView textFats;
    private TextView textProteins;
    private TextView textSumCalories;
    private TextView textSumCarbs;
    private TextView textSumFats;
    private TextView textSumProteins;
    private TextView textSumVes;
    private EditText editGI;
    private EditText editComment;
    private EditText editUvarka;
    private EditText editVesPosle;
    private TextView editProductName;

    /**
     * Set after an item is added, edited or deleted, so onBackPressed offers to save; changing the
     * name, uvarka or comment does not set it.
     */
    private boolean editmix;
    /**
     * True while recalcMix runs, so its setText on editVesPosle does not make that field's watcher
     * write back into editUvarka and start another recalculation.
     */
    boolean isRecalc = false;

    private boolean off_gi;

    /**
     * Passes the list position, not a database id, under the EatingItem.id key.
     */
    private void editEatingItem(int position) {
        Intent intent = new Intent(MixerActivity.this, EditMixEatingActivity.class);
        intent.putExtra("EditEatingActivity.isEdit", true);
        intent.putExtra("EditEatingActivity.EatingItem.id", position);
        startActivityForResult(intent, REQUEST_EDIT_EATING);

    }

    /**
     * Looks up custom products first and queries the main base only when no custom product has the
     * name; true if either has it.
     */
    private boolean isProductNameExists(String name) throws SQLException {
        boolean result = CustomProduct.getDAO().isNameExists(name);
        if (!result) {
            result = MainProduct.getDAO().isNameExists(name);
        }
        return result;

    }

    /**
     * Takes the list from Core again, redraws the rows and refreshes the totals, so rows and
     * summaries always show the same list.
     */
    private void loadMixItems() {
        items = Core.get().getMixItems();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        recalcMix();
    }

    /**
     * Sums the items, subtracts uvarka from the total weight to get vespos, and scales the sums to
     * 100 g of vespos. Example: items of 300 g and 200 g give totalSumGramm 500; with uvarka 100,
     * vespos is 400; 60 g of carbohydrates gives carbs100 = 60 * 100 / 400 = 15, and 523 kcal
     * gives calories100 = round(130.75) = 131.
     */
    private void recalcMix() {
        isRecalc = true;
        double calories = 0;
        double fats = 0;
        double proteins = 0;
        double carb = 0;
        double gn = 0;
        // The per-100 fields are reset first so a zero vespos leaves them at 0 instead of keeping
        // old values.
        carbs100 = 0;
        fats100 = 0;
        proteins100 = 0;
        calories100 = 0;

        totalSumGramm = 0;

        for (MixEatingItem ei : items) {
            calories += ei.getCalories();
            fats += ei.getFats();
            proteins += ei.getProteins();
            carb += ei.getCarbohydrates();
            totalSumGramm += ei.getWeight();
            // Only positive GN values are added; when none are, the GN summary is left blank.
            if (ei.getGN() > 0) {
                gn += ei.getGN();
            }
        }
        TextView textViewGN = findViewById(R.id.mixerGNSummary);
        if (gn > 0) {
            textViewGN.setText(decimalFormat.format(gn));
        } else {
            textViewGN.setText("");
        }

        String uvarka_str = editUvarka.getText().toString();
        // A lone minus sign, as typed before a digit, counts as an empty field and so as an uvarka
        // of 0.
        if (uvarka_str.equals("-")){
            uvarka_str = "";
        }
        int uvarka = !uvarka_str.isEmpty() ? Integer.valueOf(uvarka_str) : 0;

        // weight lost in cooking can't reach the total raw weight
        if (uvarka>=totalSumGramm && uvarka!=0 && totalSumGramm!=0){
            editUvarka.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            editUvarka.setError(getString(R.string.uvarka_error));
        } else {
            editUvarka.setTextColor(getResources().getColor(R.color.itemProductTextColor));
            editUvarka.setError(null);
        }

        // The value goes into the current customProduct only, which is why savemix copies it over
        // when saving as new.
        customProduct.setUvarka(uvarka);
        textSumVes.setText(decimalFormat.format(totalSumGramm));

        int vespos = totalSumGramm - uvarka;
        // With vespos 0 the division is skipped and the per-100 values stay at 0.
        if (vespos!=0) {
            carbs100 = carb * 100 / vespos;
            fats100 = fats * 100 / vespos;
            calories100 = Math.round(calories * 100 / vespos);
            proteins100 = proteins * 100 / vespos;
        }


        textCalories.setText(decimalFormat.format(calories100));
        textFats.setText(decimalFormat.format(fats100));
        textProteins.setText(decimalFormat.format(proteins100));
        textCarbs.setText(decimalFormat.format(carbs100));

        textSumCalories.setText(decimalFormat.format(calories));
        textSumFats.setText(decimalFormat.format(fats));
        textSumProteins.setText(decimalFormat.format(proteins));
        textSumCarbs.setText(decimalFormat.format(carb));

        // Skipped while the user is typing in this field so their input is not replaced; otherwise
        // the derived vespos is written, and isRecalc stops its watcher from reacting.
        if (!editVesPosle.hasFocus()) {
            editVesPosle.setText(String.valueOf(vespos));
        }

        isRecalc = false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Any result other than RESULT_OK leaves the list and editmix as they were.
        if (resultCode == RESULT_OK) {
            items = Core.get().getMixItems();
            loadMixItems();
            editmix = true;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Yes saves, and savemix finishes only when the save succeeds; No drops the changes and
        // finishes; Cancel just closes the dialog.
        if (editmix) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            alertDialogBuilder.setTitle(getString(R.string.drawer_mix));
            alertDialogBuilder.setMessage(R.string.save_edit_mix);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    savemix(false);
                }
            })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            MixerActivity.this.finish();
                        }
                    })
                    .setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            super.onBackPressed();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        editmix = false;
        // At most one fraction digit, no grouping and '.' as the separator whatever the locale:
        // 12.345 shows as "12.3" and 5.0 as "5".
        decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        decimalFormat.setMaximumFractionDigits(1);
        decimalFormat.setGroupingUsed(false);
        DecimalFormatSymbols symb = new DecimalFormatSymbols();
        symb.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symb);

        setContentView(R.layout.activity_mixer);

        editProductName = findViewById(R.id.mixerName);
        editProductName.setFilters(UITools.getLetterDigitSpaceDotMinusInptuFilter());
        textCalories = findViewById(R.id.mixerCalories);
        textCarbs = findViewById(R.id.mixerCarbs);
        textFats = findViewById(R.id.mixerFats);
        textProteins = findViewById(R.id.mixerProteins);
        textSumCalories = findViewById(R.id.mixerSumCalories);
        textSumCarbs = findViewById(R.id.mixerSumCarbs);
        textSumFats = findViewById(R.id.mixerSumFats);
        textSumProteins = findViewById(R.id.mixerSumProteins);
        textSumVes = findViewById(R.id.mixerSumVes);
        editGI = findViewById(R.id.mixerGI);
        editComment = findViewById(R.id.MixerComment);
        editComment.setFilters(UITools.getNoEmojiInptuFilter());

        editUvarka = findViewById(R.id.mixerUvarka);
        editVesPosle = findViewById(R.id.mixerVesPosle);

        Button button = findViewById(R.id.mixerVideo);
        // Opens the video in an app that handles the vnd.youtube scheme and falls back to a
        // browser link when no app can take the first intent.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + "zbCI7DU4n4Y"));
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/" + "zbCI7DU4n4Y"));
                try {
                    startActivity(intentApp);
                } catch (ActivityNotFoundException ex) {
                    startActivity(intentBrowser);
                }
            }
        });


        // Two-way link between the weight fields: typing vespos writes uvarka = totalSumGramm -
        // vespos into editUvarka, whose watcher then runs recalcMix. Example: total 500 g, typed
        // 420, uvarka becomes 80.
        editVesPosle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field or a lone minus sign is ignored so it is not parsed while the
                // user is still typing.
                if (!s.toString().isEmpty() && !s.toString().equals("-")) {
                    if (!isRecalc && !editVesPosle.getText().toString().isEmpty()) {
                        int vespos = Integer.parseInt(s.toString());
                        int uvarka = totalSumGramm - vespos;
                        editUvarka.setText(String.valueOf(uvarka));
                    }
                }
            }
        });

        // Any change to uvarka recalculates while the field is enabled; onCreate's setText of a
        // stored uvarka also lands here, so customProduct and items must already be set before
        // that call.
        editUvarka.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editUvarka.isEnabled()) {
                    recalcMix();
                }

            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MixerActivity.this, EditMixEatingActivity.class);
                intent.putExtra("EditEatingActivity.isEdit", false);
                startActivityForResult(intent, REQUEST_PRODUCT);

            }
        });

        // Defaults to true, so the GI field and its label stay hidden unless the preference is set
        // to false.
        off_gi = Core.get().getPreferences().getBoolean("off_gi", true);
        if (off_gi) {
            editGI.setVisibility(View.GONE);
            findViewById(R.id.mixerGILabel).setVisibility(View.GONE);
        }


        // Columns and views pair by index; "product" appears twice, once for the name and once for
        // the delete button, which the binder treats as an ImageButton that receives the Product
        // as its value, and "id" goes to the time view that the binder hides.
        String[] fromColumns = {"id", "product", "calories", "weight", "proteins", "fats", "carbohydrates", "product"};
        int[] toViews = {R.id.eatingItemTime, R.id.eatingItemName, R.id.eatingItemCalories, R.id.eatingItemWeight, R.id.eatingItemProteins, R.id.eatingItemFats, R.id.eatingItemCarbohydrates, R.id.eatingItemDelBtn};

        adapter = new ObjectAdapter<>(this, MixEatingItem.class, null, R.layout.item_eating_mini, fromColumns, toViews);
        adapter.setViewBinder(new MixListViewBinder());
        adapter.setEvenColor(android.R.color.transparent);
        adapter.setOddColor(R.color.colorListItemEven);
        eatingsListView = findViewById(R.id.eatingListView);
        eatingsListView.setAdapter(adapter);
        eatingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editEatingItem(position);
            }
        });

        items = Core.get().getMixItems();

        // -1 starts a new, empty mix; a positive value is the id of a stored mix to load.
        int mixid = Core.get().getPreferences().getInt("MixID", -1);

        if (mixid == -1) {
            customProduct = new CustomProduct();
            // Only a fresh start clears or fills the list; after recreation the list returned by
            // Core is used as it stands.
            if (savedInstanceState == null) {
                items.clear();
            }
        }

        if (mixid > 0) {
            try {
                if (savedInstanceState == null) {
                    items.addAll(MixEatingItem.getDAO().getByMixId(mixid));
                }
                customProduct = CustomProduct.getDAO().getProductById(mixid);

                editProductName.setText(customProduct.getName());
                editUvarka.setText(String.valueOf(customProduct.getUvarka()));
                editComment.setText(customProduct.getComment());
                // A GI of -1 means none was given and leaves the field empty, matching what
                // savemix stores for an empty field.
                if (customProduct.getGi() != -1) {
                    editGI.setText(String.valueOf(customProduct.getGi()));
                }
            } catch (SQLException e) {
                // A database error closes the activity with a message before the remaining buttons
                // are wired or the list is shown.
                e.printStackTrace();
                Toast.makeText(this, R.string.bd_error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        // Tare dialog, offered only when vespos is filled in: it is prefilled with the last tare
        // kept under "mix_eatings_tare" (default "0"); the plus button adds it to vespos and the
        // minus button subtracts it. Example: vespos 1200 with tare 350 and minus gives 850. The
        // new vespos then goes through the weight watchers into uvarka and the totals.
        button = findViewById(R.id.MixTare);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editVesPosle.getText().length() > 0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MixerActivity.this, R.style.AlertDialogTheme);
                    alertDialogBuilder.setTitle(R.string.calc_dialog_title);
                    LayoutInflater inflater = LayoutInflater.from(MixerActivity.this);
                    View dialogView = inflater.inflate(R.layout.input_number_dialog_view, null);
                    alertDialogBuilder.setView(dialogView);
                    final EditText inputEditText = dialogView.findViewById(R.id.inputEditText);
                    String tareLast = Core.get().getPreferences().getString("mix_eatings_tare", "0");

                    inputEditText.setText(tareLast);
                    inputEditText.selectAll();


                    alertDialogBuilder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UITools.showKeyboard(MixerActivity.this);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.plus_val), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (inputEditText.getText().length() > 0) {
                                        int vespos = Integer.valueOf(editVesPosle.getText().toString());
                                        int tare = Integer.valueOf(inputEditText.getText().toString());
                                        editVesPosle.setText(String.valueOf(vespos + tare));
                                        // The tare is remembered only when the input was not
                                        // empty, for the next time the dialog opens.
                                        Core.get().getPreferences().edit().putString("mix_eatings_tare", inputEditText.getText().toString()).apply();
                                    }
                                    UITools.showKeyboard(MixerActivity.this);
                                }
                            })
                            .setPositiveButton(getString(R.string.minus_val), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (inputEditText.getText().length() > 0) {
                                        int vespos = Integer.valueOf(editVesPosle.getText().toString());
                                        int tare = Integer.valueOf(inputEditText.getText().toString());
                                        editVesPosle.setText(String.valueOf(vespos - tare));
                                        Core.get().getPreferences().edit().putString("mix_eatings_tare", inputEditText.getText().toString()).apply();
                                    }
                                    UITools.showKeyboard(MixerActivity.this);
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    UITools.hideKeyboard(MixerActivity.this);
                    UITools.showKeyboard(MixerActivity.this);

                }
            }
        });

        // Runs after the stored items are loaded so the rows and totals show them at once.
        loadMixItems();

        button = findViewById(R.id.mixerUvarkaHint);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UITools.showInfoDialog(MixerActivity.this, getString(R.string.drawer_mix), getString(R.string.mixer_hint));
            }
        });

        // Defaults to true, so the GN summary is hidden unless the preference is set to false.
        boolean isOffGN = Core.get().getPreferences().getBoolean("off_gn", true);
        if (isOffGN) {
            findViewById(R.id.mixerGNlayout).setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_mixer_menu, menu);
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first press of Back (repeat count 0) goes to onBackPressed so the save prompt
        // appears, and the event is consumed.
        if ((Integer.parseInt(Build.VERSION.SDK) > 5)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            this.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu items save; the first keeps the loaded product and the second writes a new
        // one, and the return value is not used.
        if (item.getItemId() == R.id.edit_mix_save_menu_item) {
            savemix(false);
        } else if (item.getItemId() == R.id.edit_mix_save_new_menu_item) {
            savemix(true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate only checks whether the saved bundle is null and never reads this key.
        outState.putBoolean("edit", true);
    }

    /**
     * Returns true when validation or a database error stops the save (empty or duplicate name,
     * a failed write, shown in a dialog) and false after saving and finishing with RESULT_OK.
     */
    public boolean savemix(boolean isnew) {
        UITools.hideKeyboard(MixerActivity.this);
        // An empty name stops the save before anything is written.
        if (editProductName.getText().toString().isEmpty()) {
            editProductName.requestFocus();
            Toast.makeText(this, R.string.error_prod_name, Toast.LENGTH_LONG).show();
            return true;
        } else {
            // A save-as-new refused for its name or by the database leaves the loaded mix for a
            // later plain save.
            CustomProduct loaded = customProduct;
            try {
                if (isnew) {
                    customProduct = new CustomProduct();
                    // recalcMix stored the cooking loss in the loaded mix only.
                    customProduct.setUvarka(loaded.getUvarka());
                }
                // These flags are set on every save, whether or not the product is new.
                customProduct.setMix(true);
                customProduct.setSync(true);
                customProduct.setCustomBase(true);
                customProduct.setName(editProductName.getText().toString());
                // The per-100 values come from the last recalcMix, not from a fresh calculation.
                customProduct.setProteins(proteins100);
                customProduct.setFats(fats100);
                customProduct.setCarbohydrates(carbs100);
                customProduct.setCalories(calories100);
                customProduct.setComment(editComment.getText().toString());
                // An empty GI is stored as -1, the value onCreate reads as no GI.
                if (!editGI.getText().toString().isEmpty()) {
                    int gi = Integer.valueOf(editGI.getText().toString());
                    customProduct.setGi(gi);
                } else {
                    customProduct.setGi(-1);
                }

                // The duplicate check applies only when saving as new or when the activity was
                // started with the AddNewProduct extra, so a plain save of a stored mix can keep
                // its own name, which would always be found.
                if (isProductNameExists(customProduct.getName())
                        && (getIntent().getBooleanExtra("AddNewProduct", false) || isnew)) {
                    editProductName.requestFocus();
                    UITools.showInfoDialog(MixerActivity.this, getString(R.string.error), getString(R.string.mix_name_error));
                    customProduct = loaded;
                    return true;
                }
                CustomProduct.getDAO().createOrUpdate(customProduct);
            } catch (SQLException e) {
                e.printStackTrace();
                customProduct = loaded;
                UITools.showErrorDialog(MixerActivity.this, getString(R.string.error), getString(R.string.save_error), e);
                return true;
            }

            // For a plain save, the old item rows of this product are deleted first so removed
            // items do not remain; a failure here is only logged. Saving as new deletes nothing,
            // so the loaded mix keeps its rows.
            if (!isnew) {
                try {
                    MixEatingItem.getDAO().deleteByMixId(customProduct.getId());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } 

            // Each item is pointed at the saved product's id; saving as new inserts the rows with
            // create instead of updating them. If one write fails, the product and earlier items
            // stay written and the activity stays open.
            for (MixEatingItem product : items) {
                product.setMixProductId(customProduct.getId());
                try {
                    if (!isnew) {
                        MixEatingItem.getDAO().createOrUpdate(product);
                    } else {
                        MixEatingItem.getDAO().create(product);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    UITools.showErrorDialog(MixerActivity.this, getString(R.string.error), getString(R.string.save_error), e);
                    return true;
                }
            }

            // Finishing with RESULT_OK and no extras.
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();

        }
        return false;
    }

    /**
     * Binds the delete button, product name, hidden id and macronutrient columns of each row, and
     * returns false for any other field so it is left to the adapter.
     */
    private class MixListViewBinder implements ObjectAdapter.ViewBinder<MixEatingItem> {

        @Override
        public boolean setViewValue(View view, final Object fieldVal, String fieldName, final int position, View itemView, final MixEatingItem item) {

            // The delete button receives the Product from the second "product" mapping; with no
            // product no dialog is shown.
            if (view instanceof ImageButton) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MixerActivity.this, R.style.AlertDialogTheme);
                        alertDialogBuilder.setTitle(R.string.delete_prod_item);
                        Product product = (Product) fieldVal;
                        if (product != null)
                            alertDialogBuilder.setMessage(getString(R.string.ask_delete) + " " + product.getName() + "?");
                        else
                            return;
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // After removing the item, loadMixItems refreshes the rows and
                                // totals from Core's list, and editmix makes Back offer to save.
                                items.remove(item);
                                adapter.removeItem(item);
                                loadMixItems();
                                editmix = true;
                            }
                        })
                                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    }
                });

                return true;
            }

            if (fieldName.equals("product")) {
                TextView textView = (TextView) view;
                // Any exception while reading the product name is ignored and clears the view's
                // text, so a reused row does not show the previous item's name.
                try {
                    textView.setText(item.getProduct().getName());
                } catch (Exception e) {
                    textView.setText("");
                }
                return true;
            }


            // The id column is bound to a view that is always hidden here.
            if (fieldName.equals("id")) {
                TextView textView = (TextView) view;
                textView.setVisibility(View.GONE);
                return true;

            }

            // Values above 2 are rounded to whole grams, smaller ones keep one decimal through
            // decimalFormat: 12.46 shows as "12" and 1.46 as "1.5".
            if (fieldName.equals("proteins") || fieldName.equals("carbohydrates") || fieldName.equals("fats")) {
                double value = (Double) fieldVal;
                if (value > 2) {
                    value = Math.round(value);
                }
                TextView textView = (TextView) view;
                textView.setText(decimalFormat.format(value));
                return true;
            }

            return false;
        }
    }
}
