package ru.mirelor.calories.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.BarcodeCaptureActivity;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.ObjectAdapter;

/**
 * Finds a product by name among the user's own products and the main base and returns the one
 * tapped: its id as "SearchProductActivity.SelectedProductId" and its base as
 * "SearchProductActivity.SelectedProductCustomBase". Leaving without a choice returns no data.
 */
public class SearchProductActivity extends NotificationReceiverActivity {

    public static final String EXTRA_SELECTED_PRODUCT_ID = "SearchProductActivity.SelectedProductId";
    public static final String EXTRA_SELECTED_PRODUCT_CUSTOM_BASE = "SearchProductActivity.SelectedProductCustomBase";

    private ObjectAdapter<Product> adapter;
    private EditText searchEdt;
    private ProgressBar progressBar;

    /**
     * Reads the user's products (not deleted) and then the enabled main bases, each with the
     * products used by the current profile first, as the products screens list them.
     */
    private class LoadTask extends AsyncTask<Void, Void, List<Product>> {
        @Override
        protected List<Product> doInBackground(Void... voids) {
            List<Product> result = new ArrayList<>();
            try {
                result.addAll(CustomProduct.getDAO().getMyProductsRecent(false));
                result.addAll(MainProduct.getDAO().getBaseItems2());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Product> products) {
            super.onPostExecute(products);
            if (isFinishing()) return;
            adapter.setItems(products);
            progressBar.setVisibility(View.GONE);
            // Text typed while the list was loading is applied now.
            if (searchEdt.getText().length() > 0) {
                adapter.getFilter().filter(searchEdt.getText().toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_product);

        Toolbar toolbar = findViewById(R.id.searchProductToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.searchProductProgressBar);
        ListView listView = findViewById(R.id.searchProductListView);
        // Names are matched the way the product lists filter: lower case, "ё" as "е", words
        // at the start first.
        adapter = new ObjectAdapter<>(this, Product.class, null, R.layout.item_search_product,
                new String[]{"name", "calories"},
                new int[]{R.id.searchProductItemName, R.id.searchProductItemCalories});
        adapter.setFilterFieldName("name");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Product product = adapter.getItem(position);
                Intent result = new Intent();
                result.putExtra(EXTRA_SELECTED_PRODUCT_ID, product.getId());
                result.putExtra(EXTRA_SELECTED_PRODUCT_CUSTOM_BASE, product.isCustomBase());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        searchEdt = findViewById(R.id.searchProductEdt);
        searchEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter.getItems() != null) {
                    adapter.getFilter().filter(s.toString());
                }
            }
        });

        // The scanner: an own product with the scanned code is chosen at once, an unknown code
        // goes back as result 99 with "Barcode", for the editor to make a product of it.
        findViewById(R.id.searchProductScanBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SearchProductActivity.this, BarcodeCaptureActivity.class), REQUEST_SCAN);
            }
        });

        new LoadTask().execute();
    }

    private static final int REQUEST_SCAN = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCAN || resultCode != RESULT_OK || data == null) return;
        String barcode = data.getStringExtra(BarcodeCaptureActivity.BARCODE);
        CustomProduct product = null;
        try {
            product = CustomProduct.getDAO().getProductByBarcode(barcode);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Intent result = new Intent();
        if (product != null) {
            result.putExtra(EXTRA_SELECTED_PRODUCT_ID, product.getId());
            result.putExtra(EXTRA_SELECTED_PRODUCT_CUSTOM_BASE, true);
            setResult(RESULT_OK, result);
        } else {
            result.putExtra("Barcode", barcode);
            setResult(99, result);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
