/*
 * Android screen for editing a profile's daily protein, fat and carbohydrate norms. The user picks
 * a ratio in a spinner or types three part values, and recalc writes them into the profile, has it
 * compute gram norms, then shows calorie percentages, total calories and grams per unit of the
 * profile's weight. A switch turns on custom mode, where the gram fields are typed directly and
 * the parts are ignored. The commit button stores the profile through its DAO. Values captured by
 * storeOldValues serve both to detect unsaved changes on back and to restore the profile in
 * rollback.
 */
package ru.mirelor.calories.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;

public class PFCActivity extends NotificationReceiverActivity {

    /**
     * One spinner entry: three part values plus a label. ArrayAdapter renders entries through
     * toString.
     */
    private class PFCRatioItem {
        private final double proteinsPart;
        private final double fatsPart;
        private final double carbohydratesPart;
        private final String name;
        /**
         * When true, toString shows the label alone. The four-argument constructor leaves it
         * false.
         */
        private boolean customName;

        public PFCRatioItem(double proteinsPart, double fatsPart, double carbohydratesPart, String name) {
            this.proteinsPart = proteinsPart;
            this.fatsPart = fatsPart;
            this.carbohydratesPart = carbohydratesPart;
            this.name = name;
        }

        /**
         * Used for the labelled entries that must not get a numeric suffix.
         */
        public PFCRatioItem(double proteinsPart, double fatsPart, double carbohydratesPart, String name, boolean customName) {
            this(proteinsPart, fatsPart, carbohydratesPart, name);
            this.customName = customName;
        }

        public double getCarbohydratesPart() {
            return carbohydratesPart;
        }

        public double getFatsPart() {
            return fatsPart;
        }

        public double getProteinsPart() {
            return proteinsPart;
        }

        public boolean isCustomName() {
            return customName;
        }

        public void setCustomName(boolean customName) {
            this.customName = customName;
        }

        public String toString() {
            String res;
            res = name;
            // The suffix is added only when all three parts are non-zero and customName is false.
            // For (1, 1.2, 4, "16/19/64") this gives "16/19/64 1:1.2:4".
            if (proteinsPart != 0)
                if (fatsPart != 0)
                    if (carbohydratesPart != 0)
                        if (!customName) {
                            // Whole numbers go through %d so that 1.0 prints as "1" rather than
                            // "1.0". Fractions use %s, the double's own text.
                            if (proteinsPart == (long) proteinsPart)
                                res += " " + String.format("%d", (long) proteinsPart);
                            else
                                res += " " + String.format("%s", proteinsPart);
                            if (fatsPart == (long) fatsPart)
                                res += ":" + String.format("%d", (long) fatsPart);
                            else
                                res += ":" + String.format("%s", fatsPart);
                            if (carbohydratesPart == (long) carbohydratesPart)
                                res += ":" + String.format("%d", (long) carbohydratesPart);
                            else
                                res += ":" + String.format("%s", carbohydratesPart);
                        }
            return res;
        }
    }

    /**
     * Request code for PFCPresetActivity. onActivityResult ignores any result that does not carry
     * it.
     */
    private static final int REQUEST_PRESET = 11;

    private Profile profile;
    private ArrayAdapter<PFCRatioItem> adapter;
    /**
     * Snapshot filled by storeOldValues. onBackPressed compares only grams, limit and the modified
     * flag against it, while rollback restores all nine fields into the profile.
     */
    private int oldProteins;
    private int oldFats;
    private int oldCarbohydrates;
    private int oldCaloriesLimit;
    private double oldProteinsPart;
    private double oldFatsPart;
    private double oldCarbohydratesPart;
    private boolean oldCustomPFC;
    private boolean oldModified;
    /**
     * True while onPFCRatioSelected writes the part fields. The part watchers check it, so they do
     * not recalc or reselect the spinner with a half-updated set of fields.
     */
    private boolean isLoadPFCParts;
    private Button commitBtn;
    /**
     * Calories from the current grams, rebuilt on each recalc. In custom mode, commit stores it as
     * the profile's calorie limit.
     */
    private long calcedLimit;

    /**
     * Needs profile loaded first. adapter must be assigned before getPFCRatioItemPosition, which
     * scans it.
     */
    private void createAdapter() {
        adapter = new ArrayAdapter<PFCRatioItem>(this, android.R.layout.simple_spinner_item, getPFCRatioArray());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner s = findViewById(R.id.PFCRatioSpinner);
        s.setAdapter(adapter);
        // Each selection change copies the item's parts into the fields and recalculates.
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                onPFCRatioSelected(adapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Preselects the entry whose parts equal the stored ones, or the last entry if none does.
        s.setSelection(getPFCRatioItemPosition(profile.getProteinsPart(), profile.getFatsPart(), profile.getCarbohydratesPart()));
    }

    /**
     * The last two entries carry customName. The final entry has all-zero parts, which
     * onPFCRatioSelected reads as "keep the profile's own parts".
     */
    private PFCRatioItem[] getPFCRatioArray() {
        return new PFCRatioItem[]{
                new PFCRatioItem(1, 1, 4, "16/16/66"),
                new PFCRatioItem(1, 1.2, 4, "16/19/64"),
                new PFCRatioItem(1, 1.2, 4.6, "15/17/67"),
                new PFCRatioItem(1, 0.8, 4, "17/14/68"),
                new PFCRatioItem(1, 0.9, 4.2, "16/15/68"),
                new PFCRatioItem(1, 1.1, 4.8, "14/16/70"),
                new PFCRatioItem(1, 1.3, 5.1, "13/17/70"),
                new PFCRatioItem(1.9, 1.3, 3.2, "30/20/50"),
                new PFCRatioItem(1.4, 2.1, 4.3, "18/27/55"),
                new PFCRatioItem(1.5, 1.7, 3, "24/27/49"),
                new PFCRatioItem(3, 3, 4, "30/30/40"),
                new PFCRatioItem(20, 30, 50, getString(R.string.weight_loss), true),
                new PFCRatioItem(0, 0, 0, getString(R.string.owr_relation), true)

        };
    }

    /**
     * Linear scan with exact double equality. Parts (1, 1.2, 4) give index 1, and (2, 2, 2) match
     * nothing, so the method returns 12, the last of the 13 entries.
     */
    private int getPFCRatioItemPosition(double proteinsPart, double fatsPart, double carbohydratesPart) {
        int res = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            PFCRatioItem item = adapter.getItem(i);
            if (item.getProteinsPart() == proteinsPart && item.getFatsPart() == fatsPart
                    && item.getCarbohydratesPart() == carbohydratesPart) {
                res = i;
                break;
            }
        }
        // The fallback is the all-zero entry, so typed parts that match no preset land on it.
        return res == -1 ? 12 : res;
    }

    /**
     * Fills the three part fields from the chosen entry, then recalculates with those same values.
     */
    private void onPFCRatioSelected(PFCRatioItem item) {
        EditText proteinsPartEdt = findViewById(R.id.PFCProteinsPartEdt);
        EditText fatsPartEdt = findViewById(R.id.PFCFatsPartEdt);
        EditText carbohydratesPartEdt = findViewById(R.id.PFCCarbohydratesPartEdt);
        // One fraction digit, no trailing separator, and '.' regardless of locale, so 4.0 shows as
        // "4" and 4.6 as "4.6".
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(1);
        df.setDecimalSeparatorAlwaysShown(false);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);
        // Each setText below fires its part watcher synchronously. The flag makes those watchers
        // skip work until all three fields hold the new values.
        isLoadPFCParts = true;
        // Only the all-zero entry takes this branch. It shows and reuses the profile's current
        // parts instead of zeros.
        if (item.getProteinsPart() == 0 || item.getFatsPart() == 0 || item.getCarbohydratesPart() == 0) {
            proteinsPartEdt.setText(df.format(profile.getProteinsPart()));
            fatsPartEdt.setText(df.format(profile.getFatsPart()));
            carbohydratesPartEdt.setText(df.format(profile.getCarbohydratesPart()));
            recalc(profile.getProteinsPart(), profile.getFatsPart(), profile.getCarbohydratesPart());
        } else {
            proteinsPartEdt.setText(df.format(item.getProteinsPart()));
            fatsPartEdt.setText(df.format(item.getFatsPart()));
            carbohydratesPartEdt.setText(df.format(item.getCarbohydratesPart()));
            recalc(item.getProteinsPart(), item.getFatsPart(), item.getCarbohydratesPart());
        }
        // Reset so that typing by the user triggers the part watchers again.
        isLoadPFCParts = false;
    }

    /**
     * Outside custom mode, stores the parts and lets profile.calcPFC() derive grams, which are
     * shown in the gram fields. In custom mode the arguments are unused and the grams already in
     * the profile drive the display, which is why the gram watchers pass zeros.
     */
    private void recalc(double proteinsPart, double fatsPart, double carbohydratesPart) {
        if (!profile.isCustomPFC()) {
            profile.setProteinsPart(proteinsPart);
            profile.setFatsPart(fatsPart);
            profile.setCarbohydratesPart(carbohydratesPart);
            profile.calcPFC();
            EditText proteinsEdt = findViewById(R.id.PFCProteinsEdt);
            EditText fatsEdt = findViewById(R.id.PFCFatsEdt);
            EditText carbohydratesEdt = findViewById(R.id.PFCCarbohydratesEdt);
            // These setText calls fire the gram watchers, but those act only in custom mode, so
            // they change nothing here.
            proteinsEdt.setText(String.format("%d", profile.getProteins()));
            fatsEdt.setText(String.format("%d", profile.getFats()));
            carbohydratesEdt.setText(String.format("%d", profile.getCarbohydrates()));
        }

        double proteinsRatio, fatsRatio, carbohydratesRatio;
        // Share of the limit per nutrient, rounded to one decimal via ×10, round, ÷10. Example:
        // 100 g, a factor of 4 and a limit of 2000 give 100×4×100/2000 = 20, ×10 = 200, /10 =
        // 20.0, shown as "20".
        proteinsRatio = (double) Math.round((double) profile.getProteins() * profile.getProteinsCalories() * 100 / profile.getCaloriesLimit() * 10) / 10;
        fatsRatio = (double) Math.round((double) profile.getFats() * profile.getFatsCalories() * 100 / profile.getCaloriesLimit() * 10) / 10;
        carbohydratesRatio = (double) Math.round((double) profile.getCarbohydrates() * profile.getCarbohydratesCalories() * 100 / profile.getCaloriesLimit() * 10) / 10;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(1);
        df.setDecimalSeparatorAlwaysShown(false);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);
        String s0, s1, s2;
        s0 = df.format(proteinsRatio);
        s1 = df.format(fatsRatio);
        s2 = df.format(carbohydratesRatio);
        TextView calcedPartsTextView = findViewById(R.id.PFCCalcedPartsTextView);
        calcedPartsTextView.setText(getString(R.string.pfc_ratio) + " " + s0 + "% / " + s1 + "% / " + s2 + "%");

        // Sum of grams times each factor, rounded to whole calories. This can differ from the
        // typed limit, and commit uses it in custom mode.
        calcedLimit = Math.round((double) profile.getProteins() * profile.getProteinsCalories() +
                (double) profile.getFats() * profile.getFatsCalories() +
                (double) profile.getCarbohydrates() * profile.getCarbohydratesCalories());
        TextView calcedCaloriesLimitTextView = findViewById(R.id.PFCCalcedCaloriesLimitTextView);
        calcedCaloriesLimitTextView.setText(getString(R.string.total) + " " + String.format("%d", calcedLimit) + " " + getString(R.string.ccal));

        // A zero weight leaves the per-weight values at 0 instead of dividing by zero.
        double proteinsMass = 0, fatsMass = 0, carbohydratesMass = 0;
        if (profile.getWeight() != 0) {
            proteinsMass = (double) profile.getProteins() / profile.getWeight();
            fatsMass = (double) profile.getFats() / profile.getWeight();
            carbohydratesMass = (double) profile.getCarbohydrates() / profile.getWeight();
        }
        TextView proteinsTextView = findViewById(R.id.PFCProteinsText);
        // Text reads "x factor = calories (grams per unit of weight)". The calories are rounded to
        // a long for %d, and the per-weight value uses the one-decimal format.
        proteinsTextView.setText(String.format("x %s = %d " + getString(R.string.ccal) + " (%s " + getString(R.string.gramm_dot) + ")",
                profile.getProteinsCalories(),
                Math.round((double) profile.getProteins() * profile.getProteinsCalories()),
                df.format(proteinsMass)));
        TextView fatsTextView = findViewById(R.id.PFCFatsText);
        fatsTextView.setText(String.format("x %s = %d " + getString(R.string.ccal) + " (%s " + getString(R.string.gramm_dot) + ")",
                profile.getFatsCalories(),
                Math.round((double) profile.getFats() * profile.getFatsCalories()),
                df.format(fatsMass)));
        TextView carbohydratesTextView = findViewById(R.id.PFCCarbohydratesText);
        carbohydratesTextView.setText(String.format("x %s = %d " + getString(R.string.ccal) + " (%s " + getString(R.string.gramm_dot) + ")",
                profile.getCarbohydratesCalories(),
                Math.round((double) profile.getCarbohydrates() * profile.getCarbohydratesCalories()),
                df.format(carbohydratesMass)));
    }

    /**
     * Restores the snapshot into the in-memory profile only. Nothing is written to the database
     * here.
     */
    private void rollback() {
        profile.setProteins(oldProteins);
        profile.setFats(oldFats);
        profile.setCarbohydrates(oldCarbohydrates);
        profile.setCaloriesLimit(oldCaloriesLimit);
        profile.setProteinsPart(oldProteinsPart);
        profile.setFatsPart(oldFatsPart);
        profile.setCarbohydratesPart(oldCarbohydratesPart);
        profile.setCustomPFC(oldCustomPFC);
        profile.setModified(oldModified);

    }

    /**
     * Passing animate=true still moves the spinner. When the position changes, onItemSelected
     * refills the part fields. Typed parts that match no preset select the all-zero entry, which
     * reloads the profile's parts that recalc has just set to those typed values.
     */
    private void selectPFCRatio(double proteinsPart, double fatsPart, double carbohydratesPart) {
        Spinner spinner = findViewById(R.id.PFCRatioSpinner);
        spinner.setSelection(getPFCRatioItemPosition(proteinsPart, fatsPart, carbohydratesPart), true);
    }

    /**
     * Taken in onCreate before any listener is attached, and again after a preset reload, so it
     * always reflects the last saved state.
     */
    private void storeOldValues() {
        oldProteins = profile.getProteins();
        oldFats = profile.getFats();
        oldCarbohydrates = profile.getCarbohydrates();
        oldCaloriesLimit = profile.getCaloriesLimit();
        oldProteinsPart = profile.getProteinsPart();
        oldFatsPart = profile.getFatsPart();
        oldCarbohydratesPart = profile.getCarbohydratesPart();
        oldCustomPFC = profile.isCustomPFC();
        oldModified = profile.isModified();
    }

    @Override
    public void onBackPressed() {
        // Changes to parts or to the custom flag alone are not compared. If those leave grams,
        // limit and the modified flag equal, back closes without asking.
        if (oldProteins != profile.getProteins() || oldFats != profile.getFats() || oldCarbohydrates != profile.getCarbohydrates() || oldCaloriesLimit != profile.getCaloriesLimit() || oldModified != profile.isModified()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(R.string.save_settings);
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Runs the commit handler directly, so saving and its error handling
                            // follow the same path as the button.
                            commitBtn.callOnClick();
                        }
                    });
            builder.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // "No" discards the edits in memory before closing.
                            rollback();
                            dialog.cancel();
                            finish();
                        }
                    });
            builder.setNeutralButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // "Cancel" only closes the dialog and keeps the screen open.
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfc);
        Toolbar myToolbar = findViewById(R.id.PFC_Toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without a profile, the screen reports the error and finishes before any view is wired,
        // so no listener ever sees a null profile.
        profile = Core.get().getCurrentProfile();
        if (profile == null) {
            UITools.showInfoDialog(this, getString(R.string.error), getString(R.string.get_prof_error));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Snapshot comes before any field or listener can change the profile.
        storeOldValues();

        final EditText proteinsPartEdt = findViewById(R.id.PFCProteinsPartEdt);
        final EditText fatsPartEdt = findViewById(R.id.PFCFatsPartEdt);
        final EditText carbohydratesPartEdt = findViewById(R.id.PFCCarbohydratesPartEdt);

        final EditText caloriesLimit = findViewById(R.id.PFCCaloriesLimit);
        // Set before the watcher is attached, so filling the field does not trigger a recalc.
        caloriesLimit.setText(String.format("%d", profile.getCaloriesLimit()));
        caloriesLimit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                // Empty text is ignored. An unparsable limit shows the big_number dialog and
                // leaves the profile's limit unchanged. Unparsable parts just skip the recalc.
                String temp = text.toString();
                if (!temp.isEmpty()) {
                    try {
                        profile.setCaloriesLimit(Integer.parseInt(Tools.prepareNumberString(temp)));
                    } catch (Exception e) {
                        UITools.showInfoDialog(PFCActivity.this, getString(R.string.error), getString(R.string.big_number));
                        return;
                    }
                    try {
                        double proteins = Double.parseDouble(Tools.prepareNumberString(proteinsPartEdt.getText().toString()));
                        double fats = Double.parseDouble(Tools.prepareNumberString(fatsPartEdt.getText().toString()));
                        double carbohydrates = Double.parseDouble(Tools.prepareNumberString(carbohydratesPartEdt.getText().toString()));
                        recalc(proteins, fats, carbohydrates);
                    } catch (Exception ignored) {

                    }
                }
            }
        });

        // The spinner's first selection callback fills the part fields and runs the first recalc.
        createAdapter();

        commitBtn = findViewById(R.id.PFCSetPFCBtn);
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In custom mode the stored limit becomes the calorie sum of the typed grams.
                // Otherwise the typed limit is kept.
                if (profile.isCustomPFC())
                    profile.setCaloriesLimit((int) calcedLimit);
                try {
                    // On success the caller receives RESULT_OK and the keyboard is hidden before
                    // closing.
                    Profile.getDAO().update(profile);
                    setResult(RESULT_OK);
                    UITools.hideKeyboard(PFCActivity.this);
                    finish();
                } catch (SQLException e) {
                    // The unsaved edits are undone, and the screen closes once the error is read.
                    rollback();
                    UITools.showInfoDialog(PFCActivity.this, getString(R.string.error), getString(R.string.save_pfc_error), new UITools.OnDialogOK() {
                        @Override
                        public void handle() {
                            finish();
                        }
                    });
                    // The result is set right away, while finish waits for the dialog's OK, so the
                    // caller receives RESULT_CANCELED.
                    setResult(RESULT_CANCELED);
                }
            }
        });

        // The preset screen's result arrives in onActivityResult under REQUEST_PRESET.
        Button presetBtn = findViewById(R.id.PFCPresetBtn);
        presetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PFCActivity.this, PFCPresetActivity.class);
                startActivityForResult(intent, REQUEST_PRESET);
            }
        });

        final EditText proteinsEdt = findViewById(R.id.PFCProteinsEdt);
        final EditText fatsEdt = findViewById(R.id.PFCFatsEdt);
        final EditText carbohydratesEdt = findViewById(R.id.PFCCarbohydratesEdt);
        final Spinner spinner = findViewById(R.id.PFCRatioSpinner);


        // Gram fields are editable only in custom mode. Parts, spinner and calorie limit are
        // editable only outside it.
        proteinsEdt.setEnabled(profile.isCustomPFC());
        // The same enable rules are reapplied on each switch toggle.
        fatsEdt.setEnabled(profile.isCustomPFC());
        carbohydratesEdt.setEnabled(profile.isCustomPFC());

        // Zero grams leave the field empty. These setText calls come before the gram watchers are
        // attached, so they do not write back into the profile.
        if (profile.getProteins() != 0)
            proteinsEdt.setText(Integer.valueOf(profile.getProteins()).toString());

        if (profile.getFats() != 0)
            fatsEdt.setText(Integer.valueOf(profile.getFats()).toString());

        if (profile.getCarbohydrates() != 0)
            carbohydratesEdt.setText(Integer.valueOf(profile.getCarbohydrates()).toString());

        // Parts, spinner and limit are disabled in custom mode, the reverse of the gram fields.
        proteinsPartEdt.setEnabled(!profile.isCustomPFC());
        fatsPartEdt.setEnabled(!profile.isCustomPFC());
        carbohydratesPartEdt.setEnabled(!profile.isCustomPFC());
        spinner.setEnabled(!profile.isCustomPFC());
        caloriesLimit.setEnabled(!profile.isCustomPFC());

        SwitchCompat customPFCSwitch = findViewById(R.id.PFCCustomPFCSwitch);
        customPFCSwitch.setChecked(profile.isCustomPFC());
        // Flips the enable states and the profile flag, then recalculates from the part fields.
        // Turning custom mode off recomputes grams from the parts. Turning it on keeps the current
        // grams and only refreshes the totals.
        customPFCSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                caloriesLimit.setEnabled(!b);
                profile.setCustomPFC(b);
                proteinsEdt.setEnabled(b);
                fatsEdt.setEnabled(b);
                carbohydratesEdt.setEnabled(b);
                proteinsPartEdt.setEnabled(!b);
                fatsPartEdt.setEnabled(!b);
                carbohydratesPartEdt.setEnabled(!b);
                spinner.setEnabled(!b);
                try {
                    double proteins = Double.parseDouble(Tools.prepareNumberString(proteinsPartEdt.getText().toString()));
                    double fats = Double.parseDouble(Tools.prepareNumberString(fatsPartEdt.getText().toString()));
                    double carbohydrates = Double.parseDouble(Tools.prepareNumberString(carbohydratesPartEdt.getText().toString()));
                    recalc(proteins, fats, carbohydrates);
                } catch (Exception ignored) {

                }
            }
        });

        // Each part watcher reads all three fields, recalculates, and syncs the spinner to the
        // typed values. Parse errors, such as a lone separator, are swallowed so typing can
        // continue.
        proteinsPartEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                // Skipped while onPFCRatioSelected is filling the fields, otherwise each setText
                // would recalc and reselect mid-update.
                if (!text.toString().isEmpty() && !isLoadPFCParts) {
                    try {
                        double proteins = Double.parseDouble(Tools.prepareNumberString(text.toString()));
                        double fats = Double.parseDouble(Tools.prepareNumberString(fatsPartEdt.getText().toString()));
                        double carbohydrates = Double.parseDouble(Tools.prepareNumberString(carbohydratesPartEdt.getText().toString()));
                        recalc(proteins, fats, carbohydrates);
                        selectPFCRatio(proteins, fats, carbohydrates);
                    } catch (Exception ignored) {

                    }
                }
            }
        });

        // Same as the protein-part watcher, with this field supplying the fat part.
        fatsPartEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                if (!text.toString().isEmpty() && !isLoadPFCParts) {
                    try {
                        double proteins = Double.parseDouble(Tools.prepareNumberString(proteinsPartEdt.getText().toString()));
                        double fats = Double.parseDouble(Tools.prepareNumberString(text.toString()));
                        double carbohydrates = Double.parseDouble(Tools.prepareNumberString(carbohydratesPartEdt.getText().toString()));
                        recalc(proteins, fats, carbohydrates);
                        selectPFCRatio(proteins, fats, carbohydrates);
                    } catch (Exception ignored) {

                    }
                }
            }
        });

        // Same as the protein-part watcher, with this field supplying the carbohydrate part.
        carbohydratesPartEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                if (!text.toString().isEmpty() && !isLoadPFCParts) {
                    try {
                        double proteins = Double.parseDouble(Tools.prepareNumberString(proteinsPartEdt.getText().toString()));
                        double fats = Double.parseDouble(Tools.prepareNumberString(fatsPartEdt.getText().toString()));
                        double carbohydrates = Double.parseDouble(Tools.prepareNumberString(text.toString()));
                        recalc(proteins, fats, carbohydrates);
                        selectPFCRatio(proteins, fats, carbohydrates);
                    } catch (Exception ignored) {

                    }
                }
            }
        });


        // The gram watchers act only in custom mode. Outside it, the setText calls made by recalc
        // also reach here and must not write back into the profile.
        proteinsEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                String temp = text.toString();
                // An empty field leaves the profile's protein grams unchanged.
                if (!temp.isEmpty() && profile.isCustomPFC()) {
                    try {
                        // A value that does not fit an int, or is not a number, shows the
                        // big_number dialog and keeps the previous grams.
                        profile.setProteins(Integer.parseInt(Tools.prepareNumberString(temp)));
                    } catch (Exception e) {
                        UITools.showInfoDialog(PFCActivity.this, getString(R.string.error), getString(R.string.big_number));
                        return;
                    }
                    try {
                        // In custom mode recalc ignores its arguments, so zeros only trigger a
                        // refresh of totals and percentages.
                        recalc(0, 0, 0);
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        // Same as the protein-gram watcher, for fat grams.
        fatsEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                String temp = text.toString();
                if (!temp.isEmpty() && profile.isCustomPFC()) {
                    try {
                        profile.setFats(Integer.parseInt(Tools.prepareNumberString(temp)));
                    } catch (Exception e) {
                        UITools.showInfoDialog(PFCActivity.this, getString(R.string.error), getString(R.string.big_number));
                        return;
                    }
                    try {
                        recalc(0, 0, 0);
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        // Same as the protein-gram watcher, for carbohydrate grams.
        carbohydratesEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                String temp = text.toString();
                if (!temp.isEmpty() && profile.isCustomPFC()) {
                    try {
                        profile.setCarbohydrates(Integer.parseInt(Tools.prepareNumberString(temp)));
                    } catch (Exception e) {
                        UITools.showInfoDialog(PFCActivity.this, getString(R.string.error), getString(R.string.big_number));
                        return;
                    }
                    try {
                        recalc(0, 0, 0);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * A preset applied in PFCPresetActivity is already saved in the profile: reload it, show its
     * norms and take it as the new snapshot; the caller gets RESULT_OK to reload it as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled presets and other request codes leave the screen as it is.
        if (requestCode != REQUEST_PRESET || resultCode != RESULT_OK) return;
        Profile reloaded = Core.get().getCurrentProfile();
        if (reloaded == null) return;
        // From here on, all listeners act on the reloaded profile.
        profile = reloaded;
        // Set before any later step, so the caller reloads even if the user then leaves with back.
        setResult(RESULT_OK);
        ((SwitchCompat) findViewById(R.id.PFCCustomPFCSwitch)).setChecked(profile.isCustomPFC());
        ((EditText) findViewById(R.id.PFCCaloriesLimit)).setText(String.format("%d", profile.getCaloriesLimit()));
        ((EditText) findViewById(R.id.PFCProteinsEdt)).setText(String.format("%d", profile.getProteins()));
        ((EditText) findViewById(R.id.PFCFatsEdt)).setText(String.format("%d", profile.getFats()));
        ((EditText) findViewById(R.id.PFCCarbohydratesEdt)).setText(String.format("%d", profile.getCarbohydrates()));
        // Taken after the setText and setChecked calls above, whose watchers may have written into
        // the profile, so the preset counts as the unchanged baseline for back.
        storeOldValues();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, without key repeat, is routed to onBackPressed, so the
        // unsaved-changes dialog is shown once. Held-key repeats fall through to the default
        // handling.
        if (Integer.parseInt(Build.VERSION.SDK) > 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow goes through the same unsaved-changes check as back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
