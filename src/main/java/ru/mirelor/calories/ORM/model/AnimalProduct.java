/*
 * Maps the animal_products table, which stores an animal flag for each product reference. A
 * reference is the pair of productId and customBase. The uniqueCombo on those two columns allows
 * at most one row per pair. equals and hashCode compare that same pair and ignore the generated id
 * and the flag, so a row read from the database equals a fresh object built for the same product.
 * The static getDAO fetches the DAO through HelperFactory on each call.
 */
package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.AnimalProductDAO;

@DatabaseTable(tableName = "animal_products")
public class AnimalProduct {

    public static AnimalProductDAO getDAO() throws SQLException {
        return HelperFactory.getHelper().getAnimalProductDAO();
    }

    /**
     * This is the value being recorded, and it is left out of equality.
     */
    @DatabaseField(canBeNull = false)
    private boolean animal;

    /**
     * Together with product_id this forms the unique key, so the same productId may appear once
     * with true and once with false.
     */
    @DatabaseField(columnName = "custom_base", canBeNull = false, uniqueCombo = true)
    private boolean customBase;

    /**
     * Assigned by the database on insert; it stays 0 on objects that have not been saved.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "product_id", canBeNull = false, uniqueCombo = true)
    private int productId;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AnimalProduct that = (AnimalProduct) o;

        // Equality depends only on the unique-key pair, so two objects with different animal flags
        // for one product still compare equal.
        if (productId != that.productId)
            return false;
        return customBase == that.customBase;
    }

    @Override
    public int hashCode() {
        // The same fields as equals, so equal objects hash alike.
        int result = productId;
        // For example, productId 5 with customBase true gives 31 * 5 + 1 = 156.
        result = 31 * result + (customBase ? 1 : 0);
        return result;
    }

    public long getId() {
        return id;
    }

    public int getProductId() {
        return productId;
    }

    public boolean isAnimal() {
        return animal;
    }

    public boolean isCustomBase() {
        return customBase;
    }

    public void setAnimal(boolean animal) {
        this.animal = animal;
    }

    public void setCustomBase(boolean customBase) {
        this.customBase = customBase;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }
}
