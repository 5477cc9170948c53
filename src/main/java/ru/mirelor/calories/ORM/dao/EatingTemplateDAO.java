/*
 * Reads and changes eating-template rows through ORMLite, keyed by a Long id. Lookups filter on
 * the profile_id or template_name column, and the full and per-profile lists come back sorted by
 * template name, ascending. getAllRaw dumps the table as semicolon-joined text lines. rename and
 * isNameExists work on template names across every profile, since neither filters by profile.
 */
package ru.mirelor.calories.ORM.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.Profile;

public class EatingTemplateDAO extends BaseDaoImpl<EatingTemplate, Long> {
    private static final String TABLE_NAME = "eating_templates";

    public EatingTemplateDAO(ConnectionSource connectionSource, Class<EatingTemplate> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Removes every template whose profile_id equals the profile's id; a null profile returns
     * without touching the database.
     */
    public void deleteByProfile(Profile profile) throws SQLException {
        if (profile == null) return;
        DeleteBuilder<EatingTemplate, Long> qb = this.deleteBuilder();
        qb.where().eq("profile_id", profile.getId());
        this.delete(qb.prepare());
    }

    /**
     * Returns the table as text: a "[eating_templates]" marker, a header of column names, then one
     * line per row, each joined with ";". An empty table yields an empty list with no marker or
     * header; two rows yield four lines.
     */
    public List<String> getAllRaw() throws SQLException {
        final GenericRawResults<String[]> rawResults = this.queryRaw("select * FROM " + TABLE_NAME);
        List<String[]> res = rawResults.getResults();
        List<String> l = new ArrayList<>();
        if (res.size() > 0) {
            l.add("[" + TABLE_NAME + "]");
            l.add(TextUtils.join(";", rawResults.getColumnNames()));
            for (String[] ln : res) {
                l.add(TextUtils.join(";", ln));
            }
        }
        return l;
    }

    public List<EatingTemplate> getAllTemplate() throws SQLException {
        QueryBuilder<EatingTemplate, Long> qb = queryBuilder();
        qb.orderBy("template_name", true);
        return query(qb.prepare());
    }

    public EatingTemplate getById(Long id) throws SQLException {
        return queryForId(id);
    }

    /**
     * Exact match on template_name, so several templates sharing a name all come back.
     */
    public List<EatingTemplate> getByName(String name) throws SQLException {
        QueryBuilder<EatingTemplate, Long> qb = queryBuilder();
        qb.where().eq("template_name", name);
        return this.query(qb.prepare());
    }

    /**
     * A null profile returns null rather than an empty list, so callers must check for it.
     */
    public List<EatingTemplate> getByProfile(Profile profile) throws SQLException {
        if (profile == null) return null;
        QueryBuilder<EatingTemplate, Long> qb = queryBuilder();
        qb.where().eq("profile_id", profile.getId());
        qb.orderBy("template_name", true);
        return query(qb.prepare());
    }

    /**
     * Fetches the distinct names as raw strings and compares them in Java with equalsIgnoreCase,
     * so "Lunch" finds "lunch". Null names are skipped, and a null argument always gives false.
     */
    public boolean isNameExists(String name) throws SQLException {
        QueryBuilder<EatingTemplate, Long> qb = this.queryBuilder();
        qb.selectColumns("template_name");
        qb.distinct();
        List<String[]> userNames = qb.queryRaw().getResults();
        for (String[] userName : userNames) {
            if (userName[0] != null && userName[0].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every row equal to oldName, in any profile, gets newName; when no row matches, nothing
     * changes.
     */
    public void rename(String oldName, String newName) throws SQLException {
        UpdateBuilder<EatingTemplate, Long> builder = this.updateBuilder();
        builder.where().eq("template_name", oldName);
        builder.updateColumnValue("template_name", newName);
        builder.update();
    }
}
