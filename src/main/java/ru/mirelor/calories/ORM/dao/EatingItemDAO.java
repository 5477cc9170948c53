/*
 * Stores individual food entries in eating_items; an entry is identified by profile, date_time,
 * product_id and custom_base. Day-based reads and deletes build a range from the first to the last
 * millisecond of the calendar day in the default time zone and match date_time between those
 * bounds. getAllRaw exports every row with the product name appended, looked up in MainProduct or
 * CustomProduct according to custom_base.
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;

public class EatingItemDAO extends BaseDaoImpl<EatingItem, Long> {

    private static final String TABLE_NAME = "eating_items";

    public EatingItemDAO(ConnectionSource connectionSource, Class<EatingItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    // удаление записей профиля за день
    public void deleteByDay(Date day, Profile profile) throws SQLException {
        // при удалении дня удаляем и все привязанные к нему записи
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        // Zeroing hour, minute, second and millisecond gives the start of the day, so 14:35:10.250
        // becomes 00:00:00.000 of the same date. The next block sets 23:59:59.999 as the inclusive
        // upper bound for between.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date fromDate = calendar.getTime();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        Date toDate = calendar.getTime();

        DeleteBuilder<EatingItem, Long> db = deleteBuilder();
        db.where()
                .between("date_time", fromDate, toDate)
                .and()
                .eq("profile_id", profile.getId());
        delete(db.prepare());

    }

    // удаление всех записей профиля
    public void deleteByProfile(Profile profile) throws SQLException {
        // A null profile is ignored and nothing is deleted.
        if (profile != null) {
            DeleteBuilder<EatingItem, Long> db = deleteBuilder();
            db.where().eq("profile_id", profile.getId());
            delete(db.prepare());
        }
    }

    // удаление списка записей о приемах пищи
    public void  deleteList(List<EatingItem> list) throws SQLException {
        // Runs one delete statement per item, so an empty list deletes nothing.
        DeleteBuilder<EatingItem, Long> db = deleteBuilder();

        for (EatingItem item : list) {
            // reset clears the previous item's id condition; without it each new where would build
            // on the old one.
            db.reset();
            db.where().eq("id", item.getId());

            delete(db.prepare());
        }
    }


    public List<String> getAllRaw() throws SQLException {
        GenericRawResults<String[]> rawResults = queryRaw("select * FROM " + TABLE_NAME);
        List<String[]> listData = rawResults.getResults();

        List<String> list = new ArrayList<>();
        // The column order of select * follows the table's creation, which differs between
        // platforms, so the two columns read below are found by name.
        int customBaseIndex = Arrays.asList(rawResults.getColumnNames()).indexOf("custom_base");
        int productIdIndex = Arrays.asList(rawResults.getColumnNames()).indexOf("product_id");
        if (listData.size() > 0) {
            list.add("[" + TABLE_NAME + "]");
            list.add(TextUtils.join(";", rawResults.getColumnNames()));

            for (String[] array : listData) {
                StringBuilder builder = new StringBuilder();

                // The product name is added after an extra semicolon, so each data line has one
                // more field than the header line.
                builder.append(TextUtils.join(";", array));
                builder.append(";");

                // When custom_base is "0" the name is read from MainProduct, otherwise from
                // CustomProduct; product_id is passed as the product id.
                if (array[customBaseIndex].equals("0")) {
                    builder.append(MainProduct.getDAO().getNameById(Integer.parseInt(array[productIdIndex])));
                } else {
                    // For a detached row whose custom_base is not 0, product_id is -1 and
                    // CustomProductDAO.getNameById returns an empty string without a query.
                    builder.append(CustomProduct.getDAO().getNameById(Integer.parseInt(array[productIdIndex])));
                }

                list.add(builder.toString());
            }
        }

        return list;
    }

    /**
     * Matches date_time exactly, unlike the range in getByDay, so day must equal the stored
     * timestamp. The custom_base value comes from the customBase argument, not from product.
     */
    public EatingItem getByCompositeKey(Profile profile, Date day, Product product, boolean customBase) throws SQLException {
        QueryBuilder<EatingItem, Long> qb = queryBuilder();

        qb.where()
                .eq("profile_id", profile.getId())
                .and()
                .eq("date_time", day)
                .and()
                .eq("product_id", product.getId())
                .and()
                .eq("custom_base", customBase);

        return queryForFirst(qb.prepare());
    }

    /**
     * Uses the same start-to-end-of-day range as deleteByDay. No orderBy is set, so the order of
     * the returned items is not specified.
     */
    public List<EatingItem> getByDay(Date day, Profile profile) throws SQLException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date fromDate = calendar.getTime();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        Date toDate = calendar.getTime();

        QueryBuilder<EatingItem, Long> qb = queryBuilder();

        qb.where()
                .between("date_time", fromDate, toDate)
                .and()
                .eq("profile_id", profile.getId());

        return query(qb.prepare());
    }

    public EatingItem getById(long id) throws SQLException {
        // Primary-key lookup; returns null when the id is absent.
        return queryForId(id);
    }

}
