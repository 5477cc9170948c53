package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.EatingTemplateDAO;

@DatabaseTable(tableName = "eating_templates")
public class EatingTemplate {

    public static EatingTemplateDAO getDAO() throws SQLException {
        return HelperFactory.getHelper().getEatingTemplateDAO();
    }

    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField(columnName = "profile_id", foreign = true)
    private Profile profile;
    @DatabaseField(columnName = "template_name")
    private String templateName;
    @DatabaseField
    private String time;
    @DatabaseField(columnName = "product_id")
    private int productId;
    @DatabaseField(columnName = "custom_base")
    private boolean customBase;
    @DatabaseField
    private int weight;
    @DatabaseField
    private double proteins;
    @DatabaseField
    private double fats;
    @DatabaseField
    private double carbohydrates;
    @DatabaseField
    private int calories;
    @DatabaseField(columnName = "bread_units")
    private double breadUnits;
    @DatabaseField(columnName = "gn")
    private double GN;
    @DatabaseField(columnName = "comment")
    private String comment;
    @DatabaseField(columnName = "comment1")
    private String comment1;
    @DatabaseField(columnName = "comment2")
    private String comment2;
    @DatabaseField(columnName = "comment3")
    private String comment3;
    @DatabaseField(columnName = "reminder")
    private boolean reminder;
    @DatabaseField(canBeNull = false)
    private boolean animal;
    @DatabaseField(columnName = "custom_name")
    private String customName;

    private Product product;
}
