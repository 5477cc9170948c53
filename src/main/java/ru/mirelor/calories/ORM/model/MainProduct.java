/*
 * Maps one row of the main_products table onto Product, reaching its DAO through the shared
 * helper. Nutrient values are per 100 g, since eating items scale them by weight over 100.
 * Identity is the pair of id and customBase, used alike by equals and hashCode. toString gives a
 * lowercased name with ё folded to е and caches it in nameLower.
 */
package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.MainProductDAO;

/**
 * Продукт, взятый из основной базы
 */
@DatabaseTable(tableName = "main_products")
public class MainProduct extends Product {

	public static MainProductDAO getDAO() throws SQLException {
		return HelperFactory.getHelper().getMainProductDAO();
	}
	/**
	 * The key is not generated by ORMLite; whatever setId stores is the value written.
	 */
	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField(canBeNull = false, columnName = "custom_base")
	private boolean customBase;
	@DatabaseField
	private double calories;
	@DatabaseField
	private double carbohydrates;
	@DatabaseField
	private double fats;
	@DatabaseField
	private double proteins;
	@DatabaseField
	private int base;
	@DatabaseField
	private int gi;
	@DatabaseField
	private String nameLower;
	
	/**
	 * Not a database field, so a product read from the table always starts with false here.
	 */
	private boolean mix;

	@Override
	public int calcCaloriesByPFC() {
		// Uses 4 kcal per gram of protein and carbohydrate and 9 per gram of fat: 10 g, 5 g and 20
		// g give 40 + 45 + 80 = 165.
		return (int) Math.round(
				this.getProteins() * 4 +
				this.getFats() * 9 +
				this.getCarbohydrates() * 4);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MainProduct that = (MainProduct) o;

		// Name and nutrient values are ignored, so two rows with the same id and base count as
		// equal.
		if (id != that.id) return false;
		if (customBase != that.customBase) return false;

		return true;
	}


	public int getBase() {
		return base;
	}

	@Override
	public double getCalories() {
		return calories;
	}

	@Override
	public double getCarbohydrates() {
		return carbohydrates;
	}

	@Override
	public double getFats() {
		return fats;
	}

	@Override
	public int getGi() {
		return gi;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getNameLower() {
		return nameLower;
	}

	@Override
	public double getProteins() {
		return proteins;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals so equal products hash alike: id 7 with
		// customBase true gives 7 * 31 + 1 = 218.
		int result = id;
		result = 31 * result + (customBase ? 1 : 0);
		return result;
	}

	@Override
	public boolean isCustomBase() {
		return customBase;
	}

	@Override
	public boolean isMix() {
		return mix;
	}
	public void setBase(int base) {
		this.base = base;
	}

	@Override
	public void setCalories(double calories) {
		this.calories = calories;
	}

	@Override
	public void setCarbohydrates(double carbohydrates) {
		this.carbohydrates = carbohydrates;
	}

	@Override
	public void setCustomBase(boolean customBase) {
		this.customBase = customBase;
		
	}

	@Override
	public void setFats(double fats) {
		this.fats = fats;
	}

	@Override
	public void setGi(int gi) {
		this.gi = gi;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void setMix(boolean mix) {
		this.mix = mix;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setNameLower(String nameLower) {
		this.nameLower = nameLower;
	}

	@Override
	public void setProteins(double proteins) {
		this.proteins = proteins;
	}

	@Override
	public String toString() {
		// A cached value, from the column or setNameLower, wins even if it no longer matches name.
		if (nameLower != null) {
			return nameLower;
		}if (name != null) {
			// Computed once and stored, so "Мёд" becomes "мед" and later calls skip this step.
			nameLower = name.toLowerCase().replace('ё', 'е');
			return nameLower;
		} else {
			// A product with no name yields an empty string rather than null.
			return "";
		}
	}
}
