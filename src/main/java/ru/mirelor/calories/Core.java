package ru.mirelor.calories;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.Locale;

import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.UsedProduct;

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
    public int getFreeProductsLimit() {
        return 20;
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

    // ---- eating day, templates, share ----

    // ---- end of eating day, templates, share ----

    // ---- profile, PFC ----

    // ---- end of profile, PFC ----

    // ---- products, main base ----

    // ---- end of products, main base ----

    // ---- burner, mixer ----

    // ---- end of burner, mixer ----

    // ---- statistics ----

    // ---- end of statistics ----

    // ---- water, reminders, widget, settings, Pro ----

    // ---- end of water, reminders, widget, settings, Pro ----

    // ---- sync ----

    // ---- end of sync ----
}
