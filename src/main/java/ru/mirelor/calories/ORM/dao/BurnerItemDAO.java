package ru.mirelor.calories.ORM.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.mirelor.calories.ORM.model.BurnerItem;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.tools.DateUtils;

public class BurnerItemDAO extends BaseDaoImpl<BurnerItem, Long> {

    private static final String TABLE_NAME = "burner_items";

    public BurnerItemDAO(ConnectionSource connectionSource, Class<BurnerItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    // удаление записей профиля за день
    public void deleteByDay(Date day, Profile profile) throws SQLException {
        DeleteBuilder<BurnerItem, Long> db = deleteBuilder();
        whereDay(db.where(), day, profile);
        delete(db.prepare());
    }

    // удаление всех записей профиля
    public void deleteByProfile(Profile profile) throws SQLException {
        // A null profile deletes nothing.
        if (profile != null) {
            DeleteBuilder<BurnerItem, Long> db = deleteBuilder();
            db.where().eq("profile_id", profile.getId());
            delete(db.prepare());
        }
    }

    /**
     * Same export format as the other getAllRaw methods: a "[burner_items]" header, the column
     * names, then ';'-joined rows. Nothing is returned when the table is empty.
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
     * The profile's entries whose day falls on the given calendar day. The profile must not be
     * null.
     */
    public List<BurnerItem> getByDay(Date day, Profile profile) throws SQLException {
        QueryBuilder<BurnerItem, Long> qb = queryBuilder();
        whereDay(qb.where(), day, profile);
        return query(qb.prepare());
    }

    /**
     * Matches day from 00:00:00.000 to 23:59:59.999 in the default time zone, the window
     * BurnerFragment.clearBurnerDay also uses, so a day stored with a time of day still matches.
     */
    private void whereDay(Where<BurnerItem, Long> where, Date day, Profile profile) throws SQLException {
        Date fromDate = DateUtils.truncDate(day);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fromDate);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        where.between("day", fromDate, calendar.getTime())
                .and()
                .eq("profile_id", profile.getId());
    }
}
