package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.WaterUnitDAO;

@DatabaseTable(tableName = "water_units")
public class WaterUnit {

    public static WaterUnitDAO getDAO() throws SQLException {
        return HelperFactory.getHelper().getWaterUnitDAO();
    }

    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private Date day;
    @DatabaseField
    private String time;
    @DatabaseField
    private int volume;
    @DatabaseField(columnName = "profile_id", foreign = true)
    private Profile profile;
}
