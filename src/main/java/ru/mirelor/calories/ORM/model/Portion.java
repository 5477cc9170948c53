/*
 * Stores a named, weighed portion in the portions table, pointing at a product by id plus a flag
 * that picks the custom or the main product table for that id. The product object itself is not
 * persisted. getProduct loads it from the matching DAO on first use and caches it. setProduct
 * caches a given product and copies its id and flag into the stored columns.
 */
package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.PortionDAO;

@DatabaseTable(tableName = "portions")
public class Portion {
	@DatabaseField(generatedId = true)
    private int id;
	@DatabaseField
    private String name;
	@DatabaseField(canBeNull = false, columnName = "product_id")
	private int productId;
	@DatabaseField(canBeNull = false, columnName = "custom_base")
	private boolean customBase;
	@DatabaseField
    private int weight;
	
	/**
	 * Not a database column. It is filled lazily by getProduct or directly by setProduct.
	 */
	private Product product;
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Loads the product only while the cache is empty. If the query throws SQLException, or finds
	 * no row, the cache stays null and the next call queries again.
	 */
	public Product getProduct() {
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
	
	public int getProductId() {
		return productId;
	}
	
	public int getWeight() {
		return weight;
	}
	
	public boolean isCustomBase() {
		return customBase;
	}
	
	public void setCustomBase(boolean customBase) {
		this.customBase = customBase;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * A null product stores productId -1 and leaves customBase unchanged.
	 */
	public void setProduct(Product product) {
		if (product != null) {
			productId = product.getId();
			customBase = product.isCustomBase();
		}
		else
			productId = -1;
		this.product = product;
	}
	
	public void setProductId(int productId) {
		this.productId = productId;
	}
	
	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	public static PortionDAO getDAO() throws SQLException{
		return HelperFactory.getHelper().getPortionDAO();
	}
}
