/*
 * Lists the user's own products, or with showDeletedProducts the deleted ones, in a ListView bound
 * through ObjectAdapter to the shared items list, which is loaded synchronously from the
 * CustomProduct DAO in onCreateView. A row tap or the add button opens EditProductActivity under
 * REQUEST_EDIT_PRODUCT, and onActivityResult reads the saved product back by id and puts it at the
 * top of the list. Long-press menu entries delete one or all rows or restore them; single deletes
 * go through the ItemDelete confirmation, and bulk actions run in one ORMLite transaction over
 * items. The deleteItemsCheckBox flag records which list is shown, and it decides both the menu
 * entries and which list is reloaded after a failed bulk delete.
 */
package ru.mirelor.calories.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.concurrent.Callable;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.dao.CustomProductDAO;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.EditProductActivity;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.UITools;

public class CustomProductsBaseFragment extends ProductBaseFragment
    implements AdapterView.OnItemClickListener {
  /**
   * Request code used for both adding and editing; onActivityResult handles both in the same way,
   * keyed only on the returned product id.
   */
  public static final int REQUEST_EDIT_PRODUCT = 51;
  /**
   * Context menu item ids checked in onContextItemSelected; the two restore ids are added to the
   * menu only while the deleted list is shown.
   */
  private final int MENU_DELETE = 1;
  private final int MENU_DELETE_ALL = 2;
  private final int MENU_RESTORE = 3;
  private final int MENU_RESTORE_ALL = 4;
  private ListView productsListView;
  private FloatingActionButton fab;
  private ObjectAdapter<CustomProduct> adapter;
  private ProgressBar progressBar;
  private DecimalFormat decimalFormat;
  /**
   * The list currently bound to the adapter; it is replaced by showMyProducts/showDeletedProducts
   * and emptied after a bulk delete or restore.
   */
  private List<CustomProduct> items;
  private EditText onlineSearchEdt;
  /**
   * The last delete dialog built; ItemDelete opens nothing while it is still showing, so dialogs
   * don't stack.
   */
  private AlertDialog deleteDialog;
  private Context mContext;
  /**
   * True while deleted products are shown; it starts false, matching the list loaded in
   * onCreateView.
   */
  private boolean deleteItemsCheckBox;

  public ObjectAdapter<CustomProduct> getAdapter() {
    return adapter;
  }

  @Override
  public View getRootView() {
    return rootView;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Both the add and the edit flow return the product id in this extra; a missing id gives -1.
    if ((requestCode == REQUEST_EDIT_PRODUCT) && (resultCode == Activity.RESULT_OK) && (data != null)) {
      int productId = data.getIntExtra("EditProductActivity.ProductId", -1);
      CustomProduct prod = null;
      try {
        prod = CustomProduct.getDAO().queryForId(productId);
      } catch (SQLException e) {
        e.printStackTrace();
      }
      // A product that cannot be read back (a failed query or no id) is not put in the list.
      if (prod == null) return;
      // A row holding an older copy with the same id is dropped and the freshly read object is put
      // at the top in its place.
      for (CustomProduct cprod : adapter.getItems()) {
        if (cprod.getId() == productId) {
          adapter.removeItem(cprod);
          adapter.addItemFirst(prod);
          break;
        }
      }

      // After the loop, containsItem picks between refreshing the entry already placed and adding
      // a product that had no row, such as a new one, at the top.
      if (adapter.containsItem(prod)) adapter.updateItem(prod);
      else adapter.addItemFirst(prod);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Kept for the AlertDialog builders in this class, which need a Context when the dialog is
    // created.
    mContext = context;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // acmi.position is the long-pressed row; the delete itself waits for confirmation in
    // ItemDelete.
    if ((item.getItemId() == MENU_DELETE) && (adapter != null)) {
      AdapterView.AdapterContextMenuInfo acmi =
          (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      ItemDelete(adapter.getItem(acmi.position));
    }

    // Restore clears the deleted flag and saves; on success the row leaves the deleted list it was
    // shown in.
    if ((item.getItemId() == MENU_RESTORE) && (adapter != null)) {
      AdapterView.AdapterContextMenuInfo acmi =
          (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      CustomProduct prod = adapter.getItem(acmi.position);
      prod.setDeleted(false);
      // A failed save keeps the row and says so.
      if (prod.updateProduct()) adapter.removeItem(prod);
      else Toast.makeText(getContext(), getString(R.string.save_error), Toast.LENGTH_LONG).show();
    }

    // Delete-all confirmation; the checkbox value is passed as the second argument of
    // deleteCascade for every product in items.
    if ((item.getItemId() == MENU_DELETE_ALL) && (adapter != null)) {
      AlertDialog.Builder builder =
          new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);

      View checkBoxView = LayoutInflater.from(getContext()).inflate(R.layout.news_dialog_check_box, null);
      CheckBox checkBox = checkBoxView.findViewById(R.id.dialogCheckBox);
      builder.setView(checkBoxView);

      checkBox.setText(getString(R.string.delete_everywhere));
      checkBox.setChecked(false);
      builder.setTitle(getString(R.string.delete_all));
      builder.setMessage(getString(R.string.ask_delete_all));
      builder.setNegativeButton(
          getString(R.string.no),
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
      builder.setPositiveButton(
          getString(R.string.yes),
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              try {
                   // A failure on a single product is caught inside the loop and reported, so it
                   // neither rolls back nor stops the others; only an exception that escapes call
                   // makes callInTransaction roll back and throw.
                   TransactionManager.callInTransaction(CustomProduct.getDAO().getConnectionSource(),
                           new Callable<Void>() {
                             @Override
                             public Void call() throws Exception {
                               CustomProductDAO dao = CustomProduct.getDAO();
                               for (CustomProduct prod : items) {
                                 try {
                                   dao.deleteCascade(prod, checkBox.isChecked());
                                 } catch (SQLException e) {
                                   e.printStackTrace();
                                   Toast.makeText(getContext(), getString(R.string.delete_prod_error) + " " +
                                           e.getMessage(), Toast.LENGTH_LONG).show();
                                 }
                               }
                               // Emptied here as well as after the call returns, so a successful
                               // run ends with an empty list either way.
                               items.clear();
                               adapter.setItems(items);
                               return null;
                             }
                           });
              } catch (SQLException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), getString(R.string.delete_prod_error) + " " +
                        e.getMessage(), Toast.LENGTH_LONG).show();
                // The body emptied the list before the rollback, so it is read again.
                if (deleteItemsCheckBox) showDeletedProducts(); else showMyProducts();
                return;
              }
              // Reached only when the transaction went through.
              items.clear();
              adapter.setItems(items);
            }
          });
      deleteDialog = builder.create();
      deleteDialog.show();
    }

    // Restore-all asks through UITools, then in one transaction clears the deleted flag on each
    // item and updates it, reporting each failed update without stopping.
    if (item.getItemId() == MENU_RESTORE_ALL)
     UITools.showQuestionDialog(
             getContext(),
             getString(R.string.menu_restore_all),
             getString(R.string.menu_restore_all) + "?",
             new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                 try {
                   TransactionManager.callInTransaction(CustomProduct.getDAO().getConnectionSource(),
                           new Callable<Void>() {
                             @Override
                             public Void call() throws Exception {
                               CustomProductDAO dao = CustomProduct.getDAO();
                               for (CustomProduct prod : items) {
                                 try {
                                   prod.setDeleted(false);
                                   dao.update(prod);
                                 } catch (SQLException e) {
                                   e.printStackTrace();
                                   Toast.makeText(getContext(), getString(R.string.delete_prod_error) + " " +
                                           e.getMessage(), Toast.LENGTH_LONG).show();
                                 }
                               }
                               items.clear();
                               adapter.setItems(items);
                               return null;
                             }
                           });
                 } catch (SQLException e) {
                   e.printStackTrace();
                   Toast.makeText(getContext(), getString(R.string.save_error) + " " +
                           e.getMessage(), Toast.LENGTH_LONG).show();
                   // The body emptied the list before the rollback, so it is read again.
                   showDeletedProducts();
                   return;
                 }
                 items.clear();

                 adapter.setItems(items);
               }
             });
    // Returns false for every item, including handled ones, so the selection is not marked as
    // consumed here.
    return false;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Only the product list gets these entries.
    if (v.getId() != R.id.productsListView) return;
    menu.add(Menu.NONE, MENU_DELETE, 1, R.string.menu_delete);
    menu.add(Menu.NONE, MENU_DELETE_ALL, 2, R.string.delete_all);
    // Restore entries exist only in the deleted view, since restoring a product that is not
    // deleted has no meaning.
    if (deleteItemsCheckBox) {
      menu.add(Menu.NONE, MENU_RESTORE, 3, R.string.menu_restore);
      menu.add(Menu.NONE, MENU_RESTORE_ALL, 4, R.string.menu_restore_all);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Must run first: every lookup below goes through rootView or the view it returns.
      View view = super.onCreateView(inflater, container, savedInstanceState);
      progressBar = rootView.findViewById(R.id.progressBar);
      progressBar.setVisibility(View.GONE);
      // Online search is not offered for the user's own products.
      rootView.findViewById(R.id.onlineSearch).setVisibility(View.GONE);

      // At most one fraction digit, no grouping and '.' as separator: 12.34 prints "12.3", 5.0
      // prints "5", 1234.5 prints "1234.5".
      decimalFormat = new DecimalFormat();
      decimalFormat.setDecimalSeparatorAlwaysShown(false);
      decimalFormat.setMaximumFractionDigits(1);
      decimalFormat.setGroupingUsed(false);
      DecimalFormatSymbols symbols = new DecimalFormatSymbols();
      symbols.setDecimalSeparator('.');
      decimalFormat.setDecimalFormatSymbols(symbols);

      try {
          // Loaded on the calling thread; if this throws, adapter stays null and the list is never
          // bound, which is why later handlers check adapter for null.
          items = CustomProduct.getDAO().getMyProducts();
          // Stores a normalized name, lowercased, then with 'ё' replaced by 'е': "Мёд" → "мед".
          for (CustomProduct product : items)
              product.setNameLower(product.getName().toLowerCase().replace('ё','е'));

          // Field names and view ids pair up by position; "id" goes to the row's delete button,
          // whose binding below ignores the value and wires a click handler instead.
          adapter =
                  new ObjectAdapter<CustomProduct>(
                          getActivity(), CustomProduct.class,
                          items,
                          R.layout.item_product_with_button,
                          new String[]{
                                  "name",
                                  "proteins",
                                  "fats",
                                  "carbohydrates",
                                  "calories",
                                  "gi",
                                  "id"
                          },
                          new int[]{
                                  R.id.productItemName,
                                  R.id.productItemProteins,
                                  R.id.productItemFats,
                                  R.id.productItemCarbohydrates,
                                  R.id.productItemCalories,
                                  R.id.productItemGI,
                                  R.id.productDelBtn
                          });
          // Fields this binder doesn't handle, such as name, return false and are bound by the
          // adapter's default path.
          adapter.setViewBinder(new ObjectAdapter.ViewBinder<CustomProduct>() {

              @Override
              public boolean setViewValue(
                      View view,
                      Object data,
                      String textRepresentation,
                      int position,
                      final View parentView,
                      final CustomProduct product) {

                  // Button branch: shows the extra image only for mix products with isCustomBase
                  // set, and makes the button unfocusable so a focusable child doesn't swallow the
                  // row's item clicks.
                  if (view instanceof android.widget.ImageButton) {
                      ImageView productImage = parentView.findViewById(R.id.productItemImage);
                      if (product.isMix() && product.isCustomBase())
                          productImage.setVisibility(View.VISIBLE);
                      else productImage.setVisibility(View.GONE);

                      ImageButton button = (ImageButton) view;
                      button.setFocusable(false);
                      button.setOnClickListener(
                              new View.OnClickListener() {

                                  @Override
                                  public void onClick(View v) {
                                      ItemDelete(product);
                                  }
                              });
                      return true;

                  } else if (textRepresentation.equals("gi")) {

                      // -1 means no glycemic index: value and label are hidden; otherwise the
                      // background goes by thresholds, e.g. 25 lime, 45 yellow, 60 or more red;
                      // the background is reset first so a row never keeps an earlier color.
                      int gi = (int) data;
                      TextView giTxt = (TextView) view;

                      giTxt.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                      TextView giLbl = parentView.findViewById(R.id.productItemGILabel);

                      if (gi == -1) {
                          giTxt.setText("");
                          giTxt.setVisibility(View.GONE);
                          giLbl.setVisibility(View.GONE);
                      } else {
                          giTxt.setText(String.valueOf(gi));

                          if (gi < 30)
                              giTxt.setBackgroundColor(getResources().getColor(R.color.colorGILime));
                          else if (gi < 60)
                              giTxt.setBackgroundColor(getResources().getColor(R.color.colorGIYellow));
                          else
                              giTxt.setBackgroundColor(getResources().getColor(R.color.colorGYRed));

                          giLbl.setVisibility(View.VISIBLE);
                          giTxt.setVisibility(View.VISIBLE);
                      }
                      return true;

                  } else if (textRepresentation.equals("proteins") ||
                          textRepresentation.equals("carbohydrates") ||
                          textRepresentation.equals("fats")) {

                      // Uses the shared one-decimal format, e.g. 3.26 shows as "3.3".
                      double nutrient = (double) data;
                      ((TextView) view).setText(decimalFormat.format(nutrient));
                      return true;

                  } else if (textRepresentation.equals("calories")) {
                      TextView calsTxt = (TextView) view;
                      double calories = (double) data;
                      // Calories are rounded to whole numbers before formatting: 251.6 becomes 252
                      // and prints "252".
                      calories = Math.round(calories);
                      calsTxt.setText(decimalFormat.format(calories));
                      return true;
                  } else return false;
              }
          });

          productsListView = view.findViewById(R.id.productsListView);
          productsListView.setAdapter(adapter);
          // A row tap goes to onItemClick; registering for the context menu makes a long press
          // reach onCreateContextMenu.
          productsListView.setOnItemClickListener(this);
          registerForContextMenu(productsListView);
      } catch (SQLException e) {
          e.printStackTrace();
      }

    fab = view.findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
            // Without the list (its loading failed) there is nothing to add to.
            if (adapter == null) return;
            // When the list already holds at least Core's free limit and isProVersion returns zero
            // or less, an offer is shown instead of the editor.
            if (adapter.getCount() >= Core.get().getFreeProductsLimit()
                    && Core.get().isProVersion(11) <= 0) {
                Core.get().showGetProVersion(getActivity(), getString(R.string.free_prod));
                return;
            }
            Intent intent = new Intent(getContext(), EditProductActivity.class);
            // The result comes back to onActivityResult under the same request code as an edit.
            intent.putExtra("AddNewProduct", true);
            startActivityForResult(intent, REQUEST_EDIT_PRODUCT);
        }
    });

      onlineSearchEdt = view.findViewById(R.id.productsSearchEditText);
      onlineSearchEdt.setOnKeyListener(new View.OnKeyListener() {
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) {
              // Only the non-down Enter event hides the keyboard and is consumed; Enter's key-down
              // and all other keys pass through.
              if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_DOWN) {
                  hideSoftKeybord();
                  return true;
              } else
                  return false;
          }
      });

    return view;
  }

    /**
     * Shows a confirmation and on "yes" calls deleteCascade, removing the row only if that didn't
     * throw. A product still in use and not yet deleted lets the user choose "delete everywhere";
     * any other product has the box forced on and locked. An SQLException from isUsed is reported
     * and no dialog opens.
     */
    private void ItemDelete(final CustomProduct product) {
        if (deleteDialog != null && deleteDialog.isShowing()) return;
        try {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);

            View checkBoxView = LayoutInflater.from(getContext()).inflate(R.layout.news_dialog_check_box, null);
            final CheckBox checkBox = checkBoxView.findViewById(R.id.dialogCheckBox);
            builder.setView(checkBoxView);

            checkBox.setText(getString(R.string.delete_everywhere));
            if (CustomProduct.getDAO().isUsed(product) && !product.isDeleted()) {
                builder.setTitle(getString(R.string.delete_prod));
                builder.setMessage(getString(R.string.ask_prod_inuse));
            } else {
                checkBox.setEnabled(false);
                checkBox.setChecked(true);
                builder.setTitle(getString(R.string.delete_prod));
                builder.setMessage(getString(R.string.ask_delete_prod_forever));
            }
            builder.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                // The checkbox value is read when "yes" is pressed, so the user's
                                // last choice is the one applied.
                                CustomProduct.getDAO().deleteCascade(product, checkBox.isChecked());

                                adapter.removeItem(product);

                                Toast.makeText(getContext(), getString(R.string.prod_deleted), Toast.LENGTH_SHORT).show();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), getString(R.string.delete_prod_error) + " " +
                                        e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
            deleteDialog = builder.create();
            deleteDialog.show();
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getString(R.string.delete_prod_error) + " " +
                    e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
      // Opens the editor on the tapped product's id; saving returns through onActivityResult,
      // which puts the updated copy at the top.
      CustomProduct prevProduct = adapter.getItem(i);
      if (prevProduct != null) {
          Intent intent = new Intent(getActivity(), EditProductActivity.class);
          intent.putExtra("EditProductActivity.ProductId", prevProduct.getId());
          startActivityForResult(intent, REQUEST_EDIT_PRODUCT);
      }
  }

  @Override
  protected void onSearch(String searchString) {
    // Filtering is asynchronous; after it finishes the list scrolls back to the first match.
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

    /**
     * The flag is set before the query, so the menu switches to restore mode even if the query
     * fails; this is also the reload used when a bulk delete or restore rolls back.
     */
    public void showDeletedProducts() {
        try {
            deleteItemsCheckBox = true;
            items = CustomProduct.getDAO().getDeletedProducts();
            // Without the list (its loading failed) there is nothing to show them in.
            if (adapter != null) adapter.setItems(items);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches back to the user's active products and their delete-only menu.
     */
    public void showMyProducts() {
        try {
            deleteItemsCheckBox = false;
            items = CustomProduct.getDAO().getMyProducts();
            // Without the list (its loading failed) there is nothing to show them in.
            if (adapter != null) adapter.setItems(items);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
