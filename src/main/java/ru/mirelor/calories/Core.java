package ru.mirelor.calories;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.TimePreset;
import ru.mirelor.calories.ORM.model.UsedProduct;
import ru.mirelor.calories.tools.DateUtils;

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

    // ---- eating day, templates, share ----

    /**
     * Eating items copied on the eating day and not pasted yet; null while nothing was copied.
     */
    private java.util.List<ru.mirelor.calories.ORM.model.EatingItem> bufferEatingItems;

    public java.util.List<ru.mirelor.calories.ORM.model.EatingItem> getBufferEatingItems() {
        return bufferEatingItems;
    }

    /**
     * Copies one item: the buffer then holds only this item.
     */
    public void saveBufferItem(ru.mirelor.calories.ORM.model.EatingItem eatingItem) {
        bufferEatingItems = new java.util.ArrayList<>();
        bufferEatingItems.add(eatingItem);
    }

    /**
     * Copies a list of items (a meal, a day): the buffer then holds a copy of the list.
     */
    public void saveBufferItemList(java.util.List<ru.mirelor.calories.ORM.model.EatingItem> eatingItems) {
        bufferEatingItems = eatingItems == null ? null : new java.util.ArrayList<>(eatingItems);
    }

    /**
     * Remembers whether a product is animal food: a new row, or the flag of the one kept for the
     * same product of the same base.
     */
    public void addAnimalProduct(ru.mirelor.calories.ORM.model.AnimalProduct animalProduct) {
        try {
            ru.mirelor.calories.ORM.model.AnimalProduct kept = ru.mirelor.calories.ORM.model.AnimalProduct.getDAO().findByUniqueKeys(animalProduct.getProductId(),
                    animalProduct.isCustomBase());
            if (kept == null) {
                ru.mirelor.calories.ORM.model.AnimalProduct.getDAO().create(animalProduct);
            } else {
                kept.setAnimal(animalProduct.isAnimal());
                ru.mirelor.calories.ORM.model.AnimalProduct.getDAO().update(kept);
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
        java.util.List<ru.mirelor.calories.ORM.model.MainProduct> items = mainBaseItems;
        // Nothing to mark while the list is not kept: it is read with the used marks when needed.
        if (items == null) return;
        for (ru.mirelor.calories.ORM.model.MainProduct product : items) {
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
    public java.util.List<String> getEatingTemplateNames() throws SQLException {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (ru.mirelor.calories.ORM.model.EatingTemplate template : ru.mirelor.calories.ORM.model.EatingTemplate.getDAO().getAllTemplate()) {
            if (template.getTemplateName() != null && !names.contains(template.getTemplateName())) {
                names.add(template.getTemplateName());
            }
        }
        return names;
    }

    /**
     * The rows of the template with this name, in the order they were saved.
     */
    public java.util.List<ru.mirelor.calories.ORM.model.EatingTemplate> getEatingTemplate(String name) throws SQLException {
        return ru.mirelor.calories.ORM.model.EatingTemplate.getDAO().getByName(name);
    }

    /**
     * True when a template has this name, ignoring case; false also when the check fails.
     */
    public boolean isEatingTemplateExists(String name) {
        try {
            return ru.mirelor.calories.ORM.model.EatingTemplate.getDAO().isNameExists(name);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves the items as the rows of a template with this name, each at its "HH:mm" time.
     */
    public void saveEatingTemplate(java.util.List<ru.mirelor.calories.ORM.model.EatingItem> items, String name) {
        try {
            for (ru.mirelor.calories.ORM.model.EatingItem item : items) {
                ru.mirelor.calories.ORM.model.EatingTemplate template = new ru.mirelor.calories.ORM.model.EatingTemplate();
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
                ru.mirelor.calories.ORM.model.EatingTemplate.getDAO().create(template);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row of the template with this name.
     */
    public void deleteEatingTemplate(String name) throws SQLException {
        com.j256.ormlite.stmt.DeleteBuilder<ru.mirelor.calories.ORM.model.EatingTemplate, Long> deleteBuilder = ru.mirelor.calories.ORM.model.EatingTemplate.getDAO().deleteBuilder();
        deleteBuilder.where().eq("template_name", new com.j256.ormlite.stmt.SelectArg(name));
        deleteBuilder.delete();
    }

    // ---- end of eating day, templates, share ----

    // ---- profile, PFC ----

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
        java.text.DecimalFormat format = new java.text.DecimalFormat("0.#",
                java.text.DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(kg / KG_IN_LBS);
    }

    // ---- end of profile, PFC ----

    // ---- products, main base ----

    /**
     * The main base as the product screens list it: set by MainBaseService after it read a base,
     * otherwise read from the DB on first use. Null until then.
     */
    private volatile java.util.List<ru.mirelor.calories.ORM.model.MainProduct> mainBaseItems;
    /**
     * The results of the last online search, kept while the app runs.
     */
    private final java.util.List<ru.mirelor.calories.ORM.model.CustomProduct> bufferOnlineProducts = new java.util.ArrayList<>();

    public java.util.List<ru.mirelor.calories.ORM.model.MainProduct> getMainBaseItems2() {
        java.util.List<ru.mirelor.calories.ORM.model.MainProduct> items = mainBaseItems;
        if (items == null) {
            try {
                items = ru.mirelor.calories.ORM.model.MainProduct.getDAO().getBaseItems2();
                mainBaseItems = items;
            } catch (SQLException e) {
                e.printStackTrace();
                items = new java.util.ArrayList<>();
            }
        }
        return items;
    }

    public void SetMainBaseItems(java.util.List<ru.mirelor.calories.ORM.model.MainProduct> items) {
        mainBaseItems = items;
    }

    /**
     * Drops the kept main base, so the next getMainBaseItems2 reads it again for the current
     * profile and the chosen bases.
     */
    public void nullMainBaseItems2() {
        mainBaseItems = null;
    }

    public java.util.List<ru.mirelor.calories.ORM.model.CustomProduct> getBufferOnlineProducts() {
        return bufferOnlineProducts;
    }

    public void saveBufferOnlineProducts(java.util.List<ru.mirelor.calories.ORM.model.CustomProduct> items) {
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
        activity.startActivity(new android.content.Intent(activity, ru.mirelor.calories.activities.ProcessBaseActivity.class));
    }

    // ---- end of products, main base ----

    // ---- burner, mixer ----

    private final java.util.List<ru.mirelor.calories.ORM.model.MixEatingItem> mixItems = new java.util.ArrayList<>();

    /**
     * The ingredients of the recipe open in MixerActivity, shared with EditMixEatingActivity that
     * adds and edits them; they are stored only when the recipe is saved.
     */
    public java.util.List<ru.mirelor.calories.ORM.model.MixEatingItem> getMixItems() {
        return mixItems;
    }

    private java.util.List<ru.mirelor.calories.ORM.model.BurnerItem> bufferBurnerItems;

    /**
     * The activities copied from a day to be pasted into another, or null when nothing is copied.
     */
    public java.util.List<ru.mirelor.calories.ORM.model.BurnerItem> getBufferBurnerItems() {
        return bufferBurnerItems;
    }

    /**
     * Puts the activities of a day into the buffer in place of what it held.
     */
    public void saveBurnerItemList(java.util.List<ru.mirelor.calories.ORM.model.BurnerItem> items) {
        bufferBurnerItems = new java.util.ArrayList<>(items);
    }

    // ---- end of burner, mixer ----

    // ---- statistics ----

    private ru.mirelor.calories.ORM.model.StatisticsItem currentStatisticsItem;

    /**
     * The day of the statistics list that StatisticsItemActivity shows; set when a day is tapped.
     */
    public ru.mirelor.calories.ORM.model.StatisticsItem getCurrentStatisticsItem() {
        return currentStatisticsItem;
    }

    public void setCurrentStatisticsItem(ru.mirelor.calories.ORM.model.StatisticsItem currentStatisticsItem) {
        this.currentStatisticsItem = currentStatisticsItem;
    }

    // ---- end of statistics ----

    // ---- water, reminders, widget, settings, Pro ----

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
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setTitle(R.string.pro_version_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.pro_version_more, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                activity.startActivity(new android.content.Intent(activity, ru.mirelor.calories.activities.ProActivity.class));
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
        java.util.List<String> subscriptions = java.util.Arrays.asList(App.PROVERSION_MONTH_SUBS,
                App.PROVERSION_HALF_YEAR_SUBS, App.PROVERSION_YEAR_SUBS);
        java.util.List<String> inapp = java.util.Arrays.asList(App.PROVERSION_ALLTIME, App.PROVERSION_ALLTIME2);
        ru.mirelor.calories.billing.BillingHelper.get()
                .setSubscribeRequestListener(new ru.mirelor.calories.billing.IBillingHelper.QueryPurchesCallback() {
                    @Override
                    public void OnQueryResponse(ru.mirelor.calories.billing.IBillingHelper.Inventory inventory) {
                        savePurchases(inventory);
                    }
                })
                .setPurchaseListener(new ru.mirelor.calories.billing.IBillingHelper.PurchasesRequestListener() {
                    @Override
                    public void onQueryResponse(ru.mirelor.calories.billing.IBillingHelper.IabResult result,
                                                ru.mirelor.calories.billing.IBillingHelper.Inventory inventory) {
                        if (!result.isFailure()) savePurchases(inventory);
                    }
                })
                .init(activity.getApplicationContext(), subscriptions, inapp);
    }

    /**
     * Keeps the latest-ending Pro purchase of the inventory: its end ("mili") and the receipt that
     * MainBaseService sends ("token", "subtype", "buy_time").
     */
    private void savePurchases(ru.mirelor.calories.billing.IBillingHelper.Inventory inventory) {
        String[] products = {App.PROVERSION_MONTH_SUBS, App.PROVERSION_HALF_YEAR_SUBS, App.PROVERSION_YEAR_SUBS,
                App.PROVERSION_ALLTIME, App.PROVERSION_ALLTIME2};
        int[] kinds = {1, 2, 3, 4, 4};
        for (int i = 0; i < products.length; i++) {
            com.android.billingclient.api.Purchase purchase = inventory.getPurchase(products[i]);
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
        ru.mirelor.calories.billing.IBillingHelper billingHelper = ru.mirelor.calories.billing.BillingHelper.get();
        if (!billingHelper.isConnected()) {
            ru.mirelor.calories.tools.UITools.showInfoDialog(activity, activity.getString(R.string.error),
                    activity.getString(R.string.gplay_error));
            return;
        }
        billingHelper.launchPurchaseFlow(activity, productId);
    }

    // ---- end of water, reminders, widget, settings, Pro ----

    // ---- sync ----

    // ---- end of sync ----
}
