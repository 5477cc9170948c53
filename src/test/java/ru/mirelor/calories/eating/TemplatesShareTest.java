/*
 * Drives the main screen, the template screens and the share screens through menus, dialogs and
 * captured intents, then checks the database, the clipboard and what a local StubServer stored or
 * serves. Each test builds its data with the static helpers from Eating, starts the activities it
 * needs, and polls with waitFor wherever the app loads or uploads in the background. Tests that
 * upload first call startServer, which points the app's stored server URL at the stub. The @After
 * method settles pending async calls before it stops the server. Pro access is switched on with
 * pro() only where a test needs it.
 */
package ru.mirelor.calories.eating;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ru.mirelor.calories.AsyncCalls;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.EditEatingActivity;
import ru.mirelor.calories.activities.EditTemplateActivity;
import ru.mirelor.calories.activities.TemplatesActivity;
import ru.mirelor.calories.drower.fragments.ShareFragment;
import ru.mirelor.calories.server.StubServer;
import ru.mirelor.calories.widgets.ValueProgressView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mirelor.calories.eating.Eating.*;

@RunWith(RobolectricTestRunner.class)
public class TemplatesShareTest {
    /**
     * Stays null in tests that never call startServer, which is why stopServer checks it.
     */
    private StubServer server;

    @After
    public void stopServer() throws InterruptedException {
        // Runs before the stop, so that calls the test left pending are settled while the stub
        // still answers.
        AsyncCalls.settle();
        if (server != null) server.stop();
    }

    private void startServer() throws Exception {
        // Port 0 is passed, and the real address is always read back through getUrl rather than
        // written into the tests.
        server = new StubServer(0);
        server.start();
        // commit writes synchronously, so the URL is already stored when the activity started next
        // reads it.
        Core.get().getPreferences().edit().putString("server_url", server.getUrl()).commit();
    }

    private static String get(String url) throws Exception {
        // try-with-resources closes the stream; the body is decoded as UTF-8 because the served
        // pages hold Cyrillic product names.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String clipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Null while nothing has been copied, which lets waitFor conditions poll until a
        // background copy lands.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    private static String total(Activity activity) {
        return ((TextView) activity.findViewById(R.id.eatingTotalCaloriesTextView)).getText().toString();
    }

    /**
     * Builds day 0 with 100 g of buckwheat at 08:00 and 200 g of apple at 13:30, whose calories
     * the tests expect to total 132 + 2 × 47 = 226.
     */
    private static Profile dayOfTwo() throws Exception {
        Profile profile = profile();
        MainProduct buckwheat = product(1, "Гречка", 4.5, 2.3, 25, 132, 40);
        MainProduct apple = product(2, "Яблоко", 0.4, 0.4, 9.8, 47, 30);
        item(profile, buckwheat, at(0, 8, 0), 100);
        item(profile, apple, at(0, 13, 30), 200);
        return profile;
    }

    /** Picks an entry of the share menu's list. */
    private static void share(MainActivity activity, int entry) {
        // The share menu opens a list dialog; the tests use entry 0 to upload and get a link,
        // entry 1 to copy a BBCode table, and entry 2 to send the link.
        shadowOf(activity).clickMenuItem(R.id.menu_share_eating_day);
        ListView list = dialog().getListView();
        // The entry's position is passed as its id as well.
        list.performItemClick(list, entry, entry);
    }

    @Test
    public void savesTheDayAsANamedTemplateAndLoadsItIntoAnotherDay() throws Exception {
        Profile profile = dayOfTwo();
        MainActivity activity = start();
        // Without Pro, the save menu shows only the pro_template_saving message, not the naming
        // dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_save_eatings_template);
        assertEquals(activity.getString(R.string.pro_template_saving), message(dialog()));
        pro();

        shadowOf(activity).clickMenuItem(R.id.menu_save_eatings_template);
        AlertDialog save = dialog();
        TextView error = save.findViewById(R.id.inputErrorMessage);
        // An empty name keeps the dialog open and fills the error text view.
        click(save, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.template_need_name), error.getText().toString());
        ((EditText) save.findViewById(R.id.inputEditText)).setText("Будни");
        click(save, AlertDialog.BUTTON_POSITIVE);
        assertFalse(save.isShowing());
        // Rows are stored one per eating item under the template's name, so a two-item day gives
        // two rows.
        assertEquals(2, EatingTemplate.getDAO().getByName("Будни").size());

        shadowOf(activity).clickMenuItem(R.id.menu_save_eatings_template);
        save = dialog();
        ((EditText) save.findViewById(R.id.inputEditText)).setText("будни");
        click(save, AlertDialog.BUTTON_POSITIVE);
        assertTrue(save.isShowing());
        assertEquals(activity.getString(R.string.template_need_another_name),
                ((TextView) save.findViewById(R.id.inputErrorMessage)).getText().toString());
        click(save, AlertDialog.BUTTON_NEGATIVE);

        // Moves to the next, empty day, whose total is "0" until a template is loaded.
        activity.findViewById(R.id.eatingNextDateBtn).performClick();
        waitLoaded(activity);
        assertEquals("0", total(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_load_eatings_template);
        AlertDialog load = dialog();
        // The load dialog is a checkable list; checking row 0 and confirming copies that template
        // into the shown day.
        load.getListView().setItemChecked(0, true);
        click(load, AlertDialog.BUTTON_POSITIVE);
        waitLoaded(activity);
        // 226 again: both rows were copied with their weights.
        assertEquals("226", total(activity));
        List<EatingItem> loaded = EatingItem.getDAO().getByDay(at(1, 12, 0), profile);
        assertEquals(2, loaded.size());
        // Only the times are checked, and not their order, because the order of getByDay is not
        // relied on.
        assertTrue(Arrays.asList(loaded.get(0).getTime(), loaded.get(1).getTime()).containsAll(Arrays.asList("08:00", "13:30")));
    }

    @Test
    public void renamesAndDeletesTemplatesAndEditsATemplatesRows() throws Exception {
        Profile profile = profile();
        MainProduct buckwheat = product(1, "Гречка", 4.5, 2.3, 25, 132, 40);
        MainProduct apple = product(2, "Яблоко", 0.4, 0.4, 9.8, 47, 30);
        // The rows come from items dated the day before, saved straight through Core without the
        // UI.
        Core.get().saveEatingTemplate(Arrays.asList(item(profile, buckwheat, at(-1, 8, 0), 100),
                item(profile, apple, at(-1, 8, 10), 100)), "Будни");
        Core.get().saveEatingTemplate(Arrays.asList(item(profile, apple, at(-1, 9, 0), 150)), "Выходные");
        pro();
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_eatings_templates);
        // The menu only records the intent; Robolectric starts nothing, so the test builds
        // TemplatesActivity from the captured intent.
        Intent request = started(activity);
        assertEquals(TemplatesActivity.class.getName(), request.getComponent().getClassName());
        TemplatesActivity templates = Robolectric.buildActivity(TemplatesActivity.class, request).setup().get();
        ListView list = templates.findViewById(R.id.templatesListView);
        assertEquals(2, list.getAdapter().getCount());

        // getView with a null convertView inflates a fresh row, whose rename button opens the
        // naming dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.eatingsTemplateRename).performClick();
        AlertDialog rename = dialog();
        EditText name = rename.findViewById(R.id.inputEditText);
        // Renaming to an existing template's name must show the error view.
        name.setText("Выходные");
        click(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, rename.findViewById(R.id.inputErrorMessage).getVisibility());
        name.setText("Рабочие");
        click(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, EatingTemplate.getDAO().getByName("Рабочие").size());
        // The adapter's items are the template names themselves.
        assertEquals("Рабочие", list.getAdapter().getItem(0));

        // A long click comes first; then row 1 is checked and the delete menu removes it with all
        // its rows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        list.setItemChecked(1, true);
        shadowOf(templates).clickMenuItem(R.id.menu_delete_templates);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, EatingTemplate.getDAO().getByName("Выходные").size());

        // Clicking the remaining template starts EditTemplateActivity with an intent the test
        // captures.
        list.performItemClick(null, 0, 0);
        request = started(templates);
        EditTemplateActivity rows = Robolectric.buildActivity(EditTemplateActivity.class, request).setup().get();
        ListView rowList = rows.findViewById(R.id.editTemplateListView);
        assertEquals(2, rowList.getAdapter().getCount());
        rows.findViewById(R.id.editTemplatefab).performClick();
        Intent add = started(rows);
        EditEatingActivity edit = Robolectric.buildActivity(EditEatingActivity.class, add).setup().get();
        search(edit, "греч");
        ((EditText) edit.findViewById(R.id.editEatingProductWeightEdt)).setText("200");
        edit.findViewById(R.id.fab).performClick();
        // Saving finishes the edit screen in the background. Its result is then handed to the rows
        // screen by hand, because separately built activities do not pass results to each other.
        waitFor(edit::isFinishing);
        shadowOf(rows).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        List<EatingTemplate> saved = EatingTemplate.getDAO().getByName("Рабочие");
        assertEquals(3, saved.size());
        // GI 40 and 50 g of carbohydrates in 200 g of buckwheat
        assertEquals(20.0, saved.get(2).getGN(), 0.001);
        // 264 is 132 per 100 g times 2 for the 200 g row.
        assertEquals(264, saved.get(2).getCalories());
        assertEquals(3, rowList.getAdapter().getCount());

        // The row's delete button asks for confirmation first; only the positive button removes
        // the row.
        rowList.getAdapter().getView(0, null, rowList).findViewById(R.id.itemEditEatingTemplateDelBtn).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, EatingTemplate.getDAO().getByName("Рабочие").size());
        assertEquals(2, rowList.getAdapter().getCount());
    }

    @Test
    public void copiesTheDayAsABBCodeTable() throws Exception {
        profile();
        MainActivity empty = start();
        // With no items on the day, the share menu shows only the eating_list_empty message.
        shadowOf(empty).clickMenuItem(R.id.menu_share_eating_day);
        assertEquals(empty.getString(R.string.eating_list_empty), message(dialog()));

        // The items are added after the first start, so a second activity is started to load them.
        dayOfTwo();
        MainActivity activity = start();
        share(activity, 1);
        // The table is copied in the background, so the test polls the clipboard.
        waitFor(() -> clipboard(activity) != null);
        String table = clipboard(activity);
        assertTrue(table.startsWith("[b]"));
        assertTrue(table.contains("[td]Гречка[/td][td]100[/td]"));
        assertTrue(table.contains("[td]Яблоко[/td][td]200[/td]"));
        // The day's total, 226, is written red and bold.
        assertTrue(table.contains("[color=red][b]226[/b]"));
        assertEquals(activity.getString(R.string.bbcode_copied), message(dialog()));
    }

    @Test
    public void uploadsTheDayAndGivesItsLinkToCopyOrSend() throws Exception {
        startServer();
        dayOfTwo();
        MainActivity activity = start();
        share(activity, 0);
        // The link dialog appears only once the upload has been answered; its edit text holds the
        // URL.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.inputEditText) != null);
        AlertDialog link = dialog();
        String url = ((EditText) link.findViewById(R.id.inputEditText)).getText().toString();
        assertTrue(url.startsWith(server.getUrl() + "files/share/"));
        // The positive button copies the URL shown.
        click(link, AlertDialog.BUTTON_POSITIVE);
        assertEquals(url, clipboard(activity));
        // The stub serves the uploaded day back as an HTML table.
        String day = get(url);
        assertTrue(day.contains("<td>Гречка</td>"));
        assertTrue(day.contains("<td>Яблоко</td>"));

        // Entry 2 uploads again and starts a chooser that wraps an ACTION_SEND intent carrying the
        // link as its text.
        share(activity, 2);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                && Intent.ACTION_CHOOSER.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
        Intent chooser = started(activity);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(get(send.getStringExtra(Intent.EXTRA_TEXT)).contains("<td>Гречка</td>"));
    }

    @Test
    public void theShareScreenGivesTheReferralLinkAndCountsFriendsInstalls() throws Exception {
        startServer();
        profile();
        MainActivity activity = start();
        // A fixed ANDROID_ID, so that the referral link and the count both use "a1b2c3".
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        get(server.getUrl() + "referral?referrer=a1b2c3&device=d1");
        get(server.getUrl() + "referral?referrer=a1b2c3&device=d2");
        get(server.getUrl() + "referral?referrer=a1b2c3&device=d1");
        get(server.getUrl() + "referral?referrer=other&device=d3");

        activity.navigateToDrawerItem(ShareFragment.FRAGMENT_ID);
        String link = ((TextView) activity.findViewById(R.id.shareTextLink)).getText().toString();
        assertTrue(link.endsWith("referrer=a1b2c3"));
        ValueProgressView friends = activity.findViewById(R.id.friendsProgress);
        // The count is fetched in the background; it is shown in the progress view and also stored
        // in preferences.
        waitFor(() -> friends.getValue() == 2);
        assertEquals(2, Core.get().getPreferences().getInt("friends_count", 0));

        activity.findViewById(R.id.shareBtnCopy).performClick();
        assertEquals(link, clipboard(activity));
        // The social button starts a chooser whose ACTION_SEND text ends with the same link.
        activity.findViewById(R.id.shareBtnSoc).performClick();
        Intent send = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    @Test
    public void aTemplateRowAddedWithATypedNameKeepsTheName() throws Exception {
        profile();
        MainActivity activity = start();
        // Built straight from an intent naming a template that has no rows yet.
        EditTemplateActivity rows = Robolectric.buildActivity(EditTemplateActivity.class,
                new Intent(activity, EditTemplateActivity.class).putExtra("template_name", "Будни")).setup().get();
        rows.findViewById(R.id.editTemplatefab).performClick();
        Intent add = started(rows);
        EditEatingActivity edit = Robolectric.buildActivity(EditEatingActivity.class, add).setup().get();
        // The edit screen starts another activity as soon as it opens; cancelling it leaves the
        // form free to type a product by hand.
        shadowOf(edit).receiveResult(started(edit), Activity.RESULT_CANCELED, null);
        ((EditText) edit.findViewById(R.id.editEatingProductName)).setText("Суп домашний");
        ((EditText) edit.findViewById(R.id.editEatingCaloriesEdt)).setText("150");
        edit.findViewById(R.id.fab).performClick();
        waitFor(edit::isFinishing);
        shadowOf(rows).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // The new row is the template's only row, so get(0) is the one just added.
        assertEquals("Суп домашний", EatingTemplate.getDAO().getByName("Будни").get(0).getProductName());
    }

    @Test
    public void aCountThatIsNoNumberComingAfterTheShareScreenLeftIsLeftAside() throws Exception {
        startServer();
        // This route answers with text that is not a number.
        server.register("iliiilll", request -> StubServer.Response.text("busy"));
        profile();
        MainActivity activity = start();
        activity.navigateToDrawerItem(ShareFragment.FRAGMENT_ID);
        // The share screen is left before the answer is read; once the calls settle, the count
        // must still be absent, and the default 0 is returned.
        activity.navigateToDrawerItem(3);
        AsyncCalls.settle();
        assertEquals(0, Core.get().getPreferences().getInt("friends_count", 0));
    }

    @Test
    public void theCsvKeepsANameWithASemicolonAndACommentWithALineBreakInOneField() throws Exception {
        startServer();
        Profile profile = profile();
        // A name holding the separator and a comment holding a line break both have to come out of
        // the CSV quoted as single fields.
        EatingItem tea = item(profile, product(3, "Чай; с сахаром", 0, 0, 5, 20, 60), at(0, 8, 0), 200);
        tea.setComment("утром\nс лимоном");
        EatingItem.getDAO().update(tea);
        MainActivity activity = start();
        share(activity, 0);
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.inputEditText) != null);
        // The stub keeps uploaded files in its files map; the first entry ending in .csv is the
        // day's report.
        String csv = server.files.entrySet().stream().filter(file -> file.getKey().endsWith(".csv"))
                .map(file -> new String(file.getValue(), StandardCharsets.UTF_8)).findFirst().get();
        // Fields are separated by semicolons, so the name is wrapped in quotes.
        assertTrue(csv.contains(";\"Чай; с сахаром\";200;"));
        assertTrue(csv.contains(";\"утром\nс лимоном\"\n"));
    }

    @Test
    public void leavingTheDayBeforeTheUploadIsAnsweredClosesTheProgress() throws Exception {
        startServer();
        dayOfTwo();
        MainActivity activity = start();
        // The report is built at once, so the day is left while only the upload is under way.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        share(activity, 0);
        // The executor is reset right after the share, so later tasks run on the default executor
        // again.
        ShadowPausedAsyncTask.reset();
        // The latest dialog is the upload's progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Leaving the day while the upload is still open must dismiss the progress dialog.
        activity.navigateToDrawerItem(ShareFragment.FRAGMENT_ID);
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void turningTheScreenBeforeTheUploadIsAnsweredClosesTheProgressWithIt() throws Exception {
        startServer();
        // The future holds the route's answer back until the screen has turned.
        CompletableFuture<StubServer.Response> answer = new CompletableFuture<>();
        // The upload is answered once the screen has turned, 5 s after the call at the latest.
        server.register("iiilliii", request -> answer.completeOnTimeout(StubServer.Response.text("late"), 5, TimeUnit.SECONDS).join());
        dayOfTwo();
        ActivityController<MainActivity> controller = startController();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        share(controller.get(), 0);
        ShadowPausedAsyncTask.reset();
        Dialog progress = ShadowDialog.getLatestDialog();
        // recreate stands for a rotation; the progress dialog must be gone as soon as it returns,
        // with no waiting.
        controller.recreate();
        assertFalse(progress.isShowing());
        // Completing the future releases the blocked handler at once instead of after the 5 s
        // timeout, so the server can stop quickly.
        answer.complete(StubServer.Response.text("late"));
    }
}
