/*
 * ORMLite data access for PFCPreset rows keyed by Integer, using only the inherited BaseDaoImpl
 * operations.
 */
package ru.mirelor.calories.ORM.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.model.PFCPreset;

public class PFCPresetDAO extends BaseDaoImpl<PFCPreset, Integer> {
    public PFCPresetDAO(ConnectionSource connectionSource, Class<PFCPreset> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
