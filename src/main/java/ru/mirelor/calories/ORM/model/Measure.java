package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.MeasureDAO;

@DatabaseTable(tableName = "measures")
public class Measure {

    public static MeasureDAO getDAO() throws SQLException {
        return HelperFactory.getHelper().getMeasureDAO();
    }

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private int weight;
}
