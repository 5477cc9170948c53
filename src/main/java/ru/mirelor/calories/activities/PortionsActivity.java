/*
 * Builds two parallel lists in onCreate: the product's portions are read first, then every common
 * measure. From them it makes the labels for a plain list view. A tap uses the row position to
 * pick the name and weight from those same lists. It multiplies the weight by the count typed in
 * the field, returns the result and closes the screen. All the reading happens on the main thread
 * before the adapter is set.
 */
package ru.mirelor.calories.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.ORM.model.Measure;
import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;

/**
 * Picks a portion of the product given as "PortionsActivity.ProductId" and
 * "PortionsActivity.ProductCustomBase": the product's own portions first, then the common
 * measures, and how many of it. Returns "name" (the portion's name), "kolvo" (the count) and
 * "weight" (the portion's weight times the count, in grams).
 */
public class PortionsActivity extends NotificationReceiverActivity {

    /**
     * names and weights are filled in pairs, so index i in each, and row i of the list, describe
     * the same entry.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Integer> weights = new ArrayList<>();
    private EditText countEdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portions);

        Toolbar toolbar = findViewById(R.id.portionsToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This is -1 when the extra is missing, and it is passed on to getByProduct as it is.
        int productId = getIntent().getIntExtra("PortionsActivity.ProductId", -1);
        boolean customBase = getIntent().getBooleanExtra("PortionsActivity.ProductCustomBase", false);
        List<String> labels = new ArrayList<>();
        // A failed read is only printed. The screen keeps what was read before the failure, and
        // the empty view shows if nothing was read.
        try {
            for (Portion portion : Portion.getDAO().getByProduct(productId, customBase)) {
                names.add(portion.getName());
                weights.add(portion.getWeight());
            }
            for (Measure measure : Measure.getDAO().getAll()) {
                names.add(measure.getName());
                weights.add(measure.getWeight());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A name "Cup" with weight 200 gives "Cup (200 ", then the gram string, then ")".
        for (int i = 0; i < names.size(); i++) {
            labels.add(names.get(i) + " (" + weights.get(i) + " " + getString(R.string.gramm) + ")");
        }

        countEdt = findViewById(R.id.portionsCountEdt);
        ListView listView = findViewById(R.id.portionsListView);
        listView.setEmptyView(findViewById(R.id.portionsEmptyText));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An empty or unreadable count is taken as one portion.
                int count = 1;
                try {
                    // prepareNumberString turns blank text into "0" and a comma into a dot. So
                    // "2,5" becomes "2.5", which parseInt rejects, and the count stays 1.
                    count = Integer.parseInt(Tools.prepareNumberString(countEdt.getText().toString()));
                } catch (NumberFormatException ignored) {
                }
                // Zero and negative counts are raised to one, e.g. "-3" parses to -3 and becomes
                // 1.
                if (count < 1) count = 1;
                UITools.hideKeyboard(PortionsActivity.this);
                Intent result = new Intent();
                result.putExtra("name", names.get(position));
                result.putExtra("kolvo", count);
                // A 150 g portion with count 3 returns 450.
                result.putExtra("weight", weights.get(position) * count);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts as Back, so no result is set and the caller gets the default cancelled
        // result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
