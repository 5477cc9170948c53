/*
 * Lets the user choose an account, obtain a per-account sync key from a remote endpoint, and start
 * SyncService actions that send or fetch data for the current profile. The chosen account and its
 * key are kept in shared preferences under "sync_selected_acc" and "sync_" plus the account name.
 * onCreate restores both, and readKey either shows the cached key or requests a new one. The send
 * and get buttons pass account, key and profile id to SyncService and show the wait container, and
 * a broadcast receiver switches the screen back and reports the result. Separately, exportDB and
 * importDB write and parse a backup file at a fixed download path, and importDB merges products by
 * name and relinks mix items inside transactions.
 */
package ru.mirelor.calories.activities;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.misc.TransactionManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.stringcare.library.SC;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.mirelor.calories.App;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.dao.CustomProductDAO;
import ru.mirelor.calories.ORM.dao.MixEatingItemDAO;
import ru.mirelor.calories.ORM.model.BurnerItem;
import ru.mirelor.calories.ORM.model.CustomBurnItem;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Measure;
import ru.mirelor.calories.ORM.model.MixEatingItem;
import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.TimePreset;
import ru.mirelor.calories.ORM.model.UsedProduct;
import ru.mirelor.calories.R;
import ru.mirelor.calories.SyncService;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;

public class SyncActivity extends AppCompatActivity {

    static {
        // The static initializer runs on class load, so the native library backing v0 is present
        // before startGetKey calls v0 to build the request hash.
        System.loadLibrary("v0");
    }

    /**
     * Passed to startActivityForResult by the account chooser and matched in onActivityResult;
     * other request codes are ignored there.
     */
    private static final int ACCOUNT_REQUEST_CODE = 1111;

    private Profile profile;
    private ScrollView mainContainer;
    private LinearLayout waitContainer;
    private Button getKeyBtn;
    private ProgressBar keyProgressBar;
    private TextView keyTextView;
    /**
     * An empty string means no key is known. updateViewsState and the click handlers call
     * key.isEmpty(), so the field must never be null; onCreate sets it to "" before the first
     * updateViewsState.
     */
    private String key;
    private Button sendAllBtn, getBtn, getOnlyBaseBtn, sendOnlyBaseBtn, sendLastDaysBtn;
    private EditText lastDaysCountEdt;
    private EditText onlyBaseKey;
    private BroadcastReceiver broadcastReceiver;
    private SwitchCompat ignoreEmptyDaysSwitch;
    private AppCompatAutoCompleteTextView profileNameEdt;
    /**
     * Filled by importDB through addProduct and keyed by the id column text of each backup product
     * row, so mix_items rows can find their parent product.
     */
    private Map<String, CustomProduct> productMap;
    /**
     * Maps each imported mix item to the product whose backup id equals its mix_product_id; the
     * value is null when no products row carried that id.
     */
    private Map<MixEatingItem, CustomProduct> mixProductLinks;
    /**
     * Account name from the chooser; it is an empty string, not null, when none has been chosen,
     * because onCreate reads it with a "" default.
     */
    private String selectedAcc;
    private TextView sync_acc_tv;
    /**
     * Suggestions for the profile name field, taken either from the ";"-joined preference string
     * or from the key response.
     */
    private String[] profilesArray;
    /**
     * Set to true only after a successful key response in this activity instance. From then on the
     * hint button just reopens the dropdown instead of sending another request.
     */
    private boolean requestSent;
    ArrayAdapter<String> adapter;

    /**
     * Builds a comma-separated placeholder list by prefixing each "?" with ", " and cutting the
     * first two characters. For example, qty 3 gives ", ?, ?, ?" and returns "?, ?, ?". With qty 0
     * the builder is empty and substring(2) throws StringIndexOutOfBoundsException.
     */
    private static String questionsGen(int qty) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < qty; i++)
            res.append(", ?");
        return res.toString().substring(2);
    }

    /**
     * Writes one line per raw row, using the order of the calls below: eating items first and
     * custom burn items last.
     */
    public static void exportDB() throws Exception {
        Writer out =
                new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream("/storage/emulated/0/download/hiki_backup.csv"), "utf-8"));
        try {

            // The other tables' rows are appended to the list returned for eating items, so the
            // whole file is built in memory before writing.
            List<String> objects = EatingItem.getDAO().getAllRaw();
            objects.addAll(CustomProduct.getDAO().getAllRaw());
            objects.addAll(MixEatingItem.getDAO().getAllRaw());
            objects.addAll(Measure.getDAO().getAllRaw());
            objects.addAll(Portion.getDAO().getAllRaw());
            objects.addAll(Profile.getDAO().getAllRaw());
            objects.addAll(UsedProduct.getDAO().getAllRaw());
            objects.addAll(TimePreset.getDAO().getAllRaw());
            objects.addAll(EatingTemplate.getDAO().getAllRaw());
            objects.addAll(EatingDay.getDAO().getAllRaw());
            objects.addAll(BurnerItem.getDAO().getAllRaw());
            objects.addAll(CustomBurnItem.getDAO().getAllRaw());

            // If any DAO throws SQLException, control jumps to the catch before this loop, and the
            // file is then flushed and closed with nothing written.
            for (String e : objects) {
                out.append(e).append("\n");
            }
        } catch (SQLException e) {
        }

        out.flush();
        out.close();
    }

    /**
     * With no account chosen it opens the chooser, and the chooser's result comes back through
     * readKey. Otherwise it shows the cached key for that account and, when none is cached,
     * requests one without opening the dropdown.
     */
    private void readKey() {
        if (TextUtils.isEmpty(selectedAcc)) {
            startChooseAccountIntent();
        } else {
            // Keys are cached per account, so switching accounts shows that account's own key or
            // an empty one.
            key = Core.get().getPreferences().getString("sync_" + selectedAcc, "");
            keyTextView.setText(key);
            updateViewsState();
            if (key.isEmpty()) {
                startGetKey(false);
            }
        }
    }

    /**
     * An empty key is never written, so a failed or key-less response cannot wipe the key already
     * cached for the account.
     */
    private void saveKey() {
        if (!TextUtils.isEmpty(selectedAcc)) {
            if (!key.isEmpty()) {
                Core.get().getPreferences().edit().putString("sync_" + selectedAcc, key).apply();
            }
        }
    }

    private void startChooseAccountIntent() {
        // The privacy dialog comes first. Play services are checked and the chooser is opened only
        // from the dialog's positive button.
        UITools.showQuestionDialog(SyncActivity.this, getString(R.string.privacy_dialog_title), getString(R.string.privacy_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SyncActivity.this) == ConnectionResult.SUCCESS) {
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                            new String[]{"com.google"}, false, null, null, null, null);
                    startActivityForResult(intent, ACCOUNT_REQUEST_CODE);
                } else {
                    Toast.makeText(SyncActivity.this, getString(R.string.gplay_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser leaves selectedAcc and the stored preference unchanged.
        if (requestCode == ACCOUNT_REQUEST_CODE && resultCode == RESULT_OK) {
            selectedAcc = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            // The account is stored and assigned before readKey, because readKey tests selectedAcc
            // to decide between chooser and key lookup.
            Core.get().getPreferences().edit().putString("sync_selected_acc", selectedAcc).apply();
            sync_acc_tv.setText(selectedAcc);
            readKey();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests a key for selectedAcc with parameters acc, json=1 and hash, with the key view and
     * button hidden and the spinner shown. On success it caches the key and profile suggestions.
     * When showDropdown is true and names arrived, it also opens the suggestion list.
     */
    private void startGetKey(final Boolean showDropdown) {
        if (selectedAcc.isEmpty()) {
            startChooseAccountIntent();
            return;
        } else {
            keyTextView.setVisibility(View.INVISIBLE);
            getKeyBtn.setVisibility(View.INVISIBLE);
            keyProgressBar.setVisibility(View.VISIBLE);

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("acc", selectedAcc);
            params.put("json", 1);
            SC.init(App.get().getApplicationContext());
            // The hash is the native v0 result for the input "null", passed through SC before it
            // is sent.
            params.put("hash", SC.obfuscate(v0("null")));
            // The endpoint comes from a string resource read through SC and passed through Core's
            // AlterDNS.
            client.get(Core.get().AlterDNS(SC.reveal(R.string.iiliiili)), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A response without "key" leaves key and suggestions unchanged. The spinner
                    // is still hidden and the views refreshed below.
                    if (response.has("key")) {
                        try {

                            if (response.has("profiles")) {
                                JSONArray t = response.getJSONArray("profiles");
                                // Only element 0 of "profiles" is used, and it must itself be an
                                // array. If it is not, optJSONArray yields null, toStringArray
                                // returns null, and the adapter block below is skipped.
                                profilesArray = toStringArray(t.optJSONArray(0));
                            }

                            if (profilesArray != null) {
                                adapter = new ArrayAdapter<>(SyncActivity.this, android.R.layout.select_dialog_item, profilesArray);

                                profileNameEdt.setThreshold(1); //will start working from first character
                                profileNameEdt.setAdapter(adapter);//setting the adapter data into the AutoCompleteTextView
                                // The names are joined with ";" so onCreate can split them back on
                                // the next launch. A name that contains ";" would come back as two
                                // suggestions.
                                Core.get().getPreferences().edit().putString("sync_prof_names", TextUtils.join(";", profilesArray)).apply();
                                if (SyncActivity.this != null) {
                                    if (profilesArray.length > 0) {
                                        if (showDropdown) {
                                            profileNameEdt.showDropDown();
                                        }
                                    }
                                }
                            }

                            key = response.getString("key");
                            // After this point the hint button no longer issues requests and only
                            // shows the dropdown.
                            requestSent = true;
                            keyTextView.setText(key);
                            // saveKey runs after key is assigned, so it stores the value just
                            // received.
                            saveKey();
                            keyTextView.setVisibility(View.VISIBLE);
                            getKeyBtn.setVisibility(View.INVISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs whether or not a key arrived, so the spinner never stays visible after
                    // a response.
                    keyProgressBar.setVisibility(View.INVISIBLE);
                    updateViewsState();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // Returns early without touching views when the progress bar reference is
                    // null.
                    if (keyProgressBar == null) {
                        return;
                    }
                    keyProgressBar.setVisibility(View.INVISIBLE);
                    // The get-key button is shown again so the user can retry; updateViewsState
                    // then settles visibility by whether a key is already held.
                    getKeyBtn.setVisibility(View.VISIBLE);
                    keyTextView.setVisibility(View.INVISIBLE);
                    updateViewsState();
                }
            });
        }
    }

    /**
     * Null in gives null out. Otherwise each element is converted with optString, so non-string
     * entries come back in their string form.
     */
    public static String[] toStringArray(JSONArray array) {
        if (array == null)
            return null;

        String[] arr = new String[array.length()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = array.optString(i);
        }
        return arr;
    }

    /**
     * Runs in one transaction on the MainProduct connection. It depends on updateProducts having
     * run first so linked products already carry local ids. Exceptions from single deletes or
     * creates are logged and swallowed, so they do not roll back the transaction.
     */
    private void updateMixItems(final List<MixEatingItem> items, final Map<MixEatingItem, CustomProduct> links) throws SQLException {
        TransactionManager.callInTransaction(MainProduct.getDAO().getConnectionSource(),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        MixEatingItemDAO dao = MixEatingItem.getDAO();
                        CustomProduct p;
                        // All old rows are deleted in a first pass before any insert. If deletes
                        // and inserts were mixed, the second item of a mix would delete the row
                        // just created for the first. For example, two items linked to product 7
                        // delete product 7's rows twice, then both are inserted.
                        for (MixEatingItem item : items) {
                            p = links.get(item);
                            if (p != null) {
                                try {
                                    dao.deleteByMixId(p.getId());
                                } catch (Exception e) {
                                    Log.d("1", "updateMixItems");
                                }
                            }
                        }

                        // Queried after updateProducts, so products added by this import can be
                        // matched by name.
                        List<CustomProduct> products = CustomProduct.getDAO().queryForAll();

                        for (MixEatingItem item : items) {
                            p = links.get(item);
                            if (p != null) {
                                // The backup's mix product id is replaced by the local id of the
                                // linked product. Items without a link keep the ids read from the
                                // file.
                                item.setMixProductId(p.getId());
                                if (item.isCustomBase()) {
                                    for (CustomProduct product : products) {
                                        // Custom-base items are pointed at the first local custom
                                        // product with the same name, ignoring case. If none
                                        // matches, the backup's product id stays.
                                        if (product.getName().equalsIgnoreCase(item.getName())) {
                                            item.setProductId(product.getId());
                                            break;
                                        }
                                    }
                                }
                            }
                            try {
                                dao.create(item);
                            } catch (Exception e) {
                                Log.d("1", "updateMixItems");
                            }
                        }

                        return null;
                    }
                });
    }

    /**
     * The incoming objects are the same instances stored in productMap and mixProductLinks. Ids
     * set here and by createOrUpdate are therefore what updateMixItems sees.
     */
    private void updateProducts(final List<CustomProduct> products) throws SQLException {
        List<CustomProduct> cProducts = CustomProduct.getDAO().queryForAll();
        // Each local product copies its id onto the first incoming product with the same name,
        // ignoring case. createOrUpdate then updates that row instead of adding a duplicate. This
        // matching runs before and outside the transaction.
        for (CustomProduct p1 : cProducts) {
            for (CustomProduct p2 : products) {
                if (p1.getName().equalsIgnoreCase(p2.getName())) {
                    p2.setId(p1.getId());
                    break;
                }
            }
        }

        TransactionManager.callInTransaction(MainProduct.getDAO().getConnectionSource(),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        CustomProductDAO cpDao = CustomProduct.getDAO();
                        // Each product is saved separately; one failure is logged and the rest
                        // still run.
                        for (CustomProduct product : products) {
                            try {
                                cpDao.createOrUpdate(product);
                            } catch (Exception e) {
                                Log.d("!", "updateProducts:");
                            }
                        }
                        return null;
                    }
                });
    }

    /**
     * Enables the get-key button once an account is chosen but never disables it. Then it shows
     * either the key text or the button, depending on whether key is empty.
     */
    private void updateViewsState() {
        if (selectedAcc != null && !selectedAcc.isEmpty()) {
            getKeyBtn.setEnabled(true);
        }
        if (key.isEmpty()) {
            keyTextView.setVisibility(View.INVISIBLE);
            getKeyBtn.setVisibility(View.VISIBLE);
        } else {
            keyTextView.setVisibility(View.VISIBLE);
            getKeyBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Attaches the current profile and indexes the product by its backup id. A repeated id
     * replaces the earlier product in the map, though both stay in the update list.
     */
    public void addProduct(CustomProduct product, String id) {
        product.setProfile(profile);
        productMap.put(id, product);
    }

    public Map<String, CustomProduct> getProductMap() {
        return productMap;
    }

    /**
     * Reads sections that start with a line such as "[products]", followed by one ";"-separated
     * header line and then data rows. Only "products" and "mix_items" sections are imported; rows
     * of other sections are read and skipped.
     */
    public void importDB() throws Exception {
        File f = new File("/storage/emulated/0/download/hiki_backup.csv");
        try (FileReader fRead = new FileReader(f);
             BufferedReader buffer = new BufferedReader(fRead)) {
            String line = buffer.readLine();
            String[] keys = {};
            String curTableName = "";
            List<CustomProduct> customProductsToUpdate = new ArrayList<>();
            List<MixEatingItem> mixItems = new ArrayList<>();


            // Trace: at "[products]" the next line becomes the header and the line after is parsed
            // as the first row. On later passes the current line is already parsed, so the loop
            // reads and parses the next one.
            while (line != null) {
                System.out.println(line);
                // A section header read as a row of the previous section splits into one value and
                // is skipped by the length check, then is recognised as a header on the next pass.
                if (line.matches("\\[.+\\]")) {
                    curTableName = line.substring(1, line.length() - 1);
                    line = buffer.readLine();
                    keys = TextUtils.split(line, ";");
                }
                line = buffer.readLine();
                if (line != null) {
                    String[] curValues = line.split(";");
                    switch (curTableName) {
                        case "products":
                            // Rows with a single value, including blank lines, are ignored.
                            if (curValues.length > 1) {
                                Map<String, String> map = new HashMap<>();
                                for (int j = 0; j < curValues.length; j++) {
                                    map.put(keys[j], curValues[j]);
                                }
                                try {
                                    CustomProduct product = new CustomProduct();
                                    product.setName(map.get("name"));
                                    // The literal text "null" marks an absent barcode or comment.
                                    // A missing column makes map.get return null, throws inside
                                    // the try, and drops only that row.
                                    if (!map.get("barcode").equals("null"))
                                        product.setBarcode(map.get("barcode"));
                                    product.setCalories(Double.parseDouble(map.get("calories")));
                                    product.setCarbohydrates(Double.parseDouble(map.get("carbohydrates")));
                                    product.setFats(Double.parseDouble(map.get("fats")));
                                    product.setProteins(Double.parseDouble(map.get("proteins")));
                                    product.setGi(Integer.parseInt(map.get("gi")));
                                    product.setUvarka(Integer.parseInt(map.get("uvarka")));
                                    if (!map.get("comment").equals("null"))
                                        product.setComment(map.get("comment"));
                                    // Only "1" sets the deleted and mix flags; any other value
                                    // leaves the CustomProduct defaults.
                                    if (map.get("deleted").equals("1")) {
                                        product.setDeleted(true);
                                    }
                                    if (map.get("mix").equals("1")) {
                                        product.setMix(true);
                                    }
                                    addProduct(product, map.get("id"));
                                    customProductsToUpdate.add(product);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "mix_items":
                            if (curValues.length > 1) {
                                Map<String, String> map = new HashMap<>();
                                for (int j = 0; j < curValues.length; j++) {
                                    map.put(keys[j], curValues[j]);
                                }
                                try {
                                    MixEatingItem item = new MixEatingItem();
                                    item.setGN(Double.parseDouble(map.get("gn")));
                                    item.setBreadUnits(Double.parseDouble(map.get("bread_units")));
                                    item.setCarbohydrates(Double.parseDouble(map.get("carbohydrates")));
                                    item.setFats(Double.parseDouble(map.get("fats")));
                                    item.setProteins(Double.parseDouble(map.get("proteins")));
                                    // Calories and weight are parsed as integers, so a row with
                                    // "120.5" in either column fails and is dropped.
                                    item.setCalories(Integer.parseInt(map.get("calories")));
                                    item.setWeight(Integer.parseInt(map.get("weight")));
                                    item.setMixProductId(Integer.parseInt(map.get("mix_product_id")));
                                    item.setProductId(Integer.parseInt(map.get("product_id")));
                                    item.setComment(map.get("comment"));
                                    item.setName(map.get("name"));
                                    if (map.get("custom_base").equals("1")) {
                                        item.setCustomBase(true);
                                    } else {
                                        item.setCustomBase(false);
                                    }
                                    // Found by the text of the parsed id, so mix_product_id "12"
                                    // looks up productMap.get("12"). The products section must
                                    // come earlier in the file, or the link is null.
                                    mixProductLinks.put(item, getProductMap().get(String.valueOf(item.getMixProductId())));
                                    mixItems.add(item);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            }
            // Saving waits until the whole file is read, so every mix item can reach any product,
            // and products are saved before mix items are relinked.
            if (customProductsToUpdate.size() > 0)
                updateProducts(customProductsToUpdate);
            if (mixItems.size() > 0)
                updateMixItems(mixItems, mixProductLinks);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown after printing, so callers still see read and save
            // failures.
            throw e;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while SyncService runs, so the screen stays on the wait view and can
        // receive the result broadcast.
        if (Tools.isServiceRunning(this, SyncService.class.getName())) {
            Snackbar.make(waitContainer, this.getString(R.string.sync_wait), Snackbar.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The toolbar Up button gets the same guard as Back.
                if (Tools.isServiceRunning(this, SyncService.class.getName())) {
                    Snackbar.make(waitContainer, this.getString(R.string.sync_wait), Snackbar.LENGTH_LONG).show();
                    return true;
                }
                return super.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An empty field keeps the previously stored count; otherwise the text is stored as an
        // int.
        String str = lastDaysCountEdt.getText().toString();
        SharedPreferences.Editor editor = Core.get().getPreferences().edit();
        if (!str.isEmpty()) {
            editor.putInt("sync_last_days_count", Integer.valueOf(str));
        }
        editor.putBoolean("sync_ignore_empty_days", ignoreEmptyDaysSwitch.isChecked());
        editor.apply();
    }

    /**
     * Requests a key without opening the suggestion dropdown.
     */
    private class GetKeyClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startGetKey(false);
        }
    }

    /**
     * Shared by the full-get and only-base-get buttons and distinguished by view id. Without a key
     * it requests one and asks the user to retry. Otherwise it saves the trimmed profile name onto
     * the profile before starting the service.
     */
    private class GetClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (profile != null) {
                if (key.isEmpty()) {
                    startGetKey(false);
                    Snackbar.make(waitContainer, getString(R.string.sync_get_key), Snackbar.LENGTH_LONG).show();
                } else {
                    profile.setPcProfileName(profileNameEdt.getText().toString().trim());
                    try {
                        Profile.getDAO().update(profile);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    if (v.getId() == R.id.sync_get_data_btn) {
                        SyncService.startActionGet(SyncActivity.this, selectedAcc, key, profile.getId(), ignoreEmptyDaysSwitch.isChecked(), false);

                    } else {
                        // The only-base get uses the key typed into onlyBaseKey instead of the
                        // account key, and stores it for the next launch.
                        SyncService.startActionGet(SyncActivity.this, selectedAcc, onlyBaseKey.getText().toString(), profile.getId(), ignoreEmptyDaysSwitch.isChecked(), true);
                        Core.get().getPreferences().edit().putString("only_base_key", onlyBaseKey.getText().toString()).apply();
                    }
                    // The wait view stays up until the broadcast receiver reports the service
                    // result.
                    mainContainer.setVisibility(View.GONE);
                    waitContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shared by send-all, send-last-days and send-only-base and chosen by view id. Like GetClick,
     * it needs a current profile and a key, and otherwise requests a key.
     */
    private class SendClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (profile != null) {
                if (key.isEmpty()) {
                    startGetKey(false);
                    Snackbar.make(waitContainer, getString(R.string.sync_get_key), Snackbar.LENGTH_LONG).show();
                } else {
                    profile.setPcProfileName(profileNameEdt.getText().toString().trim());
                    try {
                        Profile.getDAO().update(profile);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    if (v.getId() == R.id.sync_send_all_data_btn) {
                        SyncService.startActionSendAll(SyncActivity.this, selectedAcc, key, profile.getId());
                    } else if (v.getId() == R.id.sync_send_last_days_btn) {
                        String str = lastDaysCountEdt.getText().toString();
                        int count;
                        // An empty field falls back to 3 days, matching the default shown in
                        // onCreate; for example, "7" sends the last 7 days.
                        if (str.isEmpty()) {
                            count = 3;
                        } else {
                            count = Integer.valueOf(str);
                        }
                        SyncService.startActionSendLast(SyncActivity.this, selectedAcc, key, profile.getId(), count);
                    } else if (v.getId() == R.id.sync_send_only_base) {
                        SyncService.startActionSendOnlyBase(SyncActivity.this, selectedAcc, key, profile.getId());
                    }

                    mainContainer.setVisibility(View.GONE);
                    waitContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // Implemented in the native "v0" library; result is used as the request hash
    public native String v0(String value);

    /**
     * Views are looked up before updateViewsState and readKey use them. key is set to "" before
     * the first updateViewsState. readKey runs last because it needs selectedAcc and sync_acc_tv.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SC.init(App.get().getApplicationContext());
        setContentView(R.layout.activity_sync);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A null profile disables all send and get actions, because the click handlers check it
        // first.
        profile = Core.get().getCurrentProfile();
        productMap = new HashMap<>();
        mixProductLinks = new HashMap<>();


        mainContainer = findViewById(R.id.sync_main_container);
        waitContainer = findViewById(R.id.sync_wait_container);
        keyProgressBar = findViewById(R.id.sync_key_progress_bar);
        keyProgressBar.setVisibility(View.INVISIBLE);

        keyTextView = findViewById(R.id.sync_key_text_view);

        getKeyBtn = findViewById(R.id.sync_get_key_btn);
        getKeyBtn.setOnClickListener(new GetKeyClick());

        sendAllBtn = findViewById(R.id.sync_send_all_data_btn);
        sendOnlyBaseBtn = findViewById(R.id.sync_send_only_base);
        sendAllBtn.setOnClickListener(new SendClick());
        sendOnlyBaseBtn.setOnClickListener(new SendClick());

        getBtn = findViewById(R.id.sync_get_data_btn);
        getOnlyBaseBtn = findViewById(R.id.sync_get_onlybase_btn);
        getBtn.setOnClickListener(new GetClick());
        getOnlyBaseBtn.setOnClickListener(new GetClick());

        sendLastDaysBtn = findViewById(R.id.sync_send_last_days_btn);
        sendLastDaysBtn.setOnClickListener(new SendClick());
        lastDaysCountEdt = findViewById(R.id.sync_last_days_count);

        onlyBaseKey = findViewById(R.id.sync_onlybase_key);

        Button btnSyncHint = findViewById(R.id.syncHintBtn);


        requestSent = false;

        btnSyncHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!requestSent) startGetKey(true);
                else profileNameEdt.showDropDown();
            }
        });

        onlyBaseKey.setText(Core.get().getPreferences().getString("only_base_key", ""));

        ignoreEmptyDaysSwitch = findViewById(R.id.sync_ignore_empty_days_switch);

        profileNameEdt = findViewById(R.id.sync_profile_name_edt);
        profileNameEdt.setFilters(UITools.getLetterDigitSpaceDotMinusInptuFilter());

        if (profile != null) {
            String name = profile.getPcProfileName();
            if (name == null || name.isEmpty())
                name = profile.getName();
            // Prefers the stored PC profile name and falls back to the profile's own name when
            // that is null or empty.
            profileNameEdt.setText(name.trim());
        }

        String s = Core.get().getPreferences().getString("sync_prof_names", "");
        // An empty stored string splits to one empty element, so before any key response the
        // adapter holds a single blank suggestion.
        profilesArray = s.split(";");
        adapter = new ArrayAdapter<>(SyncActivity.this, android.R.layout.select_dialog_item, profilesArray);

        profileNameEdt.setThreshold(1); //will start working from first character
        profileNameEdt.setAdapter(adapter);//setting the adapter data into the AutoCompleteTextView

        SharedPreferences pref = Core.get().getPreferences();
        // The default of 3 matches the fallback SendClick uses for an empty field.
        lastDaysCountEdt.setText(String.valueOf(pref.getInt("sync_last_days_count", 3)));
        ignoreEmptyDaysSwitch.setChecked(pref.getBoolean("sync_ignore_empty_days", true));

        key = "";
        updateViewsState();

        // On failure it requests a new key with the dropdown open and shows the message in an
        // error dialog. On success it shows the message in a snackbar. Either way it returns to
        // the main view.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                mainContainer.setVisibility(View.VISIBLE);
                waitContainer.setVisibility(View.GONE);
                if (!intent.getBooleanExtra("ru.mirelor.calories.extra.sync.result.success", false))
                    startGetKey(true);
                if (!intent.getBooleanExtra("ru.mirelor.calories.extra.sync.result.success", false)) {
                    UITools.showInfoDialog(SyncActivity.this, getString(R.string.error),
                            intent.getStringExtra("ru.mirelor.calories.extra.sync.result.message"));
                } else {
                    Snackbar.make(waitContainer, intent.getStringExtra("ru.mirelor.calories.extra.sync.result.message"), Snackbar.LENGTH_LONG).show();
                }
            }
        };
        IntentFilter intFilt = new IntentFilter("ru.mirelor.calories.action.sync.broadcast.notify");
        // Registered here and unregistered in onDestroy, so results arrive while the activity
        // exists, even when it is stopped.
        registerReceiver(broadcastReceiver, intFilt);

        // When a sync started earlier is still running, the wait view is shown straight away so no
        // second action can be started.
        if (Tools.isServiceRunning(this, SyncService.class.getName())) {
            mainContainer.setVisibility(View.GONE);
            waitContainer.setVisibility(View.VISIBLE);
        }

        Button goYouTubeBtn = findViewById(R.id.goYouTubeBtn);
        goYouTubeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://youtu.be/sV8t2NA7-LI";
                // The link is opened by whatever app handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        Button btnSelectAcc = findViewById(R.id.sync_select_acc_btn);
        btnSelectAcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChooseAccountIntent();
            }
        });

        sync_acc_tv = findViewById(R.id.sync_selected_acc_tv);
        // Read with a "" default, so the isEmpty checks here and in startGetKey never see null
        // from preferences.
        selectedAcc = Core.get().getPreferences().getString("sync_selected_acc", "");
        if (!selectedAcc.isEmpty()) {
            sync_acc_tv.setText(selectedAcc);
        }
        readKey();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is guarded.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }
    }
}
