/*
 * Drives the first-start load of the bundled product base and checks what it leaves behind. The
 * first test starts MainActivity with no processed base and catches the two service intents and
 * the progress screen that the start records. It runs the asset load in place through
 * Kit.runService, then reads the result through the database count, Core's cached list and the
 * common-base tab with its search and click. The second test runs the same load without any
 * screen, turns the base preferences to a single language and drops Core's cache so the list is
 * built again from the database.
 */
package ru.mirelor.calories.products;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.MainBaseService;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.ProcessBaseActivity;
import ru.mirelor.calories.drower.fragments.ProductsFragment;
import ru.mirelor.calories.fragments.MainProductsBaseFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainBaseTest {

    @Test
    public void firstStartLoadsTheAssetBaseWhichTheCommonBaseTabListsAndSearches() throws Exception {
        Core.get().nullMainBaseItems2();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent load = app.getNextStartedService();
        // Only this asset-load intent is run below; the burner-base intent is checked by its
        // action alone and is never run.
        assertEquals("ru.mirelor.calories.mainBase.processAssetBase", load.getAction());
        assertEquals(MainBaseService.ACTION_PROCESS_BURNER_BASE, app.getNextStartedService().getAction());
        Intent progress = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProcessBaseActivity.class.getName(), progress.getComponent().getClassName());

        // The progress screen follows the service's broadcasts and closes when it is done.
        Kit.serviceRunning();
        // ActivityManager lists the service before the screen is built, and the next assertion
        // shows the screen stays open until the load has run.
        ActivityController<ProcessBaseActivity> screen = Robolectric.buildActivity(ProcessBaseActivity.class, progress).setup();
        assertFalse(screen.get().isFinishing());
        Kit.runService(load);
        // Idling lets the screen take in what the service sent before its message and its
        // finishing are checked.
        Kit.idle();
        assertEquals(activity.getString(R.string.base_create),
                ((TextView) screen.get().findViewById(R.id.message_text_view)).getText().toString());
        assertTrue(screen.get().isFinishing());

        // The system language (English) picks the Russian, USDA and English bases; all are stored.
        assertEquals(58, MainProduct.getDAO().countOf());
        // 58 stored against 55 listed: the German base, which the second test counts at 3 items,
        // is stored but is not among the bases an English system picks, so 55 + 3 = 58.
        assertEquals(55, Core.get().getMainBaseItems2().size());

        activity.navigateToDrawerItem(ProductsFragment.FRAGMENT_ID);
        MainProductsBaseFragment base = Kit.tab(activity, 1);
        ListView list = Kit.list(base);
        // The tab fills its adapter from background work, so the adapter is polled rather than
        // read at once.
        Kit.waitFor(() -> list.getAdapter() != null);
        assertEquals(55, list.getAdapter().getCount());

        // ё and е match each other.
        ((EditText) base.getRootView().findViewById(R.id.productsSearchEditText)).setText("мед");
        Kit.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Мёд", ((MainProduct) list.getAdapter().getItem(0)).getName());

        // The click needs a real row view, so one is built from the adapter for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(activity.getString(R.string.send_to_priemi), ShadowToast.getTextOfLatestToast());

        // A later start loads nothing again.
        Robolectric.buildActivity(MainActivity.class).setup();
        // After the load, a second MainActivity records no service start at all.
        assertNull(app.getNextStartedService());
    }

    @Test
    public void theBaseIsReadFromTheDbForTheChosenBasesWhenNotKept() throws Exception {
        Kit.runService(new Intent("ru.mirelor.calories.mainBase.processAssetBase"));
        Core.get().getPreferences().edit().putBoolean("ru_base", false).putBoolean("usda_base", false)
                .putBoolean("en_base", false).putBoolean("de_base", true).commit();
        // Dropping the cache makes getMainBaseItems2 read the stored rows again under the changed
        // flags, which gives the German base's 3 items with "apfel" first.
        Core.get().nullMainBaseItems2();
        List<MainProduct> items = Core.get().getMainBaseItems2();
        assertEquals("apfel", items.get(0).toString());
        assertEquals(3, items.size());
        // An empty GI field is stored as "no GI".
        assertEquals(-1, MainProduct.getDAO().queryForId(22).getGi());
        // A filled GI field keeps its number, here 35 for row 1.
        assertEquals(35, MainProduct.getDAO().queryForId(1).getGi());
    }
}
