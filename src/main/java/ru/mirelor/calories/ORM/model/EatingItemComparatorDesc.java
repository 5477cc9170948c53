/*
 * Orders eating items newest first by getDateTime, swapping the signs of the ascending order;
 * equal times compare as 0.
 */
package ru.mirelor.calories.ORM.model;

import java.util.Comparator;

public class EatingItemComparatorDesc implements Comparator<EatingItem>{
	@Override
	public int compare(EatingItem one, EatingItem another) {
		if (one.getDateTime().before(another.getDateTime())) {
			return 1;
		} else if (one.getDateTime().after(another.getDateTime())) {
			return -1;
		} else {
			return 0;
		}
	}
}
