/*
 * Runs the calorie app's profile sync with a remote server as an IntentService, one queued request
 * at a time on a worker thread. The static start methods pack account, key, profile id and option
 * flags into an Intent, and onHandleIntent unpacks them and sends control to the send or get
 * handler. Send builds an XML package with SyncPackageWriter and posts it as a multipart upload.
 * Get downloads a file, parses it with SyncPackageParser and applies it with SyncPackageApplier.
 * Every outcome, success or failure, is reported as an ACTION_BROADCAST_NOTIFY broadcast carrying
 * a success flag and a message.
 */
package ru.mirelor.calories;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.loopj.android.http.DataAsyncHttpResponseHandler;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.stringcare.library.SC;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpResponseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.sync.SyncPackageApplier;
import ru.mirelor.calories.sync.SyncPackageParser;
import ru.mirelor.calories.sync.SyncPackageWriter;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SyncService extends IntentService {

    static {
        // Runs once when the class loads, before any instance exists, so the native method v0 is
        // linked before handleActionSend calls it; if the library cannot be loaded, the class
        // itself fails to load.
        System.loadLibrary("v0");
    }

    /**
     * Intent extra keys shared between the start helpers and onHandleIntent; the two public result
     * keys and the broadcast action are also what receivers of the notify broadcast read.
     */
    private static final String EXTRA_SYNC_ALL_DAYS = "ru.mirelor.calories.extra.sync.AllDays";
    private static final String EXTRA_SYNC_IGNORE_EMPTY_DAYS = "ru.mirelor.calories.extra.sync.IgnoreEmptyDays";
    private static final String EXTRA_SYNC_LAST_DAYS_COUNT = "ru.mirelor.calories.extra.sync.lastDaysCount";
    public static final String EXTRA_SYNC_RESULT_MESSAGE = "ru.mirelor.calories.extra.sync.result.message";
    public static final String EXTRA_SYNC_RESULT_IS_SUCCESS = "ru.mirelor.calories.extra.sync.result.success";
    private static final String EXTRA_SYNC_ACC = "ru.mirelor.calories.extra.sync.acc";
    private static final String EXTRA_SYNC_KEY = "ru.mirelor.calories.extra.sync.key";
    private static final String ACTION_GET = "ru.mirelor.calories.action.sync.get";
    private static final String ACTION_SEND =
            "ru.mirelor.calories.action.sync.send";
    private static final String EXTRA_SYNC_PROFILE_ID = "ru.mirelor.calories.extra.sync.profile.id";
    public static final String ACTION_BROADCAST_NOTIFY = "ru.mirelor.calories.action.sync.broadcast.notify";
    private static final String EXTRA_SYNC_ONLY_BASE = "ru.mirelor.calories.extra.sync.onlyBase";

    /**
     * Starts this service to send all days of the given profile. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionSendAll(Context context, String acc, String key, int profileId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_SYNC_ACC, acc);
        intent.putExtra(EXTRA_SYNC_KEY, key);
        intent.putExtra(EXTRA_SYNC_PROFILE_ID, profileId);
        intent.putExtra(EXTRA_SYNC_ALL_DAYS, true);
        context.startService(intent);
    }

    /**
     * Queues a send that sets ALL_DAYS to false, so onHandleIntent passes lastDaysCount on to the
     * writer as the number of recent days; ONLY_BASE is not set, so it reads back as false.
     */
    public static void startActionSendLast(Context context, String acc, String key, int profileId, int lastDaysCount) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_SYNC_ACC, acc);
        intent.putExtra(EXTRA_SYNC_KEY, key);
        intent.putExtra(EXTRA_SYNC_PROFILE_ID, profileId);
        intent.putExtra(EXTRA_SYNC_ALL_DAYS, false);
        intent.putExtra(EXTRA_SYNC_LAST_DAYS_COUNT, lastDaysCount);
        context.startService(intent);
    }

    /**
     * Queues a send that sets both ALL_DAYS and ONLY_BASE to true; handleActionSend then also adds
     * the ONLYBASE form field to the upload.
     */
    public static void startActionSendOnlyBase(Context context, String acc, String key, int profileId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_SYNC_ACC, acc);
        intent.putExtra(EXTRA_SYNC_KEY, key);
        intent.putExtra(EXTRA_SYNC_PROFILE_ID, profileId);
        intent.putExtra(EXTRA_SYNC_ALL_DAYS, true);
        intent.putExtra(EXTRA_SYNC_ONLY_BASE, true);
        context.startService(intent);
    }

    /**
     * Starts this service to download sync data for the given profile. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionGet(Context context, String acc, String key, int profileId, boolean ignoreEmptyDays, boolean onlyBase) {
        // Both flags are always written here, so the defaults in onHandleIntent only matter for
        // intents built elsewhere.
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_GET);
        intent.putExtra(EXTRA_SYNC_ACC, acc);
        intent.putExtra(EXTRA_SYNC_KEY, key);
        intent.putExtra(EXTRA_SYNC_PROFILE_ID, profileId);
        intent.putExtra(EXTRA_SYNC_IGNORE_EMPTY_DAYS, ignoreEmptyDays);
        intent.putExtra(EXTRA_SYNC_ONLY_BASE, onlyBase);
        context.startService(intent);
    }

    public SyncService() {
        super("SyncService");
        SC.init(App.get().getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service; that case and any unknown
        // action are silently ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND.equals(action)) {
                final String acc = intent.getStringExtra(EXTRA_SYNC_ACC);
                final String key = intent.getStringExtra(EXTRA_SYNC_KEY);
                // A missing profile id becomes -1; for a get, that id fails the DAO lookup and
                // ends in the error broadcast.
                final int profileId = intent.getIntExtra(EXTRA_SYNC_PROFILE_ID, -1);
                final boolean sendAllDays = intent.getBooleanExtra(EXTRA_SYNC_ALL_DAYS, true);
                final boolean onlyBase = intent.getBooleanExtra(EXTRA_SYNC_ONLY_BASE,false);
                // Defaults to 3 when the extra is absent; startActionSendAll and
                // startActionSendOnlyBase never set it and also set ALL_DAYS to true.
                final int lastDaysCount = intent.getIntExtra(EXTRA_SYNC_LAST_DAYS_COUNT, 3);
                handleActionSend(acc, key, profileId, sendAllDays, lastDaysCount, onlyBase);
            } else if (ACTION_GET.equals(action)) {
                final String acc = intent.getStringExtra(EXTRA_SYNC_ACC);
                final String key = intent.getStringExtra(EXTRA_SYNC_KEY);
                final int profileId = intent.getIntExtra(EXTRA_SYNC_PROFILE_ID, -1);
                // Defaults to true if the extra is missing, which differs from the false default
                // of ONLY_BASE.
                final boolean ignoreEmptyDays = intent.getBooleanExtra(EXTRA_SYNC_IGNORE_EMPTY_DAYS, true);
                final boolean onlyBase = intent.getBooleanExtra(EXTRA_SYNC_ONLY_BASE, false);
                handleActionGet(acc, key, profileId, ignoreEmptyDays, onlyBase);
            }
        }
    }

    /**
     * Builds the sync package of the profile and uploads it to the server.
     */
    private void handleActionSend(String acc, String key, int profileId, boolean sendAllDays, int sendLastDaysCount, boolean onlyBase) {
        SyncPackageWriter syncPackageWriter = new SyncPackageWriter();
        String vCode;
        try {
            // The installed version code goes into the package; if the package lookup fails, an
            // empty string is used so the upload still goes ahead.
            vCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            vCode = "";
        }
        try {
            // The cast relies on the writer returning a ByteArrayOutputStream; any other type
            // throws ClassCastException, which the RuntimeException handler below turns into a
            // failure broadcast.
            ByteArrayOutputStream outPackage = (ByteArrayOutputStream) syncPackageWriter.getOutPackage(profileId, sendAllDays, sendLastDaysCount, vCode, onlyBase);
            InputStream inputStream = new ByteArrayInputStream(outPackage.toByteArray());
            final SyncHttpClient client = new SyncHttpClient();

            RequestParams params = new RequestParams();
            // The profile name is read from the writer after getOutPackage has run and is sent
            // lowercased; a null name throws NullPointerException, which is also handled by the
            // RuntimeException branch.
            params.put("PROF", syncPackageWriter.getProfileName().toLowerCase());
            params.put("ACC", acc);
            params.put("KEY", key);
            SC.init(App.get().getApplicationContext());
            params.put("hash", SC.obfuscate(v0("null")));
            params.put("id", 2);

            // The whole package is sent as a file part named sync_android_send.xml with content
            // type text/html, read from the in-memory byte stream.
            params.put("DF2SOW", inputStream, "sync_android_send.xml", "text/html");
            if (onlyBase) {
                // The ONLYBASE field is added only when true, so the server sees it as absent
                // rather than 0 for a full send.
                params.put("ONLYBASE", 1);
            }
            // SyncHttpClient runs the request synchronously, so these callbacks fire on the
            // service worker thread before post returns. That keeps the IntentService alive until
            // the result has been broadcast.
            client.post(Core.get().AlterDNS(SC.reveal(R.string.liliiili)), params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                    Intent intent = new Intent(ACTION_BROADCAST_NOTIFY);
                    intent.putExtra(EXTRA_SYNC_RESULT_IS_SUCCESS, false);
                    // The throwable's message is appended after a space; a null message appears as
                    // the text "null".
                    intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, getString(R.string.error_sync1) + " " + throwable.getMessage());
                    sendBroadcast(intent);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Intent intent = new Intent(ACTION_BROADCAST_NOTIFY);
                    intent.putExtra(EXTRA_SYNC_RESULT_IS_SUCCESS, true);
                    intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, getString(R.string.sync_success_deliver));
                    Date date = new Date();
                    // The last sync time is stored in epoch milliseconds under last_sync_date, and
                    // only after a successful upload.
                    Core.get().getPreferences().edit().putLong("last_sync_date", date.getTime()).apply();
                    sendBroadcast(intent);
                }
            });
        } catch (ParserConfigurationException e) {
            Intent intent = new Intent(ACTION_BROADCAST_NOTIFY);
            intent.putExtra(EXTRA_SYNC_RESULT_IS_SUCCESS, false);
            intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, getString(R.string.error_sync2));
            sendBroadcast(intent);
        } catch (TransformerException e) {
            Intent intent = new Intent(ACTION_BROADCAST_NOTIFY);
            intent.putExtra(EXTRA_SYNC_RESULT_IS_SUCCESS, false);
            intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, getString(R.string.error_sync3));
            sendBroadcast(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Intent intent = new Intent(ACTION_BROADCAST_NOTIFY);
            intent.putExtra(EXTRA_SYNC_RESULT_IS_SUCCESS, false);
            intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, e.getMessage());
            sendBroadcast(intent);
        }
    }

    /**
     * Downloads the profile's sync data from the server and applies it locally.
     */
    private void handleActionGet(final String acc, final String key, int profileId, final boolean ignoreEmptyDays, final boolean onlyBase) {
        try {
            final Profile profile = Profile.getDAO().getById(profileId);
            // A missing profile is thrown as SQLException into the outer catch. That catch
            // broadcasts error_sync9, so the profile_not_found text given to the exception is
            // never shown.
            if (profile == null) {
                throw new SQLException(getString(R.string.profile_not_found));
            }
            String profName = profile.getPcProfileName();
            // A null or empty PC profile name falls back to the profile's own name for building
            // the file name.
            if (profName == null || profName.isEmpty()) {
                profName = profile.getName();
            }
            // The remote file name is built from the sync key
            String sFile;
            if (!onlyBase) {
                // For example, key "abc" and profile name "Home" give "abc_home.xml", while the
                // onlyBase branch gives "abc_base.txt" whatever the profile is called.
                sFile = key + "_" + profName.toLowerCase() + ".xml";
            } else {
                sFile = key + "_base.txt";
            }
            SyncHttpClient client = new SyncHttpClient();
            // The file name is appended directly to the base URL taken from a string resource,
            // with no separator and no encoding added here.
            client.get(Core.get().AlterDNS(SC.reveal(R.string.iiilllli)) + sFile, new DataAsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Intent intent = new Intent(ACTION_BROADCAST_NOTIFY);
                    intent.putExtra(EXTRA_SYNC_RESULT_IS_SUCCESS, false);
                    // Only an HTTP 404 gets the data-not-found message; every other status and any
                    // non-HTTP error (for example a network failure) get error_sync8.
                    if (error instanceof HttpResponseException) {
                        HttpResponseException responseException = (HttpResponseException) error;
                        if (responseException.getStatusCode() == 404) {
                            intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, getString(R.string.sync_profile_data_not_found));
                        } else {
                            intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, getString(R.string.error_sync8));
                        }
                    } else {
                        intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, getString(R.string.error_sync8));
                    }
                    sendBroadcast(intent);

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The success broadcast is sent only after both parsing and applying finish
                    // without an exception; any caught failure replaces it with one failure
                    // broadcast.
                    try {
                        InputStream stream = new ByteArrayInputStream(responseBody);
                        SyncPackageParser.SyncPackage sp = parsePackage(profile, stream);
                        applyPackage(sp, ignoreEmptyDays);
                        Intent intent = new Intent(ACTION_BROADCAST_NOTIFY);
                        intent.putExtra(EXTRA_SYNC_RESULT_IS_SUCCESS, true);
                        intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, getString(R.string.data_successfull_load));
                        sendBroadcast(intent);
                    } catch (ParserConfigurationException e) {
                        Intent intent = new Intent(ACTION_BROADCAST_NOTIFY);
                        intent.putExtra(EXTRA_SYNC_RESULT_IS_SUCCESS, false);
                        intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, getString(R.string.error_sync2));
                        sendBroadcast(intent);
                    } catch (SAXException e) {
                        e.printStackTrace();
                        Intent intent = new Intent(ACTION_BROADCAST_NOTIFY);
                        intent.putExtra(EXTRA_SYNC_RESULT_IS_SUCCESS, false);
                        // The SAX message is joined with the message of any wrapped exception; for
                        // example "bad" and "x" give "bad x", and with no wrapped exception only
                        // "bad" is sent.
                        intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, e.getMessage()
                                + (e.getException() != null ? " " + e.getException().getMessage() : ""));
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        Intent intent = new Intent(ACTION_BROADCAST_NOTIFY);
                        intent.putExtra(EXTRA_SYNC_RESULT_IS_SUCCESS, false);
                        intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, getString(R.string.error_sync5));
                        sendBroadcast(intent);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Intent intent = new Intent(ACTION_BROADCAST_NOTIFY);
                        intent.putExtra(EXTRA_SYNC_RESULT_IS_SUCCESS, false);
                        intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, getString(R.string.error_sync6));
                        sendBroadcast(intent);
                    } catch (NumberFormatException numException) {
                        numException.printStackTrace();
                        Intent intent = new Intent(ACTION_BROADCAST_NOTIFY);
                        intent.putExtra(EXTRA_SYNC_RESULT_IS_SUCCESS, false);
                        intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, getString(R.string.error_sync10) + " " + numException.getLocalizedMessage());
                        sendBroadcast(intent);
                    }
                }
            });
        } catch (SQLException e) {
            Intent intent = new Intent(ACTION_BROADCAST_NOTIFY);
            intent.putExtra(EXTRA_SYNC_RESULT_IS_SUCCESS, false);
            intent.putExtra(EXTRA_SYNC_RESULT_MESSAGE, getString(R.string.error_sync9));
            sendBroadcast(intent);
        }

    }

    /**
     * A new SAX parser is created for each call, and the handler is bound to the given profile.
     * getSyncPackage is read only after parse has consumed the whole stream, so it reflects the
     * complete document.
     */
    private SyncPackageParser.SyncPackage parsePackage(Profile profile, InputStream in) throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        SyncPackageParser syncPackageParser = new SyncPackageParser(profile);
        sp.parse(new InputSource(in), syncPackageParser);

        return syncPackageParser.getSyncPackage();
    }

    /**
     * Delegates to a new SyncPackageApplier, which decides how ignoreEmptyDays is used. Any
     * SQLException it throws propagates to the onSuccess handler, which broadcasts error_sync6.
     */
    private void applyPackage(SyncPackageParser.SyncPackage sp, boolean ignoreEmptyDays) throws SQLException {

        new SyncPackageApplier().applyPackage(sp, ignoreEmptyDays);
    }

    // Native helper that produces the value sent as the request hash
    public native String v0(String accPass);
}
