/*
 * Dumps the time_preset table as text lines; all other operations are BaseDaoImpl's own, with
 * Integer keys.
 */
package ru.mirelor.calories.ORM.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.ORM.model.TimePreset;

public class TimePresetDAO extends BaseDaoImpl<TimePreset, Integer> {
    private static final String TABLE_NAME = "time_preset";

    public TimePresetDAO(ConnectionSource connectionSource, Class<TimePreset> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Output is "[time_preset]", a ";"-joined header of column names, then one ";"-joined line per
     * row. With no rows the list is empty, so no marker or header is written either.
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
}
