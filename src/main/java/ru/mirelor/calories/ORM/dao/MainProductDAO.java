/*
 * Reads the built-in product catalogue, mixing raw SQL with ORMLite builders. Both raw queries
 * left-join used_products on product id, custom_base flag and the "current_profile_id" preference,
 * so "used" means used by the current profile. getBaseItems2 keeps only the product bases enabled
 * in preferences and builds MainProduct objects by column position. getRecentItems merges used
 * rows from this table and the products table, newest use first.
 */
package ru.mirelor.calories.ORM.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Product;

public class MainProductDAO extends BaseDaoImpl<MainProduct, Integer> {
    public MainProductDAO(ConnectionSource connectionSource, Class<MainProduct> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void deleteAll() throws SQLException {
        DeleteBuilder<MainProduct, Integer> deleteBuilder = deleteBuilder();
        delete(deleteBuilder.prepare());
    }

    /**
     * The select order fixes the indexes read below: 0 name, 1 carbohydrates, 2 proteins, 3 fats,
     * 4 calories, 5 id, 6 gi, 7 used product id, 9 nameLower. The ORDER BY puts products this
     * profile has used first, newest use first, then unused ones by id. An unset preference gives
     * profile id -1.
     */
    public List<MainProduct> getBaseItems2() throws SQLException {
        String query = "SELECT p.name, p.carbohydrates, p.proteins, p.fats, p.calories, p.id, p.gi," +
                " up.product_id, up.date, p.nameLower FROM main_products p \n" +
                "LEFT JOIN used_products up ON p.id = up.product_id AND p.custom_base = up.custom_base AND up.profile_id = " + Core.get().getPreferences().getInt("current_profile_id", -1) +
                " \nWHERE base in (/*bases*/) \nORDER BY case WHEN up.product_id is null then 1 else 0 end, up.date DESC, p.id";

        // Each enabled preference adds its base number. With ru_base and usda_base on and the rest
        // off, the list is "0", "1"; when unset, ru_base counts as on and the others as off.
        List<String> bases = new ArrayList<>();
        if (Core.get().getPreferences().getBoolean("ru_base", true))
            bases.add("0");
        if (Core.get().getPreferences().getBoolean("usda_base", false))
            bases.add("1");
        if (Core.get().getPreferences().getBoolean("en_base", false))
            bases.add("2");
        if (Core.get().getPreferences().getBoolean("de_base", false))
            bases.add("3");
        if (Core.get().getPreferences().getBoolean("fr_base", false))
            bases.add("4");
        if (Core.get().getPreferences().getBoolean("pt_base", false))
            bases.add("5");
        if (Core.get().getPreferences().getBoolean("es_base", false))
            bases.add("6");
        if (Core.get().getPreferences().getBoolean("it_base", false))
            bases.add("7");
        // if everything is disabled - we turn on RU
        if (bases.size() < 1)
            bases.add("0");
        // put the selected database IDs in query
        String bs = "";
        // Joins with ", ", so "0", "1" becomes "0, 1" and the clause reads "base in (0, 1)".
        for (int i = 0; i < bases.size(); i++) {
            if (i > 0)
                bs += ", ";
            bs += bases.get(i);
        }
        query = query.replace("/*bases*/", bs);

        List<MainProduct> result = new ArrayList<MainProduct>();
        final GenericRawResults<String[]> rawResults = queryRaw(query);
        List<String[]> res = rawResults.getResults();
        for (int i = 0; i < res.size(); i++) {
            String[] ln = res.get(i);
            MainProduct item = new MainProduct();
            item.setCustomBase(false);
            item.setId(Integer.valueOf(ln[5]));
            item.setName(ln[0]);
            item.setNameLower(ln[9]);
            // Column 7 comes from the left join, so it is null exactly when the current profile
            // has no used_products row for this product.
            if (ln[7] == null)
                item.setUsed(false);
            else
                item.setUsed(true);
            // These columns are parsed from text, so each must hold a number.
            item.setFats(Double.valueOf(ln[3]));
            item.setProteins(Double.valueOf(ln[2]));
            item.setCarbohydrates(Double.valueOf(ln[1]));
            item.setCalories(Double.valueOf(ln[4]));
            item.setGi(Integer.valueOf(ln[6]));
            result.add(item);
        }
        return result;
    }

    /**
     * An id of -1 returns an empty string without querying; any other id returns the name of the
     * first matching row.
     */
    public String getNameById(int id) throws SQLException {
        if (id == -1) return "";
        QueryBuilder<MainProduct, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        return queryForFirst(queryBuilder.prepare()).getName();
    }

    /**
     * The first half of the UNION fills the tenth column with the constant '0' and the second with
     * p.mix, so both halves line up. The where clauses keep only rows with a use date for the
     * current profile, and the outer select sorts them newest first.
     */
    public List<Product> getRecentItems() throws SQLException {
        int currentProfile = Core.get().getPreferences().getInt("current_profile_id", -1);
        String query = "select * from (\n" +
                "select p.name, p.carbohydrates, p.proteins, p.fats, p.calories, p.id, p.gi, p.custom_base, up.date, '0' FROM main_products p \n" +
                "                left join used_products up on p.id = up.product_id and p.custom_base = up.custom_base and up.profile_id = "
                + String.valueOf(currentProfile) +
                " \n" +
                "                where up.date is not NULL\n" +
                "UNION  \n" +
                "select p.name, p.carbohydrates, p.proteins, p.fats, p.calories, p.id, p.gi, p.custom_base, up.date, p.mix FROM products p \n" +
                "                left join used_products up on p.id = up.product_id and p.custom_base = up.custom_base and up.profile_id = "
                + String.valueOf(currentProfile) +
                " \n" +
                "                where up.date is not NULL         \n" +
                ") order by date DESC";
        List<Product> result = new ArrayList<Product>();
        final GenericRawResults<String[]> rawResults = queryRaw(query);
        List<String[]> res = rawResults.getResults();
        for (String[] ln : res) {
            // db->custombase
            Product item;
            // Column 7 is custom_base: "1" builds a CustomProduct, any other value a MainProduct.
            if (ln[7].equals("1")) {
                item = new CustomProduct();
                item.setCustomBase(true);
            } else {
                item = new MainProduct();
                item.setCustomBase(false);
            }
            item.setId(Integer.valueOf(ln[5]));
            item.setName(ln[0]);
            // nameLower is not selected here, so it is derived from the name: lowercased, with one
            // letter replaced by another.
            item.setNameLower(ln[0].toLowerCase().replace("\u0451", "\u0435"));
            item.setUsed(false);
            item.setFats(Double.valueOf(ln[3]));
            item.setProteins(Double.valueOf(ln[2]));
            item.setCarbohydrates(Double.valueOf(ln[1]));
            item.setCalories(Double.valueOf(ln[4]));
            item.setGi(Integer.valueOf(ln[6]));
            // Main-table rows carry the constant '0', so only products-table rows whose mix reads
            // "1" become mixes.
            if (ln[9].equals("1")) { // mix
                item.setMix(true);
            }
            item.setUsed(true);
            result.add(item);
        }
        return result;
    }

    /**
     * No wildcards are added, so the pattern must match the whole name.
     */
    public boolean isNameExists(String name) throws SQLException {
        QueryBuilder<MainProduct, Integer> queryBuilder = queryBuilder();
        // sqlite escaping of single quotes
        queryBuilder.where().like("name", name.replace("'", "''"));
        return queryForFirst(queryBuilder.prepare()) != null;
    }

    /**
     * Returns null when no row has this id.
     */
    public MainProduct searchProductById(int id) throws SQLException {
        QueryBuilder<MainProduct, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        return queryForFirst(queryBuilder.prepare());
    }


}
