package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.RemindersDAO;

@DatabaseTable(tableName = "reminders")
public class Reminders {

    public static RemindersDAO getDAO() throws SQLException {
        return HelperFactory.getHelper().getRemindersDAO();
    }

    @DatabaseField(generatedId = true)
    private int id;
}
