/*
 * presets holds the current profile's rows, filtered by profile_id, in the order the adapter shows
 * them, so a list position indexes both. Every save or delete writes to the database first and
 * then rebuilds both through loadPresets. Without a current profile the activity ends at once with
 * RESULT_CANCELED, before the list is set up.
 */
package ru.mirelor.calories.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.PFCPreset;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.UITools;

/**
 * The PFC presets of the current profile. The button saves the profile's grams and calorie limit
 * as a named preset; a tapped preset is written into the profile (as custom grams, so calcPFC
 * keeps them) and saved, and RESULT_OK tells PFCActivity to reload the profile. A long press
 * deletes a preset.
 */
public class PFCPresetActivity extends NotificationReceiverActivity {

    /**
     * Item id of the only context-menu entry; onContextItemSelected checks for it.
     */
    private final int MENU_DELETE = 1;

    private Profile profile;
    private List<PFCPreset> presets = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfc_preset);
        Toolbar toolbar = findViewById(R.id.PFCPresetToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        profile = Core.get().getCurrentProfile();
        // The return matters: after it the adapter and list are never set up, so nothing below may
        // run.
        if (profile == null) {
            UITools.showInfoDialog(this, getString(R.string.error), getString(R.string.get_prof_error));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.PFCPresetListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes presets directly, which holds because loadPresets fills the
                // adapter from presets in the same order.
                applyPreset(presets.get(position));
            }
        });
        // A long press opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        loadPresets();

        Button saveBtn = findViewById(R.id.PFCPresetSaveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askPresetTitle();
            }
        });
    }

    /**
     * Replaces presets with this profile's rows and refills the adapter from them. On a failed
     * query presets keeps its old rows, so the adapter is refilled with those and positions still
     * match.
     */
    private void loadPresets() {
        try {
            // The profile id goes in as a bound SelectArg parameter.
            presets = PFCPreset.getDAO().query(PFCPreset.getDAO().queryBuilder()
                    .where().eq("profile_id", new SelectArg(profile.getId())).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.pfc_preset_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        adapter.clear();
        for (PFCPreset preset : presets)
            adapter.add(getString(R.string.pfc_preset_line, preset.getTitle(), preset.getProteins(),
                    preset.getFats(), preset.getCarbohydrates(), preset.getCaloriesLimit()));
    }

    private void askPresetTitle() {
        final EditText titleEdt = new EditText(this);
        titleEdt.setFilters(UITools.getNoEmojiInptuFilter());
        // The default title is the calorie limit and the ccal word, e.g. a limit of 1800 gives
        // "1800 " followed by that string.
        titleEdt.setText(String.format("%d %s", profile.getCaloriesLimit(), getString(R.string.ccal)));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(R.string.pfc_preset_name);
        builder.setView(titleEdt);
        builder.setPositiveButton(R.string.saving, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = titleEdt.getText().toString().trim();
                // A blank title saves nothing; the dialog closes either way.
                if (!title.isEmpty())
                    savePreset(title);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Keeps the profile's current norms under the title.
     */
    private void savePreset(String title) {
        PFCPreset preset = new PFCPreset();
        preset.setProfileId(profile.getId());
        preset.setTitle(title);
        preset.setProteins(profile.getProteins());
        preset.setFats(profile.getFats());
        preset.setCarbohydrates(profile.getCarbohydrates());
        preset.setCaloriesLimit(profile.getCaloriesLimit());
        try {
            PFCPreset.getDAO().create(preset);
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.pfc_preset_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Runs even when create fails, so the list always shows what is stored.
        loadPresets();
    }

    private void applyPreset(PFCPreset preset) {
        // Only the three grams and the calorie limit come from the preset; the profile's other
        // fields stay as they were.
        profile.setCustomPFC(true);
        profile.setProteins(preset.getProteins());
        profile.setFats(preset.getFats());
        profile.setCarbohydrates(preset.getCarbohydrates());
        profile.setCaloriesLimit(preset.getCaloriesLimit());
        try {
            Profile.getDAO().update(profile);
            // Reached only after a successful update, like setResult and finish; a failed update
            // leaves the user on the list with an error dialog.
            profile.setModified(false);
            Toast.makeText(this, R.string.pfc_preset_applied, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } catch (SQLException e) {
            e.printStackTrace();
            UITools.showInfoDialog(this, getString(R.string.error), getString(R.string.save_pfc_error));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.PFCPresetListView)
            menu.add(0, MENU_DELETE, 0, R.string.pfc_preset_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DELETE) {
            // info.position is the long-pressed row and indexes presets for the same reason a tap
            // does.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                PFCPreset.getDAO().delete(presets.get(info.position));
            } catch (SQLException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.pfc_preset_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Reloads whether or not the delete succeeded, so the list matches the database.
            loadPresets();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back leaves with the default RESULT_CANCELED, since applying a preset finishes the
            // activity with RESULT_OK on its own.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
