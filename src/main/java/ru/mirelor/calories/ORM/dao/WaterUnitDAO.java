/*
 * Reads and removes WaterUnit rows that belong to one profile, either for a single calendar day or
 * for all days. The day-based methods pass the date through DateUtils.truncDate and then match it
 * exactly against the "day" column, which EatingDay.setDay normalizes the same way. The profile is
 * matched by its id in the "profile_id" column.
 */
package ru.mirelor.calories.ORM.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.WaterUnit;
import ru.mirelor.calories.tools.DateUtils;

public class WaterUnitDAO extends BaseDaoImpl<WaterUnit, Long> {

    /**
     * Gives the entity class and connection source to BaseDaoImpl, which builds the table mapping
     * from the WaterUnit annotations.
     */
    public WaterUnitDAO(ConnectionSource connectionSource, Class<WaterUnit> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
	
	public void deleteByDay(Date day, Profile profile) throws SQLException {
		// The "day" column is matched by exact equality, so the argument is normalized first;
		// passing the raw timestamp would miss rows stored under the normalized value.
		Date _day = DateUtils.truncDate(day); 
        DeleteBuilder<WaterUnit, Long> deleteBuilder = deleteBuilder();
        // Both conditions are joined with and(), so only the given profile's rows for that day are
        // removed; a null profile throws NullPointerException at getId.
        deleteBuilder.where().eq("day", _day).and().eq("profile_id", profile.getId());
		deleteBuilder.delete();

	}

	public void deleteByProfile(Profile p) throws SQLException {
        // A null profile makes this a no-op instead of an exception.
        if(p!=null) {
            DeleteBuilder<WaterUnit, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("profile_id", p.getId());
            deleteBuilder.delete();
        }
	}

    public List<WaterUnit> getByDay(Date day, Profile profile) throws SQLException {
        Date _day = DateUtils.truncDate(day);
        QueryBuilder<WaterUnit, Long> queryBuilder = queryBuilder();
        // Uses the same filter as deleteByDay; when nothing matches, the returned list is empty
        // rather than null.
        queryBuilder.where().eq("day", _day).and().eq("profile_id", profile.getId());
        return queryBuilder.query();
    }
}
