/*
 * Shows the user's saved mixes in a searchable list, where each row carries nutrient values, a
 * colored GI badge and a delete button. onCreateView first builds the number format that the row
 * binder uses, then wires up the add button and search controls and calls loadMix, which reads the
 * mixes from the DAO and builds the adapter. Opening or creating a mix writes "MixID" to the
 * shared preferences and clears Core's mix item list before MixerActivity starts. An OK result
 * from that activity reloads the list. Deletion opens one confirmation dialog at a time, reached
 * from the row button or the context menu.
 */
package ru.mirelor.calories.drower.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.MixerActivity;
import ru.mirelor.calories.fragments.ProductBaseFragment;
import ru.mirelor.calories.tools.ObjectAdapter;

/**
 * The fragment is itself the list's item click listener, attached in loadMix, so tapping a row
 * opens that mix for editing.
 */
public class MixerFragment extends ProductBaseFragment implements AdapterView.OnItemClickListener {
    public static final int FRAGMENT_ID = 8;

    /**
     * Request codes for MixerActivity. onActivityResult reloads on RESULT_OK without checking
     * which code was used.
     */
    public static final int REQUEST_NEW_MIX_ITEM = 0;
    private static final int REQUEST_EDIT_MIX_ITEM = 1;
    // контекстное меню для операций с продуктом
    private final int MENU_DELETE = 1;

    private ListView productsListView;
    private ProgressBar progressBar;
    private EditText searchEdt;
    /**
     * Null until loadMix succeeds. Each later successful loadMix replaces it with a new adapter.
     */
    private ObjectAdapter<CustomProduct> adapter;
    /**
     * The mixes as last read by loadMix, with nameLower filled in. The adapter is built over this
     * list.
     */
    List<CustomProduct> items;
    /**
     * Kept so that ItemDelete can refuse to open a second dialog while this one is showing.
     */
    private AlertDialog deleteDialog;
    /**
     * Built in onCreateView before loadMix runs, because the row binder formats every number with
     * it.
     */
    private DecimalFormat decimalFormat;

    /**
     * Filters the current adapter by the given text and scrolls back to the first row once
     * filtering finishes. While no adapter exists, the search does nothing.
     */
    protected void onSearch(String value) {
        if (adapter != null)
            adapter.getFilter().filter(value, new Filter.FilterListener() {
                public void onFilterComplete(int count) {
                    productsListView.setSelection(0);
                }
            });
    }

    @Override
    public void hideSoftKeybord() {
        super.hideSoftKeybord();
    }

    /**
     * Rebuilds the list from the DAO and attaches a fresh adapter together with the context menu
     * and click listener. On SQLException the error is only printed, and whatever adapter was
     * there before, or none, stays.
     */
    private void loadMix() {
        try {
            items = CustomProduct.getDAO().getMixs();
            for (CustomProduct product : items){
                // nameLower is the name lower-cased, then with ё replaced by е. For example,
                // "Ёлка" becomes "елка".
                String low = product.getName().toLowerCase().replace('ё', 'е');
                product.setNameLower(low);
            }
            // Field names and view ids pair up by index, so "id" lands on the delete button and
            // "gi" on the GI text. Both arrays must keep the same length and order.
            adapter = new ObjectAdapter<>(getActivity(), CustomProduct.class, items, R.layout.item_product_with_button,
                    new String[]{"name", "proteins", "fats", "carbohydrates", "calories", "gi", "id"},
                    new int[]{R.id.productItemName, R.id.productItemProteins, R.id.productItemFats,
                            R.id.productItemCarbohydrates, R.id.productItemCalories, R.id.productItemGI, R.id.productDelBtn});
            // Returning true means this binder has filled the view. False, as for "name", marks
            // the view as not handled here.
            adapter.setViewBinder(new ObjectAdapter.ViewBinder<CustomProduct>() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation, int position, View row, final CustomProduct item) {
                    // The ImageButton is the view bound to "id". It is made non-focusable because
                    // a focusable child in a ListView row takes the row's clicks.
                    if (view instanceof ImageButton) {
                        final ImageButton btn = (ImageButton) view;
                        btn.setFocusable(false);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ItemDelete(item);
                            }
                        });
                        return true;
                    } else if (textRepresentation.equals("gi")) {
                        // These casts need an Integer for gi and a Double for the nutrients. Any
                        // other type throws ClassCastException.
                        int gi = (int) data;
                        TextView tv = (TextView) view;
                        tv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        TextView label = row.findViewById(R.id.productItemGILabel);
                        // A value of -1 means the mix has no GI, so both the value and its label
                        // are hidden. Otherwise the value is shown on a lime background below 30,
                        // yellow from 30 to 59 and red from 60, so 45 is yellow and 60 is red.
                        if (gi == -1) {
                            tv.setText("");
                            label.setVisibility(View.GONE);
                            tv.setVisibility(View.GONE);
                        } else {
                            tv.setText(String.valueOf(gi));
                            if (gi < 30)
                                tv.setBackgroundColor(getResources().getColor(R.color.colorGILime));
                            else if (gi < 60)
                                tv.setBackgroundColor(getResources().getColor(R.color.colorGIYellow));
                            else
                                tv.setBackgroundColor(getResources().getColor(R.color.colorGYRed));
                            label.setVisibility(View.VISIBLE);
                            tv.setVisibility(View.VISIBLE);
                        }
                        return true;
                    } else if (textRepresentation.equals("proteins") || textRepresentation.equals("carbohydrates") || textRepresentation.equals("fats")) {
                        double value = (double) data;
                        // Values above 2 are rounded to whole numbers, while smaller ones keep one
                        // decimal through decimalFormat. For example, 12.6 shows as 13 and 1.26 as
                        // 1.3.
                        if (value > 2) {
                            value = Math.round(value);
                        }
                        TextView tv = (TextView) view;
                        tv.setText(decimalFormat.format(value));
                        return true;
                    } else if (textRepresentation.equals("calories")) {
                        double value = (double) data;
                        TextView tv = (TextView) view;
                        // Calories are always rounded to a whole number, so 254.7 shows as 255.
                        value = Math.round(value);
                        tv.setText(decimalFormat.format(value));
                        return true;
                    } else
                        return false;
                }
            });

            // Reads the list from rootView, so loadMix needs the root view to exist already.
            // onCreateView calls it after super.onCreateView.
            productsListView = rootView.findViewById(R.id.productsListView);
            registerForContextMenu(productsListView);
            productsListView.setAdapter(adapter);
            productsListView.setOnItemClickListener(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CustomProduct item = adapter.getItem(position);
        if (item != null) {
            Intent intent = new Intent(getContext(), MixerActivity.class);
            // MixerActivity gets the mix id through the "MixID" preference, not through the
            // intent. Core's shared mix items are emptied before it starts.
            SharedPreferences.Editor ed = Core.get().getPreferences().edit();
            ed.putInt("MixID", item.getId());
            ed.apply();
            Core.get().getMixItems().clear();
            startActivityForResult(intent, REQUEST_EDIT_MIX_ITEM);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK, whether from adding or editing, rebuilds the whole list from the
        // database. Any other result leaves the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            loadMix();
        }
    }

    public View getRootView() {
        return rootView;
    }

    /* удаление продукта */
    private void ItemDelete(final CustomProduct product) {
        // Only one delete dialog may be open at a time. A second request while one is showing is
        // ignored.
        if (deleteDialog != null && deleteDialog.isShowing())
            return;
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);

            // The checkbox means "delete everywhere" and is passed to deleteCascade as its second
            // argument.
            final View checkBoxView = View.inflate(getContext(), R.layout.news_dialog_check_box, null);
            final CheckBox checkBox = checkBoxView.findViewById(R.id.dialogCheckBox);
            alertDialog.setView(checkBoxView);
            checkBox.setText(getString(R.string.delete_everywhere));

            // If the product is used elsewhere and not yet deleted, the user decides whether to
            // delete it everywhere. Otherwise the box is forced checked and locked, so
            // deleteCascade gets true.
            if (CustomProduct.getDAO().isUsed(product) && !product.isDeleted()) {
                alertDialog.setTitle(getString(R.string.delete_prod));
                alertDialog.setMessage(getString(R.string.ask_prod_inuse));
            } else {
                checkBox.setEnabled(false);
                checkBox.setChecked(true);
                alertDialog.setTitle(getString(R.string.delete_prod));
                alertDialog.setMessage(getString(R.string.ask_delete_prod_forever));
            }

            alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Отмена
                    dialog.dismiss();
                }
            });
            alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        // The row leaves the adapter only after deleteCascade succeeds. If
                        // deleteCascade throws, the row stays and the error text is shown.
                        CustomProduct.getDAO().deleteCascade(product, checkBox.isChecked());
                        adapter.removeItem(product);
                        Toast.makeText(getContext(), R.string.prod_deleted, Toast.LENGTH_LONG).show();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), getString(R.string.delete_prod_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            deleteDialog = alertDialog.create();
            deleteDialog.show();
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getString(R.string.delete_prod_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // acmi.position is the position of the long-pressed row. The method returns false for
        // every item, including a handled delete.
        if (item.getItemId() == MENU_DELETE) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            CustomProduct product = adapter.getItem(acmi.position);
            ItemDelete(product);
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The delete entry is offered only for the products list, the view registered in loadMix.
        if (v.getId() == R.id.productsListView) {
            menu.add(0, MENU_DELETE, 1, R.string.menu_delete);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The format allows at most one decimal, no grouping, no trailing separator and '.'
        // whatever the locale. So 1234.56 becomes "1234.6" and 13.0 becomes "13".
        decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        decimalFormat.setMaximumFractionDigits(1);
        decimalFormat.setGroupingUsed(false);
        DecimalFormatSymbols symb = new DecimalFormatSymbols();
        symb.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symb);

        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays 0 if the count query fails, and then only the list size can trigger the
                // limit.
                long myProductsCount = 0;
                try {
                    myProductsCount = CustomProduct.getDAO().myProductsCount();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // The pro prompt appears only if isNonRus is false, isProVersion(33) is 0 or less,
                // and either a mix is already listed or the product count has reached the free
                // limit. With no mixes listed and 3 products against a limit of 5, a new mix is
                // allowed.
                if (!Core.get().isNonRus() && Core.get().isProVersion(33) <= 0 && (adapter.getCount() >= 1 || myProductsCount >= Core.get().getFreeProductsLimit()))
                    Core.get().showGetProVersion(getActivity(), getString(R.string.mixer_pro));
                else {
                    // A new mix is marked both by the "AddNewProduct" extra and by "MixID" set to
                    // -1.
                    Intent intent = new Intent(getContext(), MixerActivity.class);
                    intent.putExtra("AddNewProduct", true);
                    SharedPreferences.Editor ed = Core.get().getPreferences().edit();
                    ed.putInt("MixID", -1);
                    ed.apply();
                    Core.get().getMixItems().clear();
                    startActivityForResult(intent, REQUEST_NEW_MIX_ITEM);
                }
            }
        });
        // Runs only after decimalFormat is ready, because the binder uses it.
        loadMix();

        // This list has no online search, so that control is hidden.
        view.findViewById(R.id.onlineSearch).setVisibility(View.GONE);
        searchEdt = view.findViewById(R.id.productsSearchEditText);
        searchEdt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter hides the keyboard on any action other than ACTION_DOWN and is consumed.
                // Other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_ENTER &&
                        (event.getAction() != KeyEvent.ACTION_DOWN)) {
                    hideSoftKeybord();
                    return true;
                } else return false;
            }
        });
        Button clearBtn = view.findViewById(R.id.productsClearSearchBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdt.setText("");
            }
        });
        // loadMix has already run on this thread, so the bar starts hidden.
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        return view;
    }

    public ObjectAdapter<CustomProduct> getAdapter() {
        return adapter;
    }
}
