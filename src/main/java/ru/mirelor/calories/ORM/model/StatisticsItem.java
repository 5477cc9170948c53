/*
 * Holds one EatingDay, fixed at construction and exposed read-only.
 */
package ru.mirelor.calories.ORM.model;

public class StatisticsItem {
	private final EatingDay eatingDay;
	
	public StatisticsItem(EatingDay eatingDay) {
		this.eatingDay = eatingDay;
	}
	
	public EatingDay getEatingDay() {
		return eatingDay;
	}

}
