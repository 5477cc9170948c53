/*
 * Tracks which products each profile has used, with rows identified by product id, custom_base
 * flag and profile id. Lookups match all three columns, while deletes and lists filter by profile
 * alone, and the table can be dumped as text lines.
 */
package ru.mirelor.calories.ORM.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.UsedProduct;

public class UsedProductDAO extends BaseDaoImpl<UsedProduct, Long> {
    private static final String TABLE_NAME = "used_products";

    public UsedProductDAO(ConnectionSource connectionSource, Class<UsedProduct> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Removes all of the profile's rows; a null profile returns without querying.
     */
    public void deleteByProfile(Profile profile) throws SQLException {
        if (profile == null) return;
        DeleteBuilder<UsedProduct, Long> qb = this.deleteBuilder();
        qb.where().eq("profile_id", profile.getId());
        this.delete(qb.prepare());
    }

    /**
     * Same query as findByUniqueKeys, with the keys taken from the product and profile; returns
     * the first match or null.
     */
    public UsedProduct findByProduct(Product product, Profile currentProfile) throws SQLException {
        QueryBuilder<UsedProduct, Long> queryBuilder = queryBuilder();
        queryBuilder.where().eq("product_id", product.getId()).and().eq("custom_base", product.isCustomBase()).and().eq("profile_id", currentProfile.getId());
        return queryForFirst(queryBuilder.prepare());
    }

    /**
     * All three values must match, so product 7 in the custom base and product 7 in the main base
     * are separate rows.
     */
    public UsedProduct findByUniqueKeys(int id, boolean isCustomBase, int profileId) throws SQLException {
        QueryBuilder<UsedProduct, Long> queryBuilder = queryBuilder();
        queryBuilder.where().eq("product_id", id).and().eq("custom_base", isCustomBase).and().eq("profile_id", profileId);
        return queryForFirst(queryBuilder.prepare());
    }

    /**
     * Output is "[used_products]", the ";"-joined header, then one line per row; an empty list for
     * an empty table.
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

    /**
     * Returns null for a null profile, and an empty list when the profile has used nothing.
     */
    public List<UsedProduct> getByProfile(Profile profile) throws SQLException {
        if (profile == null) return null;
        QueryBuilder<UsedProduct, Long> qb = queryBuilder();
        qb.where().eq("profile_id", profile.getId());
        return query(qb.prepare());
    }

}
