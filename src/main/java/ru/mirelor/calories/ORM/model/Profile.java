/*
 * Persisted user profile in the profiles table. It holds body measurements, activity level, goal,
 * macronutrient shares, calorie and water limits and gram targets. Formulas derive daily calories,
 * BMI, estimated body fat, a recommended calorie limit, a recommended water norm and gram targets
 * from these fields. Most setters raise an in-memory modified flag only when the value really
 * changes, so callers can tell whether saving is needed and reset the flag with
 * setModified(false). The nested enums supply the activity multiplier, the sex correction and
 * localized labels read from app resources.
 */
package ru.mirelor.calories.ORM.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

import ru.mirelor.calories.App;
import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.ORM.dao.ProfileDAO;
import ru.mirelor.calories.R;

@DatabaseTable(tableName = "profiles")
public class Profile{
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(canBeNull = false)
    private String name;
    /**
     * These defaults apply to any instance built with the no-argument constructor. newInstance
     * then replaces the activity and target defaults.
     */
    @DatabaseField
    private Sex sex = Sex.male;
    @DatabaseField
    private ActivityType activity = ActivityType.ignoring;
    @DatabaseField(columnName="target_type")
    private TargetType targetType = TargetType.satisfied;
    @DatabaseField
    private int age;
    @DatabaseField
    private int height;
    @DatabaseField
    private double weight;
    @DatabaseField
    private double neck;
    @DatabaseField
    private double waist;
    @DatabaseField
    private double thigh;
    @DatabaseField
    private double proteinsPart;
    @DatabaseField
    private double fatsPart;
    @DatabaseField
    private double carbohydratesPart;
    @DatabaseField(columnName="calories_limit_auto")
    private boolean caloriesLimitAuto;
    @DatabaseField
    private int caloriesLimit;
    @DatabaseField
    private boolean customPFC;
    @DatabaseField
    private int proteins;
    @DatabaseField
    private int fats;
    @DatabaseField
    private int carbohydrates;
    @DatabaseField
    private int target;
    @DatabaseField(columnName="water_norm_auto")
    private boolean waterNormAuto;
    @DatabaseField
    private int waterNorm;
    @DatabaseField(columnName="pc_profile_name")
    private String pcProfileName;
    @DatabaseField
    private Date lastUpdate;
    
    /**
     * Kilocalories per gram, used by calcPFC to turn calorie shares into grams. They are not
     * stored, so every instance starts at 4, 9 and 4.
     */
    private double proteinsCalories = 4;
    private double fatsCalories = 9;
    private double carbohydratesCalories = 4;
    
    /**
     * Not persisted. It is raised by value-changing setters and cleared only through setModified.
     */
    private boolean modified;
    
    /**
     * The water-per-kilo figure feeds getRecomendedWaterNorm. The two minimums are floors for the
     * weight-loss limit in getRecomendedCaloriesLimit.
     */
    private static final int WATER_NORM_PER_KILO = 35;
    private static final int MIN_LIMIT_MAN = 1500;
    private static final int MIN_LIMIT_FEMALE = 1200;
    
    /**
     * setActivity and setTargetType differ from the field defaults and so raise modified. The flag
     * is cleared last so that a fresh profile counts as unchanged.
     */
    public static Profile newInstance() {
    	Profile p = new Profile();
    	p.setSex(Sex.male);
    	p.setActivity(ActivityType.no);
    	p.setTargetType(TargetType.toLooseWeight);
		p.setModified(false);
    	return p;
    }
    
    /**
     * Does nothing when customPFC is set. The three parts act as relative weights and need not sum
     * to 100. If they are all zero, the defaults 20/30/50 are written through the setters, which
     * raises modified. The gram fields are then assigned directly, so they do not raise it.
     * Example: limit 2000 with parts 20/30/50 gives k = 20. Proteins are 400/4 = 100, fats 600/9 =
     * 66.7, rounded to 67, and carbohydrates 1000/4 = 250.
     */
    public void calcPFC() {
		if (isCustomPFC()) return;
		
		double total = proteinsPart + fatsPart + carbohydratesPart;
		if (total == 0) {
			setProteinsPart(20);
			setFatsPart(30);
			setCarbohydratesPart(50);
			total = proteinsPart + fatsPart + carbohydratesPart;
		}
		double k = caloriesLimit/total;
		double proteins_cal = proteinsPart*k;
		double fats_cal = fatsPart*k;
		double carbohydrates_cal = carbohydratesPart*k;
		proteins = (int) Math.round(proteins_cal/proteinsCalories);
		fats = (int) Math.round(fats_cal/fatsCalories);
		carbohydrates = (int) Math.round(carbohydrates_cal/carbohydratesCalories);
	}
    
    /**
     * Equality and hashCode use only id, so two profiles that both still have id 0 compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Profile profile = (Profile) o;

        if (id != profile.id) return false;

        return true;
    }
    
    public ActivityType getActivity() {
        return activity;
    }
    
    public int getAge() {
        return age;
    }
    
    public int getCaloriesLimit() {
        return caloriesLimit;
    }
    
    public int getCarbohydrates() {
        return carbohydrates;
    }
    
    public double getCarbohydratesCalories() {
		return carbohydratesCalories;
	}

    public double getCarbohydratesPart() {
        return carbohydratesPart;
    }

    /**
     * A basal estimate from weight, height, age and the sex correction, multiplied by the activity
     * factor. Example: male, 80 kg, 180 cm, age 30, normal activity. 799.2 + 1125 - 147.6 + 5 =
     * 1781.6, times 1.55 = 2761. It returns 0 when activity is null or weight is zero.
     */
    public int getDailyCalories() {
        if ((activity != null) && (weight != 0)) {
            return (int) Math.round(activity.getOov() * (9.99 * weight + 6.25 * height - 4.92 * age + sex.getCorrection()));
        } else
            return 0;
    }

    /**
     * Расчет дневной нормы каллорий для указанного веса
     */
    public int getDailyCaloriesForWeight(double weight) {
        // Same formula as getDailyCalories, but with the weight argument in place of the stored
        // weight.
        if ((activity != null) && (weight != 0)) {
            return (int) Math.round(activity.getOov() * (9.99 * weight + 6.25 * height - 4.92 * age + sex.getCorrection()));
        } else
            return 0;
    }

    /**
     * Dividing Math.log by 2.302585093 (ln 10) gives a base-10 logarithm. The estimated density is
     * turned into a percentage by 495/density - 450. Men use waist minus neck; women use waist
     * plus thigh minus neck. A zero or negative log argument makes the result non-finite.
     */
    public double getFatProcent() {
        if (sex == Sex.male)
            return 495.0 / (1.0324 - Math.log(waist - neck) / 2.302585093 * 0.19077 + Math.log(height) / 2.302585093 * 0.15456) - 450;
        else
            return 495.0 / (1.29579 - Math.log(waist + thigh - neck) / 2.302585093 * 0.35004 + Math.log(height) / 2.302585093 * 0.22100) - 450;
    }

    public int getFats() {
        return fats;
    }
    
    public double getFatsCalories() {
		return fatsCalories;
	}

    public double getFatsPart() {
        return fatsPart;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Weight divided by height in metres squared, rounded to one decimal by scaling by 10.
     * Example: 80 kg and 180 cm give 80 / 3.24 = 24.69, which becomes 24.7.
     */
    public double getIMT() {
        if (weight != 0) {
            return Math.round((weight / (((double) height / 100) * ((double) height / 100))) * 10) / (double) 10;
        } else
            return 0;
    }

    public int getId() {
        return id;
    }

    public Date getLastUpdate() {
		return lastUpdate;
	}

    public String getName() {
        return name;
    }

    public double getNeck() {
        return neck;
    }

    public String getPcProfileName() {
		return pcProfileName;
	}

    public int getProteins() {
        return proteins;
    }

    public double getProteinsCalories() {
		return proteinsCalories;
	}

    public double getProteinsPart() {
        return proteinsPart;
    }
    
    /**
     * dailyCalories*80/100 and *120/100 use integer division before widening to double. Example:
     * 2761 gives 2208 and 3313. The loss limit is raised to 1500 for men or 1200 for women. Loss
     * returns limMin, maintenance returns dailyCalories, gain returns limMax, and a null
     * targetType returns 0.
     */
    public int getRecomendedCaloriesLimit() {
    	int dailyCalories = getDailyCalories();
    	double limMin = dailyCalories*80/100;
    	double limMax = dailyCalories*120/100;
    	if (limMin<MIN_LIMIT_FEMALE && sex==Sex.female) limMin = MIN_LIMIT_FEMALE;
    	if (limMin<MIN_LIMIT_MAN && sex==Sex.male) limMin = MIN_LIMIT_MAN; 
    	if (targetType == null) return 0;
    	switch (targetType) {
		case toLooseWeight:
			return (int) Math.round(limMin);
		case satisfied:
			return dailyCalories;
		case toGainWeight:
			return (int) Math.round(limMax);
		
		default:
			return 0;
		}
    }
    
    /**
     * Weight times 35 times 60/100, computed in double and rounded. Example: 80 gives 1680.
     */
    public int getRecomendedWaterNorm() {
		return (int) Math.round(weight * WATER_NORM_PER_KILO * 60/100);
	}

    public Sex getSex() {
        return sex;
    }
    
    public int getTarget() {
        return target;
    }

    public TargetType getTargetType() {
        return targetType;
    }

	public double getThigh() {
        return thigh;
    }

    public double getWaist() {
        return waist;
    }
    
    public int getWaterNorm() {
		return waterNorm;
	}

    public double getWeight() {
        return weight;
    }
    
    @Override
    public int hashCode() {
        return id;
    }

    public boolean isCaloriesLimitAuto() {
        return caloriesLimitAuto;
    }

    public boolean isCustomPFC() {
        return customPFC;
    }

    public boolean isModified() {
		return modified;
	}

    public boolean isWaterNormAuto() {
		return waterNormAuto;
	}

    /**
     * This setter and the similar ones compare the old value with the new one first, so setting
     * the same value leaves modified untouched.
     */
    public void setActivity(ActivityType activity) {
        if (this.activity != activity)
            modified = true;
        this.activity = activity;
    }

    public void setAge(int age) {
        if (this.age != age)
            modified = true;
        this.age = age;
    }

    public void setCaloriesLimit(int caloriesLimit) {
        if (this.caloriesLimit != caloriesLimit)
            modified = true;
        this.caloriesLimit = caloriesLimit;
    }

    /**
     * Does not raise modified. setWaterNormAuto, setPcProfileName, setLastUpdate and the per-gram
     * factor setters behave the same way.
     */
    public void setCaloriesLimitAuto(boolean caloriesLimitAuto) {
        this.caloriesLimitAuto = caloriesLimitAuto;
    }

    public void setCarbohydrates(int carbohydrates) {
        if (this.carbohydrates != carbohydrates)
            modified = true;
        this.carbohydrates = carbohydrates;
    }

    public void setCarbohydratesCalories(double carbohydratesCalories) {
		this.carbohydratesCalories = carbohydratesCalories;
	}

    public void setCarbohydratesPart(double carbohydratesPart) {
        if (this.carbohydratesPart != carbohydratesPart)
            modified = true;
        this.carbohydratesPart = carbohydratesPart;
    }

    public void setCustomPFC(boolean customPFC) {
        if (this.customPFC != customPFC)
            modified = true;
        this.customPFC = customPFC;
    }

    public void setFats(int fats) {
        if (this.fats != fats)
            modified = true;
        this.fats = fats;
    }

    public void setFatsCalories(double fatsCalories) {
		this.fatsCalories = fatsCalories;
	}

    public void setFatsPart(double fatsPart) {
        if (this.fatsPart != fatsPart)
            modified = true;
        this.fatsPart = fatsPart;
    }

    public void setHeight(int height) {
        if (this.height != height)
            modified = true;
        this.height = height;
    }

    public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

    public void setModified(boolean modified) {
		this.modified = modified;
	}

    /**
     * Null-aware comparison: null to null is no change, while null to a name, or one name to
     * another, raises modified.
     */
    public void setName(String name) {
        if ((this.name == null && name != null)
                || (this.name != null && !this.name.equals(name)))
            modified = true;
        this.name = name;
    }

    public void setNeck(double neck) {
        if (this.neck != neck)
            modified = true;
        this.neck = neck;
    }

    public void setPcProfileName(String pcProfileName) {
		this.pcProfileName = pcProfileName;
	}

    public void setProteins(int proteins) {
        if (this.proteins != proteins)
            modified = true;
        this.proteins = proteins;
    }

    public void setProteinsCalories(double proteinsCalories) {
		this.proteinsCalories = proteinsCalories;
	}

    public void setProteinsPart(double proteinsPart) {
        if (this.proteinsPart != proteinsPart)
            modified = true;
        this.proteinsPart = proteinsPart;
    }

    public void setSex(Sex sex) {
        if (this.sex != sex)
            modified = true;
        this.sex = sex;
    }

    public void setTarget(int target) {
        if (this.target != target)
            modified = true;
        this.target = target;
    }

    public void setTargetType(TargetType targetType) {
        if (this.targetType != targetType)
            modified = true;
        this.targetType = targetType;
    }

    public void setThigh(double thigh) {
        if (this.thigh != thigh)
            modified = true;
        this.thigh = thigh;
    }

    public void setWaist(double waist) {
        if (this.waist != waist)
            modified = true;
        this.waist = waist;
    }

    public void setWaterNorm(int waterNorm) {
    	if (this.waterNorm != waterNorm)
            modified = true;
		this.waterNorm = waterNorm;
	}

    public void setWaterNormAuto(boolean waterNormAuto) {
		this.waterNormAuto = waterNormAuto;
	}

    public void setWeight(double weight) {
        if (this.weight != weight)
            modified = true;
        this.weight = weight;
    }

    @Override
    public String toString() {
        return name;
    }
    
    // Типы активности
    public enum ActivityType {
        /**
         * Multiplier applied by the calorie formulas. ignoring uses 1, so the basal estimate is
         * left unscaled.
         */
        ignoring(1), no(1.2), low(1.38), normal(1.55), high(1.73), extra(1.9);

        private final double oov;

        ActivityType(double oov) {
            this.oov = oov;
        }
        
        public double getOov() {
            return oov;
        }
        
        /**
         * Reads its label through App.get(), so it requires the application instance to exist.
         */
        @Override
        public String toString() {
            switch (this) {
                case ignoring:
                    return App.get().getResources().getString(R.string.act1);
                case no:
                    return App.get().getResources().getString(R.string.act2);
                case low:
                    return App.get().getResources().getString(R.string.act3);
                case normal:
                    return App.get().getResources().getString(R.string.act4);
                case high:
                    return App.get().getResources().getString(R.string.act5);
                case extra:
                    return App.get().getResources().getString(R.string.act6);
                default:
                    return "";
            }
        }
    }
    
    // Цель
    public enum TargetType {
        toLooseWeight,
        satisfied,
        toGainWeight;

        @Override
        public String toString() {
            switch (this) {
                case toLooseWeight:
                    return App.get().getResources().getString(R.string.target1);
                case satisfied:
                    return App.get().getResources().getString(R.string.target2);
                case toGainWeight:
                    return App.get().getResources().getString(R.string.target3);
                default:
                    return "";
            }
        }
    }
	
	// Пол
    public enum Sex {
        /**
         * Added to the basal sum in the calorie formulas: +5 for male, -161 for female.
         */
        male(5), female(-161);

        private final int correction;

        Sex(int correction) {
            this.correction = correction;
        }

        public int getCorrection() {
            return correction;
        }

        /**
         * Maps male to 1 and female to 2. The default branch cannot be reached with the current
         * constants.
         */
        public int toInt() {
            switch (this) {
                case male:
                    return 1;
                case female:
                    return 2;
                default:
                    return 0;
            }
        }

        @Override
        public String toString() {
            switch (this) {
                case male:
                	return App.get().getResources().getString(R.string.male);
                case female:
                	return App.get().getResources().getString(R.string.female);
                default:
                    return "";
            }
        }
    }
    
    /**
     * Fetches the DAO from the shared helper. Any SQLException from the helper is passed on to the
     * caller.
     */
    public static ProfileDAO getDAO() throws SQLException{
		return HelperFactory.getHelper().getProfileDAO();
	}
}
