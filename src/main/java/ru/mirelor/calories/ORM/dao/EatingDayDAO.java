/*
 * Stores per-day summaries of a profile in eating_days and reads them back by exact day, by date
 * range, or in pages. Day arguments pass through DateUtils.truncDate before comparison, so callers
 * may pass any time within the day. deleteCascade removes that day's eating items and water units
 * through their own DAOs before deleting the day row.
 */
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
import java.util.Date;
import java.util.List;

import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.WaterUnit;
import ru.mirelor.calories.tools.DateUtils;

public class EatingDayDAO extends BaseDaoImpl<EatingDay, Integer> {

    private static final String TABLE_NAME = "eating_days";

    public EatingDayDAO(ConnectionSource connectionSource, Class<EatingDay> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    // удаление всех записей профиля
    public void deleteByProfile(Profile profile) throws SQLException {
        // A null profile is ignored and nothing is deleted.
        if (profile != null) {
            DeleteBuilder<EatingDay, Integer> db = deleteBuilder();
            db.where().eq("profile_id", profile.getId());
            delete(db.prepare());
        }
    }

    public void deleteCascade(EatingDay eatingDay) throws SQLException {
        // Eating items and water units are matched by the day and the profile, not by a reference
        // to this row, and they are removed before the row itself.
        EatingItem.getDAO().deleteByDay(eatingDay.getDay(), eatingDay.getProfile());

        WaterUnit.getDAO().deleteByDay(eatingDay.getDay(), eatingDay.getProfile());

        delete(eatingDay);
    }

    /**
     * count 0 means no limit and page 0 means no offset. page goes straight to offset, so it
     * counts skipped rows, not pages: count 10 with page 20 returns rows 21 to 30 in day order.
     * onlyWithCalories adds calories_sum > 0.
     */
    public List<EatingDay> getAll(Profile profile, long count, long page, boolean asc, boolean onlyWithCalories) throws SQLException {
        QueryBuilder<EatingDay, Integer> qb = queryBuilder();

        Where<EatingDay, Integer> where = qb.where();

        where.eq("profile_id", profile.getId());

        if (onlyWithCalories) {
            where.and().gt("calories_sum", 0);
        }

        qb.orderBy("day", asc);

        if (count != 0) {
            qb.limit(count);
        }

        if (page != 0) {
            qb.offset(page);
        }

        return query(qb.prepare());
    }

    public List<EatingDay> getAll(Profile profile, boolean asc) throws SQLException {
        // Returns every day of the profile without paging, including days with zero calories.
        return getAll(profile, 0, 0, asc, false);
    }

    /**
     * Uses the same export format as the other getAllRaw methods: an empty list for an empty
     * table, otherwise a bracketed table name, a header of column names and one semicolon-joined
     * line per row.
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

    public EatingDay getByDay(Date day, Profile profile) throws SQLException {
        // Matching uses eq on the truncated day, so a row is found only if its stored day is
        // truncated the same way; returns null when the profile has no row for that day.
        Date dayTrunced = DateUtils.truncDate(day);

        QueryBuilder<EatingDay, Integer> qb = queryBuilder();

        qb.where()
                .eq("day", dayTrunced)
                .and()
                .eq("profile_id", profile.getId());

        return queryForFirst(qb.prepare());
    }

    public List<EatingDay> getByPeriod(Date fromDate, Date toDate, Profile profile, long count, long page, boolean asc) throws SQLException {
        // очищаем дату от времени - удаляем часы
        Date fromDateTrunced = DateUtils.truncDate(fromDate);
        Date toDateTrunced = DateUtils.truncDate(toDate);

        // конструируем сам запрос
        QueryBuilder<EatingDay, Integer> qb = queryBuilder();

        // ограничение по датам и профилю
        qb.where().between("day", fromDateTrunced, toDateTrunced).and().eq("profile_id", profile.getId());

        // выборка
        qb.orderBy("day", asc);

        // Uses the same count and page handling as getAll: zero disables each one, and page is a
        // row offset.
        if (count != 0) {
            qb.limit(count);
        }

        if (page != 0) {
            qb.offset(page);
        }

        return query(qb.prepare());
    }

    public List<EatingDay> getByPeriod(Date dateFrom, Date dateTo, Profile profile, boolean asc) throws SQLException {
        return getByPeriod(dateFrom, dateTo, profile, 0, 0, asc);
    }

    public List<EatingDay> getByPeriod(Date fromDate, Date toDate, Profile profile, boolean asc, boolean onlyWithCalories) throws SQLException {
        // очищаем дату от времени - удаляем часы
        Date fromDateTrunced = DateUtils.truncDate(fromDate);
        Date toDateTrunced = DateUtils.truncDate(toDate);

        // конструируем сам запрос
        QueryBuilder<EatingDay, Integer> qb = queryBuilder();

        Where<EatingDay, Integer> where = qb.where();

        // The calories condition comes first and ends with and(), giving calories_sum > 0 AND day
        // BETWEEN … AND profile_id = …; without the flag the clause starts at between.
        if (onlyWithCalories) {
            where.gt("calories_sum", 0).and();
        }

        // ограничение по датам
        where.between("day", fromDateTrunced, toDateTrunced);
        where.and();
        where.eq("profile_id", profile.getId());

        // выборка
        qb.orderBy("day", asc);

        return query(qb.prepare());
    }


    /**
     * Uses COUNT over the day column for the profile's rows, which counts the rows whose day is
     * not null.
     */
    public long getCountDays(Profile profile) throws SQLException {
        QueryBuilder<EatingDay, Integer> qb = queryBuilder();

        qb.where().eq("profile_id", profile.getId());

        return qb.countOf("day");
    }
}
