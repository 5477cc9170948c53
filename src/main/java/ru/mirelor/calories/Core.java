package ru.mirelor.calories;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.mirelor.calories.ORM.model.AnimalProduct;
import ru.mirelor.calories.ORM.model.BurnerItem;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.MixEatingItem;
import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.StatisticsItem;
import ru.mirelor.calories.ORM.model.TimePreset;
import ru.mirelor.calories.ORM.model.UsedProduct;
import ru.mirelor.calories.activities.ProActivity;
import ru.mirelor.calories.activities.ProcessBaseActivity;
import ru.mirelor.calories.billing.BillingHelper;
import ru.mirelor.calories.billing.IBillingHelper;
import ru.mirelor.calories.tools.DateUtils;
import ru.mirelor.calories.tools.UITools;

/**
 * The app's shared state and services: preferences, the current profile and the server address.
 */
public class Core {
    private static Core instance;

    public static Core get() {
        if (instance == null) {
            instance = new Core();
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.get());
    }

    /**
     * The profile named by the "current_profile_id" preference, or null when there is none.
     */
    public Profile getCurrentProfile() {
        int id = getPreferences().getInt("current_profile_id", -1);
        if (id == -1) return null;
        try {
            return Profile.getDAO().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The language chosen in the settings ("" for the system's).
     */
    public String getLanguage() {
        return getPreferences().getString("AppLanguage", "");
    }

    public boolean isNonRus() {
        String language = getLanguage();
        if (language.equals("")) language = Locale.getDefault().getLanguage();
        return !language.equals("ru");
    }

    /**
     * How many own products a user without Pro may keep.
     */
    public long getFreeProductsLimit() {
        return 20L;
    }

    public boolean isProductUsed(Product product) {
        Profile profile = getCurrentProfile();
        if (profile == null) return false;
        try {
            UsedProduct usedProduct = UsedProduct.getDAO().findByProduct(product, profile);
            return usedProduct != null;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The full address of a server call: the server set in the preference "server_url" (by default
     * R.string.server_url) joined with the call's path.
     */
    public String AlterDNS(String path) {
        String server = getPreferences().getString("server_url", App.get().getString(R.string.server_url));
        return server + path;
    }

    private Date currentSelectedDate;

    /**
     * The day the diary screens show, shared between them; null until one of them sets it.
     */
    public Date getCurrentSelectedDate() {
        return currentSelectedDate;
    }

    public void setCurrentSelectedDate(Date currentSelectedDate) {
        this.currentSelectedDate = currentSelectedDate;
    }

    /**
     * Without Pro the diary goes back no further than FREE_DAYS days before today: for an earlier
     * date this offers Pro and returns false.
     */
    public boolean checkMoveToDate(Date date, Activity activity) {
        if (isProVersion(7) > 0) return true;
        Calendar first = Calendar.getInstance();
        first.setTime(DateUtils.truncDate(first.getTime()));
        first.add(Calendar.DAY_OF_YEAR, -FREE_DAYS);
        if (!date.before(first.getTime())) return true;
        showGetProVersion(activity, activity.getString(R.string.pro_move_date));
        return false;
    }

    public static final int FREE_DAYS = 7;

    /**
     * The meal times of the current profile; the default times when it has none saved.
     */
    public TimePreset getTimePreset() {
        Profile profile = getCurrentProfile();
        int profileId = profile == null ? -1 : profile.getId();
        TimePreset timePreset = null;
        try {
            timePreset = TimePreset.getDAO().queryForId(profileId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (timePreset == null) {
            timePreset = new TimePreset();
            timePreset.setProfileId(profileId);
            timePreset.setTime1("08:00");
            timePreset.setTime2("11:00");
            timePreset.setTime3("14:00");
            timePreset.setTime4("17:00");
            timePreset.setTime5("19:00");
            timePreset.setTime6("21:00");
        }
        return timePreset;
    }

    /**
     * Records that the profile used a product: a new row, or the weight and date of the one kept.
     */
    public void addUsedProduct(UsedProduct usedProduct) {
        try {
            UsedProduct kept = UsedProduct.getDAO().findByUniqueKeys(usedProduct.getProductId(),
                    usedProduct.isCustomBase(), usedProduct.getProfile().getId());
            if (kept == null) {
                UsedProduct.getDAO().create(usedProduct);
            } else {
                kept.setWeight(usedProduct.getWeight());
                kept.setDate(usedProduct.getDate());
                UsedProduct.getDAO().update(kept);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The device's Android ID, which the server calls send to tell the installs apart.
     */
    public String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Eating items copied on the eating day and not pasted yet; null while nothing was copied.
     */
    private List<EatingItem> bufferEatingItems;

    public List<EatingItem> getBufferEatingItems() {
        return bufferEatingItems;
    }

    /**
     * Copies one item: the buffer then holds only this item.
     */
    public void saveBufferItem(EatingItem eatingItem) {
        bufferEatingItems = new ArrayList<>();
        bufferEatingItems.add(eatingItem);
    }

    /**
     * Copies a list of items (a meal, a day): the buffer then holds a copy of the list.
     */
    public void saveBufferItemList(List<EatingItem> eatingItems) {
        bufferEatingItems = eatingItems == null ? null : new ArrayList<>(eatingItems);
    }

    /**
     * Remembers whether a product is animal food: a new row, or the flag of the one kept for the
     * same product of the same base.
     */
    public void addAnimalProduct(AnimalProduct animalProduct) {
        try {
            AnimalProduct kept = AnimalProduct.getDAO().findByUniqueKeys(animalProduct.getProductId(),
                    animalProduct.isCustomBase());
            if (kept == null) {
                AnimalProduct.getDAO().create(animalProduct);
            } else {
                kept.setAnimal(animalProduct.isAnimal());
                AnimalProduct.getDAO().update(kept);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the main base product with this id as used in the main base list kept in memory, so
     * the products screen shows it among the used ones without reading the base again.
     */
    public void markAsUsed(int productId) {
        List<MainProduct> items = mainBaseItems;
        // Nothing to mark while the list is not kept: it is read with the used marks when needed.
        if (items == null) return;
        for (MainProduct product : items) {
            if (product.getId() == productId) {
                product.setUsed(true);
            }
        }
    }

    /**
     * Whole minutes from d1 to d2, negative when d2 is earlier.
     */
    public int minutesBetween(Date d1, Date d2) {
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60));
    }

    /**
     * Whole 24-hour spans from d1 to d2, truncated toward zero.
     */
    public int daysBetween(Date d1, Date d2) {
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * The names of all saved eating templates, each once, in alphabetical order.
     */
    public List<String> getEatingTemplateNames() throws SQLException {
        List<String> names = new ArrayList<>();
        for (EatingTemplate template : EatingTemplate.getDAO().getAllTemplate()) {
            if (template.getTemplateName() != null && !names.contains(template.getTemplateName())) {
                names.add(template.getTemplateName());
            }
        }
        return names;
    }

    /**
     * The rows of the template with this name, in the order they were saved.
     */
    public List<EatingTemplate> getEatingTemplate(String name) throws SQLException {
        return EatingTemplate.getDAO().getByName(name);
    }

    /**
     * True when a template has this name, ignoring case; false also when the check fails.
     */
    public boolean isEatingTemplateExists(String name) {
        try {
            return EatingTemplate.getDAO().isNameExists(name);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves the items as the rows of a template with this name, each at its "HH:mm" time.
     */
    public void saveEatingTemplate(List<EatingItem> items, String name) {
        try {
            for (EatingItem item : items) {
                EatingTemplate template = new EatingTemplate();
                template.setTemplateName(name);
                template.setProfile(item.getProfile() != null ? item.getProfile() : getCurrentProfile());
                template.setTime(item.getTime());
                template.setCustomBase(item.isCustomBase());
                template.setProductId(item.getProductId());
                template.setCustomName(item.getCustomName());
                template.setWeight(item.getWeight());
                template.setProteins(item.getProteins());
                template.setFats(item.getFats());
                template.setCarbohydrates(item.getCarbohydrates());
                template.setCalories(item.getCalories());
                template.setBreadUnits(item.getBreadUnits());
                template.setGN(item.getGN());
                template.setComment(item.getComment());
                template.setComment1(item.getComment1());
                template.setComment2(item.getComment2());
                template.setComment3(item.getComment3());
                template.setReminder(item.isReminder());
                template.setAnimal(item.isAnimal());
                EatingTemplate.getDAO().create(template);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row of the template with this name.
     */
    public void deleteEatingTemplate(String name) throws SQLException {
        DeleteBuilder<EatingTemplate, Long> deleteBuilder = EatingTemplate.getDAO().deleteBuilder();
        deleteBuilder.where().eq("template_name", new SelectArg(name));
        deleteBuilder.delete();
    }

    private static final double KG_IN_LBS = 0.453592;

    /**
     * Pounds to kilograms.
     */
    public double lbsToKgD(double lbs) {
        return lbs * KG_IN_LBS;
    }

    /**
     * Kilograms to pounds as text with at most one decimal and '.' as separator, as the profile
     * screen shows weights: 80 kg gives "176.4".
     */
    public String kgToLbsS(double kg) {
        DecimalFormat format = new DecimalFormat("0.#",
                DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(kg / KG_IN_LBS);
    }

    /**
     * The main base as the product screens list it: set by MainBaseService after it read a base,
     * otherwise read from the DB on first use. Null until then.
     */
    private volatile List<MainProduct> mainBaseItems;
    /**
     * The results of the last online search, kept while the app runs.
     */
    private final List<CustomProduct> bufferOnlineProducts = new ArrayList<>();

    public List<MainProduct> getMainBaseItems2() {
        List<MainProduct> items = mainBaseItems;
        if (items == null) {
            try {
                items = MainProduct.getDAO().getBaseItems2();
                mainBaseItems = items;
            } catch (SQLException e) {
                e.printStackTrace();
                items = new ArrayList<>();
            }
        }
        return items;
    }

    public void SetMainBaseItems(List<MainProduct> items) {
        mainBaseItems = items;
    }

    /**
     * Drops the kept main base, so the next getMainBaseItems2 reads it again for the current
     * profile and the chosen bases.
     */
    public void nullMainBaseItems2() {
        mainBaseItems = null;
    }

    public List<CustomProduct> getBufferOnlineProducts() {
        return bufferOnlineProducts;
    }

    public void saveBufferOnlineProducts(List<CustomProduct> items) {
        if (items == bufferOnlineProducts) return;
        bufferOnlineProducts.clear();
        bufferOnlineProducts.addAll(items);
    }

    /**
     * On the first start (no main base processed yet) loads the main base and the burner base from
     * the assets, or an old base file left by an earlier version, and shows the progress.
     */
    public void processMainBaseOnFirstStart(Activity activity) {
        if (!getPreferences().getString("processed_main_base_version_str", "").isEmpty()) return;
        if (MainBaseService.isMainBaseExists()) MainBaseService.startProcessOldBase(activity);
        else MainBaseService.startProcessAssetBase(activity);
        MainBaseService.startProcessBurnBase(activity);
        activity.startActivity(new Intent(activity, ProcessBaseActivity.class));
    }

    private final List<MixEatingItem> mixItems = new ArrayList<>();

    /**
     * The ingredients of the recipe open in MixerActivity, shared with EditMixEatingActivity that
     * adds and edits them; they are stored only when the recipe is saved.
     */
    public List<MixEatingItem> getMixItems() {
        return mixItems;
    }

    private List<BurnerItem> bufferBurnerItems;

    /**
     * The activities copied from a day to be pasted into another, or null when nothing is copied.
     */
    public List<BurnerItem> getBufferBurnerItems() {
        return bufferBurnerItems;
    }

    /**
     * Puts the activities of a day into the buffer in place of what it held.
     */
    public void saveBurnerItemList(List<BurnerItem> items) {
        bufferBurnerItems = new ArrayList<>(items);
    }

    private StatisticsItem currentStatisticsItem;

    /**
     * The day of the statistics list that StatisticsItemActivity shows; set when a day is tapped.
     */
    public StatisticsItem getCurrentStatisticsItem() {
        return currentStatisticsItem;
    }

    public void setCurrentStatisticsItem(StatisticsItem currentStatisticsItem) {
        this.currentStatisticsItem = currentStatisticsItem;
    }

    /**
     * 1 while Pro is on, else 0; read from the preferences by updateProVersionStatusFromPreferences.
     */
    private int proVersion;

    /**
     * Above 0 when Pro is on; the argument tells the caller's place.
     */
    public int isProVersion(int place) {
        updateProVersionStatusFromPreferences();
        return proVersion;
    }

    /**
     * Offers Pro: the message says what it gives; "more" opens ProActivity with the offers.
     */
    public void showGetProVersion(final Activity activity, String message) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setTitle(R.string.pro_version_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.pro_version_more, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(activity, ProActivity.class));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * When Pro bought at from (ms) ends. kind: 1 month, 2 half a year, 3 year (subscriptions, which
     * the store renews until they are cancelled: the end of the period running now), 4 for all
     * time, 5 days days (a promo code).
     */
    public long calcExpireDate(long from, int kind, int days) {
        if (kind == 4) return Long.MAX_VALUE;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(from);
        if (kind == 5) {
            calendar.add(Calendar.DAY_OF_YEAR, days);
            return calendar.getTimeInMillis();
        }
        int months = kind == 1 ? 1 : (kind == 2 ? 6 : 12);
        do {
            calendar.add(Calendar.MONTH, months);
        } while (calendar.getTimeInMillis() <= System.currentTimeMillis());
        return calendar.getTimeInMillis();
    }

    /**
     * Pro is on while the end kept in "mili" (of a purchase or a promo code, see calcExpireDate)
     * is ahead.
     */
    public void updateProVersionStatusFromPreferences() {
        proVersion = getPreferences().getLong("mili", 0) > System.currentTimeMillis() ? 1 : 0;
    }

    /**
     * Connects to the store's billing; the purchases it reports (at the start and after a
     * purchase flow) end up in the preferences.
     */
    public void initIAB(Activity activity) {
        List<String> subscriptions = Arrays.asList(App.PROVERSION_MONTH_SUBS,
                App.PROVERSION_HALF_YEAR_SUBS, App.PROVERSION_YEAR_SUBS);
        List<String> inapp = Arrays.asList(App.PROVERSION_ALLTIME, App.PROVERSION_ALLTIME2);
        BillingHelper.get()
                .setSubscribeRequestListener(new IBillingHelper.QueryPurchesCallback() {
                    @Override
                    public void OnQueryResponse(IBillingHelper.Inventory inventory) {
                        savePurchases(inventory);
                    }
                })
                .setPurchaseListener(new IBillingHelper.PurchasesRequestListener() {
                    @Override
                    public void onQueryResponse(IBillingHelper.IabResult result,
                                                IBillingHelper.Inventory inventory) {
                        if (!result.isFailure()) savePurchases(inventory);
                    }
                })
                .init(activity.getApplicationContext(), subscriptions, inapp);
    }

    /**
     * Keeps the latest-ending Pro purchase of the inventory: its end ("mili") and the receipt that
     * MainBaseService sends ("token", "subtype", "buy_time").
     */
    private void savePurchases(IBillingHelper.Inventory inventory) {
        String[] products = {App.PROVERSION_MONTH_SUBS, App.PROVERSION_HALF_YEAR_SUBS, App.PROVERSION_YEAR_SUBS,
                App.PROVERSION_ALLTIME, App.PROVERSION_ALLTIME2};
        int[] kinds = {1, 2, 3, 4, 4};
        for (int i = 0; i < products.length; i++) {
            Purchase purchase = inventory.getPurchase(products[i]);
            if (purchase == null) continue;
            long end = calcExpireDate(purchase.getPurchaseTime(), kinds[i], 0);
            if (end <= getPreferences().getLong("mili", 0)) continue;
            getPreferences().edit().putLong("mili", end).putString("token", purchase.getPurchaseToken())
                    .putInt("subtype", kinds[i]).putLong("buy_time", purchase.getPurchaseTime()).apply();
        }
        updateProVersionStatusFromPreferences();
    }

    /**
     * Starts the store's purchase of the product; without the store says so and nothing changes.
     */
    public void launchSubscribeFlow(Activity activity, String productId) {
        IBillingHelper billingHelper = BillingHelper.get();
        if (!billingHelper.isConnected()) {
            UITools.showInfoDialog(activity, activity.getString(R.string.error),
                    activity.getString(R.string.gplay_error));
            return;
        }
        billingHelper.launchPurchaseFlow(activity, productId);
    }
}
