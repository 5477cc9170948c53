/*
 * Stores six time strings per profile in time_preset, one row per profile keyed by that profile's
 * id. Setters raise an in-memory modified flag when the new string differs from the current one.
 * get loads the row for a given profile by its id.
 */
package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.TimePresetDAO;

@DatabaseTable(tableName="time_preset")
public class TimePreset {
    /**
     * Not generated: the profile id is the primary key, so it must be set before the row is
     * created, and each profile has at most one preset.
     */
    @DatabaseField(id=true, columnName="profile_id")
    private int profileId;
    @DatabaseField
    private String time1;
    @DatabaseField
    private String time2;
    @DatabaseField
    private String time3;
    @DatabaseField
    private String time4;
    @DatabaseField
    private String time5;
    @DatabaseField
    private String time6;
    
    /**
     * Not persisted. It is cleared only through setModified.
     */
    private boolean modified;
    
    public int getProfileId() {
        return profileId;
    }
    
    public String getTime1() {
        return time1;
    }
    
    public String getTime2() {
        return time2;
    }
    
    public String getTime3() {
        return time3;
    }
    
    public String getTime4() {
        return time4;
    }
    
    public String getTime5() {
        return time5;
    }
    
    public String getTime6() {
        return time6;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
    
    /**
     * Does not touch modified.
     */
    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }
    
    /**
     * The comparison calls equals on the new value, so passing null throws NullPointerException.
     * Replacing a stored null with any string counts as a change.
     */
    public void setTime1(String time1) {
        if (!time1.equals(this.time1))
            modified = true;
        this.time1 = time1;
    }
    
    public void setTime2(String time2) {
        if (!time2.equals(this.time2))
            modified = true;
        this.time2 = time2;
    }
    
    public void setTime3(String time3) {
        if (!time3.equals(this.time3))
            modified = true;
        this.time3 = time3;
    }
    
    public void setTime4(String time4) {
        if (!time4.equals(this.time4))
            modified = true;
        this.time4 = time4;
    }
    
    public void setTime5(String time5) {
        if (!time5.equals(this.time5))
            modified = true;
        this.time5 = time5;
    }
    
    public void setTime6(String time6) {
        if (!time6.equals(this.time6))
            modified = true;
        this.time6 = time6;
    }
    
    /**
     * Looks the preset up by the profile's id. ORMLite's queryForId returns null when no such row
     * exists.
     */
    public static TimePreset get(Profile profile) throws SQLException{
		return HelperFactory.getHelper().getTimePresetDAO().queryForId(profile.getId());
	}
    
    public static TimePresetDAO getDAO() throws SQLException{
		return HelperFactory.getHelper().getTimePresetDAO();
	}
}
