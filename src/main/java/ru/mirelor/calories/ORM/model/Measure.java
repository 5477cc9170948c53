package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.MeasureDAO;

/**
 * A named household measure, such as a cup, and its weight in grams. Measures are shared by all
 * profiles.
 */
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

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getWeight() {
        return weight;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
