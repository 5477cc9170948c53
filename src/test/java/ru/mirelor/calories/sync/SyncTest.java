/*
 * Robolectric tests that drive the sync screen, the main base update check, news, old base files
 * and crash reports through the app's own entry points against a StubServer. Each test gets a
 * fresh server whose URL goes into the server_url preference before any screen opens, and the
 * server is stopped only after AsyncCalls.settle() has run. Screens only record the services they
 * start, so a test clicks, finds the recorded intent with nextStarted, runs it with
 * buildIntentService(...).handleIntent() on the test thread, and then idles the main looper to
 * deliver what the service posted. Answers that arrive on other threads are polled with waitFor,
 * which also idles the looper between checks.
 */
package ru.mirelor.calories.sync;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.SAXParserFactory;

import ru.mirelor.calories.AsyncCalls;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.MainBaseService;
import ru.mirelor.calories.ORM.model.BurnerItem;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.MixEatingItem;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.WaterUnit;
import ru.mirelor.calories.R;
import ru.mirelor.calories.SyncService;
import ru.mirelor.calories.activities.ProcessBaseActivity;
import ru.mirelor.calories.activities.SyncActivity;
import ru.mirelor.calories.server.StubServer;
import ru.mirelor.calories.server.SyncCalls;
import ru.mirelor.calories.tools.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sync through the stand-in server, the main base update check and the error reports, each
 * started the way the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0);
        server.start();
        // commit() writes synchronously, so the URL is in place before any activity or service
        // created by the test reads the preference.
        Core.get().getPreferences().edit().putString("server_url", server.getUrl()).commit();
    }

    @After
    public void stopServer() throws InterruptedException {
        // AsyncCalls.settle() runs before stop(), while the server can still answer.
        AsyncCalls.settle();
        server.stop();
    }

    private static void idle() {
        // Runs the tasks due on the main looper, so callbacks posted there by clicks, services or
        // other threads take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 10 s) for an answer that comes on another thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 passes of 50 ms, that is 10 s; each pass idles the looper because the
        // awaited change is often posted from a background thread to the main thread, and the
        // final assertion re-checks, so a condition met on the last pass still counts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static Profile currentProfile(String name) throws Exception {
        // The profile is saved first so create() assigns its id, which is then stored as
        // current_profile_id for the screens and services to pick up; the returned profile is what
        // the DAO lookups filter by.
        Profile profile = Profile.newInstance();
        profile.setName(name);
        Profile.getDAO().create(profile);
        Core.get().getPreferences().edit().putInt("current_profile_id", profile.getId()).commit();
        return profile;
    }

    /** The app's start, then the drawer's sync entry. */
    private static SyncActivity openSync() {
        // setup() takes MainActivity through create, start and resume, as at the app's start; that
        // start also starts services and sets alarms that the other helpers sift through.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(R.id.nav_sync, 0);
        // Robolectric records rather than launches the activity the menu action starts, so the
        // recorded intent is taken here and used to build SyncActivity with whatever extras
        // MainActivity put in it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SyncActivity.class, intent).setup().get();
    }

    /** The next service started of this class, past the others the app's start starts. */
    private static Intent nextStarted(Class<?> service) {
        Intent intent;
        do {
            // Each call takes an intent off Robolectric's queue of started services, so intents of
            // other classes are dropped on the way, and the loop ends with null when the queue
            // runs out; with queue [A, SyncService, B], nextStarted(SyncService.class) discards A,
            // returns the SyncService intent and leaves B.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Runs the service the screen started, as the system would. */
    private static void runSyncService() {
        // handleIntent() runs onHandleIntent synchronously on the test thread; the idle after it
        // delivers what the service posted to the main thread.
        Robolectric.buildIntentService(SyncService.class, nextStarted(SyncService.class)).handleIntent();
        idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        // Idles after the click so the handler's main-thread work has run before the caller checks
        // the result.
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void aDaySentFromOneProfileIsGotBackIntoAnother() throws Exception {
        // Anna gets rows in each table the sync covers: a custom product, a mix product with one
        // part, an eating item, water, a workout, a day summary and a template.
        Profile anna = currentProfile("Анна");
        // Truncated to midnight so the getByDay lookups for Boris match the day stored here; the
        // eaten item sits 9 h (9 × 3600000 ms) into that day.
        Date today = DateUtils.truncDate(new Date());
        CustomProduct pancakes = new CustomProduct();
        pancakes.setName("Syrniki");
        pancakes.setCustomBase(true);
        pancakes.setCalories(220);
        pancakes.setProfile(anna);
        CustomProduct.getDAO().create(pancakes);
        CustomProduct salad = new CustomProduct();
        salad.setName("Salad");
        salad.setMix(true);
        salad.setCustomBase(true);
        salad.setProfile(anna);
        CustomProduct.getDAO().create(salad);
        // The part ties the salad mix to the pancakes at 80 g; the end of the test checks that it
        // still points at these two ids.
        MixEatingItem part = new MixEatingItem();
        part.setMixProductId(salad.getId());
        part.setProductId(pancakes.getId());
        part.setCustomBase(true);
        part.setWeight(80);
        part.setName("Syrniki");
        MixEatingItem.getDAO().create(part);
        EatingItem eaten = new EatingItem();
        eaten.setProfile(anna);
        eaten.setCustomBase(true);
        eaten.setProductId(pancakes.getId());
        eaten.setDateTime(new Date(today.getTime() + 9 * 3600000L));
        eaten.setWeight(150);
        eaten.setCalories(330);
        EatingItem.getDAO().create(eaten);
        WaterUnit water = new WaterUnit();
        water.setProfile(anna);
        water.setDay(today);
        water.setTime("10:15");
        water.setVolume(250);
        WaterUnit.getDAO().create(water);
        BurnerItem run = new BurnerItem();
        run.setProfile(anna);
        run.setDay(today);
        run.setName("Run");
        run.setDuration(30);
        run.setCalories(300);
        BurnerItem.getDAO().create(run);
        EatingDay day = new EatingDay();
        day.setProfile(anna);
        day.setDay(today);
        day.setWeightSummary(150);
        day.setCaloriesSummary(330);
        day.setWaterSummary(250);
        day.setBurnedCalories(300);
        EatingDay.getDAO().create(day);
        EatingTemplate breakfast = new EatingTemplate();
        breakfast.setProfile(anna);
        breakfast.setTemplateName("Breakfast");
        breakfast.setTime("08:00");
        breakfast.setCustomBase(true);
        breakfast.setProductId(pancakes.getId());
        breakfast.setWeight(200);
        EatingTemplate.getDAO().create(breakfast);

        SyncActivity sync = openSync();
        // What the account picker gives back for the account chosen in it.
        shadowOf(sync).callOnActivityResult(1111, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "anna@example.com"));
        TextView keyView = sync.findViewById(R.id.sync_key_text_view);
        // The key comes back on another thread after the account is set, so the test polls for the
        // text instead of reading it at once.
        waitFor(() -> keyView.getText().length() > 0);
        String key = keyView.getText().toString();
        // The send button only starts SyncService; the upload happens in runSyncService, after
        // which the server holds a package named by the key and the lowercased profile name, so
        // key K gives K_анна.xml.
        click(sync, R.id.sync_send_all_data_btn);
        runSyncService();
        assertNotNull(SyncCalls.of(server).getPackage(key + "_анна.xml"));

        // Boris becomes the current profile, so what the get stores belongs to him while Anna's
        // rows stay.
        Profile boris = currentProfile("Boris");
        SyncActivity again = openSync();
        // A second screen shows the same key without another account pick, so the key is kept
        // between screens.
        assertEquals(key, ((TextView) again.findViewById(R.id.sync_key_text_view)).getText().toString());
        ((EditText) again.findViewById(R.id.sync_profile_name_edt)).setText("анна");
        click(again, R.id.sync_get_data_btn);
        runSyncService();
        // The get leaves no transaction open: another thread reads, and the diary shows the day.
        FutureTask<Long> read = new FutureTask<>(() -> EatingItem.getDAO().countOf());
        new Thread(read).start();
        // 2 is Anna's eaten item plus the copy made for Boris; the bounded get turns a read
        // blocked by an open transaction into a TimeoutException instead of a hung test.
        assertEquals(2, (long) read.get(10, TimeUnit.SECONDS));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The diary's progress bar turning GONE marks the end of its background load; 330 is the
        // calories of the received day.
        waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("330", ((TextView) main.findViewById(R.id.eatingTotalCaloriesTextView)).getText().toString());

        List<EatingItem> items = EatingItem.getDAO().getByDay(today, boris);
        // Exactly one item for Boris on that day: the 150 g, 330 kcal Syrniki sent by Anna, with
        // its product name resolved from the custom product.
        assertEquals(1, items.size());
        assertEquals(150, items.get(0).getWeight());
        assertEquals("Syrniki", items.get(0).getProductName());
        assertEquals(330, (int) EatingDay.getDAO().getByDay(today, boris).getCaloriesSummary());
        assertEquals(250, WaterUnit.getDAO().getByDay(today, boris).get(0).getVolume());
        assertEquals("Run", BurnerItem.getDAO().getByDay(today, boris).get(0).getName());
        List<EatingTemplate> templates = EatingTemplate.getDAO().getByProfile(boris);
        assertEquals("Breakfast", templates.get(0).getTemplateName());
        assertEquals("Syrniki", templates.get(0).getProductName());
        // One part in the whole table, with the original mix and product ids: receiving the mix
        // added no second part and no new ids.
        List<MixEatingItem> parts = MixEatingItem.getDAO().queryForAll();
        assertEquals(1, parts.size());
        assertEquals(salad.getId(), (int) parts.get(0).getMixProductId());
        assertEquals(pancakes.getId(), parts.get(0).getProductId());
    }

    @Test
    public void withNoAccountChosenTheScreenAsksForOneAndSendsNothing() throws Exception {
        // No account is chosen here, so opening the screen shows the account question at once.
        currentProfile("Anna");
        SyncActivity sync = openSync();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        question.dismiss();

        // Send without an account shows the question again and starts no SyncService, and the get
        // key button stays disabled.
        click(sync, R.id.sync_send_all_data_btn);
        question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertNull(nextStarted(SyncService.class));
        assertFalse(sync.findViewById(R.id.sync_get_key_btn).isEnabled());

        // Play services, which the account picker needs, are not on this device.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Compared with the app's string resource, not with fixed text.
        assertEquals(sync.getString(R.string.gplay_error), ShadowToast.getTextOfLatestToast());
    }

    /** Fires the update check alarm that the app's start set, and runs the service it starts. */
    private static void fireUpdateCheck() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // Alarms are matched by the action of their saved intent; the service runs at once,
        // whatever time the alarm was set for, and the first match ends the search.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (MainBaseService.ACTION_CHECK_BASE_UPDATES.equals(intent.getAction())) {
                Robolectric.buildIntentService(MainBaseService.class, intent).handleIntent();
                idle();
                return;
            }
        }
        throw new AssertionError("no update check alarm");
    }

    @Test
    public void aNewerBaseIsOfferedAtTheAppsStartAndApplied() throws Exception {
        // The server offers base version 2 with two rows whose ids, as the assertions below show,
        // are 9001 and 9002.
        SyncCalls.of(server).setMainBase("2", ("Tvorog;18;5;3;121;30;;9001;0\n"
                + "Curd;18;5;3;121;30;;9002;1\n").getBytes(StandardCharsets.UTF_8));
        currentProfile("Anna");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The check runs after setup(), so the alarm that this start set is there to be found.
        fireUpdateCheck();

        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.ask_update), message(ask));
        // Yes opens ProcessBaseActivity and queues the update for MainBaseService.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ProcessBaseActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Intent update = nextStarted(MainBaseService.class);
        while (!"ru.mirelor.calories.mainBase.update".equals(update.getAction())) update = nextStarted(MainBaseService.class);
        Robolectric.buildIntentService(MainBaseService.class, update).handleIntent();

        assertEquals("Tvorog", MainProduct.getDAO().queryForId(9001).getName());
        assertEquals("Curd", MainProduct.getDAO().queryForId(9002).getName());
        // After the update, the processed version preference holds the server's version string.
        assertEquals("2", Core.get().getPreferences().getString("processed_main_base_version_str", ""));
    }

    @Test
    public void newsIsShownAndNewsTheUserIgnoredIsNotSentAgain() throws Exception {
        SyncCalls.of(server).addNews("7", "Recipes", "Recipes are in the app now", "");
        SyncCalls.of(server).setMainBase("2", "Tvorog;18;5;3;121;30;;9001;0\n".getBytes(StandardCharsets.UTF_8));
        // With version 2 already marked processed there is no base to offer, so the check shows
        // only the news dialog.
        Core.get().getPreferences().edit().putString("processed_main_base_version_str", "2").commit();
        currentProfile("Anna");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fireUpdateCheck();

        AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Recipes are in the app now", message(news));
        CheckBox ignore = news.findViewById(R.id.dialogCheckBox);
        // Ticking the box and dismissing the dialog store news id 7 in the ignor_id set.
        ignore.performClick();
        news.dismiss();
        assertTrue(Core.get().getPreferences().getStringSet("ignor_id", null).contains("7"));

        // The next day's check.
        Core.get().getPreferences().edit().putString("getupdate", "").commit();
        // The second check must neither flag news to show nor open a new dialog; the latest dialog
        // is still the dismissed one.
        fireUpdateCheck();
        assertFalse(Core.get().getPreferences().getBoolean("needShowNews", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anOldBaseFileKeepsTheVersionOfTheProcessedBase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The old base file is written under the app's data directory, where the service looks for
        // it.
        try (FileOutputStream out = new FileOutputStream(new File(context.getApplicationInfo().dataDir, "mainBase.dat"))) {
            out.write("Kefir;3;2.5;4;53;15;;9100;0\n".getBytes(StandardCharsets.UTF_8));
        }
        Core.get().getPreferences().edit().putString("processed_main_base_version_str", "5").commit();
        // startProcessOldBase only queues the intent; handleIntent then runs it on the test
        // thread.
        MainBaseService.startProcessOldBase(context);
        Robolectric.buildIntentService(MainBaseService.class, nextStarted(MainBaseService.class)).handleIntent();

        assertEquals("Kefir", MainProduct.getDAO().queryForId(9100).getName());
        // Processing the old file leaves the stored version at 5 and deletes the file.
        assertEquals("5", Core.get().getPreferences().getString("processed_main_base_version_str", ""));
        assertFalse(MainBaseService.isMainBaseExists());
    }

    @Test
    public void anUncaughtExceptionIsReportedToTheServer() throws Exception {
        // The thread dies from an uncaught exception that the test does not report itself; the
        // report reaches the server asynchronously, hence waitFor.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash in sync test");
        });
        thread.start();
        thread.join();
        waitFor(() -> !SyncCalls.of(server).getReports().isEmpty());
        Map<String, String> report = SyncCalls.of(server).getReports().get(0);
        assertTrue(report.get("text").contains("crash in sync test"));
        assertEquals("0", report.get("type"));
    }

    @Test
    public void aPrettyPrintedPackageKeepsTheProfilesLastValues() throws Exception {
        // The parser is made for Boris, while the package's profile element names anna.
        SyncPackageParser parser = new SyncPackageParser(currentProfile("Boris"));
        // The indentation and newlines between elements are text the SAX handler sees; the
        // assertions check that they overwrite neither the name nor the caloriesLimitAuto flag.
        String xml = "<package>\n  <profile name=\"anna\">\n    <profile_info>\n      <name>Anna</name>\n"
                + "      <caloriesLimitAuto>true</caloriesLimitAuto>\n    </profile_info>\n  </profile>\n</package>\n";
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), parser);
        assertEquals("Anna", parser.getSyncPackage().getProfile().getName());
        assertTrue(parser.getSyncPackage().getProfile().isCaloriesLimitAuto());
    }

    @Test
    public void aTemplateRowWhoseProductIsGoneIsLeftOutOfThePackage() throws Exception {
        Profile anna = currentProfile("Anna");
        // The template points at custom product 999, which this test never creates.
        EatingTemplate lost = new EatingTemplate();
        lost.setProfile(anna);
        lost.setTemplateName("Breakfast");
        lost.setCustomBase(true);
        lost.setProductId(999);
        EatingTemplate.getDAO().create(lost);
        // The cast holds only while getOutPackage returns a ByteArrayOutputStream.
        ByteArrayOutputStream out = (ByteArrayOutputStream) new SyncPackageWriter().getOutPackage(anna.getId(), true, 3, "1", false);
        String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // The template element is still written, but without a row for the missing product.
        assertTrue(xml, xml.contains("<template n=\"Breakfast\""));
        assertFalse(xml, xml.contains("<row"));
    }

    @Test
    public void theScreenTellsOfAKeyItDidNotGet() throws Exception {
        // The handler registered for iiliiili answers with an error object instead of a key.
        server.register("iiliiili", request -> StubServer.Response.json("{\"error\":\"busy\"}"));
        currentProfile("Anna");
        SyncActivity sync = openSync();
        shadowOf(sync).callOnActivityResult(1111, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "anna@example.com"));
        // After the failed answer, the screen shows the get key button again and hides the key
        // progress bar.
        waitFor(() -> sync.findViewById(R.id.sync_get_key_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, sync.findViewById(R.id.sync_key_progress_bar).getVisibility());
    }
}
