/*
 * Looks up portion rows by the product they belong to, clears the portions table, or dumps it as
 * text lines, all through ORMLite with Integer keys.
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

import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.ORM.model.Product;

public class PortionDAO extends BaseDaoImpl<Portion, Integer> {
    private static final String TABLE_NAME = "portions";

    public PortionDAO(ConnectionSource connectionSource, Class<Portion> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void deleteAll() throws SQLException {
        DeleteBuilder<Portion, Integer> deleteBuilder = deleteBuilder();
        delete(deleteBuilder.prepare());
    }

    /**
     * Emits "[portions]", the ";"-joined column names and one ";"-joined line per row, or an empty
     * list when the table is empty.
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
     * A portion matches only when product_id and the custom_base flag both match, so product 5
     * with customBase true and product 5 with customBase false get separate portion lists.
     */
    public List<Portion> getByProduct(int productId, boolean customBase) throws SQLException {
        QueryBuilder<Portion, Integer> qb = queryBuilder();
        qb.where().eq("product_id", productId).and().eq("custom_base", customBase);
        return query(qb.prepare());
    }

    /**
     * Takes the id and the flag from the product and delegates; a null product fails before any
     * query.
     */
    public List<Portion> getByProduct(Product product) throws SQLException {
        return getByProduct(product.getId(), product.isCustomBase());
    }

}
