/*
 * Maps the products table as the concrete Product. It stores nutrient values per product, the
 * deleted, sync, mix and customBase flags, and an owning Profile that is loaded along with the
 * row. nameLower and onlineId have no column, so they exist only in memory. toString lazily caches
 * a lower-cased name for matching. updateProduct persists the whole object through the DAO.
 */
package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.CustomProductDAO;

@DatabaseTable(tableName = "products")
public class CustomProduct extends Product {

    public static CustomProductDAO getDAO() throws SQLException {
        return HelperFactory.getHelper().getCustomProductDAO();
    }

    @DatabaseField
    private String barcode;

    @DatabaseField
    private double calories;

    @DatabaseField
    private double carbohydrates;

    @DatabaseField
    private String comment;

    /**
     * Required column, so every saved product must state which base it belongs to.
     */
    @DatabaseField(columnName = "custom_base", canBeNull = false)
    private boolean customBase;

    /**
     * New objects start as not deleted and need sync; both columns are non-null.
     */
    @DatabaseField(canBeNull = false)
    private boolean deleted = false;

    @DatabaseField
    private double fats;

    @DatabaseField
    private int gi;
    /**
     * Generated on insert; it stays 0 until the product is saved, and it takes part in equals and
     * hashCode.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int uvarka;

    @DatabaseField(canBeNull = false)
    private boolean mix;

    @DatabaseField
    private String name;

    /**
     * Not a column, so it is empty after a load until toString or setNameLower fills it. setName
     * leaves it unchanged, so once it is filled toString keeps returning it until setNameLower
     * replaces it.
     */
    private String nameLower;

    /**
     * Not a column; it is held only in memory and is lost when the object is reloaded.
     */
    private int onlineId;

    /**
     * foreignAutoRefresh makes ORMLite load the full Profile whenever a product is read, which
     * equals and hashCode rely on when they compare profiles.
     */
    @DatabaseField(columnName = "profile_id", foreign = true, foreignAutoRefresh = true)
	private Profile profile;

    @DatabaseField
    private double proteins;

    /**
     * Starts true, so a newly built product is marked until setSync(false) is called.
     */
    @DatabaseField(canBeNull = false)
    private boolean sync = true;

    @Override
    public int calcCaloriesByPFC() {
        // Uses 4 kcal per gram for protein and carbohydrate and 9 for fat; proteins 10, fats 5 and
        // carbohydrates 20 give 40 + 45 + 80 = 165. Math.round returns a long, which is then cast
        // to int.
        return (int) Math.round(getProteins() * 4 + getFats() * 9 + getCarbohydrates() * 4);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        CustomProduct that = (CustomProduct) o;

        // Equality needs id, customBase, name and profile to match. Nutrient values and flags are
        // ignored, so edited copies of one saved product still compare equal.
        if (id != that.id)
            return false;
        if (customBase != that.customBase)
            return false;
        if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null)
            return false;
        // Profiles are compared with Profile.equals, and two null profiles count as equal.
        return profile != null ? profile.equals(that.profile)
                : that.profile == null;
    }

    public String getBarcode() {
        return barcode;
    }

    @Override
    public double getCalories() {
        return calories;
    }

    @Override
    public double getCarbohydrates() {
        return carbohydrates;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public double getFats() {
        return fats;
    }

    @Override
    public int getGi() {
        return gi;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getNameLower() {
        return nameLower;
    }

    public int getOnlineId() {
        return onlineId;
    }

    public Profile getProfile() {
        return profile;
    }

    @Override
    public double getProteins() {
        return proteins;
    }

    public int getUvarka() {
        return uvarka;
    }

    @Override
    public int hashCode() {
        // name is left out here even though equals checks it; equal objects still hash alike
        // because id, customBase and profile are all compared in equals.
        int result = id;
        result = 31 * result + (customBase ? 1 : 0);
        result = 31 * result + (profile != null ? profile.hashCode() : 0);
        return result;
    }

    @Override
    public boolean isCustomBase() {
        return customBase;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public boolean isMix() {
        return mix;
    }

    public boolean isSync() {
        return sync;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @Override
    public void setCalories(double calories) {
        this.calories = calories;
    }

    @Override
    public void setCarbohydrates(double carbohydrates) {
        this.carbohydrates = carbohydrates;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public void setCustomBase(boolean customBase) {
        this.customBase = customBase;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public void setFats(double fats) {
        this.fats = fats;
    }

    @Override
    public void setGi(int gi) {
        this.gi = gi;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void setMix(boolean mix) {
        this.mix = mix;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setNameLower(String nameLower) {
        this.nameLower = nameLower;
    }

    public void setOnlineId(int onlineId) {
        this.onlineId = onlineId;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    @Override
    public void setProteins(double proteins) {
        this.proteins = proteins;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public void setUvarka(int uvarka) {
        this.uvarka = uvarka;
    }

    @Override
    public String toString() {
		// Returns the cached value first, computes and caches it from name second, and returns an
		// empty string when both are null.
		if (nameLower != null)
			return nameLower;
		if (name != null){
			// Lower-cases the name and replaces ё with е, so text written with either letter
			// produces the same key.
			nameLower = name.toLowerCase().replace('ё', 'е');
			return nameLower;
		}
		return "";
	}

    /**
     * Inserts or updates this product through its DAO. A SQLException is printed and false is
     * returned, so the caller can tell that the save failed.
     */
    public boolean updateProduct() {
        try {
            // Inserts the product if no row with its id exists, otherwise updates that row.
            getDAO().createOrUpdate(this);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
