/*
 * ORMLite data access for Reminders rows keyed by Integer; every operation is BaseDaoImpl's own.
 */
package ru.mirelor.calories.ORM.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.model.Reminders;

public class RemindersDAO extends BaseDaoImpl<Reminders, Integer> {

    public RemindersDAO(ConnectionSource connectionSource, Class<Reminders> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
