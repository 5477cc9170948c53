/*
 * Tests the own-products tab: adding through EditProductActivity with a portion, editing from a
 * row, deleting with and without diary use, restoring deleted products, the free limit, the name
 * check and the tabs living through recreation. Editors are built directly from the intent that
 * MainActivity recorded, filled in and saved. Their result intent is then handed back to
 * MainActivity with receiveResult, and the main looper is idled so the list refreshes before it is
 * read. Rows are read through the adapter's getView, and menu actions are passed in as
 * RoboMenuItem objects.
 */
package ru.mirelor.calories.products;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.EditProductActivity;
import ru.mirelor.calories.drower.fragments.ProductsFragment;
import ru.mirelor.calories.drower.fragments.ProfileFragment;
import ru.mirelor.calories.fragments.CustomProductsBaseFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OwnProductsTest {

    /**
     * Each id passed must be an EditText in the activity's layout; any other view fails the cast.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Runs the editor for the intent the list started and hands its answer back to the list. */
    private static Intent edit(MainActivity main, ShadowActivity.IntentForResult started, String... fields) {
        // The editor gets the intent object MainActivity recorded, so its extras, a new product or
        // a product id, decide what it opens.
        ActivityController<EditProductActivity> editor = Robolectric.buildActivity(EditProductActivity.class, started.intent).setup();
        // The order of this array fixes what each position of fields means.
        int[] ids = {R.id.editProductName, R.id.editProductProteins, R.id.editProductFats,
                R.id.editProductCarbohydrates, R.id.editProductCalories, R.id.editProductGI};
        // fields map by position to name, proteins, fats, carbohydrates, calories and GI; a null,
        // or a missing trailing value, leaves that field as the editor filled it. For example
        // ("Сырники запечённые", null, null, null, "200", "70") sets only the name, calories and
        // GI.
        for (int i = 0; i < fields.length; i++) if (fields[i] != null) type(editor.get(), ids[i], fields[i]);
        editor.get().findViewById(R.id.editProductSaveBtn).performClick();
        // The result is read after save, and the assertion that follows shows that save also
        // finished the editor.
        Intent result = shadowOf(editor.get()).getResultIntent();
        assertTrue(editor.get().isFinishing());
        // Handing back RESULT_OK with the same started intent is what updates the list, as the
        // callers' row checks show; Kit.idle lets that update run before they read.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        Kit.idle();
        return result;
    }

    /**
     * Reads the name from a freshly built row view rather than from the adapter item, so the check
     * covers what the row shows.
     */
    private static String rowName(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.productItemName)).getText().toString();
    }

    @Test
    public void createEditAndDeleteAnOwnProduct() throws Exception {
        MainActivity main = Kit.startOnProducts();
        CustomProductsBaseFragment mine = Kit.tab(main, 0);
        ListView list = Kit.list(mine);

        mine.getRootView().findViewById(R.id.fab).performClick();
        // The add button starts the editor for a result, and the recorded intent carries
        // "AddNewProduct" set to true.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("AddNewProduct", false));
        ActivityController<EditProductActivity> editor = Robolectric.buildActivity(EditProductActivity.class, started.intent).setup();
        // A portion, then the product: calories left empty are counted from P/F/C.
        editor.get().findViewById(R.id.editProductAddPortionBtn).performClick();
        // After the add-portion click the portion dialog is the latest dialog.
        AlertDialog portionDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) portionDialog.findViewById(R.id.editProductPortionName)).setText("Штука");
        ((EditText) portionDialog.findViewById(R.id.editProductPortionWeight)).setText("60");
        portionDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Kit.idle();
        type(editor.get(), R.id.editProductName, "Сырники");
        type(editor.get(), R.id.editProductProteins, "18");
        // The decimal comma is accepted as input.
        type(editor.get(), R.id.editProductFats, "6,5");
        type(editor.get(), R.id.editProductCarbohydrates, "12");
        editor.get().findViewById(R.id.editProductSaveBtn).performClick();
        Intent result = shadowOf(editor.get()).getResultIntent();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        Kit.idle();

        // The editor returns the new row's id in its result; -1 is only the default for a missing
        // extra.
        int id = result.getIntExtra("EditProductActivity.ProductId", -1);
        CustomProduct saved = CustomProduct.getDAO().queryForId(id);
        // The expected 179 fits the common 4/9/4 kcal per gram: 4 × 18 + 9 × 6.5 + 4 × 12 = 72 +
        // 58.5 + 48 = 178.5, shown rounded.
        assertEquals(179, saved.getCalories(), 0.001);
        // GI was left empty and is kept as -1, the same "no GI" value MainBaseTest checks for the
        // common base.
        assertEquals(-1, saved.getGi());
        // The portion typed in the dialog before saving is stored against the new product's id.
        List<Portion> portions = Portion.getDAO().getByProduct(id, true);
        assertEquals("Штука", portions.get(0).getName());
        assertEquals(60, portions.get(0).getWeight());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Сырники", rowName(list, 0));

        // A row opens the editor on that product.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(id, started.intent.getIntExtra("EditProductActivity.ProductId", -1));
        // Proteins, fats and carbohydrates stay as saved, while calories 200 and GI 70 are typed,
        // so the typed calories replace the 179 counted before.
        edit(main, started, "Сырники запечённые", null, null, null, "200", "70");
        assertEquals("Сырники запечённые", rowName(list, 0));
        assertEquals(200, CustomProduct.getDAO().queryForId(id).getCalories(), 0.001);

        // Its portion counts as a use, so "delete everywhere" is left to the user; with no diary
        // entry the product goes for good all the same, its portions with it.
        list.getAdapter().getView(0, null, list).findViewById(R.id.productDelBtn).performClick();
        // The row's delete button opens a question with a "delete everywhere" check box.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox everywhere = ask.findViewById(R.id.dialogCheckBox);
        assertFalse(everywhere.isChecked());
        assertTrue(everywhere.isEnabled());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Kit.idle();
        assertEquals(0, list.getAdapter().getCount());
        assertNull(CustomProduct.getDAO().queryForId(id));
        // The portion rows go with the product.
        assertTrue(Portion.getDAO().getByProduct(id, true).isEmpty());
    }

    @Test
    public void aProductInTheDiaryIsOnlyMarkedDeletedAndCanBeRestored() throws Exception {
        CustomProduct product = new CustomProduct();
        product.setName("Плов");
        product.setCustomBase(true);
        CustomProduct.getDAO().create(product);
        EatingItem eaten = new EatingItem();
        eaten.setProduct(product);
        eaten.setCustomBase(true);
        // The diary entry points at the product, so deleting it afterwards only marks the row
        // deleted.
        EatingItem.getDAO().create(eaten);

        MainActivity main = Kit.startOnProducts();
        CustomProductsBaseFragment mine = Kit.tab(main, 0);
        ListView list = Kit.list(mine);
        list.getAdapter().getView(0, null, list).findViewById(R.id.productDelBtn).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((CheckBox) ask.findViewById(R.id.dialogCheckBox)).isEnabled());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Kit.idle();
        assertEquals(0, list.getAdapter().getCount());
        // The row stays in the table with its deleted flag set, while the normal list no longer
        // shows it.
        assertTrue(CustomProduct.getDAO().queryForId(product.getId()).isDeleted());

        // The menu shows the deleted ones; restore all brings them back.
        ProductsFragment products = (ProductsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Showing deleted products switches the same list, so position 0 is now the deleted
        // product.
        products.onOptionsItemSelected(new RoboMenuItem(R.id.menu_products_show_deleted));
        assertEquals("Плов", rowName(list, 0));
        // The context item is passed straight to the fragment, and the question it opens is
        // confirmed with its positive button.
        mine.onContextItemSelected(new RoboMenuItem(4));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Kit.idle();
        // With nothing left marked deleted, the deleted-products list is empty.
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(CustomProduct.getDAO().queryForId(product.getId()).isDeleted());
    }

    @Test
    public void withoutProNoMoreProductsPastTheFreeLimit() throws Exception {
        // Twenty own products reach the free limit for a user without Pro.
        for (int i = 0; i < 20; i++) {
            CustomProduct product = new CustomProduct();
            product.setName("Продукт " + i);
            product.setCustomBase(true);
            CustomProduct.getDAO().create(product);
        }
        MainActivity main = Kit.startOnProducts();
        CustomProductsBaseFragment mine = Kit.tab(main, 0);
        mine.getRootView().findViewById(R.id.fab).performClick();
        // No editor is started for a result, so the limit is checked before the editor opens, not
        // on save.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aNewProductNeedsAFreeName() throws Exception {
        CustomProduct product = new CustomProduct();
        product.setName("Сырники");
        product.setCustomBase(true);
        CustomProduct.getDAO().create(product);
        // The new name differs from the stored "Сырники" only in case.
        Intent intent = new Intent(Kit.context(), EditProductActivity.class).putExtra("AddNewProduct", true)
                .putExtra("ProductName", "сырники");
        EditProductActivity editor = Robolectric.buildActivity(EditProductActivity.class, intent).setup().get();
        editor.findViewById(R.id.editProductSaveBtn).performClick();
        // Save is refused: the editor stays open and the table still has one row, so the name
        // check ignores case.
        assertFalse(editor.isFinishing());
        assertEquals(1, CustomProduct.getDAO().countOf());
    }

    @Test
    public void theTabsWorkAfterTheScreenIsRecreatedAndLeaveWithIt() throws Exception {
        CustomProduct product = new CustomProduct();
        product.setName("Плов");
        product.setCustomBase(true);
        product.setDeleted(true);
        CustomProduct.getDAO().create(product);
        // Skips the first-start load so only the products screen is built.
        Core.get().getPreferences().edit().putString("processed_main_base_version_str", "1").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().navigateToDrawerItem(ProductsFragment.FRAGMENT_ID);
        // The pager is left on tab 1 when the activity is recreated for the first time.
        Kit.tab(controller.get(), 1);
        controller.recreate();
        Kit.idle();
        MainActivity main = controller.get();

        // The restored pages: the online tab, also when the screen is recreated on it, and the
        // deleted products.
        Kit.tab(main, 2);
        // The second recreation happens while the online tab is shown.
        controller.recreate();
        Kit.idle();
        main = controller.get();
        ProductsFragment products = (ProductsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Showing deleted products after both recreations must reach the restored own-products
        // page, whose list then shows the deleted product.
        products.onOptionsItemSelected(new RoboMenuItem(R.id.menu_products_show_deleted));
        assertEquals("Плов", rowName(Kit.list(Kit.tab(main, 0)), 0));

        // Another screen takes the tabs' place with them.
        main.navigateToDrawerItem(ProfileFragment.FRAGMENT_ID);
        Kit.idle();
        // Only the profile fragment is left in the activity's fragment manager, so no page of the
        // products pager stays behind.
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
    }
}
