package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.EatingItemDAO;

/**
 * One meal entry per row. The modified flag and the product cache are plain fields, not columns.
 */
@DatabaseTable(tableName = "eating_items")
public class EatingItem {
	
	public static EatingItemDAO getDAO() throws SQLException {
		return HelperFactory.getHelper().getEatingItemDAO();
	}

	@DatabaseField(generatedId = true)
	private long id;
	@DatabaseField(columnName = "profile_id", foreign = true)
	private Profile profile;
	@DatabaseField(columnName = "date_time")
	private Date dateTime;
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
	/**
	 * Declared non-null, so a row always stores a value for this flag.
	 */
	@DatabaseField(canBeNull = false)
	private boolean animal;
	@DatabaseField(columnName = "reminder")
	private boolean reminder;

    @DatabaseField(columnName = "custom_name")
    private String customName;
	/**
	 * Set by the nutrient, weight, time and product setters only when the value differs. NaN never
	 * equals itself, so setting NaN always marks the entry.
	 */
	private boolean modified;
	private Product product;



	/**
	 * Copies everything except id, reminder and modified. The copy keeps id 0, so saving it
	 * creates a new row. The product, profile and Date objects are shared, not copied, so changing
	 * the Date through one entry changes the other.
	 */
	public EatingItem Clone() {
		EatingItem result = new EatingItem();
		result.productId = this.productId;
		result.customBase = this.customBase;
		result.weight = this.weight;
		result.proteins = this.proteins;
		result.fats = this.fats;
		result.carbohydrates = this.carbohydrates;
		result.calories = this.calories;
		result.breadUnits = this.breadUnits;
		result.GN = this.GN;
		result.comment = this.comment;
        result.comment1 = this.comment1;
        result.comment2 = this.comment2;
        result.comment3 = this.comment3;
        result.customName = this.customName;
		result.product = this.product;
		result.dateTime = this.dateTime;
		result.profile = this.profile;
		result.animal = this.animal;
		return result;
	}

	/**
	 * Рассчитать количество ХЕ на приём пищи
	 * @return хлебные единицы
	 */
	public double calcBreadUnits() {
		// A blank setting, an unparsable one or zero all fall back to 12 g of carbohydrate per
		// unit.
		String txtAmount = Core.get().getPreferences().getString("bred_unit_weight", "12");
		double value = 12.0;
		try {
			if (txtAmount != null && !txtAmount.isEmpty()) {
				value = Double.parseDouble(txtAmount);
			}
		} catch (Exception e) {
			// неверное значение настройки: остаётся значение по умолчанию
		}
		// The zero check keeps the division from yielding Infinity.
		if (value == 0) {
			value = 12.0;
		}

		// Uses the stored carbohydrates. Example: 25 g at 12 g per unit gives 2.0833, rounded to
		// 2.08.
		return (Math.round((getCarbohydrates() / value) * 100)) / (double) 100;
	}

	/**
	 * Рассчитать калорийность приёма пищи
	 * @return калорийность
	 */
	public int calcCalories() {
		// Product calories are per 100 g. Example: 150 g at 250 kcal gives 375. Needs getProduct()
		// to return a product.
		return (int) Math.round(this.getWeight() * this.getProduct().getCalories()
				/ (double) 100);
	}

	/**
	 * Рассчитать калорийность приёма пищи по БЖУ
	 * @return калорийность
	 */
	public int calcCaloriesByPFC() {
		// Uses 9 kcal per gram of fat and 4 per gram of protein or carbohydrate. Example: 10, 5
		// and 20 g give 90 + 20 + 80 = 190.
		return (int) Math.round(getFats() * 9
				+ getProteins() * 4
				+ getCarbohydrates() * 4
		);
	}

	/**
	 * Рассчитать углеводную нагрузку на приём пищи
	 * @return УГ
	 */
	public double calcCarbohydrates() {
		// Scales the per-100 g value by weight and rounds to two decimals. Example: 150 g at
		// 12.345 gives 18.5175, rounded to 18.52.
		return Math.round(
				((this.getWeight() * this.getProduct().getCarbohydrates() / (double)100))
				*(double)100) / (double)100;
	}

	/**
	 * Рассчитать содержание жиров на приём пищи
	 * @return жиры (г)
	 */
	public double calcFats() {
		return Math.round(
				((this.getWeight() * this.getProduct().getFats() / (double)100))
				*(double)100) / (double)100;
	}

	/**
	 * Рассчитать гликемическую нагрузку на приём пищи
	 * @return ГН, -1 при недоступности хотя бы одного из параметров
	 */
	public double calcGN() {

		// Reads the stored carbohydrates, so setCarbohydrates should run before this. The result
		// is not rounded. Example: GI 50 with 30 g gives 15.
		double value = (this.getProduct().getGi() * this.getCarbohydrates() / (double)100);
		// A negative GI, such as the -1 on the custom-name placeholder, yields -1.
		if (value < 0 || this.getProduct().getGi() < 0) {

			return -1;
		} else {

			return value;
		}
	}

	/**
	 * Рассчитать содержание белков на приём пищи
	 * @return белки (г)
	 */
	public double calcProteins() {
		return Math.round(
				((this.getWeight() * this.getProduct().getProteins() / (double)100))
				*(double)100) / (double)100;
	}

	/**
	 * Метод возвращает объект продукта
	 * @return продукт
	 */
	public Product getProduct() {
	    // A non-empty custom name replaces any cached product with a fresh placeholder on every
	    // call. The placeholder has id -1, the custom flag set and GI -1.
	    if(!(customName == null || customName.isEmpty())){
            this.product = new CustomProduct();
            this.product.setId(-1);
            this.product.setCustomBase(true);
            this.product.setGi(-1);
            return this.product;
        }
		// Loads the product once from the table picked by customBase and caches it. A missing row
		// or a SQLException leaves the cache null, so the next call queries again.
		if (this.product == null) {
			if (this.customBase) {
				try {
					this.product = CustomProduct.getDAO().queryForId(productId);
					return this.product;
				} catch (SQLException e) {
					this.product = null;
					return null;
				}
			} else {
				try {
					this.product = MainProduct.getDAO().queryForId(productId);
					return this.product;
				} catch (SQLException e) {
					this.product = null;
					return null;
				}
			}
		} else {
			return this.product;
		}
	}

	/**
	 * @return ХЕ
	 */
	public double getBreadUnits() {
		return breadUnits;
	}

	/**
	 * @return калории
	 */
	public int getCalories() {
		return calories;
	}

	/**
	 * @return УГ
	 */
	public double getCarbohydrates() {
		return carbohydrates;
	}
	/**
	 * @return комментарий
	 */
	public String getComment() {
		return comment;
	}
	/**
	 * @return комментарий1
	 */
	public String getComment1() {
		return comment1;
	}
	/**
	 * @return комментарий2
	 */
	public String getComment2() {
		return comment2;
	}
	/**
	 * @return комментарий3
	 */
	public String getComment3() {
		return comment3;
	}

    /**
     * @return название продукта
     */
    public String getCustomName() {
        return customName;
    }
    /**
	 * @return дата и время приёма пищи
	 */
	public Date getDateTime() {
		// Fills a missing time with the current time without setting modified. The comparators
		// call this, so sorting stamps unset entries.
		if (dateTime == null) {
			dateTime = Calendar.getInstance().getTime();
		}
		return dateTime;
	}

	/**
	 * Each entry has its own formatter, because SimpleDateFormat keeps mutable state and is not
	 * thread-safe.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Получить форматированное представление времени приема
	 * @return время приёма пищи (в формате HH:mm)
	 */
	public String getTime() {
		return timeFormat.format(getDateTime());
	}

	/**
	 * @return жиры
	 */
	public double getFats() {
		return fats;
	}
	/**
	 * @return гликемическая нагрузка
	 */
	public double getGN() {
		return GN;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the productId
	 */
	public int getProductId() {
		return productId;
	}

	/**
	 * @return название блюда
	 */
	public String getProductName() {
		// A custom name takes precedence over the product name. With neither available, this
		// returns an empty string.
		if(this.customName != null && !this.customName.equals("")){
            return customName;
        }else if(getProduct() != null){
			return getProduct().getName();
		}else{
			return "";
		}

	}

	/**
	 * @return профиль
	 */
	public Profile getProfile() {
		return profile;
	}

	/**
	 * @return белки
	 */
	public double getProteins() {
		return proteins;
	}

	/**
	 * @return the weight
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * @return the animal
	 */
	public boolean isAnimal() {
		return animal;
	}

	/**
	 * @return the customBase
	 */
	public boolean isCustomBase() {
		return customBase;
	}

	/**
	 * @return признак наличия изменений в приеме пищи
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * @return the reminder
	 */
	public boolean isReminder() {
		return reminder;
	}

	/**
	 * @param animal the animal to set
	 */
	public void setAnimal(boolean animal) {
		this.animal = animal;
	}

	/**
	 * @param breadUnits ХЕ
	 */
	public void setBreadUnits(double breadUnits) {
		if (this.breadUnits != breadUnits) {
			this.modified = true;
		}
		this.breadUnits = breadUnits;
	}

	/**
	 * @param calories калории
	 */
	public void setCalories(int calories) {
		if (this.calories != calories) {
			this.modified = true;
		}
		this.calories = calories;
	}

	/**
	 * @param carbohydrates УГ
	 */
	public void setCarbohydrates(double carbohydrates) {
		if (this.carbohydrates != carbohydrates) {
			this.modified = true;
		}
		this.carbohydrates = carbohydrates;
	}

	/**
	 * @param comment комментарий
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @param comment1 комментарий1
	 */
	public void setComment1(String comment1) {
		this.comment1 = comment1;
	}

	/**
	 * @param comment2 комментарий2
	 */
	public void setComment2(String comment2) {
		this.comment2 = comment2;
	}
	/**
	 * @param comment3 комментарий3
	 */
	public void setComment3(String comment3) {
		this.comment3 = comment3;
	}

	/**
	 * @param customBase custom product base
	 */
	public void setCustomBase(boolean customBase) {
		this.customBase = customBase;
		if (customBase) {
			this.modified = true;
		}
		this.customBase = customBase;
	}

    /**
     * Custom name of product
     * @param customName название продукта
     */
    public void setCustomName(String customName) {
        this.customName = customName;
    }

	/**
	 * @param dateTime дата и время приёма пищи
	 */
	public void setDateTime(Date dateTime) {
		// Marks the entry when the time goes from null to set, from set to null, or to a different
		// instant.
		if ((this.dateTime == null && dateTime != null) || (this.dateTime != null && dateTime == null)
			|| (this.dateTime != null && !this.dateTime.equals(dateTime))) {
			this.modified = true;
		}
		this.dateTime = dateTime;
	}
	/**
	 * @param fats жиры
	 */
	public void setFats(double fats) {
		if (this.fats != fats) {
			this.modified = true;
		}
		this.fats = fats;
	}

	/**
	 * @param GN гликемическая нагрузка
	 */
	public void setGN(double GN) {
		if (this.GN != GN) {
			this.modified = true;
		}
		this.GN = GN;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @param modified the modified to set
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * @param product объект продукта
	 */
	public void setProduct(Product product) {
		// A null product sets productId to -1. It leaves customBase as it is and does not set
		// modified.
		if (product != null) {
			// Marks the entry only when the product's identity changes, that is its id or which
			// table it comes from.
			if (this.productId != product.getId() || this.customBase != product.isCustomBase()) {
				this.modified = true;
			}
			this.productId = product.getId();
			this.customBase = product.isCustomBase();
		} else {
			this.productId = -1;
		}
		this.product = product;
	}
	
	/**
	 * @param productId the productId to set
	 */
	public void setProductId(int productId) {
		this.productId = productId;
	}

	/**
	 * @param profile профиль
	 */
	public void setProfile(Profile profile) {
		this.profile = profile;
	}
	/**
	 * @param proteins белки
	 */
	public void setProteins(double proteins) {
		if (this.proteins != proteins) {
			this.modified = true;
		}
		this.proteins = proteins;
	}

	/**
	 * @param reminder the reminder to set
	 */
	public void setReminder(boolean reminder) {
		this.reminder = reminder;
	}

	/**
	 * @param weight the weight to set
	 */
	public void setWeight(int weight) {
		if (this.weight != weight) {
			this.modified = true;
		}
		this.weight = weight;
	}

}
