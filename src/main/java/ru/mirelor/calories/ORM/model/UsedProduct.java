package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.UsedProductDAO;

@DatabaseTable(tableName = "used_products")
public class UsedProduct {

    public static UsedProductDAO getDAO() throws SQLException {
        return HelperFactory.getHelper().getUsedProductDAO();
    }

    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField(columnName = "product_id")
    private int productId;
    @DatabaseField(columnName = "custom_base")
    private boolean customBase;
    @DatabaseField(columnName = "profile_id", foreign = true)
    private Profile profile;
    @DatabaseField
    private int weight;
    @DatabaseField
    private Date date;
}
