package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.RemindersDAO;

/**
 * The reminders table, created by onCreate and updateFromVersion13. No code reads or writes its
 * rows (reminder settings live in the preferences), so it holds only the id.
 */
@DatabaseTable(tableName = "reminders")
public class Reminders {

    public static RemindersDAO getDAO() throws SQLException {
        return HelperFactory.getHelper().getRemindersDAO();
    }

    @DatabaseField(generatedId = true)
    private int id;
}
