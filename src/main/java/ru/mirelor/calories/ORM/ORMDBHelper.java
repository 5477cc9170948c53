/*
 * Opens the app's SQLite database through OrmLite, builds every model table on a fresh install and
 * carries older databases forward one step at a time on upgrade. It also hands out one cached DAO
 * per model. Android calls onCreate when no database file exists, and onUpgrade when the stored
 * version is below DATABASE_VERSION. The switch in onUpgrade picks the first step for the stored
 * version and then runs each later step in order, ending with updateFromVersion25. The steps and
 * the rest of the app share the lazily created DAO fields, which the getters at the end fill on
 * first use and the steps use to send raw SQL. Most steps change the schema, but the steps from 17
 * and 18 rewrite preference values instead. Nearly every step catches SQLException and only prints
 * it, so a failed statement never stops the steps after it.
 */
package ru.mirelor.calories.ORM;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.dao.AnimalProductDAO;
import ru.mirelor.calories.ORM.dao.BurnerItemDAO;
import ru.mirelor.calories.ORM.dao.CustomBurnItemDAO;
import ru.mirelor.calories.ORM.dao.CustomProductDAO;
import ru.mirelor.calories.ORM.dao.EatingDayDAO;
import ru.mirelor.calories.ORM.dao.EatingItemDAO;
import ru.mirelor.calories.ORM.dao.EatingTemplateDAO;
import ru.mirelor.calories.ORM.dao.MainBurnItemDAO;
import ru.mirelor.calories.ORM.dao.MainProductDAO;
import ru.mirelor.calories.ORM.dao.MeasureDAO;
import ru.mirelor.calories.ORM.dao.MixEatingItemDAO;
import ru.mirelor.calories.ORM.dao.PFCPresetDAO;
import ru.mirelor.calories.ORM.dao.PortionDAO;
import ru.mirelor.calories.ORM.dao.ProfileDAO;
import ru.mirelor.calories.ORM.dao.RemindersDAO;
import ru.mirelor.calories.ORM.dao.TimePresetDAO;
import ru.mirelor.calories.ORM.dao.UsedProductDAO;
import ru.mirelor.calories.ORM.dao.WaterUnitDAO;
import ru.mirelor.calories.ORM.model.AnimalProduct;
import ru.mirelor.calories.ORM.model.BurnerItem;
import ru.mirelor.calories.ORM.model.CustomBurnItem;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.MainBurnItem;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Measure;
import ru.mirelor.calories.ORM.model.MixEatingItem;
import ru.mirelor.calories.ORM.model.PFCPreset;
import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.Reminders;
import ru.mirelor.calories.ORM.model.TimePreset;
import ru.mirelor.calories.ORM.model.UsedProduct;
import ru.mirelor.calories.ORM.model.WaterUnit;

/**
 * Extends OrmLite's SQLite open helper, so the framework decides whether onCreate or onUpgrade
 * runs by comparing the version passed to the superclass with the version stored in the file. This
 * class supplies the table list for new installs, the chain of upgrade steps, and the DAO getters.
 */
public class ORMDBHelper extends OrmLiteSqliteOpenHelper {
    // имя файла базы данных
    private static final String DATABASE_NAME = "HiKiCaloriesORM.db";

    // версия базы данных
    private static final int DATABASE_VERSION = 26;

    // DAO объекты для каждой модели
    private ProfileDAO profileDAO = null;
    /**
     * Each DAO field starts as null and is assigned only inside its own getter, which stores the
     * new DAO on its first call. A null field therefore just means that getter has not yet
     * succeeded. After that, the same instance is returned for the life of this helper object.
     */
    private TimePresetDAO timePresetDAO = null;
    private EatingDayDAO eatingDayDAO = null;
    private EatingItemDAO eatingItemDAO = null;
    private MixEatingItemDAO mixEatingItemDAO = null;
    private EatingTemplateDAO eatingTemplateDAO = null;
    private MeasureDAO measureDAO = null;
    private PortionDAO portionDAO = null;
    private CustomProductDAO customProductDAO = null;
    private MainProductDAO mainProductDAO = null;
    private UsedProductDAO usedProductDAO = null;
    private AnimalProductDAO animalProductDAO = null;
    private WaterUnitDAO waterUnitDAO = null;
    private BurnerItemDAO burnerItemDAO = null;
    private CustomBurnItemDAO customBurnItemDAO = null;
    private MainBurnItemDAO mainBurnItemDAO = null;
    private RemindersDAO remindersDAO = null;
    private PFCPresetDAO pfcPresetDAO = null;

    /**
     * Passes the fixed file name and version to the superclass; the null argument is the cursor
     * factory, so the default one is used. Raising DATABASE_VERSION is what makes the framework
     * call onUpgrade on a device holding an older file, with oldVersion set to the number stored
     * there.
     */
    public ORMDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Создание таблиц в БД
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // All eighteen createTable calls share one try block. If any of them throws, for example
        // because its table already exists, the calls after it are skipped and the exception is
        // only printed, and onCreate still returns normally.
        try {
            // Each table is built from the model class's current OrmLite field definitions, so a
            // fresh install gets the final layout at once and runs none of the upgrade steps.
            // These calls use the helper's own connection source rather than the connectionSource
            // argument.
            TableUtils.createTable(getConnectionSource(), Profile.class);
            TableUtils.createTable(getConnectionSource(), EatingDay.class);
            TableUtils.createTable(getConnectionSource(), EatingItem.class);
            TableUtils.createTable(getConnectionSource(), EatingTemplate.class);
            TableUtils.createTable(getConnectionSource(), Measure.class);
            TableUtils.createTable(getConnectionSource(), Portion.class);
            TableUtils.createTable(getConnectionSource(), CustomProduct.class);
            TableUtils.createTable(getConnectionSource(), TimePreset.class);
            TableUtils.createTable(getConnectionSource(), UsedProduct.class);
            TableUtils.createTable(getConnectionSource(), WaterUnit.class);
            TableUtils.createTable(getConnectionSource(), BurnerItem.class);
            TableUtils.createTable(getConnectionSource(), CustomBurnItem.class);
            TableUtils.createTable(getConnectionSource(), MainProduct.class);
            TableUtils.createTable(getConnectionSource(), MainBurnItem.class);
            TableUtils.createTable(getConnectionSource(), MixEatingItem.class);
            TableUtils.createTable(getConnectionSource(), Reminders.class);
            TableUtils.createTable(getConnectionSource(), AnimalProduct.class);
            TableUtils.createTable(getConnectionSource(), PFCPreset.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Обработчик обновления БД
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Each case starts with the step named for the stored version, runs every later step in
        // ascending order through updateFromVersion25, then breaks; no case falls through into the
        // next. For example, a file stored at version 20 runs the steps from 20, 21, 22, 23, 24
        // and 25, and ends with the layout expected at version 26. A stored version with no
        // matching case, such as 0 or anything above 25, runs nothing here.
        switch (oldVersion) {
            case 1:
                updateFromVersion1(sqLiteDatabase, connectionSource);
                updateFromVersion2(sqLiteDatabase, connectionSource);
                updateFromVersion3(sqLiteDatabase, connectionSource);
                updateFromVersion4(sqLiteDatabase, connectionSource);
                updateFromVersion6();
                updateFromVersion7();
                updateFromVersion8();
                updateFromVersion9();
                updateFromVersion10();
                updateFromVersion11();
                updateFromVersion12();
                updateFromVersion13();
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 2:
                updateFromVersion2(sqLiteDatabase, connectionSource);
                updateFromVersion3(sqLiteDatabase, connectionSource);
                updateFromVersion4(sqLiteDatabase, connectionSource);
                updateFromVersion6();
                updateFromVersion7();
                updateFromVersion8();
                updateFromVersion9();
                updateFromVersion10();
                updateFromVersion11();
                updateFromVersion12();
                updateFromVersion13();
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 3:
                updateFromVersion3(sqLiteDatabase, connectionSource);
                updateFromVersion4(sqLiteDatabase, connectionSource);
                updateFromVersion6();
                updateFromVersion7();
                updateFromVersion8();
                updateFromVersion9();
                updateFromVersion10();
                updateFromVersion11();
                updateFromVersion12();
                updateFromVersion13();
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 4:
                updateFromVersion4(sqLiteDatabase, connectionSource);
                updateFromVersion6();
                updateFromVersion7();
                updateFromVersion8();
                updateFromVersion9();
                updateFromVersion10();
                updateFromVersion11();
                updateFromVersion12();
                updateFromVersion13();
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 5:
                // This is the only case that calls updateFromVersion5, and it does not call
                // updateFromVersion4. From the step for 6 onward, it runs the same chain as every
                // other case.
                updateFromVersion5(sqLiteDatabase, connectionSource);
                updateFromVersion6();
                updateFromVersion7();
                updateFromVersion8();
                updateFromVersion9();
                updateFromVersion10();
                updateFromVersion11();
                updateFromVersion12();
                updateFromVersion13();
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 6:
                updateFromVersion6();
                updateFromVersion7();
                updateFromVersion8();
                updateFromVersion9();
                updateFromVersion10();
                updateFromVersion11();
                updateFromVersion12();
                updateFromVersion13();
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 7:
                updateFromVersion7();
                updateFromVersion8();
                updateFromVersion9();
                updateFromVersion10();
                updateFromVersion11();
                updateFromVersion12();
                updateFromVersion13();
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 8:
                updateFromVersion8();
                updateFromVersion9();
                updateFromVersion10();
                updateFromVersion11();
                updateFromVersion12();
                updateFromVersion13();
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 9:
                updateFromVersion9();
                updateFromVersion10();
                updateFromVersion11();
                updateFromVersion12();
                updateFromVersion13();
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 10:
                updateFromVersion10();
                updateFromVersion11();
                updateFromVersion12();
                updateFromVersion13();
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 11:
                updateFromVersion11();
                updateFromVersion12();
                updateFromVersion13();
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 12:
                updateFromVersion12();
                updateFromVersion13();
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 13:
                updateFromVersion13();
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 14:
                updateFromVersion14();
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 15:
                updateFromVersion15();
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 16:
                updateFromVersion16();
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 17:
                updateFromVersion17();
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 18:
                updateFromVersion18();
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 19:
                updateFromVersion19();
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 20:
                updateFromVersion20();
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 21:
                updateFromVersion21();
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 22:
                updateFromVersion22();
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 23:
                updateFromVersion23();
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 24:
                updateFromVersion24();
                updateFromVersion25();
                break;
            case 25:
                updateFromVersion25();
                break;
        }
    }

    /**
     * Обновление из первой версии
     */
    private void updateFromVersion1(SQLiteDatabase db, ConnectionSource source) {
        // переходим к версии 2
        // для UsedProduct добавляем weight
        try {
            // Adds a nullable weight column to used_products, and existing rows read NULL there.
            // If the column already exists, SQLite rejects the statement, the SQLException is
            // printed, and onUpgrade moves on to the next step.
            getUsedProductDAO().executeRaw("ALTER TABLE `used_products` ADD COLUMN weight INTEGER;");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 10
     */
    private void updateFromVersion10() {
        // The drop and the re-create sit in separate try blocks. If mix_items is missing, DROP
        // TABLE fails, but the table is still created from the current MixEatingItem model. Rows
        // in mix_items are discarded, because nothing is copied across.
        try {
            getMixEatingItemDAO().executeRaw("DROP TABLE `mix_items`");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            // If the DROP above failed because the table still exists for another reason, this
            // plain createTable throws as well, and that exception is only printed.
            TableUtils.createTable(getConnectionSource(), MixEatingItem.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Обновление из версии 11
     */
    private void updateFromVersion11() {
        try {
            // The statement targets mix_items even though it goes through the main-product DAO.
            // executeRaw runs the text as written on the shared connection, whichever DAO it is
            // called on. SQLite accepts STRING as a type name and, by its affinity rules, gives
            // such a column NUMERIC affinity.
            getMainProductDAO().executeRaw("ALTER TABLE `mix_items` ADD COLUMN `name` STRING");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 12
     */
    private void updateFromVersion12() {
        try {
            // Adds a date column to used_products with no default, so every existing row reads
            // NULL in it until the app writes a value.
            getMainProductDAO().executeRaw("ALTER TABLE `used_products` ADD COLUMN `date` VARCHAR");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Обновление из версии 13
     */
    private void updateFromVersion13() {
        try {
            // createTable issues a CREATE TABLE without IF NOT EXISTS, so it throws when the
            // Reminders table is already present. That error is printed and the step ends without
            // any other change.
            TableUtils.createTable(getConnectionSource(), Reminders.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 14
     */
    private void updateFromVersion14() {
        try {
            // Drops main_products and rebuilds it from the current model, which discards all of
            // its rows. Both statements share one try, so a failing DROP also skips the CREATE.
            getMainProductDAO().executeRaw("DROP TABLE `main_products`");
            TableUtils.createTable(getConnectionSource(), MainProduct.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 15
     */
    private void updateFromVersion15() {
        try {
            // Adds barcode and a sync flag to products. SQLite only allows a NOT NULL column to be
            // added when it has a default, and DEFAULT TRUE fills sync for every existing row. If
            // the first ALTER fails, the second is skipped.
            getCustomProductDAO().executeRaw("ALTER TABLE `products` ADD COLUMN `barcode` STRING");
            getCustomProductDAO().executeRaw("ALTER TABLE `products` ADD COLUMN `sync` BOOLEAN NOT NULL DEFAULT TRUE");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 16
     */
    private void updateFromVersion16() {
        try {
            // Adds five nullable columns to eating_days in order, and the first failure skips the
            // rest. These mixed-case names, such as caloriesLimit and waterNorm, are the ones the
            // copy in updateFromVersion24 later names, so they must exist before that step runs.
            getMainProductDAO().executeRaw("ALTER TABLE `eating_days` ADD COLUMN `proteins` INTEGER");
            getMainProductDAO().executeRaw("ALTER TABLE `eating_days` ADD COLUMN `fats` INTEGER");
            getMainProductDAO().executeRaw("ALTER TABLE `eating_days` ADD COLUMN `carbohydrates` INTEGER");
            getMainProductDAO().executeRaw("ALTER TABLE `eating_days` ADD COLUMN `caloriesLimit` INTEGER");
            getMainProductDAO().executeRaw("ALTER TABLE `eating_days` ADD COLUMN `waterNorm` INTEGER");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }



    /**
     * Обновление из версии 17
     */
    private void updateFromVersion17() {
        // This step reads and writes only the preferences returned by Core and runs no SQL, which
        // is why it has no try block. When AllTimeIsPurchased is missing or false, isWaterNormSet
        // is left as it was.
        if (Core.get().getPreferences().getBoolean("AllTimeIsPurchased", false)) {
            Core.get().getPreferences().edit().putBoolean("isWaterNormSet", true).apply();
        }
        // Copies Subs_end into waterSum only when Subs_end is positive, and a missing key reads as
        // 0. For example, Subs_end 500 gives waterSum 500, while Subs_end 0 leaves waterSum as it
        // was.
        if (Core.get().getPreferences().getLong("Subs_end", 0L) > 0L) {
            Core.get().getPreferences().edit().putLong("waterSum", Core.get().getPreferences().getLong("Subs_end", 0L)).apply();
        }
    }


    /**
     * Обновление из версии 18
     */
    private void updateFromVersion18() {
        // Copies Subs_end only while waterSum still reads 0, so a value already copied by the step
        // from 17 is kept. For example, Subs_end 500 with waterSum 0 gives waterSum 500, and
        // Subs_end 500 with waterSum 300 keeps 300.
        if (Core.get().getPreferences().getLong("Subs_end", 0L) > 0L &&
            Core.get().getPreferences().getLong("waterSum", 0L) == 0L) {
            Core.get().getPreferences().edit().putLong("waterSum", Core.get().getPreferences().getLong("Subs_end", 0L)).apply();
        }
        // Subs_end is cleared unconditionally after the check above, so the order of these lines
        // matters. Clearing it first would make the copy condition false every time.
        Core.get().getPreferences().edit().putLong("Subs_end", 0L).apply();
        // Same mapping as in the step from 17, but AllTimeIsPurchased is then set to false. On any
        // later pass, this block therefore finds the flag false and does nothing.
        if (Core.get().getPreferences().getBoolean("AllTimeIsPurchased", false)) {
            Core.get().getPreferences().edit().putBoolean("isWaterNormSet", true).apply();
            Core.get().getPreferences().edit().putBoolean("AllTimeIsPurchased", false).apply();
        }
    }


    /**
     * Обновление из версии 19
     */
    private void updateFromVersion19() {
        try {
            // Same drop-and-rebuild of main_products as the step from 14. A file stored at version
            // 14 or lower passes through both steps, and each pass empties the table again.
            getMainProductDAO().executeRaw("DROP TABLE `main_products`");
            TableUtils.createTable(getConnectionSource(), MainProduct.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 20
     */
    private void updateFromVersion20() {
        try {
            // Adds a deleted flag to products with default 0, so every existing product reads as
            // not deleted.
            getMainProductDAO().executeRaw("ALTER TABLE `products` ADD COLUMN `deleted` BOOLEAN NOT NULL DEFAULT 0");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 21
     */
    private void updateFromVersion21() {
        try {
            // Plain createTable throws if the AnimalProduct table already exists. Because the
            // ALTER shares this try block, it is skipped in that case, and the step from 22 adds
            // the column later.
            TableUtils.createTable(getConnectionSource(), AnimalProduct.class);
            getMainProductDAO().executeRaw("ALTER TABLE `eating_items` ADD COLUMN `animal` BOOLEAN NOT NULL DEFAULT 0");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 22
     */
    private void updateFromVersion22() {
        try {
            // createTableIfNotExists succeeds whether or not the step from 21 made the table. When
            // the step from 21 fully succeeded, the ALTER below finds animal already present,
            // SQLite rejects it, and the error is printed. Because the ALTER is the last statement
            // in the block, nothing else is lost.
            TableUtils.createTableIfNotExists(getConnectionSource(), AnimalProduct.class);
            getMainProductDAO().executeRaw("ALTER TABLE `eating_items` ADD COLUMN `animal` BOOLEAN NOT NULL DEFAULT 0");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 23
     */
    private void updateFromVersion23() {
        try {
            // Adds animal and custom_name to eating_templates, then custom_name to eating_items,
            // all in one try, so the first failure skips everything after it. The rebuild in
            // updateFromVersion24 selects these columns from the old tables and fails if they are
            // absent.
            getEatingTemplateDAO().executeRaw("ALTER TABLE `eating_templates` ADD COLUMN `animal` BOOLEAN NOT NULL DEFAULT 0");
            getEatingTemplateDAO().executeRaw("ALTER TABLE `eating_templates` ADD COLUMN `custom_name` STRING");
            getEatingItemDAO().executeRaw("ALTER TABLE `eating_items` ADD COLUMN `custom_name` STRING");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 24
     */
    private void updateFromVersion24() {
        // Rebuilds eating_items, mix_items, eating_days and eating_templates so each matches its
        // current model. For each table, it copies all rows into sqlitestudio_temp_table, drops
        // the original, recreates it from the model, copies the named columns back and drops the
        // scratch table. All four blocks share one try. If a copy fails, for instance because a
        // listed column is missing from the old table, the rows stay in sqlitestudio_temp_table,
        // the rebuilt table stays empty, and every later statement is skipped.
        try {
            // EatingItem
            getEatingItemDAO().executeRaw("CREATE TABLE sqlitestudio_temp_table AS SELECT * FROM eating_items");
            getEatingItemDAO().executeRaw("DROP TABLE eating_items");
            TableUtils.createTable(getConnectionSource(), EatingItem.class);
            // CREATE TABLE ... AS SELECT keeps rows and column names but no keys or constraints,
            // and those come back only from the createTable above. Columns are listed by name on
            // both sides, so the new table's column order does not matter. Any model column not in
            // this list takes its default or NULL. id is copied as it is, so existing ids and rows
            // that point to them by id stay linked.
            getEatingItemDAO().executeRaw("INSERT INTO eating_items (\n" +
                    "                             gn,\n" +
                    "                             animal,\n" +
                    "                             bread_units,\n" +
                    "                             calories,\n" +
                    "                             carbohydrates,\n" +
                    "                             comment,\n" +
                    "                             comment1,\n" +
                    "                             comment2,\n" +
                    "                             comment3,\n" +
                    "                             custom_base,\n" +
                    "                             custom_name,\n" +
                    "                             date_time,\n" +
                    "                             fats,\n" +
                    "                             id,\n" +
                    "                             product_id,\n" +
                    "                             profile_id,\n" +
                    "                             proteins,\n" +
                    "                             reminder,\n" +
                    "                             weight\n" +
                    "                         )\n" +
                    "                         SELECT gn,\n" +
                    "                                animal,\n" +
                    "                                bread_units,\n" +
                    "                                calories,\n" +
                    "                                carbohydrates,\n" +
                    "                                comment,\n" +
                    "                                comment1,\n" +
                    "                                comment2,\n" +
                    "                                comment3,\n" +
                    "                                custom_base,\n" +
                    "                                custom_name,\n" +
                    "                                date_time,\n" +
                    "                                fats,\n" +
                    "                                id,\n" +
                    "                                product_id,\n" +
                    "                                profile_id,\n" +
                    "                                proteins,\n" +
                    "                                reminder,\n" +
                    "                                weight\n" +
                    "                           FROM sqlitestudio_temp_table");
            // The scratch table is dropped before the next block because every block reuses the
            // name sqlitestudio_temp_table. If the drop were skipped, the next CREATE TABLE ... AS
            // SELECT would fail on the existing name.
            getEatingItemDAO().executeRaw("DROP TABLE sqlitestudio_temp_table");
            // EatingItem

            // MixEatItem
            getMixEatingItemDAO().executeRaw("CREATE TABLE sqlitestudio_temp_table AS SELECT * FROM mix_items");
            getEatingItemDAO().executeRaw("DROP TABLE mix_items");
            TableUtils.createTable(getConnectionSource(), MixEatingItem.class);
            // The mix_items copy names mix_product_id and name. name exists only after the step
            // from 11 added it or the step from 10 recreated the table from the model.
            getEatingItemDAO().executeRaw("INSERT INTO mix_items (\n" +
                    "                          gn,\n" +
                    "                          bread_units,\n" +
                    "                          calories,\n" +
                    "                          carbohydrates,\n" +
                    "                          comment,\n" +
                    "                          custom_base,\n" +
                    "                          fats,\n" +
                    "                          id,\n" +
                    "                          mix_product_id,\n" +
                    "                          name,\n" +
                    "                          product_id,\n" +
                    "                          proteins,\n" +
                    "                          weight\n" +
                    "                      )\n" +
                    "                      SELECT gn,\n" +
                    "                             bread_units,\n" +
                    "                             calories,\n" +
                    "                             carbohydrates,\n" +
                    "                             comment,\n" +
                    "                             custom_base,\n" +
                    "                             fats,\n" +
                    "                             id,\n" +
                    "                             mix_product_id,\n" +
                    "                             name,\n" +
                    "                             product_id,\n" +
                    "                             proteins,\n" +
                    "                             weight\n" +
                    "                        FROM sqlitestudio_temp_table");
            getEatingItemDAO().executeRaw("DROP TABLE sqlitestudio_temp_table");
            // MixEatItem

            // EatingDay
            getEatingDayDAO().executeRaw("CREATE TABLE sqlitestudio_temp_table AS SELECT * FROM eating_days");
            getEatingDayDAO().executeRaw("DROP TABLE eating_days");
            TableUtils.createTable(getConnectionSource(), EatingDay.class);
            // eating_days goes through the same rebuild. Its list mixes the caloriesLimit and
            // waterNorm columns added by the step from 16 with the snake_case sum columns.
            getEatingDayDAO().executeRaw("INSERT INTO eating_days (\n" +
                    "                            gn_sum,\n" +
                    "                            bread_units_sum,\n" +
                    "                            burned_calories,\n" +
                    "                            caloriesLimit,\n" +
                    "                            calories_sum,\n" +
                    "                            carbohydrates,\n" +
                    "                            carbohydrates_sum,\n" +
                    "                            comment,\n" +
                    "                            day,\n" +
                    "                            fats,\n" +
                    "                            fats_sum,\n" +
                    "                            id,\n" +
                    "                            profile_id,\n" +
                    "                            proteins,\n" +
                    "                            proteins_sum,\n" +
                    "                            waterNorm,\n" +
                    "                            water_sum,\n" +
                    "                            weight,\n" +
                    "                            weight_sum\n" +
                    "                        )\n" +
                    "                        SELECT gn_sum,\n" +
                    "                               bread_units_sum,\n" +
                    "                               burned_calories,\n" +
                    "                               caloriesLimit,\n" +
                    "                               calories_sum,\n" +
                    "                               carbohydrates,\n" +
                    "                               carbohydrates_sum,\n" +
                    "                               comment,\n" +
                    "                               day,\n" +
                    "                               fats,\n" +
                    "                               fats_sum,\n" +
                    "                               id,\n" +
                    "                               profile_id,\n" +
                    "                               proteins,\n" +
                    "                               proteins_sum,\n" +
                    "                               waterNorm,\n" +
                    "                               water_sum,\n" +
                    "                               weight,\n" +
                    "                               weight_sum\n" +
                    "                          FROM sqlitestudio_temp_table");
            getEatingDayDAO().executeRaw("DROP TABLE sqlitestudio_temp_table");
            // EatingDay

            // EatingTemplate
            getEatingTemplateDAO().executeRaw("CREATE TABLE sqlitestudio_temp_table AS SELECT *\n" +
                    "                                          FROM eating_templates;");
            getEatingTemplateDAO().executeRaw("DROP TABLE eating_templates;");
            // eating_templates is recreated from the current model. template_name and time are
            // copied back together with the food values added by the step from 3 and the columns
            // from the step from 23.
            TableUtils.createTable(getConnectionSource(), EatingTemplate.class);
            getEatingTemplateDAO().executeRaw("INSERT INTO eating_templates (\n" +
                    "                                 gn,\n" +
                    "                                 animal,\n" +
                    "                                 bread_units,\n" +
                    "                                 calories,\n" +
                    "                                 carbohydrates,\n" +
                    "                                 comment,\n" +
                    "                                 comment1,\n" +
                    "                                 comment2,\n" +
                    "                                 comment3,\n" +
                    "                                 custom_base,\n" +
                    "                                 custom_name,\n" +
                    "                                 fats,\n" +
                    "                                 id,\n" +
                    "                                 product_id,\n" +
                    "                                 profile_id,\n" +
                    "                                 proteins,\n" +
                    "                                 reminder,\n" +
                    "                                 template_name,\n" +
                    "                                 time,\n" +
                    "                                 weight\n" +
                    "                             )\n" +
                    "                             SELECT gn,\n" +
                    "                                    animal,\n" +
                    "                                    bread_units,\n" +
                    "                                    calories,\n" +
                    "                                    carbohydrates,\n" +
                    "                                    comment,\n" +
                    "                                    comment1,\n" +
                    "                                    comment2,\n" +
                    "                                    comment3,\n" +
                    "                                    custom_base,\n" +
                    "                                    custom_name,\n" +
                    "                                    fats,\n" +
                    "                                    id,\n" +
                    "                                    product_id,\n" +
                    "                                    profile_id,\n" +
                    "                                    proteins,\n" +
                    "                                    reminder,\n" +
                    "                                    template_name,\n" +
                    "                                    time,\n" +
                    "                                    weight\n" +
                    "                               FROM sqlitestudio_temp_table;");
            getEatingTemplateDAO().executeRaw("DROP TABLE sqlitestudio_temp_table;");
            // EatingTemplate
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 25
     */
    private void updateFromVersion25() {
        try {
            // createTableIfNotExists leaves an existing PFCPreset table and its rows untouched.
            // This step therefore has no effect when onCreate or an earlier run already created
            // the table.
            TableUtils.createTableIfNotExists(getConnectionSource(), PFCPreset.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из второй версии
     */
    private void updateFromVersion2(SQLiteDatabase db, ConnectionSource source) {
        // переходим к версии 3
        // Убираем запрещенные символы из имён профилей
        try {
            // Loads the profiles from getAllProfiles and saves each one back, even when its name
            // does not change. Only SQLException is caught, so a null name, which makes trim throw
            // a NullPointerException, would escape this step and onUpgrade.
            List<Profile> profileList = getProfileDAO().getAllProfiles();
            for (Profile profile : profileList) {
                // Trims the name, removes every character other than \w, Cyrillic а-я or А-Я, a
                // space, a dot or a hyphen, then collapses runs of two or more spaces into one.
                // For example, "  Max!!  Pro. " becomes "Max!!  Pro.", then "Max  Pro.", then "Max
                // Pro.". In Java, \w covers only ASCII letters, digits and underscore, and ё or Ё
                // lie outside the а-я ranges, so they are removed as well.
                profile.setName(profile.getName().trim().replaceAll("[^\\w"
                        + "а-я"
                        + "А-Я"
                        + " \\.-]", "").replaceAll(" {2,}+", " "));
                getProfileDAO().update(profile);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Обновление из третьей версии
     */
    private void updateFromVersion3(SQLiteDatabase db, ConnectionSource source) {
        // переходим к версии 4
        try {
            // Profile
            getProfileDAO().executeRaw("ALTER TABLE `profiles` ADD COLUMN `pc_profile_name` TEXT;");
            // SQLite's ALTER TABLE adds one column per statement, so each new column for profiles,
            // eating_days, eating_items and eating_templates gets its own call. They all share one
            // try, so the first statement that fails skips the rest, including the two burner
            // tables at the end.
            getProfileDAO().executeRaw("ALTER TABLE `profiles` ADD COLUMN `calories_limit_auto` INTEGER;");
            getProfileDAO().executeRaw("ALTER TABLE `profiles` ADD COLUMN `water_norm_auto` INTEGER;");
            // EatingDay
            getEatingDayDAO().executeRaw("ALTER TABLE `eating_days` ADD COLUMN `comment` TEXT;");
            getEatingDayDAO().executeRaw("ALTER TABLE `eating_days` ADD COLUMN `burned_calories` INTEGER;");
            // EatingItem
            getEatingItemDAO().executeRaw("ALTER TABLE `eating_items` ADD COLUMN `comment` TEXT;");
            getEatingItemDAO().executeRaw("ALTER TABLE `eating_items` ADD COLUMN `comment1` TEXT;");
            getEatingItemDAO().executeRaw("ALTER TABLE `eating_items` ADD COLUMN `comment2` TEXT;");
            getEatingItemDAO().executeRaw("ALTER TABLE `eating_items` ADD COLUMN `comment3` TEXT;");
            getEatingItemDAO().executeRaw("ALTER TABLE `eating_items` ADD COLUMN `reminder` INTEGER;");
            // EatingTemplate
            getEatingTemplateDAO().executeRaw("ALTER TABLE `eating_templates` ADD COLUMN `proteins` [DOUBLE PRECISION]");
            // [DOUBLE PRECISION] is a type name in square-bracket quotes. SQLite reads it as
            // DOUBLE PRECISION, and because the name contains DOUB, the column gets REAL affinity.
            getEatingTemplateDAO().executeRaw("ALTER TABLE `eating_templates` ADD COLUMN `fats` [DOUBLE PRECISION]");
            getEatingTemplateDAO().executeRaw("ALTER TABLE `eating_templates` ADD COLUMN `carbohydrates` [DOUBLE PRECISION]");
            getEatingTemplateDAO().executeRaw("ALTER TABLE `eating_templates` ADD COLUMN `calories` INTEGER");
            getEatingTemplateDAO().executeRaw("ALTER TABLE `eating_templates` ADD COLUMN `bread_units` [DOUBLE PRECISION]");
            getEatingTemplateDAO().executeRaw("ALTER TABLE `eating_templates` ADD COLUMN `gn` INTEGER");
            getEatingTemplateDAO().executeRaw("ALTER TABLE `eating_templates` ADD COLUMN `comment` TEXT");
            getEatingTemplateDAO().executeRaw("ALTER TABLE `eating_templates` ADD COLUMN `comment1` TEXT");
            getEatingTemplateDAO().executeRaw("ALTER TABLE `eating_templates` ADD COLUMN `comment2` TEXT");
            getEatingTemplateDAO().executeRaw("ALTER TABLE `eating_templates` ADD COLUMN `comment3` TEXT");
            getEatingTemplateDAO().executeRaw("ALTER TABLE `eating_templates` ADD COLUMN `reminder` SMALLINT");
            // Burner
            TableUtils.createTable(getConnectionSource(), BurnerItem.class);
            // Both burner tables use plain createTable, so either one throws if it already exists.
            TableUtils.createTable(getConnectionSource(), CustomBurnItem.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Обновление из четвёртой версии
     */
    private void updateFromVersion4(SQLiteDatabase db, ConnectionSource source) {
        // переходим к версии 5
        // обновляем eating_items
        try {
            // Переименуем eating_items
            getEatingItemDAO().executeRaw("ALTER TABLE `eating_items` RENAME TO `old_eating_items`");
            // Создадим новую таблицу
            TableUtils.createTable(source, EatingItem.class);
            // Перенесём данные
            getEatingItemDAO().executeRaw("INSERT INTO `eating_items` " +
                    "(`gn`, `bread_units`, `calories`, `carbohydrates`, `custom_base`, `date_time`, `fats`, `id`, `product_id`, `profile_id`, `proteins`, `weight`, `comment`, `comment1`, `comment2`, `comment3`, `reminder`) " +
                    "SELECT `gn`, `bread_units`, `calories`, `carbohydrates`, `custom_base`, `date_time`, `fats`, `id`, `product_id`, `profile_id`, `proteins`, `weight`, `comment`, `comment1`, `comment2`, `comment3`, `reminder` from `old_eating_items`");
            // Удаляем временную таблицу
            getEatingItemDAO().executeRaw("DROP TABLE `old_eating_items`");
        } catch (SQLException e) {
            // If the create or the copy fails after the rename, old_eating_items stays behind with
            // the rows and eating_items may be missing or empty. updateFromVersion5 looks for
            // exactly that leftover table first.
            e.printStackTrace();
        }
    }

    /**
     * Runs only from case 5, and old_eating_items is its staging table in both branches. A
     * successful count query means the table survived an earlier pass, and its rows replace those
     * in eating_items. If the query throws, the catch stages eating_items' own rows in a freshly
     * built old_eating_items and copies them back.
     */
    private void updateFromVersion5(SQLiteDatabase db, ConnectionSource source) {
        // Проверяем, осталась ли таблица old_eating_items
        try {
            // Serves only as an existence check. executeRaw discards the count, and a missing
            // table makes it throw, which jumps straight to the catch below.
            getEatingItemDAO().executeRaw("select count(*) from `old_eating_items`");
            // Таблица есть, переносим из неё данные
            getEatingItemDAO().executeRaw("DELETE FROM `eating_items`");
            // The DELETE just above empties eating_items first, so after this copy the table holds
            // exactly the rows of old_eating_items in the seventeen listed columns.
            getEatingItemDAO().executeRaw("INSERT INTO `eating_items` " +
                    "(`gn`, `bread_units`, `calories`, `carbohydrates`, `custom_base`, `date_time`, `fats`, `id`, " +
                    "`product_id`, `profile_id`, `proteins`, `weight`, `comment`, `comment1`, `comment2`, `comment3`, `reminder`)" +
                    " SELECT `gn`, `bread_units`, `calories`, `carbohydrates`, `custom_base`, `date_time`, `fats`, `id`, `product_id`, `profile_id`, `proteins`, `weight`, `comment`, `comment1`, `comment2`, `comment3`, `reminder`" +
                    " from `old_eating_items`");
            // Удаляем временную таблицу
            getEatingItemDAO().executeRaw("DROP TABLE `old_eating_items`");
        } catch (SQLException ex) {
            // Таблицы old_eating_items нет: пересобираем eating_items с колонками комментариев в конце
            try {
                GenericRawResults<String[]> rawResults = getEatingItemDAO().queryRaw("PRAGMA table_info('eating_items')");
                List<String[]> tableInfo = rawResults.getResults();
                List<String> columnNames = new ArrayList<>();
                for (String[] columnInfo : tableInfo) {
                    columnNames.add(columnInfo[1]);
                }
                // The column order built here is the layout of old_eating_items. The later copy
                // into it names the columns of eating_items, so each value keeps its column. For
                // example, eating_items as (id, comment, gn) gives the list (id, gn, comment).
                List<String> oldTableColumns = new ArrayList<>();
                for (String item : columnNames) {
                    // The tests ignore case, so a column named Comment or REMINDER is also left
                    // out of this first pass.
                    if (!item.equalsIgnoreCase("comment") && !item.equalsIgnoreCase("comment1") && !item.equalsIgnoreCase("comment2") && !item.equalsIgnoreCase("comment3") && !item.equalsIgnoreCase("reminder")) {
                        oldTableColumns.add(item);
                    }
                }
                // The five columns are appended even when eating_items lacks some of them, so the
                // staging table always has all five. The copy back below can then select them and
                // gets NULL for any that were missing.
                oldTableColumns.add("comment");
                oldTableColumns.add("comment1");
                oldTableColumns.add("comment2");
                oldTableColumns.add("comment3");
                oldTableColumns.add("reminder");
                // Создадим новую таблицу
                StringBuilder createNewTable = new StringBuilder();
                createNewTable.append("CREATE TABLE `old_eating_items` (");
                // Each column name is mapped to a SQLite type followed by a trailing comma. The
                // case labels cover the same seventeen names that the copy statements list.
                for (String name : oldTableColumns) {
                    createNewTable.append(" `").append(name).append("` ");
                    switch (name) {
                        case "gn":
                        case "weight":
                        case "product_id":
                        case "profile_id":
                        case "id":
                        case "calories":
                            createNewTable.append("INTEGER ,");
                            break;
                        case "comment":
                        case "comment1":
                        case "comment2":
                        case "comment3":
                        case "date_time":
                            createNewTable.append("VARCHAR ,");
                            break;
                        case "reminder":
                        case "custom_base":
                            createNewTable.append("SMALLINT ,");
                            break;
                        case "bread_units":
                        case "carbohydrates":
                        case "fats":
                        case "proteins":
                            createNewTable.append("[DOUBLE PRECISION] ,");
                            break;
                    }
                }
                // Removes the comma left after the last column's type before the list is closed.
                // For example, a table text ending in `reminder` SMALLINT , ends in `reminder`
                // SMALLINT  ) after this line and the append below.
                createNewTable.deleteCharAt(createNewTable.length() - 1);
                createNewTable.append(" )");
                // Создаём таблицу
                getEatingItemDAO().executeRaw(createNewTable.toString());

                // Перенесём данные
                String columns = "`" + TextUtils.join("`, `", columnNames) + "`";
                // The column list comes from eating_items' own names, so the INSERT and the SELECT
                // name the same columns and each value lands in the column of the same name.
                // TextUtils.join with the names id and gn gives `id`, `gn`.
                getEatingItemDAO().executeRaw("INSERT INTO `old_eating_items` (" + columns + ") SELECT " + columns + " FROM `eating_items`");
                // Очищаем основную таблицу
                getEatingItemDAO().executeRaw("DELETE FROM `eating_items`");
                // Copies the seventeen named columns back into the now-empty eating_items. Any
                // other column of eating_items gets its default or NULL.
                getEatingItemDAO().executeRaw("INSERT INTO `eating_items` " +
                        "(`gn`, `bread_units`, `calories`, `carbohydrates`, `custom_base`, `date_time`, `fats`, `id`, `product_id`, `profile_id`, `proteins`, `weight`, `comment`, `comment1`, `comment2`, `comment3`, `reminder`) " +
                        "SELECT `gn`, `bread_units`, `calories`, `carbohydrates`, `custom_base`, `date_time`, `fats`, `id`, `product_id`, `profile_id`, `proteins`, `weight`, `comment`, `comment1`, `comment2`, `comment3`, `reminder` from `old_eating_items`");
                // Удаляем временную таблицу
                getEatingItemDAO().executeRaw("DROP TABLE `old_eating_items`");
            } catch (SQLException e) {
                // Errors in this fallback are only printed. Depending on which statement failed,
                // old_eating_items may remain and eating_items may be left empty.
                e.printStackTrace();
            }
        }
    }


    /**
     * Обновление из версии 6
     */
    private void updateFromVersion6() {
        try {
            // Creates main_products with plain createTable. If the table already exists, the call
            // throws and the error is printed.
            TableUtils.createTable(getConnectionSource(), MainProduct.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 7
     */
    private void updateFromVersion7() {
        try {
            // Creates the MainBurnItem table with plain createTable, so an existing table makes it
            // throw and the error is only printed.
            TableUtils.createTable(getConnectionSource(), MainBurnItem.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 8
     */
    private void updateFromVersion8() {
        try {
            // Calls deleteAll on the DAO returned by MainProduct.getDAO() before adding base. If
            // that call throws, the ALTER after it is skipped.
            MainProduct.getDAO().deleteAll();
            getMainProductDAO().executeRaw("ALTER TABLE `main_products` ADD COLUMN `base` INTEGER");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Обновление из версии 9
     */
    private void updateFromVersion9() {
        try {
            // Adds mix, uvarka and comment to products. Only mix has a NOT NULL default of 0, so
            // existing rows read NULL in the other two.
            getMainProductDAO().executeRaw("ALTER TABLE `products` ADD COLUMN `mix` BOOLEAN NOT NULL DEFAULT 0");
            getMainProductDAO().executeRaw("ALTER TABLE `products` ADD COLUMN `uvarka` INTEGER");
            getMainProductDAO().executeRaw("ALTER TABLE `products` ADD COLUMN `comment` STRING");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Создание DAO для каждой сущности
     *
     * @return Созданное DAO объект
     * @throws SQLException
     */
    public AnimalProductDAO getAnimalProductDAO() throws SQLException {
        // Creates the DAO on the helper's connection source on the first call and returns that
        // same object afterwards. An SQLException from the constructor passes to the caller and
        // leaves the field null, so the next call tries again.
        if (animalProductDAO == null) {
            animalProductDAO = new AnimalProductDAO(getConnectionSource(), AnimalProduct.class);
        }
        return animalProductDAO;
    }

    public BurnerItemDAO getBurnerItemDAO() throws SQLException {
        if (burnerItemDAO == null) {
            burnerItemDAO = new BurnerItemDAO(getConnectionSource(), BurnerItem.class);
        }
        return burnerItemDAO;
    }

    public CustomBurnItemDAO getCustomBurnItemDAO() throws SQLException {
        if (customBurnItemDAO == null) {
            customBurnItemDAO = new CustomBurnItemDAO(getConnectionSource(), CustomBurnItem.class);
        }
        return customBurnItemDAO;
    }

    /**
     * Provides the DAO through which the step from 15 adds barcode and sync to products.
     */
    public CustomProductDAO getCustomProductDAO() throws SQLException {
        if (customProductDAO == null) {
            customProductDAO = new CustomProductDAO(getConnectionSource(), CustomProduct.class);
        }
        return customProductDAO;
    }

    /**
     * The steps from 3 and 24 use this DAO for eating_days, so it can be created and cached during
     * onUpgrade, before the app asks for it.
     */
    public EatingDayDAO getEatingDayDAO() throws SQLException {
        if (eatingDayDAO == null) {
            eatingDayDAO = new EatingDayDAO(getConnectionSource(), EatingDay.class);
        }
        return eatingDayDAO;
    }

    /**
     * The steps from 3, 4, 5, 23 and 24 use this DAO, including for statements on mix_items and
     * the staging tables, so it is often cached during an upgrade.
     */
    public EatingItemDAO getEatingItemDAO() throws SQLException {
        if (eatingItemDAO == null) {
            eatingItemDAO = new EatingItemDAO(getConnectionSource(), EatingItem.class);
        }
        return eatingItemDAO;
    }

    /**
     * The steps from 3, 23 and 24 use this DAO to change eating_templates.
     */
    public EatingTemplateDAO getEatingTemplateDAO() throws SQLException {
        if (eatingTemplateDAO == null) {
            eatingTemplateDAO = new EatingTemplateDAO(getConnectionSource(), EatingTemplate.class);
        }
        return eatingTemplateDAO;
    }

    public MainBurnItemDAO getMainBurnItemDAO() throws SQLException {
        if (mainBurnItemDAO == null) {
            mainBurnItemDAO = new MainBurnItemDAO(getConnectionSource(), MainBurnItem.class);
        }
        return mainBurnItemDAO;
    }

    /**
     * Most upgrade steps send their raw SQL through this DAO, including statements for products,
     * eating_days, eating_items and mix_items. The first of those steps to run is what creates and
     * caches it.
     */
    public MainProductDAO getMainProductDAO() throws SQLException {
        if (mainProductDAO == null) {
            mainProductDAO = new MainProductDAO(getConnectionSource(), MainProduct.class);
        }
        return mainProductDAO;
    }

    public MeasureDAO getMeasureDAO() throws SQLException {
        if (measureDAO == null) {
            measureDAO = new MeasureDAO(getConnectionSource(), Measure.class);
        }
        return measureDAO;
    }

    /**
     * The steps from 10 and 24 use this DAO when they drop or copy mix_items.
     */
    public MixEatingItemDAO getMixEatingItemDAO() throws SQLException {
        if (mixEatingItemDAO == null) {
            mixEatingItemDAO = new MixEatingItemDAO(getConnectionSource(), MixEatingItem.class);
        }
        return mixEatingItemDAO;
    }

    /**
     * Its table is created by onCreate or by updateFromVersion25. Building the DAO here does not
     * depend on whether that table exists yet.
     */
    public PFCPresetDAO getPFCPresetDAO() throws SQLException {
        if (pfcPresetDAO == null) {
            pfcPresetDAO = new PFCPresetDAO(getConnectionSource(), PFCPreset.class);
        }
        return pfcPresetDAO;
    }

    public PortionDAO getPortionDAO() throws SQLException {
        if (portionDAO == null) {
            portionDAO = new PortionDAO(getConnectionSource(), Portion.class);
        }
        return portionDAO;
    }

    /**
     * updateFromVersion2 reads and updates profiles through this DAO, and updateFromVersion3 uses
     * it to alter profiles.
     */
    public ProfileDAO getProfileDAO() throws SQLException {
        if (profileDAO == null) {
            profileDAO = new ProfileDAO(getConnectionSource(), Profile.class);
        }
        return profileDAO;
    }

    public RemindersDAO getRemindersDAO() throws SQLException {
        if (remindersDAO == null) {
            remindersDAO = new RemindersDAO(getConnectionSource(), Reminders.class);
        }
        return remindersDAO;
    }

    public TimePresetDAO getTimePresetDAO() throws SQLException {
        if (timePresetDAO == null) {
            timePresetDAO = new TimePresetDAO(getConnectionSource(), TimePreset.class);
        }
        return timePresetDAO;
    }

    /**
     * updateFromVersion1 uses this DAO for its ALTER on used_products.
     */
    public UsedProductDAO getUsedProductDAO() throws SQLException {
        if (usedProductDAO == null) {
            usedProductDAO = new UsedProductDAO(getConnectionSource(), UsedProduct.class);
        }
        return usedProductDAO;
    }

    public WaterUnitDAO getWaterUnitDAO() throws SQLException {
        if (waterUnitDAO == null) {
            waterUnitDAO = new WaterUnitDAO(getConnectionSource(), WaterUnit.class);
        }
        return waterUnitDAO;
    }
}
