package ru.mirelor.calories.model;

import ru.mirelor.calories.App;
import ru.mirelor.calories.R;

/**
 * One meal of the eating day: the items eaten close together, with their number, the time of the
 * first one and the sums of their values. The fields keep the names of the list columns that the
 * expandable list binds ("time", "weight", "proteins", "fats", "carbohydrates", "calories",
 * "breadUnits", "GN"); "name" is read through getName.
 */
public class EatingGroup {
    private int number;
    private String time;
    private int weight;
    private double proteins;
    private double fats;
    private double carbohydrates;
    private double calories;
    private double breadUnits;
    /**
     * -1 while no item of the meal has a GN value.
     */
    private double GN;

    /**
     * The meal's title made from its number, e.g. "Прием пищи 2".
     */
    public String getName() {
        return App.get().getString(R.string.eating_group_name, number);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public double getProteins() {
        return proteins;
    }

    public void setProteins(double proteins) {
        this.proteins = proteins;
    }

    public double getFats() {
        return fats;
    }

    public void setFats(double fats) {
        this.fats = fats;
    }

    public double getCarbohydrates() {
        return carbohydrates;
    }

    public void setCarbohydrates(double carbohydrates) {
        this.carbohydrates = carbohydrates;
    }

    public double getCalories() {
        return calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public double getBreadUnits() {
        return breadUnits;
    }

    public void setBreadUnits(double breadUnits) {
        this.breadUnits = breadUnits;
    }

    public double getGN() {
        return GN;
    }

    public void setGN(double GN) {
        this.GN = GN;
    }
}
