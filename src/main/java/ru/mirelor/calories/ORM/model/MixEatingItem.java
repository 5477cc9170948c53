package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.MixEatingItemDAO;

/**
 * Запись о продукте в составе блюда
 */
@DatabaseTable(tableName = "mix_items")
public class MixEatingItem {

   @DatabaseField(generatedId = true)
   private long id;
   @DatabaseField(columnName = "mix_product_id")
   private long mixProductId;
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
   @DatabaseField
   private String name;
   /**
    * Set by the nutrient, weight and product setters only when the value differs.
    */
   private boolean modified;

	public static MixEatingItemDAO getDAO() throws SQLException {
		return HelperFactory.getHelper().getMixEatingItemDAO();
	}


	private SimpleDateFormat timeFormat;

    /**
     * ORMLite builds rows through this no-argument constructor, so it must also create the
     * formatter.
     */
    public MixEatingItem(){
        this.timeFormat = new SimpleDateFormat("HH:mm");
    }

    public MixEatingItem(long mixProductId, int productId,
                         boolean customBase, int weight, double proteins, double fats, double carbohydrates,
                         int calories, double breadUnits, double GN, String comment, String name){

        this.mixProductId = mixProductId;
        this.productId = productId;
        this.customBase = customBase;
        this.weight = weight;
        this.proteins = proteins;
        this.fats = fats;
        this.carbohydrates = carbohydrates;
        this.calories = calories;
        this.breadUnits = breadUnits;
        this.GN = GN;
        this.comment = comment;
        this.name = name;

        this.timeFormat = new SimpleDateFormat("HH:mm");

    }

    /**
     * Copies every column except id, so saving the copy creates a new row. The product cache and
     * modified are not copied.
     */
    public MixEatingItem(MixEatingItem mixItem){
        this(   mixItem.getMixProductId(),
                mixItem.getProductId(),
                mixItem.isCustomBase(),
                mixItem.getWeight(),
                mixItem.getProteins(),
                mixItem.getFats(),
                mixItem.getCarbohydrates(),
                mixItem.getCalories(),
                mixItem.getBreadUnits(),
                mixItem.getGN(),
                mixItem.getComment(),
                mixItem.getName() );
    }


    /**
     * Same result as the copy constructor. It goes through the no-argument constructor, so the
     * formatter is created.
     */
    public MixEatingItem Clone() {
		MixEatingItem result = new MixEatingItem();
        result.mixProductId = mixProductId;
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
        result.name = this.name;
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
		// The zero check keeps the division from yielding Infinity. Example: 30 g at 12 g per unit
		// gives 2.5.
		if (value == 0.0) {
			value = 12.0;
		}
		return (Math.round((this.getCarbohydrates() / value) * 100)) / (double) 100;
	}

	/**
	 * Рассчитать калорийность приёма пищи
	 * @return калорийность
	 */
	public int calcCalories() {
		// Needs getProduct() to return a product. Example: 200 g at 120 kcal per 100 g gives 240.
		return (int) Math.round(this.getWeight() * this.getProduct().getCalories()
				/ (double) 100);
	}

	/**
	 * Рассчитать калорийность приёма пищи по БЖУ
	 * @return калорийность
	 */
	public int calcCaloriesByPFC() {
		// Uses 9 kcal per gram of fat and 4 per gram of protein or carbohydrate. Example: 2, 8 and
		// 15 g give 18 + 32 + 60 = 110.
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
		// Scales the per-100 g value by weight and rounds to two decimals. Example: 80 g at 4.7
		// gives 3.76.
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
		// Reads the stored carbohydrates, so setCarbohydrates should run first. A negative GI
		// yields -1.
		double value = (this.getProduct().getGi() * this.getCarbohydrates() / (double)100);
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
		// Has no custom-name placeholder, unlike EatingItem. It caches the loaded product. A
		// missing row or a SQLException leaves the cache null, so the next call queries again.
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
     * Not a column. It is filled lazily by getProduct or directly by setProduct.
     */
    private Product product;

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
	 * @return id составного блюда
	 */
	public long getMixProductId() {
		return mixProductId;
	}

    public String getName(){
        return name;
    }

	/**
	 * @return the productId
	 */
	public int getProductId() {
		return productId;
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
	 * @param customBase custom product base
	 */
	public void setCustomBase(boolean customBase) {
		if (this.customBase != customBase) {
			this.modified = true;
		}
		this.customBase = customBase;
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
	 * @param mixProductId id составного блюда
	 */
	public void setMixProductId(long mixProductId) {
		this.mixProductId = mixProductId;
	}

	/**
	 * @param modified the modified to set
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param product объект продукта
	 */
	public void setProduct(Product product) {
		// A null product sets productId to -1 and does not set modified. Identity changes mark the
		// item.
		if (product != null) {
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
	 * @param proteins белки
	 */
	public void setProteins(double proteins) {
		if (this.proteins != proteins) {
			this.modified = true;
		}
		this.proteins = proteins;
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
