package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.WaterUnitDAO;
import ru.mirelor.calories.tools.DateUtils;

/**
 * One drink of water: its volume in ml, the day it counts for and its time of day as "HH:mm".
 */
@DatabaseTable(tableName = "water_units")
public class WaterUnit {

    public static WaterUnitDAO getDAO() throws SQLException {
        return HelperFactory.getHelper().getWaterUnitDAO();
    }

    @DatabaseField(generatedId = true)
    private long id;
    /**
     * Stored truncated to the day start, because WaterUnitDAO matches it exactly against a
     * truncated date.
     */
    @DatabaseField
    private Date day;
    @DatabaseField
    private String time;
    @DatabaseField
    private int volume;
    @DatabaseField(columnName = "profile_id", foreign = true)
    private Profile profile;

    /**
     * The day with the hour and minute of time. A time that is null or not "HH:mm" leaves the day
     * start. The day must be set.
     */
    public Date getDayTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        if (time != null) {
            try {
                Calendar timeCalendar = Calendar.getInstance();
                timeCalendar.setTime(new SimpleDateFormat("HH:mm").parse(time));
                calendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return calendar.getTime();
    }

    public String getTime() {
        return time;
    }

    public int getVolume() {
        return volume;
    }

    public void setDay(Date day) {
        this.day = DateUtils.truncDate(day);
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
