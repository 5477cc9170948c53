/*
 * Runs one background job per incoming intent: loading the food product base from a bundled asset,
 * from a leftover data file or from a download URL; loading the activity burn table; polling a
 * server for base updates and news; uploading unsent barcoded custom products; and showing water
 * and meal reminders. The static start helpers build an intent with one action, and onHandleIntent
 * dispatches on that action. Every product-base path goes through decodeAndFillMainBase and then
 * processBase, which replaces the stored products in one transaction and records the base version
 * in the shared preferences. Progress and errors go out as ACTION_PROCESS_BASE_NOTIFY broadcasts
 * limited to PERMISSION_PRIVATE, and setServiceAlarm schedules the repeating update check.
 */
package ru.mirelor.calories;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.j256.ormlite.misc.TransactionManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.DataAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.stringcare.library.SC;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import ru.mirelor.calories.ORM.dao.MainProductDAO;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.MainBurnItem;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Profile;

/**
 * As an IntentService it queues incoming intents and hands them to onHandleIntent one at a time on
 * a single worker thread, so two handlers of this service never run at the same moment.
 */
public class MainBaseService extends IntentService {

    /**
     * Extras that startBaseUpdate puts on the intent and onHandleIntent reads back for
     * handleBaseUpdate.
     */
    public static final String EXTRA_MAIN_BASE_URL = "ru.mirelor.calories.mainBase.EXTRA_MAIN_BASE_URL";
    public static final String EXTRA_MAIN_BASE_VERSION = "ru.mirelor.calories.mainBase.EXTRA_MAIN_BASE_VERSION";
    static {
        System.loadLibrary("v0");
    }

    /**
     * Implemented in the native library loaded above; in this class it is called only from
     * sendAllBarcodes, to build the hash parameter.
     */
    public native String v0(String str);
    private static final String ACTION_BASE_UPDATE = "ru.mirelor.calories.mainBase.update";
    private static final String ACTION_PROCESS_ASSET_BASE = "ru.mirelor.calories.mainBase.processAssetBase";
    private static final String ACTION_PROCESS_OLD_BASE = "ru.mirelor.calories.mainBase.processOldBase";
    public static final String ACTION_PROCESS_BURNER_BASE = "ru.mirelor.calories.mainBase.processAssetBurnerBase";
    public static final String ACTION_WATER_ALARM = "ru.mirelor.calories.mainBase.waterAlarm";
    public static final String ACTION_EATINGS_ALARM = "ru.mirelor.calories.mainBase.eatingsAlarm";
    public static final String ACTION_CHECK_BASE_UPDATES = "ru.mirelor.calories.mainBase.checkUpdates";
    private static final String ACTION_SEND_BARCODES = "ru.mirelor.calories.mainBase.sendBarcodes";
    /**
     * Action of the status broadcasts sent while a base loads; the four NOTIFY_TYPE values below
     * go in EXTRA_BROADCAST_NOTIFY_TYPE.
     */
    public static final String ACTION_PROCESS_BASE_NOTIFY = "ru.mirelor.calories.mainBase.broadcast.processBaseNotify";
    public static final String EXTRA_BROADCAST_NOTIFY_TYPE = "ru.mirelor.calories.mainBase.broadcast.notifyType";
    public static final String EXTRA_BROADCAST_NOTIFY_MESSAGE = "ru.mirelor.calories.mainBase.broadcast.message";
    public static final String EXTRA_BROADCAST_NOTIFY_PROGRESS_MAX = "ru.mirelor.calories.mainBase.broadcast.progressMax";
    public static final String EXTRA_BROADCAST_NOTIFY_PROGRESS_VAL = "ru.mirelor.calories.mainBase.broadcast.progressVal";
    /**
     * Action of the ordered broadcast that carries a ready Notification and its request code to
     * receivers, instead of this service posting it.
     */
    public static final String ACTION_BROADCAST_NOTIFICATION = "ru.mirelor.calories.mainBase.broadcast.NOTIFICATION";

    /**
     * INFO and ERROR broadcasts carry a message string, PROGRESS carries the PROGRESS_MAX and
     * PROGRESS_VAL counts, and DONE carries only the type.
     */
    public static final int NOTIFY_TYPE_INFO = 1;
    public static final int NOTIFY_TYPE_DONE = 2;
    public static final int NOTIFY_TYPE_ERROR = 3;
    public static final int NOTIFY_TYPE_PROGRESS = 4;

    /**
     * Extra keys under which showBackgroundNotification stores the notification and its request
     * code.
     */
    public static final String NOTIFICATION = "NOTIFICATION";
    public static final String REQUEST_CODE = "REQUEST_CODE";

    /**
     * Every broadcast this class sends names this permission, so only receivers holding it get
     * them.
     */
    public static final String PERMISSION_PRIVATE = "ru.mirelor.calories.PERMISSION." +
            "PRIVATE";

    /**
     * Static yet reassigned by every constructor call, so it always holds the value from the
     * latest service instance.
     */
    private static String URL_UPDATE_PATH;
    /**
     * These ids serve both as notification ids and as PendingIntent request codes, which keeps
     * each kind of notification and its tap intent separate from the others.
     */
    public static final int NOTIFICATION_NEWS_ID = 0;
    public static final int NOTIFICATION_UPDATE_BASE_ID = 1;
    public static final int NOTIFICATION_WATER_ID = 2;
    public static final int NOTIFICATION_EATINGS_ID = 3;

    /**
     * 1000 ms * 60 * 10 = 600000 ms, so the update check alarm repeats about every ten minutes.
     */
    private static final int POLL_INTERVAL = 1000 * 60 * 10;
    private static final int TEST_INTERVAL = 10000;

    /**
     * SC.init has to run before SC.reveal can read the resource; the revealed text then goes
     * through Core.AlterDNS to give the update-check URL.
     */
    public MainBaseService() {
        super("MainBaseService");
        SC.init(App.get().getApplicationContext());
        URL_UPDATE_PATH = Core.get().AlterDNS(SC.reveal(R.string.iilliill));
    }

    /**
     * Reads the whole stream as UTF-8 lines, picks the language bases that suit the device locale,
     * and parses each line into a MainProduct. Only the products whose base code matches the
     * chosen languages go to Core.SetMainBaseItems, while the returned list holds every parsed
     * product, so processBase stores all of them in the database.
     */
    private List<MainProduct> decodeAndFillMainBase (InputStream is)
    {
        List<MainProduct> allProducts = new ArrayList<>();
        List<MainProduct> productList = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            // do reading, usually loop until end of file reading
            String line;
            // All lines are read into memory before parsing, so the reader is closed before any
            // product is built.
            ArrayList<String> linesArray = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                linesArray.add(line);
            }
            reader.close();

            // выясняем какую базу нужно загрузить
            List<String> productsLangList = new ArrayList<>();
            // выставим все в false и переустановим нужные
            Core.get().getPreferences().edit().putBoolean("ru_base", false).putBoolean("usda_base", false).
                    putBoolean("en_base", false).putBoolean("de_base", false).putBoolean("fr_base", false).
                    putBoolean("es_base", false).putBoolean("it_base", false).putBoolean("pt_base", false).apply();
            // Several branches can match at once: language ru with country DE adds codes 0 and 3.
            // An English locale such as en_US adds 0, 1 and 2; ru_RU adds only 0. A code can be
            // added twice, which does no harm because the list is only searched with indexOf.
            String systemCountryCode = Locale.getDefault().getCountry();
            String systemLangCode = Locale.getDefault().getLanguage();
            // The language test uses contains on the lower-cased code, and the country test
            // compares exact upper-case ISO codes.
            if (systemLangCode.toLowerCase().contains("en") || systemCountryCode.equals("US") || systemCountryCode.equals("GB")
                || systemCountryCode.equals("CA") || systemCountryCode.equals("IE")) {
                Core.get().getPreferences().edit().putBoolean("usda_base", true).apply();
                Core.get().getPreferences().edit().putBoolean("en_base", true).apply();
                Core.get().getPreferences().edit().putBoolean("ru_base", true).apply(); // содержим англ. и рус.
                productsLangList.add("0");
                productsLangList.add("1");
                productsLangList.add("2");
            }
            if (systemLangCode.toLowerCase().contains("ru") || systemCountryCode.equals("RU")) {
                Core.get().getPreferences().edit().putBoolean("ru_base", true).apply();
                productsLangList.add("0");
            }
            if (systemLangCode.toLowerCase().contains("de") || systemCountryCode.equals("DE")) {
                Core.get().getPreferences().edit().putBoolean("de_base", true).apply();
                productsLangList.add("3");
            }
            if (systemLangCode.toLowerCase().contains("fr") || systemCountryCode.equals("FR")) {
                Core.get().getPreferences().edit().putBoolean("fr_base", true).apply();
                productsLangList.add("4");
            }
            if (systemLangCode.toLowerCase().contains("pt") || systemCountryCode.equals("PT")) {
                Core.get().getPreferences().edit().putBoolean("pt_base", true).apply();
                productsLangList.add("5");
            }
            if (systemLangCode.toLowerCase().contains("es") || systemCountryCode.equals("ES")) {
                Core.get().getPreferences().edit().putBoolean("es_base", true).apply();
                productsLangList.add("6");
            }
            if (systemLangCode.toLowerCase().contains("it") || systemCountryCode.equals("IT")) {
                Core.get().getPreferences().edit().putBoolean("it_base", true).apply();
                productsLangList.add("7");
            }
            // добавляем значение по-умолчанию, на случай если язык не угадали
            if (productsLangList.size() < 1) {
                Core.get().getPreferences().edit().putBoolean("usda_base", true).apply();
                Core.get().getPreferences().edit().putBoolean("ru_base", true).apply(); // русский и
                // английский по-умолчанию
                productsLangList.add("0");
                productsLangList.add("1");
            }

            // Each line is split on semicolons: field 0 is the name, fields 1 to 4 proteins, fats,
            // carbohydrates and calories, field 5 the GI, field 7 the id and field 8 the base
            // code; field 6 is not read. For example, Apple;0.4;0.4;9.8;47;35;x;12;0 gives GI 35,
            // id 12 and base 0.
            for (String l : linesArray) {
                String[] data = l.split(";");
                MainProduct product = new MainProduct();
                // String.split drops trailing empty fields, so a line whose last fields are blank,
                // or one with fewer than nine fields, ends up in the
                // ArrayIndexOutOfBoundsException catch and is skipped.
                try {
                    product.setName(data[0]);
                    product.setProteins(Double.parseDouble(data[1]));
                    product.setFats(Double.parseDouble(data[2]));
                    product.setCarbohydrates(Double.parseDouble(data[3]));
                    product.setCalories(Double.parseDouble(data[4]));
                    String gi_str = data[5];
                    // A blank GI field is stored as -1, so a missing GI stays distinct from a real
                    // GI of 0.
                    if (gi_str.trim().isEmpty()) {
                        product.setGi(-1);
                    } else {
                        product.setGi(Integer.parseInt(gi_str));
                    }
                    product.setCustomBase(false);
                    product.setId(Integer.parseInt(data[7]));
                    product.setBase(Integer.parseInt(data[8]));
                    // The lower-case search name also has ё replaced by е, so a search typed with
                    // either letter finds the product.
                    product.setNameLower(data[0].toLowerCase().replace('ё', 'е'));

                    // The base code is compared as text with the entries of productsLangList, so 0
                    // matches but a padded value such as 00 does not.
                    if (productsLangList.indexOf(
                            data[8]) != -1) { // отбираем продукты по выбранной ранее базе
                        productList.add(product);
                    }
                    allProducts.add(product); // отдаем сюда все продукты
                } catch (ArrayIndexOutOfBoundsException e) {
                    // неполные строки пропускаем
                }
            }
        } catch (IOException e) {
            // On a read error the products parsed so far are still handed on, and an empty list
            // makes processBase broadcast an error.
            e.printStackTrace();
        }
        // Core receives only the products of the chosen languages, even when reading stopped
        // early.
        Core.get().SetMainBaseItems(productList);
        return allProducts;
    }

    // Use this method to get the main base full path
    private static String getMainBasePath() {
        // The mainBase.dat file in the app data directory: isMainBaseExists checks for it and
        // handleProcessOldBase reads it and then deletes it.
        Context context = App.get().getApplicationContext();
        String base_name = context.getApplicationInfo().dataDir + "/mainBase.dat";
        return base_name;
    }

    /**
     * Handle action in the provided background thread with the provided
     * url and version.
     */
    private void handleBaseUpdate(String url, final String version) {
        // The synchronous client runs the download and its callbacks on this worker thread, so
        // decoding and storing finish inside onHandleIntent before the next queued intent is
        // handled.
        SyncHttpClient client = new SyncHttpClient();
        // This INFO broadcast goes out before the request starts, so listeners can show that the
        // download has begun.
        Intent intent = new Intent(ACTION_PROCESS_BASE_NOTIFY);
        intent.putExtra(EXTRA_BROADCAST_NOTIFY_TYPE, NOTIFY_TYPE_INFO);
        intent.putExtra(EXTRA_BROADCAST_NOTIFY_MESSAGE, getString(R.string.base_download));
        sendBroadcast(intent, PERMISSION_PRIVATE);

        client.get(url,new DataAsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed download only broadcasts an error; the stored products and the recorded
                // version stay as they were.
                Intent intent = new Intent(ACTION_PROCESS_BASE_NOTIFY);
                intent.putExtra(EXTRA_BROADCAST_NOTIFY_TYPE, NOTIFY_TYPE_ERROR);
                intent.putExtra(EXTRA_BROADCAST_NOTIFY_MESSAGE, getString(R.string.base_error2));
                sendBroadcast(intent, PERMISSION_PRIVATE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Wrap the downloaded base in a stream
                ByteArrayInputStream is = new ByteArrayInputStream(responseBody);
                // Notify about decoding
                Intent intent = new Intent(ACTION_PROCESS_BASE_NOTIFY);
                intent.putExtra(EXTRA_BROADCAST_NOTIFY_TYPE, NOTIFY_TYPE_INFO);
                intent.putExtra(EXTRA_BROADCAST_NOTIFY_MESSAGE, getString(R.string.base_read));
                sendBroadcast(intent, PERMISSION_PRIVATE);

                // The version given to the intent is recorded only when processBase succeeds, so a
                // failed store leaves the old version in place and the update can be tried again.
                List<MainProduct> mainProducts = decodeAndFillMainBase(is);
                try {
                    processBase(mainProducts, version);
                } catch (SQLException e) {
                    // An SQLException thrown by the insert transaction ends up here and is
                    // reported with the base_error1 message.
                    Intent errorIntent = new Intent(ACTION_PROCESS_BASE_NOTIFY);
                    errorIntent.putExtra(EXTRA_BROADCAST_NOTIFY_TYPE, NOTIFY_TYPE_ERROR);
                    errorIntent.putExtra(EXTRA_BROADCAST_NOTIFY_MESSAGE, getString(R.string.base_error1));
                    sendBroadcast(errorIntent, PERMISSION_PRIVATE);
                }
            }
        });
    }

    /**
     * Sends the profile, device and purchase details to the update server and stores any
     * base-update offer or news item from the answer. When sync is true the request is made at
     * most once per calendar day, using the day string kept under getupdate; when sync is false it
     * is made every time. With no current profile, or when today's check is already done, the
     * repeating alarm is cancelled instead.
     */
    private void handleCheckBaseUpdates(final boolean sync) {
        long val = 0;
        Profile profile = Core.get().getCurrentProfile();
        // The formatted day string is compared with the value saved after the last successful
        // answer.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String s = sdf.format(Calendar.getInstance().getTime());

        SharedPreferences preferences = Core.get().getPreferences();

        if (profile != null) {
            // The default 1 never equals a formatted day, so the first check after install always
            // sends a request.
            String st = preferences.getString("getupdate","1");
            if (!st.equals(s) || sync == false) {
                //update needed
                String product_version = "";
                try {
                    PackageInfo pinfo = App.get().getApplicationContext(

                    ).getPackageManager().getPackageInfo(App.get().getPackageName(), 0);
                    product_version = String.valueOf(pinfo.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The server receives the fixed product id 2 as the id parameter.
                int product_id = 2;
                // A new random long is sent as the anti parameter, so two requests with the same
                // other parameters still differ.
                Random r = new Random();
                RequestParams params = new RequestParams();
                params.put("id", product_id);

                // get country code
                params.put("country", Locale.getDefault().getCountry());
                // A language chosen in the app's AppLanguage preference is sent instead of the
                // system language; an empty value falls back to the locale.
                String currentLangIso = Core.get().getPreferences().getString("AppLanguage", "");
                if (currentLangIso.equals("")) {
                    params.put("language", Locale.getDefault().getLanguage());
                } else params.put("language", currentLangIso);
                try {
                    // If the day count cannot be read, val keeps its initial 0 and days=0 is sent.
                    val = EatingDay.getDAO().getCountDays(profile);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (Core.get().isProVersion(41) > 0) {
                    params.put("pro", 1);
                } else params.put("pro", 0);
                params.put("days", val);
                params.put("prof", profile.getName());
                params.put("ver", product_version);
                // A promo value is sent only when one is stored; 0 is the default and means none.
                if (!Core.get().getPreferences().getString("promo", "0").equals("0")) {
                params.put("promo", Core.get().getPreferences().getString("promo", "0"));
                }
                String ANDROID_ID = Core.get().getAndroidID(this);
                params.put("acc", ANDROID_ID);
                params.put("sex", profile.getSex().toInt());
                params.put("age", profile.getAge());
                // The ignored ids are joined with commas. The builder capacity is the set size
                // plus the total length of the strings, which covers one comma for each entry. For
                // example {5, 17} builds ,5,17 and substring(1) sends 5,17. An empty set builds
                // nothing and no ignor parameter is sent.
                Set<String> ignor = Core.get().getPreferences().getStringSet("ignor_id", null);
                if (ignor != null) {
                    int length_of_str = ignor.size();
                    for(String s2:ignor) length_of_str += s2.length();
                    StringBuilder sb = new StringBuilder(length_of_str);
                    for (String entry : ignor) {
                        sb.append(","); // prepend separator
                        sb.append(entry);
                    }
                    if (sb.toString().length()>0) {
                        params.put("ignor", sb.substring(1));
                    }
                }
                // квитанция
                // делаем это только в том случае если предыдущий токен не обработан
                if (!Core.get().getPreferences().getString("token","").isEmpty()) {
                    String old_token = Core.get().getPreferences().getString("token","");
                    if (!old_token.equals(Core.get().getPreferences().getString("process_token",""))) {
                        params.add("token", old_token.substring(0,24));
                        params.add("refer_id", Core.get().getPreferences().getString("refer_id",""));
                        params.add("subtype", String.valueOf(Core.get().getPreferences().getInt("subtype",0)));
                        params.add("buy_time", String.valueOf(Core.get().getPreferences().getLong("buy_time",0)));
                    }
                }
                // end of квитанция
                params.put("anti", String.valueOf(r.nextLong()));
                params.put("json", "1");

                // SyncHttpClient runs the request and its callbacks on this worker thread before
                // the method returns. The answer may offer a newer main base and a news item: each
                // is kept in the preferences and announced by showBackgroundNotification.
                SyncHttpClient client = new SyncHttpClient();
                // The JSON handler parses the body and calls onSuccess with a JSONObject only when
                // the body is a JSON object.
                client.get(URL_UPDATE_PATH, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A failure saves no day string, so the next alarm on the same day sends
                        // the request again.
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The day is marked done only after a successful answer.
                        preferences.edit().putString("getupdate", s).apply();
                        JSONObject base = response.optJSONObject("base");
                        // A base is offered only when its version differs from the last processed
                        // version, or from the resource default when nothing has been processed
                        // yet. The URL, the offered version and the needShowBaseUpdate flag are
                        // saved so that the app can start the update later.
                        if (base != null && !base.optString("version").equals(
                                preferences.getString("processed_main_base_version_str", SC.reveal(R.string.lililili)))) {
                            preferences.edit().putString("mainBaseURL", base.optString("url"))
                                    .putString("notificated_main_base_version", base.optString("version"))
                                    .putBoolean("needShowBaseUpdate", true).apply();
                            showServerNotification(NOTIFICATION_UPDATE_BASE_ID, getString(R.string.ask_update));
                        }
                        // A news item is stored as id, title, text and URL with the needShowNews
                        // flag, and its title becomes the notification text.
                        JSONObject news = response.optJSONObject("news");
                        if (news != null) {
                            preferences.edit().putString("news_id", news.optString("id"))
                                    .putString("news_title", news.optString("title"))
                                    .putString("news_text", news.optString("text"))
                                    .putString("newsURL", news.optString("url"))
                                    .putBoolean("needShowNews", true).apply();
                            showServerNotification(NOTIFICATION_NEWS_ID, news.optString("title"));
                        }
                    }
                });
            } else {
                // Today's check is already done, so the repeating alarm is cancelled, and polling
                // stops until setServiceAlarm is called with true again.
                setServiceAlarm(this, false);
            }
        } else {
            // No profile exists yet, so the alarm is cancelled in the same way.
            setServiceAlarm(this, false);
        }
    }

    /**
     * Loads the product base bundled in the APK assets, under the asset name held in a string
     * resource. It stores that base under the previously processed version string, or under the
     * resource default when none has been recorded.
     */
    private void handleProcessAssetBase() {
        AssetManager am = getAssets();
        try {
           // Notify about decoding
            Intent intent = new Intent(ACTION_PROCESS_BASE_NOTIFY);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_TYPE, NOTIFY_TYPE_INFO);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_MESSAGE, getString(R.string.base_read));
            sendBroadcast(intent, PERMISSION_PRIVATE);
            // decodeAndFillMainBase reads the asset stream to its end and closes it.
            List<MainProduct> mainProducts = decodeAndFillMainBase(am.open(SC.reveal(R.string.lililiil)));
            // берём версию ранее обработанной базы
            String base_ver = Core.get().getPreferences().getString("processed_main_base_version_str", "");
            // An empty stored version is replaced with the resource default before it is passed to
            // processBase.
            if (base_ver.isEmpty() || base_ver == null) {
                base_ver = SC.reveal(R.string.lililili); // версия по умолчанию, если пустая
            }
            processBase(mainProducts, base_ver);
        } catch (SQLException e) {
            e.printStackTrace();
            Intent intent = new Intent(ACTION_PROCESS_BASE_NOTIFY);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_TYPE, NOTIFY_TYPE_ERROR);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_MESSAGE, getString(R.string.base_error3));
            sendBroadcast(intent, PERMISSION_PRIVATE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // загружает базу сжигания калорий из ассетов
    private void handleProcessBurnerBase() {
        // Rebuilds the burn table from main_base/burner.dat, whose lines are name;value;id with
        // the value stored through setKgchas. All old rows are deleted before the file is read,
        // and the inserts are not wrapped in a transaction.
        AssetManager am = getAssets();
        InputStream is = null;
        try {
            is = am.open("main_base/burner.dat");
            // This reader uses the platform default charset, unlike the UTF-8 reader in
            // decodeAndFillMainBase.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // удаляем все предыдущие итемы
            MainBurnItem.getDAO().deleteAll();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] data = line.split(";");
                MainBurnItem item = new MainBurnItem();
                item.setName(data[0]);
                item.setKgchas(Double.parseDouble(data[1]));
                item.setId(Long.parseLong(data[2]));
                try {
                    // A failed insert is logged and the loop carries on with the next line, so one
                    // bad row does not stop the rest.
                    MainBurnItem.getDAO().create(item);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            reader.close();

        } catch (IOException | SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handle an intent about processing old version of base in the provided
     * background thread.
     */
    private void handleProcessOldBase() {
        // Converts a leftover mainBase.dat file into database rows under the last processed
        // version. The file is deleted only when processBase returns true, so an empty or failed
        // conversion leaves it in place for another attempt.
        File oldBaseFile = new File(getMainBasePath());
        try {
            // Notify about decoding
            Intent intent = new Intent(ACTION_PROCESS_BASE_NOTIFY);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_TYPE, NOTIFY_TYPE_INFO);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_MESSAGE, getString(R.string.base_read));
            sendBroadcast(intent, PERMISSION_PRIVATE);
            // Open the old base file
            InputStream is = new FileInputStream(oldBaseFile);
            // Now decode and fill
            List<MainProduct> mainProducts = decodeAndFillMainBase(is);
            // The old file brings no version of its own, so the stored processed version is kept,
            // or the resource default when none is stored.
            String version = Core.get().getPreferences().getString("processed_main_base_version_str", SC.reveal(R.string.lililili));
            boolean result = processBase(mainProducts, version);
            if (result) {
                oldBaseFile.delete();
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as an error broadcast; isMainBaseExists lets callers
            // check for the file before they start this action.
            Intent intent = new Intent(ACTION_PROCESS_BASE_NOTIFY);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_TYPE, NOTIFY_TYPE_ERROR);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_MESSAGE, getString(R.string.base_error3));
            sendBroadcast(intent, PERMISSION_PRIVATE);
        } catch (SQLException e) {
            Intent intent = new Intent(ACTION_PROCESS_BASE_NOTIFY);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_TYPE, NOTIFY_TYPE_ERROR);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_MESSAGE, getString(R.string.base_error1));
            sendBroadcast(intent, PERMISSION_PRIVATE);
        }
    }

    /**
     * Replaces every stored main product with the given list and records version as the processed
     * base version. An empty list changes nothing, broadcasts base_error3 and returns false.
     * Otherwise it returns true after the DONE broadcast, and an SQLException from the transaction
     * goes to the caller.
     */
    private boolean processBase(List<MainProduct> mainProducts, String version) throws SQLException {
        // The empty check comes first, so an empty or unreadable download never wipes the existing
        // products.
        if (!mainProducts.isEmpty()) {
            // Notify about storing
            Intent intent = new Intent(ACTION_PROCESS_BASE_NOTIFY);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_TYPE, NOTIFY_TYPE_INFO);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_MESSAGE, getString(R.string.base_create));
            sendBroadcast(intent, PERMISSION_PRIVATE);
            // Remove all old products
            MainProduct.getDAO().deleteAll();
            // And store new ones
            final int max = mainProducts.size();
            // The old rows are deleted before the transaction begins and in a separate step, then
            // every new row is inserted inside one transaction, which commits all the inserts
            // together.
            TransactionManager.callInTransaction(MainProduct.getDAO().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            MainProductDAO dao = MainProduct.getDAO();
                            int i = 0;
                            for (MainProduct product : mainProducts) {
                                try {
                                    // Rows are inserted with raw SQL, all values passed as
                                    // strings, and custom_base is always 0, matching the
                                    // setCustomBase(false) done during decoding.
                                    dao.executeRaw("insert into `main_products` (`id`, `name`, `proteins`, `fats`, `carbohydrates`, `calories`, `gi`, `custom_base`, `base`, `nameLower`) values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                            String.valueOf(product.getId()),
                                            product.getName(),
                                            String.valueOf(product.getProteins()),
                                            String.valueOf(product.getFats()),
                                            String.valueOf(product.getCarbohydrates()),
                                            String.valueOf(product.getCalories()),
                                            String.valueOf(product.getGi()),
                                            "0",
                                            String.valueOf(product.getBase()),
                                            product.getNameLower());
                                } catch (SQLException e) {
                                    // A failed row is logged and skipped, but the counter still
                                    // advances, so the progress figures count attempts rather than
                                    // stored rows.
                                    e.printStackTrace();
                                }
                                i++;
                                // Progress is broadcast after every 500 rows: with 1234 products
                                // there are broadcasts at 500 and 1000 with max 1234, and none for
                                // the last 234.
                                if (i % 500 == 0) {
                                    Intent intent = new Intent(ACTION_PROCESS_BASE_NOTIFY);
                                    intent.putExtra(EXTRA_BROADCAST_NOTIFY_TYPE,
                                            NOTIFY_TYPE_PROGRESS);
                                    intent.putExtra(EXTRA_BROADCAST_NOTIFY_PROGRESS_MAX, max);
                                    intent.putExtra(EXTRA_BROADCAST_NOTIFY_PROGRESS_VAL, i);
                                    sendBroadcast(intent, PERMISSION_PRIVATE);
                                }
                            }
                            return null;
                        }
                    });
            // Set new base version
            Core.get().getPreferences()
                    .edit()
                    .putString("processed_main_base_version_str", version)
                    .apply();
            // Notify about done
            intent = new Intent(ACTION_PROCESS_BASE_NOTIFY);
            // DONE is sent only after the new version has been saved, so a listener reacting to it
            // already sees the new value in the preferences.
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_TYPE, NOTIFY_TYPE_DONE);
            sendBroadcast(intent, PERMISSION_PRIVATE);
            return  true;
        } else {
            Intent intent = new Intent(ACTION_PROCESS_BASE_NOTIFY);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_TYPE, NOTIFY_TYPE_ERROR);
            intent.putExtra(EXTRA_BROADCAST_NOTIFY_MESSAGE, getString(R.string.base_error3));
            sendBroadcast(intent, PERMISSION_PRIVATE);
        }
        return  false;
    }

    /**
     * Uploads the custom products whose barcodes have not been sent yet as a CSV file and marks
     * them as sent after an OK answer. Each row is
     * name;proteins;fats;carbohydrates;calories;gi;barcode; ending in CRLF, for example
     * Bread;8.0;1.0;50.0;250.0;-1;4601234567890;.
     */
    private void sendAllBarcodes() {
        StringBuilder strBuilder = new StringBuilder();
        String nextLine = "\r\n";
        List<CustomProduct> customs_list = new ArrayList<>();
        try {
            customs_list = CustomProduct.getDAO().getNotSendBarcodes();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Nothing is sent when the query returned no products or failed, because customs_list then
        // stays empty.
        if (customs_list.size()>=1) {
          // делаем CSV
            for (CustomProduct item : customs_list) {
            strBuilder.append(item.getName());
            strBuilder.append(';');
            strBuilder.append(item.getProteins());
            strBuilder.append(';');
            strBuilder.append(item.getFats());
            strBuilder.append(';');
            strBuilder.append(item.getCarbohydrates());
            strBuilder.append(';');
            strBuilder.append(item.getCalories());
            strBuilder.append(';');
            strBuilder.append(item.getGi());
            strBuilder.append(';');
            // Both branches end the barcode field with a semicolon, so a row without a barcode
            // still has the same number of separators.
            if (item.getBarcode()!=null) {
                strBuilder.append(item.getBarcode());
                strBuilder.append(';');
            } else strBuilder.append(';');
            strBuilder.append(nextLine);
            }

            // The CSV is encoded as UTF-8 bytes, so product names in Cyrillic reach the server
            // unchanged.
            ByteArrayInputStream stream = new ByteArrayInputStream(strBuilder.toString().getBytes(StandardCharsets.UTF_8));

            // The synchronous client finishes the upload and its callbacks before this method
            // returns.
            AsyncHttpClient client = new SyncHttpClient();
            RequestParams params = new RequestParams();
            String acc = Core.get().getAndroidID(this);
            params.put("account", acc);

            params.put("id", 1);
            // SC is set up again here before it is used on the native v0 result to build the hash
            // parameter.
            SC.init(App.get().getApplicationContext());
            params.put("hash", SC.obfuscate(v0("null")));

            // The CSV goes up as a multipart file part named myfile, with the file name data.csv.
            params.put("myfile", stream, "data.csv", "text/html");

            // The upload address comes from a string resource passed through Core.AlterDNS, the
            // same way as the update-check URL.
            String URL = Core.get().AlterDNS(SC.reveal(R.string.llililll));

            try { client.post(URL, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    // Any failed upload sets the alter_dns preference to true, and the products
                    // stay unsent for the next attempt.
                    Core.get().getPreferences().edit().putBoolean("alter_dns", true).apply();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    // Only a body of exactly OK sets alter_dns back to false and marks the
                    // products as sent; any other body leaves them pending.
                    if (responseBody.equals("OK")) {
                        Core.get().getPreferences().edit().putBoolean("alter_dns", false).apply();
                        // очищаем у всех из barcode_send_status
                        try {
                            CustomProduct.getDAO().markNotSendBarcodes();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isMainBaseExists() {
        // Reports whether a mainBase.dat file from earlier is still waiting for
        // handleProcessOldBase.
        File oldBaseFile = new File(getMainBasePath());
        if (oldBaseFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * FLAG_NO_CREATE makes getService return null when no matching PendingIntent exists. A match
     * means the same component, action and request code 0 as in setServiceAlarm, so once
     * setServiceAlarm(false) has cancelled it, this returns false.
     */
    public static boolean isServiceAlarmOn(Context context) {
        Intent intent = new Intent(context, MainBaseService.class);
        intent.setAction(ACTION_CHECK_BASE_UPDATES);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE |
                PendingIntent.FLAG_IMMUTABLE) != null;
    }

    /**
     * With isOn true it schedules the update check every POLL_INTERVAL, starting now; with false
     * it cancels both the alarm and the PendingIntent, which isServiceAlarmOn then sees as off.
     * ELAPSED_REALTIME alarms do not wake a sleeping device, and setInexactRepeating lets the
     * system shift the exact times.
     */
    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent i = new Intent(context, MainBaseService.class);
        i.setAction(ACTION_CHECK_BASE_UPDATES);
        PendingIntent pendingiIntent;
        // From Android M on, the intent is fetched with FLAG_IMMUTABLE alone; before that,
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingiIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        } else pendingiIntent = PendingIntent.getService(context, 0, i,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (isOn) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(), POLL_INTERVAL, pendingiIntent);
        } else {
            alarmManager.cancel(pendingiIntent);
            pendingiIntent.cancel();
        }
    }

    /**
     * The notification is not posted here: it travels as an extra to receivers holding
     * PERMISSION_PRIVATE, which get it in priority order with RESULT_OK as the starting result
     * code they can change.
     */
    private void showBackgroundNotification(int requestCode, Notification notification,
                                            Bundle extra) {
        Intent intent = new Intent(ACTION_BROADCAST_NOTIFICATION);
        intent.putExtra(REQUEST_CODE, requestCode);
        intent.putExtra(NOTIFICATION, notification);
        if (extra != null) {
            intent.putExtras(extra);
        }
        sendOrderedBroadcast(intent, PERMISSION_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * A notification that opens MainActivity, handed to showBackgroundNotification: an activity
     * in front shows the news or the update question itself instead.
     */
    private void showServerNotification(int requestCode, String text) {
        // The request code equals the notification id, so the news and base-update notifications
        // keep separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created before the notification is built against it; on Android O and
        // later, creating a channel that already exists does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            notificationManager.createNotificationChannel(new NotificationChannel("hiki_3", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = new NotificationCompat.Builder(this, "hiki_3")
                .setSmallIcon(R.drawable.apple64)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).build();
        showBackgroundNotification(requestCode, notification, null);
    }

    /**
     * Shows the water reminder only while the current time of day lies strictly between
     * reminder_nachalo and reminder_konec, by default 7:00 and 22:00; outside that window, or when
     * a stored time cannot be parsed, it returns without showing anything.
     */
    private void showWaterNotification()
    {
        String app_name = getString(R.string.app_name);
        Intent defaultIntentMainActivity = new Intent(this, MainActivity.class);
        PendingIntent defaultPendingIntentMainActivity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            defaultPendingIntentMainActivity = PendingIntent.getActivity(this, NOTIFICATION_WATER_ID, defaultIntentMainActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else defaultPendingIntentMainActivity = PendingIntent.getActivity(this, NOTIFICATION_WATER_ID, defaultIntentMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        Resources res = getApplicationContext().getResources();
        int smallIconId = R.drawable.ic_water_notify;
        int bigIconId = R.drawable.apple64;
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(MainBaseService.this,"hiki_1");
        builder.setTicker(getString(R.string.water_notify))
                .setSmallIcon(smallIconId)
                .setLargeIcon(BitmapFactory.decodeResource(res, bigIconId))
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.water_notify)))
                .setContentText(getString(R.string.water_notify)).
                setContentIntent(defaultPendingIntentMainActivity)
                .setAutoCancel(true).setChannelId("hiki_1");

        Notification notification = builder.build();
        SimpleDateFormat simpleDate =  new SimpleDateFormat("HH:mm");
        Date currentTime;
        try {
            // Formatting the current time and parsing it back with HH:mm puts it on the same base
            // day as the two limits, so only the time of day is compared. With the defaults, 12:30
            // passes while 6:59, 7:00 and 22:00 do not, and a window whose end is earlier than its
            // start matches no time.
            currentTime = simpleDate.parse(simpleDate.format(new Date().getTime()));
            Date from = simpleDate.parse(Core.get().getPreferences().getString("reminder_nachalo","7:00"));
            Date to = simpleDate.parse(Core.get().getPreferences().getString("reminder_konec","22:00"));
            if (currentTime.after(from) && currentTime.before(to)) {
                //Если сейчас находится в интервале
            } else return;
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        // Vibration and sound are added unless the user turned them off, both defaulting to on,
        // and lights are always added.
        if (Core.get().getPreferences().getBoolean("vibrate", true)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (Core.get().getPreferences().getBoolean("sound", true)) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = app_name;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("hiki_1", name, importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        if (notificationManager != null) {
            // Using the fixed id means a new water reminder replaces the previous one instead of
            // adding another.
            notificationManager.notify(NOTIFICATION_WATER_ID, notification);
        }
    }

    /**
     * Works like showWaterNotification, with the same time window and sound and vibration
     * settings, but uses the meal text and icon, channel hiki_2 and the id
     * NOTIFICATION_EATINGS_ID.
     */
    private void showEatingsNotification()
    {
        Intent defaultIntentMainActivity = new Intent(this, MainActivity.class);
        String app_name = getString(R.string.app_name);
        PendingIntent defaultPendingIntentMainActivity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            defaultPendingIntentMainActivity = PendingIntent.getActivity(this, NOTIFICATION_EATINGS_ID, defaultIntentMainActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else defaultPendingIntentMainActivity = PendingIntent.getActivity(
                this, NOTIFICATION_EATINGS_ID, defaultIntentMainActivity,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Resources res = getApplicationContext().getResources();
        int smallIconId = R.drawable.ic_eat_notify;
        int bigIconId = R.drawable.apple64;
        // The builder is created without a channel, and the channel is set further down with
        // setChannelId.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MainBaseService.this);
        builder
                .setTicker(getString(R.string.eating_notify))
                .setSmallIcon(smallIconId)
                .setLargeIcon(BitmapFactory.decodeResource(res, bigIconId))
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.eating_notify)))
                .setContentText(getString(R.string.eating_notify)).
                setContentIntent(defaultPendingIntentMainActivity)
                .setAutoCancel(true).setChannelId("hiki_2");
        Notification notification = builder.build();
        SimpleDateFormat simpleDate =  new SimpleDateFormat("HH:mm");
        Date currentTime;
        try {
            currentTime = simpleDate.parse(simpleDate.format(new Date().getTime()));
            Date from = simpleDate.parse(Core.get().getPreferences().getString("reminder_nachalo","7:00"));
            Date to = simpleDate.parse(Core.get().getPreferences().getString("reminder_konec","22:00"));
            if (currentTime.after(from) && currentTime.before(to)) {
                //Если сейчас находится в интервале
            } else return;
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        if (Core.get().getPreferences().getBoolean("vibrate", true)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (Core.get().getPreferences().getBoolean("sound", true)) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = app_name;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("hiki_2", name, importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        if (notificationManager != null) {
            // Using the fixed id means a new meal reminder replaces the previous one.
            notificationManager.notify(NOTIFICATION_EATINGS_ID, notification);
        }
    }

    /**
     * Each start helper sends the service an intent with one action; the IntentService queues it
     * behind any intent still being handled.
     */
    public static void startBaseUpdate(Context context, String url, String version) {
        Intent intent = new Intent(context, MainBaseService.class);
        intent.setAction(ACTION_BASE_UPDATE);
        intent.putExtra(EXTRA_MAIN_BASE_URL, url);
        intent.putExtra(EXTRA_MAIN_BASE_VERSION, version);
        context.startService(intent);
    }

    public static void startCheckBaseUpdates(Context context) {
        Intent intent = new Intent(context, MainBaseService.class);
        intent.setAction(ACTION_CHECK_BASE_UPDATES);
        context.startService(intent);
    }

    public static void startProcessAssetBase(Context context) {
        Intent intent = new Intent(context, MainBaseService.class);
        intent.setAction(ACTION_PROCESS_ASSET_BASE);
        context.startService(intent);
    }

    public static void startProcessBurnBase(Context context) {
        Intent intent = new Intent(context, MainBaseService.class);
        intent.setAction(ACTION_PROCESS_BURNER_BASE);
        context.startService(intent);
    }

    public static void startProcessOldBase(Context context) {
        Intent intent = new Intent(context, MainBaseService.class);
        intent.setAction(ACTION_PROCESS_OLD_BASE);
        context.startService(intent);
    }

    public static void startSendBarcodes(Context context) {
        Intent intent = new Intent(context, MainBaseService.class);
        intent.setAction(ACTION_SEND_BARCODES);
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and so is any action not listed below. Alarm-driven update
        // checks pass sync as true, which limits them to one request per calendar day.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_ASSET_BASE.equals(action)) {
                handleProcessAssetBase();
            } else if (ACTION_CHECK_BASE_UPDATES.equals(action)) {
                handleCheckBaseUpdates(true);
            } else if (ACTION_PROCESS_OLD_BASE.equals(action)) {
                handleProcessOldBase();
            } else if (ACTION_BASE_UPDATE.equals(action)) {
                handleBaseUpdate(intent.getStringExtra(EXTRA_MAIN_BASE_URL), intent.getStringExtra(EXTRA_MAIN_BASE_VERSION));
            } else if (ACTION_PROCESS_BURNER_BASE.equals(action)) {
                handleProcessBurnerBase();
            } else if (ACTION_WATER_ALARM.equals(action)) {
                showWaterNotification();
            } else if (ACTION_EATINGS_ALARM.equals(action)) {
                showEatingsNotification();
            } else if (ACTION_SEND_BARCODES.equals(action)) {
                sendAllBarcodes();
            }
        }
    }
}
