/*
 * Manages user profiles through ORMLite: listing by name, lookup by id or name, text dumps of the
 * profiles table, and deletion of a profile together with its data. deleteCascade reaches the
 * other tables through each model's getDAO(), removing eating items, water, days, templates, used
 * products, custom products, the time preset, burners and custom burners before the profile
 * itself.
 */
package ru.mirelor.calories.ORM.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.ORM.model.BurnerItem;
import ru.mirelor.calories.ORM.model.CustomBurnItem;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.TimePreset;
import ru.mirelor.calories.ORM.model.UsedProduct;
import ru.mirelor.calories.ORM.model.WaterUnit;

public class ProfileDAO extends BaseDaoImpl<Profile, Integer> {
    private static final String TABLE_NAME = "profiles";


    public ProfileDAO(ConnectionSource connectionSource, Class<Profile> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Dependent rows are deleted first and the profile row last; a null profile does nothing. Each
     * step runs on its own, so a SQLException stops the remaining deletes and leaves the profile
     * row in place.
     */
    public void deleteCascade(Profile profile) throws SQLException {
        if (profile == null) return;
        EatingItem.getDAO().deleteByProfile(profile);
        WaterUnit.getDAO().deleteByProfile(profile);
        EatingDay.getDAO().deleteByProfile(profile);
        EatingTemplate.getDAO().deleteByProfile(profile);
        UsedProduct.getDAO().deleteByProfile(profile);
        CustomProduct.getDAO().deleteByProfile(profile);
        // The time preset is deleted by a key equal to the profile's id, not through a profile
        // column.
        TimePreset.getDAO().deleteById(profile.getId());
        BurnerItem.getDAO().deleteByProfile(profile);
        CustomBurnItem.getDAO().deleteByProfile(profile);
        Profile.getDAO().delete(profile);
    }

    public List<Profile> getAllProfiles() throws SQLException {
        QueryBuilder<Profile, Integer> queryBuilder = queryBuilder();
        queryBuilder.orderBy("name", true);
        return query(queryBuilder.prepare());
    }

    /**
     * Output: "[profiles]", the ";"-joined column names, then one line per profile; an empty list
     * when there are none.
     */
    public List<String> getAllRaw() throws SQLException {
        final GenericRawResults<String[]> rawResults = this.queryRaw("select * FROM " + TABLE_NAME);
        List<String[]> res = rawResults.getResults();
        List<String> l = new ArrayList<>();
        if (res.size() > 0) {
            l.add("[" + TABLE_NAME + "]");
            l.add(TextUtils.join(";", rawResults.getColumnNames()));
            for (String[] ln : res) {
                l.add(TextUtils.join(";", ln));
            }
        }
        return l;
    }

    public Profile getById(int id) throws SQLException {
        return queryForId(id);
    }

    /**
     * Returns the first profile whose name equals the argument, or null.
     */
    public Profile getByName(String name) throws SQLException {
        QueryBuilder<Profile, Integer> qb = queryBuilder();
        qb.where().eq("name", name);
        return queryForFirst(qb.prepare());
    }


}
