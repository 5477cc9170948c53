/*
 * Queries the burn_items table for CustomBurnItem: removing every row of a profile, dumping all
 * rows as semicolon-joined text, and finding a row by exact name.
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

import ru.mirelor.calories.ORM.model.CustomBurnItem;
import ru.mirelor.calories.ORM.model.Profile;

public class CustomBurnItemDAO extends BaseDaoImpl<CustomBurnItem, Long> {

    private static final String TABLE_NAME = "burn_items";

    public CustomBurnItemDAO(ConnectionSource connectionSource, Class<CustomBurnItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    // удаление всех записей профиля
    public void deleteByProfile(Profile profile) throws SQLException {
        // A null profile is ignored and nothing is deleted.
        if (profile != null) {
            DeleteBuilder<CustomBurnItem, Long> db = deleteBuilder();
            db.where().eq("profile_id", profile.getId());
            delete(db.prepare());
        }
    }

    /**
     * Returns an empty list when the table has no rows. Otherwise the first entry is the bracketed
     * table name, the second is the column names, and each later entry is one row joined with
     * semicolons; a row with values 1 and Run becomes 1;Run.
     */
    public List<String> getAllRaw() throws SQLException {
        GenericRawResults<String[]> rawResults = queryRaw("select * FROM " + TABLE_NAME);
        List<String[]> listData = rawResults.getResults();

        List<String> list = new ArrayList<>();
        if (listData.size() > 0) {
            list.add("[" + TABLE_NAME + "]");
            list.add(TextUtils.join(";", rawResults.getColumnNames()));

            for (String[] array : listData) {
                list.add(TextUtils.join(";", array));
            }
        }

        return list;
    }

    /**
     * Matches the name with eq, so only an exact match counts. Returns the first row if several
     * rows share the name, and null if none does.
     */
    public CustomBurnItem getByName(String name) throws SQLException {
        QueryBuilder<CustomBurnItem, Long> qb = queryBuilder();

        qb.where()
                .eq("name", name);

        return queryForFirst(qb.prepare());
    }
}
