/*
 * Deletes and looks up rows of the main burn-activity table through ORMLite, keyed by Long.
 */
package ru.mirelor.calories.ORM.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.model.MainBurnItem;

public class MainBurnItemDAO extends BaseDaoImpl<MainBurnItem, Long> {
    public MainBurnItemDAO(ConnectionSource connectionSource, Class<MainBurnItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The delete builder has no where clause, so every row goes.
     */
    public void deleteAll() throws SQLException {
        DeleteBuilder<MainBurnItem, Long> deleteBuilder = deleteBuilder();
        delete(deleteBuilder.prepare());
    }

    /**
     * Returns the first row whose name equals activityName, or null when none matches; with
     * duplicates, no ordering fixes which one comes back.
     */
    public MainBurnItem getByName(String activityName) throws SQLException {
        QueryBuilder<MainBurnItem, Long> queryBuilder = queryBuilder();
        queryBuilder.where().eq("name", activityName);
        return queryForFirst(queryBuilder.prepare());
    }
}
