/*
 * Maps the burn_items table as the concrete BurnItem. It stores a generated id, the kgchas value
 * and the name, and links the item to a Profile through a foreign key. toString is inherited from
 * BurnItem, so the item must have a non-null name before it is displayed.
 */
package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.CustomBurnItemDAO;

@DatabaseTable(tableName = "burn_items")
public class CustomBurnItem extends BurnItem {

	/**
	 * Fetches the DAO from HelperFactory on every call rather than caching it.
	 */
	public static CustomBurnItemDAO getDAO() throws SQLException {
		return HelperFactory.getHelper().getCustomBurnItemDAO();
	}

	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField
	private double kgchas;

	@DatabaseField
	private String name;

	/**
	 * The column holds only the profile's id; without foreignAutoRefresh, a loaded item carries a
	 * Profile with just its id set until that profile is refreshed.
	 */
	@DatabaseField(columnName = "profile_id", foreign = true)
	private Profile profile;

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

	public Profile getProfile() {
		return profile;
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

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
}
