package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.BurnerItemDAO;

/**
 * One activity entry of a day: the activity's name, its duration in minutes and the calories it
 * burned.
 */
@DatabaseTable(tableName = "burner_items")
public class BurnerItem {

    public static BurnerItemDAO getDAO() throws SQLException {
        return HelperFactory.getHelper().getBurnerItemDAO();
    }

    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private Date day;
    @DatabaseField
    private String name;
    /**
     * In minutes.
     */
    @DatabaseField
    private int duration;
    @DatabaseField
    private int calories;
    @DatabaseField
    private String comment;
    /**
     * Without foreignAutoRefresh, ORMLite fills only the id of this profile when loading.
     */
    @DatabaseField(columnName = "profile_id", foreign = true)
    private Profile profile;

    public int getCalories() {
        return calories;
    }

    public String getComment() {
        return comment;
    }

    public int getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Recalculates calories from the duration as EditBurnerActivity fills them in: the stored
     * profile's weight times the burn rate (kgchas, calories per kilogram per hour) of the burn
     * item with this exact name, per minute. For example, 70 kg at a rate of 8 for 75 minutes
     * gives 700. A custom item wins over a main item of the same name, as in the editor's list.
     * With no such item, no profile or a failed query, calories stay as they were.
     */
    public void recalc() {
        if (profile == null) return;
        try {
            BurnItem burnItem = CustomBurnItem.getDAO().getByName(name);
            if (burnItem == null) {
                burnItem = MainBurnItem.getDAO().getByName(name);
            }
            // The profile is read again, because a loaded item's profile holds only its id.
            Profile storedProfile = Profile.getDAO().queryForId(profile.getId());
            if (burnItem == null || storedProfile == null) return;
            calories = (int) Math.round(
                    ((storedProfile.getWeight() * burnItem.getKgchas()) / 60) * duration);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
