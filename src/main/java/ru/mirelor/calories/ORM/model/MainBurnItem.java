/*
 * Maps a row of main_burn_items onto BurnItem, so code that takes a BurnItem, such as
 * BurnerItem.recalc, reads the name and burn rate through the overridden getters. The static
 * getDAO gets the DAO from the shared helper.
 */
package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.MainBurnItemDAO;

/**
 * A burn item of the bundled activity base, loaded from main_base/burner.dat. The id comes from
 * that file and is not generated.
 */
@DatabaseTable(tableName = "main_burn_items")
public class MainBurnItem extends BurnItem {

    public static MainBurnItemDAO getDAO() throws SQLException {
        return HelperFactory.getHelper().getMainBurnItemDAO();
    }

    /**
     * Not generated, so the id must be set through setId before the row is stored.
     */
    @DatabaseField(id = true)
    private long id;

    /**
     * Calories per kilogram of body weight per hour, the rate BurnerItem.recalc multiplies by
     * weight.
     */
    @DatabaseField
    private double kgchas;

    @DatabaseField
    private String name;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public double getKgchas() {
        return kgchas;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setKgchas(double kgchas) {
        this.kgchas = kgchas;
    }

    @Override
    public void setName(String _name) {
        this.name = _name;
    }
}
