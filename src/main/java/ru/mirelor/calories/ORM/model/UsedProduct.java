package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.UsedProductDAO;

/**
 * Records that a profile used a product, with the last weight and date of use. productId together
 * with customBase says which product, as in Portion.
 */
@DatabaseTable(tableName = "used_products")
public class UsedProduct {

    public static UsedProductDAO getDAO() throws SQLException {
        return HelperFactory.getHelper().getUsedProductDAO();
    }

    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField(columnName = "product_id")
    private int productId;
    @DatabaseField(columnName = "custom_base")
    private boolean customBase;
    /**
     * Without foreignAutoRefresh, ORMLite fills only the id of this profile when loading.
     */
    @DatabaseField(columnName = "profile_id", foreign = true)
    private Profile profile;
    @DatabaseField
    private int weight;
    /**
     * The product lists sort used products by this column, newest first.
     */
    @DatabaseField
    private Date date;

    public Date getDate() {
        return date;
    }

    public int getProductId() {
        return productId;
    }

    public Profile getProfile() {
        return profile;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isCustomBase() {
        return customBase;
    }

    public void setCustomBase(boolean customBase) {
        this.customBase = customBase;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
