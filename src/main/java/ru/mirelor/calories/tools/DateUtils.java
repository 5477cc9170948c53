package ru.mirelor.calories.tools;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers shared by the DAOs and screens.
 */
public class DateUtils {

    /**
     * The start of the date's day, 00:00:00.000 in the device's default time zone, as a new Date;
     * the argument is not changed. Days and water units are stored with this value, so an exact
     * match on a truncated date finds them. A null date gives null.
     */
    public static Date truncDate(Date date) {
        if (date == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
