/*
 * Shows the built-in product base read-only: products are loaded off the main thread by an
 * AsyncTaskLoader calling Core's getMainBaseItems2, while a progress bar stays visible.
 * onLoadFinished builds the ObjectAdapter, binds it to the list and hides the bar. The add button
 * and online search are hidden, and tapping a row only shows a toast. Search filters the adapter
 * once it exists; before the load finishes a search does nothing.
 */
package ru.mirelor.calories.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.ObjectAdapter;

public class MainProductsBaseFragment extends ProductBaseFragment implements LoaderManager.LoaderCallbacks<List<MainProduct>> {
    private ListView productsListView;
    private ObjectAdapter<MainProduct> adapter;
    private EditText onlineSearchEdt;
    private ProgressBar progressBar;
    private DecimalFormat decimalFormat;

    /**
     * The only id this fragment's loader callbacks create a loader for.
     */
    private static final int PRODUCT_LOADER_ID = 1;

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One fraction digit with '.' as separator; grouping is not turned off, so large values
        // follow the default locale's grouping.
        decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        decimalFormat.setMaximumFractionDigits(1);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        productsListView = view.findViewById(R.id.productsListView);

        progressBar = view.findViewById(R.id.progressBar);

        view.findViewById(R.id.fab).setVisibility(View.GONE);

        view.findViewById(R.id.onlineSearch).setVisibility(View.GONE);
        // Empty until onLoadFinished supplies the adapter.
        productsListView.setAdapter(null);
        productsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Toast.makeText(getContext(), R.string.send_to_priemi, Toast.LENGTH_SHORT).show();
            }
        });
        progressBar.setVisibility(View.VISIBLE);
        // initLoader gets the loader from onCreateLoader; ProductsLoader doesn't start itself on
        // start-loading, so forceLoad is what actually begins loadInBackground.
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(PRODUCT_LOADER_ID, null, this);
        loaderManager.getLoader(PRODUCT_LOADER_ID).forceLoad();

        onlineSearchEdt = view.findViewById(R.id.productsSearchEditText);
        onlineSearchEdt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_DOWN) {
                    hideSoftKeybord();
                    return true;
                } else
                    return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static, so it holds only the Context and no reference to the fragment; loadInBackground runs
     * on a worker thread and its result goes to onLoadFinished.
     */
    private static class ProductsLoader extends AsyncTaskLoader<List<MainProduct>> {

        public ProductsLoader(@NonNull Context context) {
            super(context);
        }

        @Nullable
        @Override
        public List<MainProduct> loadInBackground() {
            return Core.get().getMainBaseItems2();
        }
    }

    @NonNull
    @Override
    public Loader<List<MainProduct>> onCreateLoader(int id, @Nullable Bundle args) {
        // Any id other than PRODUCT_LOADER_ID yields null; only that id is requested here.
        Loader<List<MainProduct>> loader = null;
        if (id == PRODUCT_LOADER_ID) {
            loader = new ProductsLoader(getContext());
        }
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<MainProduct>> loader, List<MainProduct> data) {
        Context context = getContext();
        adapter =
                new ObjectAdapter<MainProduct>(
                        context,
                        MainProduct.class,
                        data,
                        R.layout.item_product,
                        new String[]{
                                "name",
                                "proteins",
                                "fats",
                                "carbohydrates",
                                "calories",
                                "gi"
                        },
                        new int[]{
                                R.id.productItemName,
                                R.id.productItemProteins,
                                R.id.productItemFats,
                                R.id.productItemCarbohydrates,
                                R.id.productItemCalories,
                                R.id.productItemGI
                        });
        adapter.setViewBinder(new ObjectAdapter.ViewBinder<MainProduct>() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation, int position, View parentView, MainProduct product) {

                // Same thresholds as the custom list (below 30 lime, below 60 yellow, else red),
                // but with no value the label becomes INVISIBLE and keeps its space rather than
                // collapsing.
                if (textRepresentation.equals("gi")) {

                    int gi = (int) data;
                    TextView giTxt = (TextView) view;

                    TextView giLbl = parentView.findViewById(R.id.productItemGILabel);

                    if (gi == -1) {
                        giTxt.setText("");
                        giTxt.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        giLbl.setVisibility(View.INVISIBLE);
                    } else {
                        giTxt.setText(String.valueOf(gi));

                        if (gi < 30)
                            giTxt.setBackgroundColor(getResources().getColor(R.color.colorGILime));
                        else if (gi < 60)
                            giTxt.setBackgroundColor(getResources().getColor(R.color.colorGIYellow));
                        else
                            giTxt.setBackgroundColor(getResources().getColor(R.color.colorGYRed));

                        giLbl.setVisibility(View.VISIBLE);
                    }
                    return true;

                } else if (textRepresentation.equals("proteins") ||
                        textRepresentation.equals("carbohydrates") ||
                        textRepresentation.equals("fats")) {

                    double nutrient = (double) data;
                    ((TextView) view).setText(decimalFormat.format(nutrient));
                    return true;

                } else if (textRepresentation.equals("calories")) {
                    TextView calsTxt = (TextView) view;
                    double calories = (double) data;
                    // Rounded to whole calories before formatting, e.g. 98.5 becomes 99.
                    calories = Math.round(calories);
                    calsTxt.setText(decimalFormat.format(calories));
                    return true;
                } else return false;
            }
        });

        productsListView.setAdapter(adapter);
        // Hidden only after the adapter is bound, so the bar covers the whole load.
        progressBar.setVisibility(View.GONE);

    }

    /**
     * Left empty: the list and adapter are kept when the loader resets.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<List<MainProduct>> loader) {

    }

    /**
     * adapter is null until the first load finishes, so searches typed earlier are dropped rather
     * than queued.
     */
    @Override
    protected void onSearch(String searchString) {
        if (adapter != null)
            adapter
                    .getFilter()
                    .filter(
                            searchString,
                            new Filter.FilterListener() {

                                @Override
                                public void onFilterComplete(int count) {
                                    productsListView.setSelection(0);
                                }
                            });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
