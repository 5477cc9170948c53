/*
 * Reads and clears measure rows through ORMLite, keyed by Integer, and dumps the measures table as
 * text lines.
 */
package ru.mirelor.calories.ORM.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.ORM.model.Measure;

public class MeasureDAO extends BaseDaoImpl<Measure, Integer> {
    private static final String TABLE_NAME = "measures";

    public MeasureDAO(ConnectionSource connectionSource, Class<Measure> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The delete builder has no where clause, so every measure row is removed.
     */
    public void deleteAll() throws SQLException {
        DeleteBuilder<Measure, Integer> deleteBuilder = deleteBuilder();
        delete(deleteBuilder.prepare());
    }

    public List<Measure> getAll() throws SQLException {
        return queryForAll();
    }

    /**
     * Output is "[measures]", a ";"-joined header of column names, then one ";"-joined line per
     * row; an empty table gives an empty list, with no marker or header.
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
     * Returns null when no measure has this id.
     */
    public Measure getById(int id) throws SQLException {
        return queryForId(id);
    }

}
