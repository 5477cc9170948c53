/*
 * Looks up AnimalProduct rows by the pair of product_id and custom_base, taken either from a
 * Product or passed directly; each lookup returns the first matching row or null.
 */
package ru.mirelor.calories.ORM.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.model.AnimalProduct;
import ru.mirelor.calories.ORM.model.Product;

public class AnimalProductDAO extends BaseDaoImpl<AnimalProduct, Long> {

    public AnimalProductDAO(ConnectionSource connectionSource, Class<AnimalProduct> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Both columns are matched because custom_base tells which product source an id belongs to, so
     * matching product_id alone could return the row of another product that has the same id.
     */
    public AnimalProduct findByProduct(Product product) throws SQLException {
        QueryBuilder<AnimalProduct, Long> qb = queryBuilder();

        qb.where()
                .eq("product_id", product.getId())
                .and()
                .eq("custom_base", product.isCustomBase());

        return queryForFirst(qb.prepare());
    }

    public AnimalProduct findByUniqueKeys(int productId, boolean customBase) throws SQLException {
        QueryBuilder<AnimalProduct, Long> qb = queryBuilder();

        qb.where()
                .eq("product_id", productId)
                .and()
                .eq("custom_base", customBase);

        return queryForFirst(qb.prepare());
    }
}
