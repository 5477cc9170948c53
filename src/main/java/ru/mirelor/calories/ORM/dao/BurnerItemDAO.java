package ru.mirelor.calories.ORM.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.model.BurnerItem;

public class BurnerItemDAO extends BaseDaoImpl<BurnerItem, Long> {

    public BurnerItemDAO(ConnectionSource connectionSource, Class<BurnerItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
