/*
 * Holds one shared ORMDBHelper: setHelper must be called with a Context before getHelper returns
 * non-null, and releaseHelper hands it back to OpenHelperManager and clears the field.
 */
package ru.mirelor.calories.ORM;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class HelperFactory {

    private static ORMDBHelper helper;

    public static ORMDBHelper getHelper() {
        return helper;
    }

    public static void releaseHelper() {
        OpenHelperManager.releaseHelper();
        helper = null;
    }

    public static void setHelper(Context context) {
        HelperFactory.helper = OpenHelperManager.getHelper(context, ORMDBHelper.class);
    }
}
