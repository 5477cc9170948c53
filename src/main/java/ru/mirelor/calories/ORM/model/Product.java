/*
 * Abstract product exposing nutrient values, glycemic index, id, name and flags, with storage left
 * to subclasses. The only concrete logic is a lazily computed, cached "used" flag that Core
 * supplies.
 */
package ru.mirelor.calories.ORM.model;

import ru.mirelor.calories.Core;

public abstract class Product {
	
	public abstract double getCalories();

	public abstract double getCarbohydrates();

	public abstract double getFats();

	public abstract int getGi();

	public abstract int getId();

	public abstract String getName();
	
	public abstract double getProteins();

	public abstract boolean isCustomBase();
	
	public abstract boolean isMix();

	public abstract void setCalories(double calories);

	public abstract void setCarbohydrates(double carbohydrates);
	
	public abstract void setCustomBase(boolean customBase);

	public abstract void setFats(double fats);

	public abstract void setGi(int gi);

	public abstract void setId(int id);

	public abstract void setMix(boolean mix);

	public abstract void setName(String name);

	/**
	 * Инициализирует поле, используемое для поиска по продуктам
	 */
	public abstract void setNameLower(String string);
	
	public abstract void setProteins(double proteins);
	
	private Boolean isUsed;
	
	/**
	 * Asks Core on the first call and caches the answer. setUsed(null) clears the cache, so the
	 * next call asks Core again.
	 */
	public Boolean isUsed() {
		if (isUsed == null)
			isUsed = Core.get().isProductUsed(this);
		return isUsed;
	}
	
	public void setUsed(Boolean isUsed) {
		this.isUsed = isUsed;
	}
	
	public abstract int calcCaloriesByPFC();
}
