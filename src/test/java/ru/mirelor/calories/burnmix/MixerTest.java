/*
 * Drives the recipe screens through Robolectric. Each test starts with a profile set as current
 * and MainActivity opened on the recipe list fragment. It then builds MixerActivity and
 * EditMixEatingActivity by hand from the intents the previous screen started, and hands each
 * result back with receiveResult on the same request intent. Products and ingredients are written
 * straight through the DAOs, and the checks read both the shown texts and what the DAOs return
 * afterwards. The main looper is idled after clicks so that posted work has run before anything is
 * read.
 */
package ru.mirelor.calories.burnmix;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.table.TableUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.MixEatingItem;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.EditMixEatingActivity;
import ru.mirelor.calories.activities.MixerActivity;
import ru.mirelor.calories.drower.fragments.MixerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recipes (issue 8) from the app's start: MainActivity's drawer entry 8, the recipe editor and
 * its ingredient editor.
 */
@RunWith(RobolectricTestRunner.class)
public class MixerTest {

    /**
     * The app's main screen, built once in the setup and reused for every later drawer navigation
     * and started-intent lookup.
     */
    private MainActivity main;
    /**
     * The recipe list fragment now in the content frame; openRecipes looks it up again after each
     * navigation, so it is never read before that.
     */
    private MixerFragment fragment;

    @Before
    public void startOnTheRecipes() throws Exception {
        Profile profile = Profile.newInstance();
        profile.setName("Ann");
        profile.setWeight(80);
        Profile.getDAO().create(profile);
        // commit writes synchronously, so the MainActivity built next already sees this profile as
        // current.
        Core.get().getPreferences().edit().putInt("current_profile_id", profile.getId()).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openRecipes();
    }

    private void openRecipes() {
        // Calling this again reloads the list, which is how a test shows products it wrote after
        // the setup.
        main.navigateToDrawerItem(MixerFragment.FRAGMENT_ID);
        // The fragment change runs through posted work, so the looper is drained before the
        // fragment is looked up.
        idle();
        fragment = (MixerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void idle() {
        // Runs every task queued on the main looper, which Robolectric otherwise leaves pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CustomProduct product(String name, double proteins, double fats, double carbs, double calories, boolean mix)
            throws Exception {
        CustomProduct product = new CustomProduct();
        product.setName(name);
        product.setProteins(proteins);
        product.setFats(fats);
        product.setCarbohydrates(carbs);
        product.setCalories(calories);
        product.setGi(-1);
        product.setCustomBase(true);
        // The mix flag decides whether the product is listed as a recipe: in
        // listsSearchesAndDeletesRecipes two of the three products carry it, and two rows appear.
        product.setMix(mix);
        CustomProduct.getDAO().create(product);
        return product;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return fragment.getView().findViewById(R.id.productsListView);
    }

    /** Adds an ingredient through the mixer's FAB: the product the search answers with, its weight. */
    private void addIngredient(MixerActivity mixer, CustomProduct product, String weight) {
        mixer.findViewById(R.id.fab).performClick();
        // The FAB starts EditMixEatingActivity for a result; the same intent builds the editor and
        // later routes the editor's result back to the mixer.
        Intent editIntent = shadowOf(mixer).getNextStartedActivityForResult().intent;
        EditMixEatingActivity editor = Robolectric.buildActivity(EditMixEatingActivity.class, editIntent).setup().get();
        // The editor starts a product search as it opens; instead of running that screen, its
        // answer is given directly as the product's id with the custom-base flag set.
        Intent search = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(search, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("SearchProductActivity.SelectedProductId", product.getId())
                .putExtra("SearchProductActivity.SelectedProductCustomBase", true));
        ((EditText) editor.findViewById(R.id.editEatingProductWeightEdt)).setText(weight);
        // Saving with a weight finishes the editor; had the weight been refused, the editor would
        // stay open and the check below would fail.
        editor.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // Passing back the original request intent lets the mixer match the result to its own
        // request.
        shadowOf(mixer).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    private MixerActivity newRecipe() {
        // The list's FAB starts MixerActivity for a result on an empty recipe; the test builds
        // that activity from the started intent.
        fragment.getView().findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MixerActivity.class, intent).setup().get();
    }

    @Test
    public void listsSearchesAndDeletesRecipes() throws Exception {
        product("Борщ", 3, 4, 5, 60, true);
        product("Плов", 8, 9, 30, 230, true);
        product("Хлеб", 8, 1, 50, 250, false);
        openRecipes();
        // Only the two products flagged as mixes are listed.
        assertEquals(2, list().getAdapter().getCount());

        ((EditText) fragment.getView().findViewById(R.id.productsSearchEditText)).setText("пло");
        // Typing filters the list after the text changes, so the count is polled until only the
        // matching recipe is left.
        BurnerTest.waitFor(() -> list().getAdapter().getCount() == 1);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Плов", ((TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.productItemName)).getText().toString());

        // The row's delete button asks first; the positive button of the latest dialog confirms.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.productDelBtn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The filter text is still in place, so the list is empty while the other recipe remains
        // stored, as the DAO checks show.
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(1, CustomProduct.getDAO().getMixs().size());
        assertEquals("Борщ", CustomProduct.getDAO().getMixs().get(0).getName());
    }

    @Test
    public void makesARecipeOfTwoIngredientsWithACookingLoss() throws Exception {
        // Per 100 g values: 500 g of the first product give 825 kcal and 91 g protein, and 100 g
        // of the second give 41 kcal and 1.4 g, so the sums are 600 g, 866 kcal and 92.4 g.
        CustomProduct chicken = product("Курица", 18.2, 10.2, 0, 165, false);
        CustomProduct onion = product("Лук", 1.4, 0.2, 8.2, 41, false);
        MixerActivity mixer = newRecipe();
        addIngredient(mixer, chicken, "500");
        addIngredient(mixer, onion, "100");
        assertEquals("600", text(mixer, R.id.mixerSumVes));
        assertEquals("866", text(mixer, R.id.mixerSumCalories));
        // 100 g lost in cooking: per 100 g of the 500 g left, 866 kcal → 173.
        ((EditText) mixer.findViewById(R.id.mixerUvarka)).setText("100");
        assertEquals("500", text(mixer, R.id.mixerVesPosle));
        assertEquals("173", text(mixer, R.id.mixerCalories));
        // Proteins follow the same rule: 92.4 × 100 / 500 = 18.48, shown with one decimal as 18.5.
        assertEquals("18.5", text(mixer, R.id.mixerProteins));
        // The weight after cooking gives the loss the other way: 600 − 400 = 200, 866 kcal → 217.
        ((EditText) mixer.findViewById(R.id.mixerVesPosle)).setText("400");
        assertEquals("200", text(mixer, R.id.mixerUvarka));
        // 866 × 100 / 400 = 216.5, shown as 217; the loss is then set back to 100 g, so the saved
        // values below are those for 500 g.
        assertEquals("217", text(mixer, R.id.mixerCalories));
        ((EditText) mixer.findViewById(R.id.mixerUvarka)).setText("100");

        // An empty name is refused.
        shadowOf(mixer).clickMenuItem(R.id.edit_mix_save_menu_item);
        assertFalse(mixer.isFinishing());
        assertEquals(mixer.getString(R.string.error_prod_name), ShadowToast.getTextOfLatestToast());

        ((EditText) mixer.findViewById(R.id.mixerName)).setText("Курица с луком");
        shadowOf(mixer).clickMenuItem(R.id.edit_mix_save_menu_item);
        // With a name, saving finishes the screen, and the stored product holds values per 100 g
        // of the weight left after cooking.
        assertTrue(mixer.isFinishing());
        CustomProduct saved = CustomProduct.getDAO().getMixs().get(0);
        assertEquals("Курица с луком", saved.getName());
        assertEquals(173, saved.getCalories(), 0);
        // Each nutrient is the ingredients' sum scaled to 100 g of the 500 g left: fats 51 + 0.2 =
        // 51.2, carbohydrates 0 + 8.2 = 8.2.
        assertEquals(92.4 * 100 / 500, saved.getProteins(), 1e-9);
        assertEquals(51.2 * 100 / 500, saved.getFats(), 1e-9);
        assertEquals(8.2 * 100 / 500, saved.getCarbohydrates(), 1e-9);
        assertEquals(100, saved.getUvarka());
        // Both ingredients are stored as MixEatingItem rows under the new recipe's id.
        assertEquals(2, MixEatingItem.getDAO().getByMixId(saved.getId()).size());
    }

    @Test
    public void editsAnIngredientOfASavedRecipe() throws Exception {
        CustomProduct chicken = product("Курица", 18.2, 10.2, 0, 165, false);
        CustomProduct soup = product("Суп", 18.2, 10.2, 0, 165, true);
        // A saved recipe with one ingredient, written directly: 500 g of the first product with
        // its totals for that weight (91 g protein, 825 kcal).
        MixEatingItem.getDAO().create(new MixEatingItem(soup.getId(), chicken.getId(), true, 500, 91, 51, 0, 825, 0, -1, "", "Курица"));
        openRecipes();
        // Clicking the only row opens that recipe in MixerActivity for a result.
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        MixerActivity mixer = Robolectric.buildActivity(MixerActivity.class, intent).setup().get();
        assertEquals("Суп", text(mixer, R.id.mixerName));
        assertEquals("825", text(mixer, R.id.mixerSumCalories));

        ListView ingredients = mixer.findViewById(R.id.eatingListView);
        // Clicking the ingredient row opens the editor on the stored item.
        ingredients.performItemClick(ingredients.getAdapter().getView(0, null, ingredients), 0, 0);
        Intent editIntent = shadowOf(mixer).getNextStartedActivityForResult().intent;
        EditMixEatingActivity editor = Robolectric.buildActivity(EditMixEatingActivity.class, editIntent).setup().get();
        ((EditText) editor.findViewById(R.id.editEatingProductWeightEdt)).setText("250");
        editor.findViewById(R.id.fab).performClick();
        shadowOf(mixer).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        // Halving the weight to 250 g gives 165 × 2.5 = 412.5 kcal, shown as 413.
        assertEquals("413", text(mixer, R.id.mixerSumCalories));

        shadowOf(mixer).clickMenuItem(R.id.edit_mix_save_menu_item);
        assertTrue(mixer.isFinishing());
        CustomProduct saved = CustomProduct.getDAO().getProductById(soup.getId());
        // With no cooking loss, the values per 100 g stay those of the single ingredient: 412.5 ×
        // 100 / 250 = 165, and proteins 45.5 × 100 / 250.
        assertEquals(165, saved.getCalories(), 0);
        assertEquals(45.5 * 100 / 250, saved.getProteins(), 1e-9);
        assertEquals(250, MixEatingItem.getDAO().getByMixId(soup.getId()).get(0).getWeight());
        // The edited ingredient replaces the stored row instead of adding a second one.
        assertEquals(1, MixEatingItem.getDAO().countOf());
    }

    @Test
    public void backWithChangesAsksAndNoLeavesUnsaved() throws Exception {
        // A new recipe with an ingredient counts as changed, so leaving it asks first.
        MixerActivity mixer = newRecipe();
        addIngredient(mixer, product("Лук", 1.4, 0.2, 8.2, 41, false), "100");
        mixer.onBackPressed();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button keeps the screen open.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(mixer.isFinishing());
        mixer.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button leaves without saving: the screen finishes and no recipe is stored.
        assertTrue(mixer.isFinishing());
        assertEquals(0, CustomProduct.getDAO().getMixs().size());
    }

    @Test
    public void carbohydratesTypedWithNoProductChosenDoNotCrash() {
        // The editor is started directly, outside edit mode and with no product chosen.
        Intent intent = new Intent(main, EditMixEatingActivity.class).putExtra(EditMixEatingActivity.EXTRA_IS_EDIT_MODE, false);
        EditMixEatingActivity editor = Robolectric.buildActivity(EditMixEatingActivity.class, intent).setup().get();
        EditText carbs = editor.findViewById(R.id.editEatingCarbohydratesEdt);
        carbs.setText("25");
        // The key release triggers the editor's recalculation: 25 g of carbohydrate give 100 kcal,
        // four per gram, without any product to read values from.
        carbs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        assertEquals("100", text(editor, R.id.editEatingCaloriesEdt));
    }

    /**
     * Reloads the list first, so recipes written during the test appear, then opens the first one.
     */
    private MixerActivity openRecipe() {
        openRecipes();
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
        return Robolectric.buildActivity(MixerActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void aSaveAsNewRefusedForItsNameLeavesThePlainSaveToTheOpenRecipe() throws Exception {
        CustomProduct chicken = product("Курица", 18.2, 10.2, 0, 165, false);
        CustomProduct soup = product("Суп", 18.2, 10.2, 0, 165, true);
        MixEatingItem.getDAO().create(new MixEatingItem(soup.getId(), chicken.getId(), true, 500, 91, 51, 0, 825, 0, -1, "", "Курица"));
        MixerActivity mixer = openRecipe();
        // Save as new under the unchanged name is refused and the screen stays open; the plain
        // save after it still writes over the open recipe, so one recipe and one ingredient
        // remain.
        shadowOf(mixer).clickMenuItem(R.id.edit_mix_save_new_menu_item);
        assertFalse(mixer.isFinishing());
        shadowOf(mixer).clickMenuItem(R.id.edit_mix_save_menu_item);
        assertTrue(mixer.isFinishing());
        assertEquals(1, CustomProduct.getDAO().getMixs().size());
        assertEquals(1, MixEatingItem.getDAO().countOf());

        // Saved as new under another name, the recipe keeps its cooking loss.
        mixer = openRecipe();
        ((EditText) mixer.findViewById(R.id.mixerUvarka)).setText("100");
        ((EditText) mixer.findViewById(R.id.mixerName)).setText("Суп 2");
        // Under a different name, save as new goes through and the screen finishes.
        shadowOf(mixer).clickMenuItem(R.id.edit_mix_save_new_menu_item);
        assertTrue(mixer.isFinishing());
        assertEquals(100, CustomProduct.getDAO().getMixs().get(0).getUvarka());
    }

    @Test
    public void aRecipeTheDatabaseFailsToSaveOrLoadIsNotTakenForSaved() throws Exception {
        CustomProduct onion = product("Лук", 1.4, 0.2, 8.2, 41, false);
        // The ingredients fail to save: the recipe stays open.
        MixerActivity mixer = newRecipe();
        addIngredient(mixer, onion, "100");
        ((EditText) mixer.findViewById(R.id.mixerName)).setText("Суп");
        // Dropping the ingredient table makes the ingredient writes inside save fail.
        MixEatingItem.getDAO().executeRaw("DROP TABLE mix_items");
        shadowOf(mixer).clickMenuItem(R.id.edit_mix_save_menu_item);
        // A failed save leaves the screen open, so the recipe is not treated as saved.
        assertFalse(mixer.isFinishing());

        // The recipe itself fails to save: no ingredient is stored under it.
        TableUtils.createTable(MixEatingItem.getDAO().getConnectionSource(), MixEatingItem.class);
        // The ingredient table is recreated first, so this part fails only on the products table.
        mixer = newRecipe();
        addIngredient(mixer, onion, "100");
        ((EditText) mixer.findViewById(R.id.mixerName)).setText("Борщ");
        CustomProduct.getDAO().executeRaw("DROP TABLE products");
        shadowOf(mixer).clickMenuItem(R.id.edit_mix_save_menu_item);
        assertFalse(mixer.isFinishing());
        // No ingredient row is written when the recipe itself could not be stored.
        assertEquals(0, MixEatingItem.getDAO().countOf());

        // A saved recipe that fails to load closes.
        Core.get().getPreferences().edit().putInt("MixID", 1).commit();
        // Started with no intent, while the MixID preference names recipe 1 and the products table
        // is still dropped, loading fails and the screen finishes at once.
        assertTrue(Robolectric.buildActivity(MixerActivity.class).setup().get().isFinishing());
    }
}
