/*
 * Shows products found by an online search and lets the user copy one into the local product
 * database. Pressing the search button or Enter sends the query with device and signature
 * parameters in a GET request, decrypts the reply, parses its lines into CustomProduct items held
 * in the adapter's list, and saves that list to Core's buffer so the next onCreateView starts with
 * it. Tapping a row checks the free-product limit, asks for confirmation, reports the choice to
 * the server and stores the product. The static active flag, true between onStart and onStop,
 * decides whether a failed request shows a toast.
 */
package ru.mirelor.calories.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.stringcare.library.SC;

import cz.msebera.android.httpclient.Header;

import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.mirelor.calories.App;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;

/**
 * The fragment itself is the row click listener, registered on the list in onCreateView.
 */
public class OnlineProductsFragment extends ProductBaseFragment implements AdapterView.OnItemClickListener {
    private FloatingActionButton fab;
    private ListView productsListView;
    private Button onlineSearchBtn = null;
    private EditText onlineSearchEdt = null;
    private ProgressBar progressBar = null;
    private ObjectAdapter<CustomProduct> adapter = null;
    /**
     * Text of the last query that got a successful reply; the click handler skips a query equal to
     * it, so the same search is not sent twice in a row.
     */
    String lastSearch = "";
    /**
     * Row chosen in onItemClick, kept in a field so the dialog's positive-button listener can
     * reach it.
     */
    private CustomProduct product;
    /**
     * Backing list of the adapter; onSuccess clears and refills it in place so the adapter shows
     * the new rows after notifyDataSetChanged.
     */
    private List<CustomProduct> items;
    /**
     * Static, so it is shared by every instance; the response handlers read it after the request
     * ends to know whether the fragment is still started.
     */
    static boolean active = false;
    private DecimalFormat decimalFormat;

    private boolean alter_dns = false;
    public native String v0(String inString);
    static {
        System.loadLibrary("v0");
    }

    public OnlineProductsFragment() {
        // Required empty public constructor
    }

    /**
     * Typing in the shared search box does nothing here; the online search runs only from the
     * button or the Enter key.
     */
    protected void onSearch(String text) {
    }

    public ObjectAdapter<CustomProduct> getAdapter() {
        return adapter;
    }

    public View getRootView() {
        return rootView;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class inflates the layout and sets rootView, so every view below is looked up
        // in the returned view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        SC.init(App.get().getApplicationContext());
        alter_dns = Core.get().getPreferences().getBoolean("alter_dns", false);


        // Formats nutrient values with at most one fraction digit and a dot separator, so 12.34
        // shows as "12.3" and 5.0 as "5".
        decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        decimalFormat.setMaximumFractionDigits(1);
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);

        fab = view.findViewById(R.id.fab);
        // The add button is hidden and the online search button shown, since this list is filled
        // only from the server.
        fab.setVisibility(View.GONE);
        progressBar =  view.findViewById(R.id.progressBar);
        onlineSearchBtn = view.findViewById(R.id.onlineSearch);
        onlineSearchBtn.setVisibility(View.VISIBLE);


        productsListView = view.findViewById(R.id.productsListView);
        productsListView.setOnItemClickListener(this);
        items = new ArrayList<>();

        // Starts with the products saved after the previous successful search, so results survive
        // the fragment being recreated.
        items.addAll(Core.get().getBufferOnlineProducts());
        // Each key names a CustomProduct field bound to the view id at the same index; the binder
        // below decides how gi and the three nutrients are shown.
        adapter = new ObjectAdapter<>(getContext(), CustomProduct.class, items, R.layout.item_product, new String[]{"name", "proteins", "fats", "carbohydrates", "calories", "gi"}, new int[]{R.id.productItemName, R.id.productItemProteins, R.id.productItemFats, R.id.productItemCarbohydrates, R.id.productItemCalories, R.id.productItemGI});

        adapter.setViewBinder(new ObjectAdapter.ViewBinder<CustomProduct>() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation, int columnIndex, View row, CustomProduct itemData) {
                // A GI of -1 means the product has none: the cell is blank and its label hidden.
                // Otherwise the value picks a colour: under 30 lime, under 60 yellow, else red, so
                // 45 shows yellow and 60 shows red.
                if (textRepresentation.equals("gi")) {
                    int giValue = (int) data;
                    TextView txtView = (TextView) view;
                    // Reset first because list rows are reused and may still carry the previous
                    // item's colour.
                    txtView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    TextView txtGILabel = row.findViewById(R.id.productItemGILabel);
                    if (giValue == -1) {
                        txtView.setText("");
                        txtGILabel.setVisibility(View.INVISIBLE);

                    } else {
                        txtView.setText(String.valueOf(giValue));

                        if (giValue < 30) {
                            txtView.setBackgroundColor(getResources().getColor(R.color.colorGILime));
                        } else if (giValue < 60) {
                            txtView.setBackgroundColor(getResources().getColor(R.color.colorGIYellow));
                        } else {
                            txtView.setBackgroundColor(getResources().getColor(R.color.colorGYRed));
                        }
                        txtGILabel.setVisibility(View.VISIBLE);

                    }
                    return true;
                } else if (textRepresentation.equals("proteins") || textRepresentation.equals("carbohydrates") || textRepresentation.equals("fats")) {
                    TextView txtView = (TextView) view;
                    double value = (double)data;
                    txtView.setText(decimalFormat.format(value));
                    return true;
                }
                return false;
            }
        });
        productsListView.setAdapter(adapter);

        onlineSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a repeat of the last successful query.
                if (onlineSearchEdt.getText().toString().equals(lastSearch))
                    return;
                String sOnlineSearch = onlineSearchEdt.getText().toString().trim();
                // A query shorter than three characters after trimming only shows an explanation;
                // a visible progress bar means a request is still running, so a second one is not
                // started.
                if (sOnlineSearch.length() < 3) {
                    UITools.showInfoDialog(getContext(), getString(R.string.online_search), getString(R.string.online_search_dialog));
                    return;
                } else {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        return;
                    }
                }
                // Sends the trimmed text, a fixed id, a resource value, the device id, the app
                // version, and the date with a signature computed from it; if computing the
                // signature throws, the request goes out without the old parameter.
                RequestParams params = new RequestParams();
                params.put("produkt", sOnlineSearch);
                params.put("id", 1);
                SC.init(App.get().getApplicationContext());
                params.put("hash", SC.reveal(R.string.llllllll));
                // Unique app identifier
                params.put("client", Core.get().getAndroidID(requireContext()));
                // Application version
                params.put("ver", Tools.getAppVersion(requireContext()));
                // Request signature: current date plus HMAC of the Android ID and that date
                Date date = new Date();
                params.put("date", Tools.formatDate(date));
                try {
                    params.put("old", Tools.getAndroidIDHmac256plusDate(requireContext(), date));
                } catch (GeneralSecurityException e) {
                    // do nothing
                }
                // A fresh client per search; the bar shown here is hidden again by either response
                // callback.
                AsyncHttpClient client = new AsyncHttpClient();
                progressBar.setVisibility(View.VISIBLE);

                // Three-second timeout with at most one retry, so an unreachable server is
                // reported quickly.
                client.setTimeout(3000);
                client.setMaxRetriesAndTimeout(1, 3000);
                client.get(Core.get().AlterDNS(SC.reveal(R.string.llllilll)), params, new TextHttpResponseHandler("UTF-8") {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        progressBar.setVisibility(View.GONE);
                        // After onStop the failure only hides the bar, without a toast.
                        if (!active) {
                            return;
                        }
                        Toast.makeText(App.get().getBaseContext(), getString(R.string.no_connect), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // Stops if the fragment is no longer attached, since views and resources
                        // are used below.
                        if (getContext()==null) return;
                        progressBar.setVisibility(View.GONE);

                        // The query is remembered only after a reply, so a failed search can be
                        // retried with the same text.
                        lastSearch = onlineSearchEdt.getText().toString();
                        if (onlineSearchBtn.getText().toString().equals(lastSearch)) return;
                        // Old results are dropped before parsing; if decryption throws, sn stays
                        // empty, no line has enough fields, and the list ends up empty.
                        items.clear();
                        String sn = "";
                        try {
                            sn = Tools.decrypt(responseString, getContext().getApplicationContext());
                        } catch (GeneralSecurityException e) {
                            // do nothing
                        }

                        // The reply holds one product per CRLF-separated line; identical lines are
                        // dropped, keeping the order of first appearance.
                        String[] none_dubles = sn.split("\r\n");
                        ArrayList<String> noDubles = new ArrayList<>();
                        for (String d : none_dubles) {
                            if (noDubles.indexOf(d) == -1) noDubles.add(d);
                        }
                        for (String s : noDubles) {
                            // Fields are name, proteins, fats, carbohydrates, calories, online id,
                            // then optional GI and barcode; lines with fewer than six are skipped.
                            // For example "Apple;0.4;0.4;9.8;47.6;15" gives 48 calories and GI -1.
                            String[] parts = s.toString().split(";");
                            if (parts.length < 6) continue;
                            CustomProduct product = new CustomProduct();
                            product.setCustomBase(true);
                            product.setName(parts[0]);
                            product.setProteins(Double.parseDouble(parts[1]));
                            product.setFats(Double.parseDouble(parts[2]));
                            product.setCarbohydrates(Double.parseDouble(parts[3]));
                            product.setCalories(Math.round(Double.parseDouble(parts[4])));
                            product.setOnlineId(Integer.parseInt(parts[5]));
                            if (parts.length > 6 && parts[6] != null && !parts[6].isEmpty()) {
                                product.setGi(Integer.parseInt(parts[6].trim()));
                            } else {
                                product.setGi(-1);
                            }
                            if (parts.length > 7 && parts[7] != null && !parts[7].isEmpty()) {
                                product.setBarcode(parts[7].trim());
                            }
                            items.add(product);
                        }

                        // Refreshes the list and saves the new results as the buffer read on the
                        // next onCreateView.
                        adapter.notifyDataSetChanged();
                        Core.get().saveBufferOnlineProducts(items);
                    }

                });
            }
        });

        // Assigned after the click listener above is built; that listener reads it only when
        // clicked, by which time it is set.
        onlineSearchEdt = view.findViewById(R.id.productsSearchEditText);

        onlineSearchEdt.setFilters(UITools.getLetterDigitSpaceDotMinusInptuFilter());

        onlineSearchEdt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter or Home acts on key release: the down event is passed on, and the up event
                // runs the search and hides the keyboard, so one press searches once.
                if (((keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_ENTER)))
                {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        return false;
                    onlineSearchBtn.callOnClick();
                    hideSoftKeybord();
                    return true;
                }
                return false;
            }
        });
        // rootView is the same view returned by the base class; the bar starts hidden so the click
        // handler's busy check lets the first search through.
        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If the count query throws, this initial value is compared with the limit instead.
        long count = 11;
        try {
            count = CustomProduct.getDAO().myProductsCount();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A free user at or over the product limit, when isProVersion(6) returns 0, gets the
        // upgrade prompt instead of the dialog.
        if (count >= Core.get().getFreeProductsLimit() && Core.get().isProVersion(6) == 0) {
            Core.get().showGetProVersion(getActivity(),
                    getString(R.string.free_prod));
            return;
        }

        product = new CustomProduct();
        product = adapter.getItem(position);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        dialog.setTitle(product.getName());
        dialog.setMessage(R.string.add_online_prod);
        dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Reports the chosen online id to the server; the reply is ignored and the local
                // save below does not wait for it.
                RequestParams params = new RequestParams();
                params.put("rate", product.getOnlineId());
                params.put("id", 1);
                AsyncHttpClient client = new AsyncHttpClient();
                client.get(Core.get().AlterDNS(SC.reveal(R.string.lliiilil)), params, new TextHttpResponseHandler("UTF-8") {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    }

                });
                try {
                    // A product with the same name reuses that row's id, so createOrUpdate
                    // replaces it instead of adding a duplicate.
                    if (CustomProduct.getDAO().isNameExists(product.getName()))
                        product.setId((CustomProduct.getDAO().getProductByName(product.getName()).getId()));
                    CustomProduct.getDAO().createOrUpdate(product);
                    UITools.showInfoDialog(
                            getContext(),
                            getString(R.string.success_add_online_prod),
                            getString(R.string.online_use));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        dialog.create().show();
    }


    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    public void onStart() {
        super.onStart();
        active = true;
    }

    public void onStop() {
        super.onStop();
        active = false;
    }
    /**
     * Moves focus to the search field between hiding and showing the soft keyboard.
     */
    public void showKeyboard() {
        UITools.hideKeyboard(getActivity());
        onlineSearchEdt.requestFocus();
        UITools.showKeyboard(getActivity());
    }
}
