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

    // ---- end of eating day, templates, share ----

    // ---- profile, PFC ----

    // ---- end of profile, PFC ----

    // ---- products, main base ----

    public void nullMainBaseItems2() {
    }

    // ---- end of products, main base ----

    // ---- burner, mixer ----

    // ---- end of burner, mixer ----

    // ---- statistics ----

    // ---- end of statistics ----

    // ---- water, reminders, widget, settings, Pro ----

    /**
     * Above 0 when Pro is on; the argument tells the caller's place.
     */
    public int isProVersion(int place) {
        return 0;
    }

    /**
     * Offers Pro: the message says what it gives.
     */
    public void showGetProVersion(Activity activity, String message) {
    }

    public long calcExpireDate(long from, int kind, int days) {
        return from;
    }

    public void updateProVersionStatusFromPreferences() {
    }

    public void initIAB(Activity activity) {
    }

    public void launchSubscribeFlow(Activity activity, String productId) {
    }

    // ---- end of water, reminders, widget, settings, Pro ----

    // ---- sync ----

    // ---- end of sync ----
}
