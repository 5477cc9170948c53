/*
 * Tests the online search tab against a local StubServer whose address each test writes into the
 * "server_url" preference before the app starts. A test types a query, presses the search button,
 * polls with Kit.waitFor until the list reaches the expected count, and may then pick a row and
 * confirm a dialog to import it as an own product. The cases are the short-query hint, importing
 * with a server rating, the own-product limit, a new search while the import question is open, and
 * a search that fails while the activity is stopped.
 */
package ru.mirelor.calories.products;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.mirelor.calories.AsyncCalls;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.R;
import ru.mirelor.calories.drower.fragments.ProductsFragment;
import ru.mirelor.calories.fragments.OnlineProductsFragment;
import ru.mirelor.calories.server.ProductCalls;
import ru.mirelor.calories.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OnlineSearchTest {
    /**
     * Started before each test and stopped after it; a test that needs a dead address writes that
     * into the preference itself and writes this server's URL back later.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0);
        server.start();
        Core.get().getPreferences().edit().putString("server_url", server.getUrl()).commit();
    }

    @After
    public void stopServer() throws InterruptedException {
        // settle runs while the stub server still answers, and only then is the server stopped.
        AsyncCalls.settle();
        server.stop();
    }

    /**
     * The online list's adapter holds CustomProduct items; callers wait for a count first, so the
     * position exists when this is read.
     */
    private static CustomProduct row(ListView list, int position) {
        return (CustomProduct) list.getAdapter().getItem(position);
    }

    @Test
    public void searchesTheServerAndImportsAPickedProduct() throws Exception {
        MainActivity main = Kit.startOnProducts();
        OnlineProductsFragment online = Kit.tab(main, 2);
        ListView list = Kit.list(online);
        EditText query = online.getRootView().findViewById(R.id.productsSearchEditText);

        // Fewer than three letters: only a hint, no request.
        query.setText("тв");
        online.getRootView().findViewById(R.id.onlineSearch).performClick();
        // The hint is shown as a dialog, and the list stays empty because no request was sent.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(0, list.getAdapter().getCount());

        // Upper case finds the same three rows that the last test gets for "творог" in lower case.
        query.setText("ТВОРОГ");
        online.getRootView().findViewById(R.id.onlineSearch).performClick();
        Kit.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Творог 5%", row(list, 0).getName());
        assertEquals("4600000000019", row(list, 0).getBarcode());
        assertEquals(30, row(list, 0).getGi());

        query.setText("peanut");
        online.getRootView().findViewById(R.id.onlineSearch).performClick();
        Kit.waitFor(() -> list.getAdapter().getCount() == 1);
        // The row is kept in a local so its online id can still be read after the import.
        CustomProduct peanut = row(list, 0);
        assertEquals(588, peanut.getCalories(), 0.001);

        // Picking it keeps it as an own product and rates it on the server.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Kit.idle();
        CustomProduct kept = CustomProduct.getDAO().getProductByName("Peanut butter, smooth");
        assertEquals(22.5, kept.getProteins(), 0.001);
        // The imported copy is flagged as belonging to the user's own base.
        assertTrue(kept.isCustomBase());
        ProductCalls calls = ProductCalls.of(server);
        // The rating reaches the server from background work, so the stub's record is polled until
        // its rating is 1.
        Kit.waitFor(() -> calls.findById(peanut.getOnlineId()).rating == 1);

        // The results stay for the next time the tab is made.
        assertEquals(1, Core.get().getBufferOnlineProducts().size());
    }

    @Test
    public void pastTheFreeLimitNothingIsImported() throws Exception {
        // Twenty own products reach the free limit, the same count at which OwnProductsTest's add
        // button starts no editor.
        for (int i = 0; i < 20; i++) {
            CustomProduct product = new CustomProduct();
            product.setName("Продукт " + i);
            product.setCustomBase(true);
            CustomProduct.getDAO().create(product);
        }
        MainActivity main = Kit.startOnProducts();
        OnlineProductsFragment online = Kit.tab(main, 2);
        ListView list = Kit.list(online);
        ((EditText) online.getRootView().findViewById(R.id.productsSearchEditText)).setText("hummus");
        online.getRootView().findViewById(R.id.onlineSearch).performClick();
        Kit.waitFor(() -> list.getAdapter().getCount() == 1);
        // The click on the single hummus row is where a question would open if the limit allowed
        // an import.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Kit.idle();
        // No question to add it is asked (whatever is shown instead, yes adds nothing).
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Kit.idle();
        }
        // Still the 20 rows made above, so nothing was imported.
        assertEquals(20, CustomProduct.getDAO().countOf());
    }

    @Test
    public void aSearchWhileAskingKeepsTheTappedProduct() throws Exception {
        MainActivity main = Kit.startOnProducts();
        OnlineProductsFragment online = Kit.tab(main, 2);
        ListView list = Kit.list(online);
        EditText query = online.getRootView().findViewById(R.id.productsSearchEditText);
        query.setText("hummus");
        online.getRootView().findViewById(R.id.onlineSearch).performClick();
        Kit.waitFor(() -> list.getAdapter().getCount() == 1);
        // The tap opens the question for the single hummus row, and the dialog is kept in a local
        // before the next search.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        query.setText("peanut");
        online.getRootView().findViewById(R.id.onlineSearch).performClick();
        // Waits on the first row's name, not the count, because both searches return one row.
        Kit.waitFor(() -> row(list, 0).getName().startsWith("Peanut"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Kit.idle();
        // The product the question was asked for is stored, not the peanut row that now sits at
        // position 0.
        assertEquals("Hummus", CustomProduct.getDAO().queryForAll().get(0).getName());
    }

    @Test
    public void aSearchFailedInTheBackgroundLetsTheNextOneRun() throws Exception {
        // Marking the base processed keeps the first-start load out of this test.
        Core.get().getPreferences().edit().putString("processed_main_base_version_str", "1").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().navigateToDrawerItem(ProductsFragment.FRAGMENT_ID);
        Kit.idle();
        OnlineProductsFragment online = Kit.tab(main.get(), 2);
        ListView list = Kit.list(online);
        ((EditText) online.getRootView().findViewById(R.id.productsSearchEditText)).setText("творог");
        // Nothing listens there: the request fails while the app is away.
        Core.get().getPreferences().edit().putString("server_url", "http://127.0.0.1:1/").commit();
        online.getRootView().findViewById(R.id.onlineSearch).performClick();
        // The activity is paused and stopped while the request is still out, so the failure
        // arrives while the screen is away.
        main.pause().stop();
        View bar = online.getRootView().findViewById(R.id.progressBar);
        // The progress bar going to GONE is the sign that the failed search has ended.
        Kit.waitFor(() -> bar.getVisibility() == View.GONE);
        main.restart().resume();
        Core.get().getPreferences().edit().putString("server_url", server.getUrl()).commit();
        // With the stub's address back, a second press must run a real search and get the 3 rows,
        // so the earlier failure left nothing blocking it.
        online.getRootView().findViewById(R.id.onlineSearch).performClick();
        Kit.waitFor(() -> list.getAdapter().getCount() == 3);
    }
}
