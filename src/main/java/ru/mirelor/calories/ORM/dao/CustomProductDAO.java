/*
 * Manages user-created products in the products table together with their references in other
 * tables. Removal goes through deleteCascade. When eating items still reference a product that is
 * not yet flagged deleted, it soft-deletes the product by setting the deleted and custom_base
 * flags. Otherwise it detaches those eating items, removes the product's templates, portions, used
 * marks, animal-product rows and mix links, and then deletes the row. Most list queries skip
 * deleted rows and return the newest id first; getMyProductsRecent instead builds products from a
 * raw join with the current profile's used_products. The sync flag marks barcodes not yet sent,
 * and markNotSendBarcodes sets the flag on all of them.
 */
package ru.mirelor.calories.ORM.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.AnimalProduct;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.MixEatingItem;
import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.UsedProduct;

public class CustomProductDAO extends BaseDaoImpl<CustomProduct, Integer> {

    private static final String TABLE_NAME = "products";

    public CustomProductDAO(ConnectionSource connectionSource, Class<CustomProduct> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    // удаление всех записей профиля
    public void deleteByProfile(Profile profile) throws SQLException {
        // A null profile is ignored and nothing is deleted.
        if(profile != null) {
            DeleteBuilder<CustomProduct, Integer> db = deleteBuilder();
            db.where().eq("profile_id", profile.getId());
            delete(db.prepare());
        }
    }

    /**
     * Passes internal as false, so a product still referenced by eating items is only flagged
     * deleted rather than removed.
     */
    public void deleteCascade(CustomProduct product) throws SQLException{
        deleteCascade(product, false);
    }

    /**
     * internal true forces the full-removal branch even when eating items reference the product.
     */
    public void deleteCascade(CustomProduct product, Boolean internal) throws SQLException {
        EatingItemDAO dao = EatingItem.getDAO();
        // Counts the eating items that reference this product by id and source flag. The count
        // picks the branch below and decides whether eating items have to be rewritten.
        long count = dao.queryBuilder().where().eq("custom_base", product.isCustomBase()).and().eq("product_id", product.getId()).countOf();

        // Soft delete needs three things: references exist, the product is not yet flagged, and
        // the call is not internal. With count 3, deleted false and internal false this branch
        // runs; a product already flagged deleted with count 3 falls through to full removal.
        if(count != 0 && !product.isDeleted() && !internal){
            // продукт удалится не совсем, а будет помечен флагом удаленного
            DeleteBuilder<UsedProduct,Long> db = UsedProduct.getDAO().deleteBuilder();
            // Only used-product marks with custom_base true are removed, so the left join in
            // getMyProductsRecent no longer finds the product as used, while its eating items stay
            // untouched.
            db.where().eq("product_id",product.getId()).and().eq("custom_base",true);
            UsedProduct.getDAO().delete(db.prepare());

            // The row is kept but saved with deleted and custom_base true, which hides it from
            // every query here that filters on deleted = false.
            product.setDeleted(true);
            product.setCustomBase(true);
            CustomProduct.getDAO().createOrUpdate(product);
        } else {
            // удаление компонентов смеси
            if(product.isMix()) {
                MixEatingItem.getDAO().deleteByMixId(product.getId());
            }

            // если есть какие-то строки, которые нужно обновить
            if (count > 0) {
                // обновляем строки продукта и указываем вместо Id значение -1 и записываем название продукта в eating_items.custom_name
                UpdateBuilder<EatingItem, Long> ub = dao.updateBuilder();

                // The filter uses the same id and custom_base pair that was counted above, so
                // exactly the counted rows are rewritten.
                ub.where()
                        .eq("product_id", product.getId())
                        .and()
                        .eq("custom_base", product.isCustomBase());

                // установим значение для записи, это имя продукта
                SelectArg nameAsArgument = new SelectArg();
                nameAsArgument.setValue(product.getName());

                // Setting product_id to -1 detaches the rows, and getNameById returns an empty
                // string for -1, so after the product row is gone custom_name is what keeps the
                // readable name.
                ub.updateColumnValue(
                        "product_id", -1
                ).updateColumnValue(
                        "custom_name", nameAsArgument
                );

                dao.update(ub.prepare());
            }

            // удаляем записи продукта из таблиц шаблонов и долей
            DeleteBuilder<EatingTemplate, Long> db = EatingTemplate.getDAO().deleteBuilder();
            db.where()
                    .eq("product_id", product.getId())
                    .and()
                    .eq("custom_base", product.isCustomBase());
            EatingTemplate.getDAO().delete(db.prepare());

            DeleteBuilder<Portion, Integer> pb = Portion.getDAO().deleteBuilder();
            pb.where()
                    .eq("product_id", product.getId())
                    .and()
                    .eq("custom_base", product.isCustomBase());
            Portion.getDAO().delete(pb.prepare());

            // если у нас когда-то помечали как просто использвованный продукт, а теперь удаляем
            DeleteBuilder<UsedProduct, Long> ub = UsedProduct.getDAO().deleteBuilder();
            ub.where()
                    .eq("product_id", product.getId())
                    .and()
                    .eq("custom_base", product.isCustomBase());
            UsedProduct.getDAO().delete(ub.prepare());

            DeleteBuilder<AnimalProduct, Long> ab = AnimalProduct.getDAO().deleteBuilder();
            ab
                    .where()
                    .eq("product_id", product.getId())
                    .and()
                    .eq("custom_base", product.isCustomBase());
            AnimalProduct.getDAO().delete(ab.prepare());

            // Removes this product wherever it appears as a component of other mixes; the earlier
            // deleteByMixId call removed this product's own components.
            DeleteBuilder<MixEatingItem,Long> mb = MixEatingItem.getDAO().deleteBuilder();
            mb.where().eq("product_id",product.getId()).and().eq("custom_base",product.isCustomBase());
            MixEatingItem.getDAO().delete(mb.prepare());

            // The product row is deleted last, after every row that refers to it has been
            // rewritten or removed.
            delete(product);
        }
    }

    /**
     * Uses the same export format as the other getAllRaw methods: an empty list for an empty
     * table, otherwise a bracketed table name, a header of column names and one semicolon-joined
     * line per row.
     */
    public List<String> getAllRaw() throws SQLException {
        GenericRawResults<String[]> rawResults = queryRaw("select * FROM " + TABLE_NAME);
        List<String[]> listData = rawResults.getResults();

        List<String> list = new ArrayList<String>();
        if(listData.size() > 0){
            list.add("[" + TABLE_NAME + "]");
            list.add(TextUtils.join(";", rawResults.getColumnNames()));

            for(String[] array : listData) {
                list.add(TextUtils.join(";", array));
            }
        }

        return list;
    }

    /**
     * Lists products flagged deleted, newest id first; this includes the products that
     * deleteCascade soft-deleted.
     */
    public List<CustomProduct> getDeletedProducts() throws SQLException {
        QueryBuilder<CustomProduct, Integer> qb = queryBuilder();

        qb.orderBy("id", false);

        qb.where().eq("deleted", true);

        return query(qb.prepare());
    }

    /**
     * Returns the newest non-deleted products up to the limit from Core; with a limit of 5 and
     * products with ids 1 to 8, ids 8 down to 4 are returned.
     */
    public List<CustomProduct> getFreeVersionProducts() throws SQLException{
        QueryBuilder<CustomProduct, Integer> qb = queryBuilder();

        qb.orderBy("id", false);
        qb.limit(Core.get().getFreeProductsLimit());

        qb.where().eq("deleted", false);

        return query(qb.prepare());
    }

    /**
     * Returns non-deleted products flagged as mixes, newest id first.
     */
    public List<CustomProduct> getMixs() throws SQLException{
        QueryBuilder<CustomProduct, Integer> qb = queryBuilder();

        qb.where().eq("mix", true).and().eq("deleted", false);
        qb.orderBy("id", false);

        return query(qb.prepare());
    }

    /**
     * Returns every non-deleted product, newest id first, with no limit, unlike
     * getFreeVersionProducts.
     */
    public List<CustomProduct> getMyProducts() throws SQLException {
        QueryBuilder<CustomProduct, Integer> qb = queryBuilder();

        qb.orderBy("id", false);

        qb.where().eq("deleted", false);

        return query(qb.prepare());
    }

    public List<CustomProduct> getMyProductsRecent() throws SQLException {
        // Defaults to excludeUsed true, so only products with no used_products row for the current
        // profile are returned.
        return getMyProductsRecent(true);
    }

    public List<CustomProduct> getMyProductsRecent(boolean excludeUsed) throws SQLException {
        // The profile id is read from preferences; when none is stored the join uses profile_id =
        // -1.
        Integer profileId = Core.get().getPreferences().getInt("current_profile_id", -1);

        // The loop below reads columns by their position in this select list: 0 name, 1
        // carbohydrates, 2 proteins, 3 fats, 4 calories, 5 id, 6 gi, 7 up.product_id, 8 up.date, 9
        // mix. Reordering the list would break that mapping.
        String query = "select p.name, p.carbohydrates, p.proteins, p.fats, p.calories, p.id, p.gi, up.product_id, up.date, p.mix" +
                // left join с использованными продуктами текущего профиля
                " FROM products p \n" +
                "left join used_products up on p.id = up.product_id and p.custom_base = up.custom_base and up.profile_id = " + profileId + " \n" +
                "where p.deleted = 0 \n" +
                // сначала использованные продукты, от последнего использованного до самого давнего, а потом - остальные
                "order by case when up.product_id is null then 1 else 0 end, up.date DESC, p.id DESC";
        GenericRawResults<String[]> rawResults = queryRaw(query);
        List<String[]> listData = rawResults.getResults();

        List<CustomProduct> listProducts = new ArrayList<>();
        for(String[] array : listData) {
            // With excludeUsed, a row is kept only when the left join found no used row, meaning
            // up.product_id is null or empty. Without it, every non-deleted product is returned,
            // used ones first by their latest date.
            if (!excludeUsed || (array[7] == null || array[7].isEmpty())) {
                CustomProduct product = new CustomProduct();
                // Products are built by hand, so only the selected fields are set. custom_base is
                // set true because the rows come from the products table, and used is set false
                // whatever the join found.
                product.setCustomBase(true);
                product.setId(Integer.valueOf(array[5]));
                product.setName(array[0]);
                // nameLower folds case and replaces ё with е, so matching on it treats both
                // letters alike.
                product.setNameLower(product.getName().toLowerCase().replace('ё','е'));
                product.setUsed(false);
                // The mix column arrives as text; only the string 1 sets the flag, and any other
                // value leaves it unset.
                if(array[9].equals("1")) {
                    product.setMix(true);
                }
                // Numeric columns are parsed from their text form, so each must hold a number for
                // parsing to succeed.
                product.setFats(Double.valueOf(array[3]));
                product.setProteins(Double.valueOf(array[2]));
                product.setCarbohydrates(Double.valueOf(array[1]));
                product.setCalories(Double.valueOf(array[4]));
                product.setGi(Integer.valueOf(array[6]));
                listProducts.add(product);
            }
        }

        return listProducts;

    }

    public String getNameById(int id) throws SQLException {
        // id -1 marks a detached eating item and returns an empty string without a query. Any
        // other id must exist, because getName is called on the query result.
        if(id == -1){
            return "";
        }
        QueryBuilder<CustomProduct, Integer> qb = queryBuilder();

        qb.where().eq("id", id);

        return queryForFirst(qb.prepare()).getName();
    }

    /**
     * Products whose sync flag is still false, meaning their barcodes have not yet been marked
     * sent by markNotSendBarcodes.
     */
    public List<CustomProduct> getNotSendBarcodes() throws SQLException {
        QueryBuilder<CustomProduct, Integer> qb = queryBuilder();

        qb.where().eq("sync", false);

        return query(qb.prepare());
    }

    /**
     * Counts products with sync false, which is the set that getNotSendBarcodes lists.
     */
    public long getNotSendBarcodesCount() throws SQLException {
        QueryBuilder<CustomProduct, Integer> qb = queryBuilder();

        qb.where().eq("sync", false).countOf();

        return qb.where().eq("sync", false).countOf();
    }

    public CustomProduct getProductByBarcode(String barcode) throws SQLException {
        QueryBuilder<CustomProduct, Integer> qb = queryBuilder();

        // Uses LIKE, so % or _ in the barcode act as wildcards; returns the first match or null.
        qb.where().like("barcode", barcode);

        return queryForFirst(qb.prepare());
    }

    public CustomProduct getProductById(long id) throws SQLException {
        QueryBuilder<CustomProduct, Integer> qb = queryBuilder();

        qb.where().eq("id", id);

        // Returns null when no product has this id.
        return queryForFirst(qb.prepare());
    }

    /**
     * Loads every product and compares in memory. Single quotes in each stored name are doubled
     * before a case-insensitive compare, so stored Tom's matches only the argument Tom''s. With no
     * match the method returns a new empty CustomProduct, never null.
     */
    public CustomProduct getProductByName(String name) throws SQLException {
        CustomProduct product = new CustomProduct();

        List<CustomProduct> products = queryForAll();

        for(CustomProduct item : products) {
            if(item.getName().replace("'", "''").equalsIgnoreCase(name)) {
                product = item;
                break;
            }
        }

        return product;
    }

    public boolean isNameExists(String labelName) throws SQLException {
        QueryBuilder<CustomProduct, Integer> qb = queryBuilder();

        // Single quotes are doubled before the LIKE, the same doubled form that getProductByName
        // compares against; the method returns true if any row matches.
        qb.where().like("name", labelName.replace("'", "''"));

        CustomProduct brand = queryForFirst(qb.prepare());

        return (brand != null);
    }

    public boolean isUsed(CustomProduct product) throws SQLException {
        // проверка, используется ли свой продукт хоть в каких-то записях / шаблонах, долях или смесях
        long countEatingItems = EatingItem.getDAO().queryBuilder().where().eq("product_id", product.getId()).and().eq("custom_base", product.isCustomBase()).countOf();
        // Checks run in order and stop at the first nonzero count, so later tables are not queried
        // once a reference is found.
        if(countEatingItems > 0){
            return true;
        }

        long countEatingTemplates = EatingTemplate.getDAO().queryBuilder().where().eq("product_id", product.getId()).and().eq("custom_base", product.isCustomBase()).countOf();
        if(countEatingTemplates > 0) {
            return true;
        }

        long countPortions = Portion.getDAO().queryBuilder().where().eq("product_id", product.getId()).and().eq("custom_base", product.isCustomBase()).countOf();
        if(countPortions > 0) {
            return true;
        }
        long countMix = MixEatingItem.getDAO().queryBuilder().where().eq("product_id", product.getId()).and().eq("custom_base",product.isCustomBase()).countOf();
        if(countMix > 0){
            return true;
        }

        // false only when eating items, templates, portions and mix components all have zero
        // references.
        return false;
    }

    // всем продуктам с sync = false делаем sync = true
        public void markNotSendBarcodes() throws SQLException{
        UpdateBuilder<CustomProduct, Integer> ub = updateBuilder();
        ub.updateColumnValue("sync", true);
        ub.where().eq("sync", false).prepare();

        // The where clause already on the builder limits the update to rows with sync false.
        update(ub.prepare());
    }

    public long myProductsCount() throws SQLException {
        // Counts the same rows that getMyProducts returns.
        return CustomProduct.getDAO().queryBuilder().where().eq("deleted", false).countOf();
    }
}
