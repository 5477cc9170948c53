/*
 * Handles the component rows of mixed products, kept in mix_items and tied to their mix through
 * mix_product_id. Components are listed or deleted per mix, and the whole table can be cleared or
 * dumped as text lines.
 */
package ru.mirelor.calories.ORM.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.ORM.model.MixEatingItem;

public class MixEatingItemDAO extends BaseDaoImpl<MixEatingItem, Long> {
    private static final String TABLE_NAME = "mix_items";

    public MixEatingItemDAO(ConnectionSource connectionSource, Class<MixEatingItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * TableUtils.clearTable removes every row of the table mapped to MixEatingItem while keeping
     * the table itself.
     */
    public void deleteAll() throws SQLException {
        TableUtils.clearTable(getConnectionSource(), MixEatingItem.class);
    }

    /**
     * Deletes every component whose mix_product_id equals mixId, working through the DAO returned
     * by MixEatingItem.getDAO() rather than through this instance.
     */
    public void deleteByMixId(long mixId) throws SQLException {
        DeleteBuilder<MixEatingItem, Long> deleteBuilder = MixEatingItem.getDAO().deleteBuilder();
        deleteBuilder.where().eq("mix_product_id", mixId);
        MixEatingItem.getDAO().delete(deleteBuilder.prepare());
    }

    /**
     * Same layout as the other dumps: "[mix_items]", the column header, then one line per row, all
     * joined with ";"; empty when the table has no rows.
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

    public MixEatingItem getById(long id) throws SQLException {
        return queryForId(id);
    }

    /**
     * Returns all components of the given mix, or an empty list when it has none.
     */
    public List<MixEatingItem> getByMixId(int mixId) throws SQLException {
        QueryBuilder<MixEatingItem, Long> queryBuilder = queryBuilder();
        queryBuilder.where().eq("mix_product_id", mixId);
        return query(queryBuilder.prepare());
    }
}
