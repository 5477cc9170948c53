package ru.mirelor.calories.tools;

/**
 * Small helpers used across the app.
 */
public class Tools {

    /**
     * Makes typed or stored number text ready for Integer.parseInt, Double.parseDouble or a
     * DecimalFormat with '.' as separator: the text is trimmed and a comma decimal separator
     * becomes a dot, so "2,5 " gives "2.5". Null, empty or blank text gives "0". Anything else is
     * left for the parser to accept or reject.
     */
    public static String prepareNumberString(String s) {
        if (s == null || s.trim().isEmpty()) return "0";
        return s.trim().replace(',', '.');
    }
}
