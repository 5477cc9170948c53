package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.EatingTemplateDAO;

/**
 * One row of a named eating template. The rows of a template share its template_name and each
 * holds one product with its "HH:mm" time and nutrient values, laid out like an eating item.
 */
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
    /**
     * Non-null like the column updateFromVersion23 added with DEFAULT 0.
     */
    @DatabaseField(canBeNull = false)
    private boolean animal;
    @DatabaseField(columnName = "custom_name")
    private String customName;

    /**
     * Not a column: the product cache filled by getProduct.
     */
    private Product product;

    public double getBreadUnits() {
        return breadUnits;
    }

    public int getCalories() {
        return calories;
    }

    public double getCarbohydrates() {
        return carbohydrates;
    }

    public String getComment() {
        return comment;
    }

    public String getComment1() {
        return comment1;
    }

    public String getComment2() {
        return comment2;
    }

    public String getComment3() {
        return comment3;
    }

    public String getCustomName() {
        return customName;
    }

    public double getFats() {
        return fats;
    }

    public double getGN() {
        return GN;
    }

    /**
     * Same rules as EatingItem.getProduct: a row with a custom name gets a placeholder product
     * with id -1, the custom flag and GI -1; otherwise the product is loaded once from the table
     * picked by customBase and cached. A missing row or a SQLException gives null.
     */
    public Product getProduct() {
        if (!(customName == null || customName.isEmpty())) {
            product = new CustomProduct();
            product.setId(-1);
            product.setCustomBase(true);
            product.setGi(-1);
            return product;
        }
        if (product == null) {
            try {
                if (customBase)
                    product = CustomProduct.getDAO().queryForId(productId);
                else
                    product = MainProduct.getDAO().queryForId(productId);
            } catch (SQLException e) {
                product = null;
            }
        }
        return product;
    }

    /**
     * The custom name when there is one, otherwise the product's name, or "" without a product.
     */
    public String getProductName() {
        if (customName != null && !customName.isEmpty()) {
            return customName;
        } else if (getProduct() != null) {
            return getProduct().getName();
        } else {
            return "";
        }
    }

    public double getProteins() {
        return proteins;
    }

    public String getTemplateName() {
        return templateName;
    }

    /**
     * @return время приёма пищи в формате HH:mm
     */
    public String getTime() {
        return time;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isAnimal() {
        return animal;
    }

    public void setAnimal(boolean animal) {
        this.animal = animal;
    }

    public boolean isCustomBase() {
        return customBase;
    }

    public boolean isReminder() {
        return reminder;
    }

    public void setBreadUnits(double breadUnits) {
        this.breadUnits = breadUnits;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public void setCarbohydrates(double carbohydrates) {
        this.carbohydrates = carbohydrates;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setComment1(String comment1) {
        this.comment1 = comment1;
    }

    public void setComment2(String comment2) {
        this.comment2 = comment2;
    }

    public void setComment3(String comment3) {
        this.comment3 = comment3;
    }

    /**
     * Clears the product cache, since the base decides which table getProduct reads.
     */
    public void setCustomBase(boolean customBase) {
        this.customBase = customBase;
        this.product = null;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setFats(double fats) {
        this.fats = fats;
    }

    public void setGN(double GN) {
        this.GN = GN;
    }

    /**
     * Clears the product cache, so getProduct loads the new product.
     */
    public void setProductId(int productId) {
        this.productId = productId;
        this.product = null;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setProteins(double proteins) {
        this.proteins = proteins;
    }

    public void setReminder(boolean reminder) {
        this.reminder = reminder;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
