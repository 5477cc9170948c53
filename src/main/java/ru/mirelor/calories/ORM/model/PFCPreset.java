/*
 * Stores a profile's whole-number targets for proteins, fats and carbohydrates, with a title and
 * calorie limit, in the pfc_preset table. Rows link to a profile through the plain profile_id
 * column rather than a foreign object, and get fetches the first match through the helper-provided
 * DAO. The modified flag is not persisted and changes only through setModified; unlike the
 * eating-item classes, the setters here never raise it.
 */
package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.PFCPresetDAO;

/**
 * Набор норм БЖУ и калорий
 */
@DatabaseTable(tableName = "pfc_preset")
public class PFCPreset {

    /**
     * Looks up the first PFCPreset whose profile_id is the profile's id, or null when it has none.
     */
    public static PFCPreset get(Profile profile) throws SQLException {
        return getDAO().queryBuilder().where().eq("profile_id", profile.getId()).queryForFirst();
    }

    public static PFCPresetDAO getDAO() throws SQLException {
        return HelperFactory.getHelper().getPFCPresetDAO();
    }

    /**
     * Assigned by the database when the row is inserted.
     */
    @DatabaseField(generatedId = true)
    private long id;
    /**
     * get matches this column against profile.getId(), so setProfileId must hold that same value
     * for the preset to be found.
     */
    @DatabaseField(columnName = "profile_id")
    private int profileId;
    @DatabaseField
    private int proteins;
    @DatabaseField
    private int fats;
    @DatabaseField
    private int carbohydrates;
    @DatabaseField
    private String title;
    @DatabaseField(columnName = "day_of_week")
    private int dayOfWeek;
    @DatabaseField(columnName = "calories_limit")
    private int caloriesLimit;

    private boolean modified;

    public int getCaloriesLimit() {
        return caloriesLimit;
    }

    public int getCarbohydrates() {
        return carbohydrates;
    }

    public int getFats() {
        return fats;
    }

    public int getProfileId() {
        return profileId;
    }

    public int getProteins() {
        return proteins;
    }

    public boolean isModified() {
        return modified;
    }

    public void setCarbohydrates(int carbohydrates) {
        this.carbohydrates = carbohydrates;
    }

    public void setFats(int fats) {
        this.fats = fats;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public void setProteins(int proteins) {
        this.proteins = proteins;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCaloriesLimit(int caloriesLimit) {
        this.caloriesLimit = caloriesLimit;
    }
}
