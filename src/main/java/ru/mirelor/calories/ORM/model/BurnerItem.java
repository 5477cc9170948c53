package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.BurnerItemDAO;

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
    @DatabaseField
    private int duration;
    @DatabaseField
    private int calories;
    @DatabaseField
    private String comment;
    @DatabaseField(columnName = "profile_id", foreign = true)
    private Profile profile;
}
