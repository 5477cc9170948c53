/*
 * Maps eating_days, which holds one row per profile and calendar day, enforced by the uniqueCombo
 * on day and profile_id. The *Summary totals grow through the add methods and are replaced through
 * the set methods. Derived getters turn the totals into kcal (4/9/4 per gram) or into a percentage
 * of a norm the caller supplies. setDay and setWeight raise the in-memory modified flag only when
 * the value actually changes, and setModified is the only way to clear it.
 */
package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.EatingDayDAO;
import ru.mirelor.calories.tools.DateUtils;

@DatabaseTable(tableName = "eating_days")
public class EatingDay  {

	/**
	 * Looked up through HelperFactory on every call.
	 */
	public static EatingDayDAO getDAO() throws SQLException{
		return HelperFactory.getHelper().getEatingDayDAO();
	}

	/**
	 * The add methods accumulate onto the current total and the set methods overwrite it; for
	 * example, calling add twice with 2.5 raises breadUnitsSummary by 5.0.
	 */
	public void addBreadUnitsSummary(
			double breadUnitsSummary) {
		this.breadUnitsSummary += breadUnitsSummary;
	}

	public void addCaloriesSummary(double caloriesSummary) {
		this.caloriesSummary += caloriesSummary;
	}

	public void addCarbohydratesSummary(double carbohydratesSummary) {
		this.carbohydratesSummary += carbohydratesSummary;
	}
	@DatabaseField(columnName = "fats_sum")
	private double fatsSummary;

	@DatabaseField(columnName = "gn_sum")
	private double GNSummary;

	public void addFatsSummary(double fatsSummary) {
		this.fatsSummary += fatsSummary;
	}

	public void addGNSummary(double gnSummary) {
		GNSummary += gnSummary;
	}

	public void addProteinsSummary(double proteinsSummary) {
		this.proteinsSummary += proteinsSummary;
	}
	
	public void addWaterSummary(int waterSummary) {
		this.waterSummary += waterSummary;
	}

	public void addWeightSummary(double weightSummary) {
		this.weightSummary += weightSummary;
	}
	
	/**
	 * Each running total has its own column, so the totals are stored rather than recomputed from
	 * entries when a day is loaded.
	 */
	@DatabaseField(columnName = "bread_units_sum")
	private double breadUnitsSummary;
	@DatabaseField(columnName = "burned_calories")
	private int burnedCalories;
	private int burnerDuration;
    @DatabaseField
    private int caloriesLimit;
    @DatabaseField(columnName = "calories_sum")
	private double caloriesSummary;
	@DatabaseField
	private int carbohydrates;
	@DatabaseField(columnName = "carbohydrates_sum")
	private double carbohydratesSummary;
	@DatabaseField(columnName = "comment")
	private String comment;
	/**
	 * Together with profile_id this allows only one row per profile per day; setDay normalizes the
	 * value so that times within one day map to the same key.
	 */
	@DatabaseField(uniqueCombo = true)
	private Date day;

	@DatabaseField
	private int fats;

	@DatabaseField(generatedId = true)
	private int id;
	
	/**
	 * Not persisted. Only setDay and setWeight set it, and only when the value changes.
	 */
	private boolean modified;

    /**
     * Required foreign key and part of the unique key; only the profile id is stored, and it is
     * not auto-refreshed.
     */
    @DatabaseField(columnName = "profile_id", uniqueCombo = true, canBeNull = false, foreign = true)
	private Profile profile;
    @DatabaseField
	private int proteins;

    @DatabaseField(columnName = "proteins_sum")
	private double proteinsSummary;

	@DatabaseField
	private int waterNorm;
    @DatabaseField(columnName = "water_sum")
	private int waterSummary;
    @DatabaseField
	private double weight;

    @DatabaseField(columnName = "weight_sum")
	private double weightSummary;

	public double getBreadUnitsSummary() {
		return breadUnitsSummary;
	}

	public int getBurnedCalories() {
		return burnedCalories;
	}

	public int getBurnerDuration() {
		return burnerDuration;
	}

	public int getCaloriesLimit() {
		return caloriesLimit;
	}

	/**
	 * The double is divided by the int norm, so a zero norm yields Infinity (or NaN if the total
	 * is also 0) rather than an exception; 1500 kcal against a norm of 2000 gives 75.0.
	 */
	public double getCaloriesProc(int caloriesNorm) {
		return (caloriesSummary / caloriesNorm) * 100;
	}

	public double getCaloriesSummary() {
		return caloriesSummary;
	}

	public int getCarbohydrates() {
		return carbohydrates;
	}

	public double getCarbohydratesCalories() {
		// Carbohydrates count 4 kcal per gram, so 50 g gives 200.
		return carbohydratesSummary * 4;
	}

	public double getCarbohydratesProc(int carbsNorm) {
		return (carbohydratesSummary / carbsNorm) * 100;
	}

	public double getCarbohydratesSummary() {
		return carbohydratesSummary;
	}

	public String getComment() {
		return comment;
	}

	public Date getDay() {
		return day;
	}

	public int getFats() {
		return fats;
	}

	public double getFatsCalories() {
		// Fats count 9 kcal per gram, so 20 g gives 180.
		return fatsSummary * 9;
	}

	public double getFatsProc(int fatsNorm) {
		return (fatsSummary / fatsNorm) * 100;
	}

	public double getFatsSummary() {
		return fatsSummary;
	}

	public double getGNSummary() {
		return GNSummary;
	}

	public int getId() {
		return id;
	}

	public Profile getProfile() {
		return profile;
	}

	public int getProteins() {
		return proteins;
	}

	public double getProteinsCalories() {
		// Proteins count 4 kcal per gram, the same factor calcCaloriesByPFC uses.
		return proteinsSummary * 4;
	}

	public double getProteinsProc(int proteinsNorm) {
		return (proteinsSummary / proteinsNorm) * 100;
	}

	public double getProteinsSummary() {
		return proteinsSummary;
	}

	public int getWaterNorm() {
		return waterNorm;
	}

	public int getWaterSummary() {
		return waterSummary;
	}

	public double getWeight() {
		return weight;
	}

	public double getWeightSummary() {
		return weightSummary;
	}

	/**
	 * Returns true only when weight, weightSummary and waterSummary are all zero; calorie and
	 * macro totals and the comment are not checked. For example, weight 0, weightSummary 0 and
	 * waterSummary 250 gives false.
	 */
	public boolean isEmpty() {
        boolean tmp = false;
        if (weight != 0d) {
            tmp = true;
        }

        if (weightSummary != 0d || tmp) {
			tmp = true;
        }
        else
            tmp = false;
		if (waterSummary != 0 || tmp) {
			return false;
		}
		return true;
	}

	public boolean isModified() {
		return modified;
	}

	public void setBreadUnitsSummary(double breadUnitsSummary) {
		this.breadUnitsSummary = breadUnitsSummary;
	}

	public void setBurnedCalories(int burnedCalories) {
		this.burnedCalories = burnedCalories;
	}

	public void setBurnerDuration(int burnerDuration) {
		this.burnerDuration = burnerDuration;
	}

	public void setCaloriesLimit(int caloriesLimit) {
		this.caloriesLimit = caloriesLimit;
	}

	public void setCaloriesSummary(double caloriesSummary) {
		this.caloriesSummary = caloriesSummary;
	}

	public void setCarbohydrates(int carbohydrates) {
		this.carbohydrates = carbohydrates;
	}

	public void setCarbohydratesSummary(double carbohydratesSummary) {
		this.carbohydratesSummary = carbohydratesSummary;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setDay(Date date) {
		// The new value is normalized before the comparison, so a different time on the same day
		// does not raise modified. A change from null to a date, or from a date to null, does
		// raise it.
		date = DateUtils.truncDate(date);
		if ((this.day == null && date != null) || (this.day != null && date == null) || (this.day != null && !this.day.equals(date)))
			this.modified = true;
		this.day = date;
	}

	public void setFats(int fats) {
		this.fats = fats;
	}

	public void setFatsSummary(double fatsSummary) {
		this.fatsSummary = fatsSummary;
	}

	public void setGNSummary(double gNSummary) {
		GNSummary = gNSummary;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public void setProteins(int proteins) {
		this.proteins = proteins;
	}

	public void setProteinsSummary(double proteinsSummary) {
		this.proteinsSummary = proteinsSummary;
	}

	public void setWaterNorm(int waterNorm) {
		this.waterNorm = waterNorm;
	}

	public void setWaterSummary(int waterSummary) {
		this.waterSummary = waterSummary;
	}

	public void setWeight(double weight) {
		// An exact double comparison, so setting the same weight again leaves modified as it was,
		// while any other value, even a tiny difference, sets it.
		if (this.weight != weight) {
			modified = true;
		}
		this.weight = weight;
	}

	public void setWeightSummary(double weightSummary) {
		this.weightSummary = weightSummary;
	}
}
