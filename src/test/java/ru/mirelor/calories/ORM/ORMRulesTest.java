/*
 * Tests of database rules the rest of the app relies on: cascading profile deletion, burn calorie
 * recalculation, lookups by calendar day, upgrade steps keeping data, and number and date
 * normalising. Each test builds rows through the model DAOs, then checks them with the DAOs or raw
 * SQL. fill() gives a profile one row in each per-profile table; rows() counts them by profile_id.
 * Dates come from at(), all in March 2024 in the default time zone.
 */
package ru.mirelor.calories.ORM;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import ru.mirelor.calories.ORM.model.BurnerItem;
import ru.mirelor.calories.ORM.model.CustomBurnItem;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.MainBurnItem;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.TimePreset;
import ru.mirelor.calories.ORM.model.UsedProduct;
import ru.mirelor.calories.ORM.model.WaterUnit;
import ru.mirelor.calories.tools.DateUtils;
import ru.mirelor.calories.tools.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.mirelor.calories.ORM.ORMSlipsTest.newProfile;

/**
 * Rules the screens, the sync and the upgrade steps rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class ORMRulesTest {

    /**
     * Calendar.set leaves the milliseconds of the current time, so two calls can differ below a
     * second; tests compare by day or truncate.
     */
    private static Date at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, day, hour, 30, 0);
        return c.getTime();
    }

    /**
     * One row of each per-profile table: item, water, day, template, used product, own product,
     * time preset, burner entry, own burn item.
     */
    private static void fill(Profile profile) throws Exception {
        // One row per table, so a later count of exactly 1 or 0 per profile shows precisely what a
        // deletion touched.
        EatingItem item = new EatingItem();
        item.setProfile(profile);
        item.setDateTime(at(5, 9));
        EatingItem.getDAO().create(item);
        WaterUnit water = new WaterUnit();
        water.setProfile(profile);
        water.setDay(at(5, 9));
        WaterUnit.getDAO().create(water);
        EatingDay day = new EatingDay();
        day.setProfile(profile);
        day.setDay(at(5, 9));
        EatingDay.getDAO().create(day);
        EatingTemplate template = new EatingTemplate();
        template.setProfile(profile);
        EatingTemplate.getDAO().create(template);
        UsedProduct used = new UsedProduct();
        used.setProfile(profile);
        UsedProduct.getDAO().create(used);
        CustomProduct product = new CustomProduct();
        product.setProfile(profile);
        CustomProduct.getDAO().create(product);
        TimePreset preset = new TimePreset();
        // TimePreset is linked by the plain profile id, not by a profile object.
        preset.setProfileId(profile.getId());
        TimePreset.getDAO().create(preset);
        BurnerItem burner = new BurnerItem();
        burner.setProfile(profile);
        burner.setDay(at(5, 9));
        BurnerItem.getDAO().create(burner);
        CustomBurnItem burn = new CustomBurnItem();
        burn.setProfile(profile);
        CustomBurnItem.getDAO().create(burn);
    }

    /**
     * The table name is joined into the SQL text while the id is passed as a parameter;
     * queryRawValue returns the first column of the first row, here the count.
     */
    private static long rows(String table, Profile profile) throws Exception {
        return HelperFactory.getHelper().getProfileDAO().queryRawValue(
                "select count(*) from " + table + " where profile_id = ?", String.valueOf(profile.getId()));
    }

    @Test
    public void deleteCascadeRemovesOnlyTheProfilesRows() throws Exception {
        // Two profiles with equal data: the deletion must empty every table for one and leave the
        // other's single row in each.
        Profile gone = newProfile("Gone");
        Profile kept = newProfile("Kept");
        fill(gone);
        fill(kept);

        Profile.getDAO().deleteCascade(gone);

        // The table names as they stand in the database, including products for own products and
        // burn_items for own burn items.
        String[] tables = {"eating_items", "water_units", "eating_days", "eating_templates",
                "used_products", "products", "time_preset", "burner_items", "burn_items"};
        for (String table : tables) {
            assertEquals(table, 0, rows(table, gone));
            assertEquals(table, 1, rows(table, kept));
        }
        assertNull(Profile.getDAO().queryForId(gone.getId()));
    }

    /**
     * With weight 70 and 75 minutes, the own item's rate 8 gives 70 × 8 × 75 / 60 = 700, while the
     * main item's rate 10 would give 875, so 700 shows the own item is chosen.
     */
    @Test
    public void burnerRecalcUsesTheNamedItemsRateAndTheProfilesWeight() throws Exception {
        Profile profile = newProfile("Ann");
        profile.setWeight(70);
        Profile.getDAO().update(profile);
        CustomBurnItem custom = new CustomBurnItem();
        custom.setName("Run");
        custom.setKgchas(8);
        CustomBurnItem.getDAO().create(custom);
        MainBurnItem main = new MainBurnItem();
        main.setId(1);
        main.setName("Run");
        main.setKgchas(10);
        MainBurnItem.getDAO().create(main);

        BurnerItem saved = new BurnerItem();
        saved.setProfile(profile);
        saved.setName("Run");
        BurnerItem.getDAO().create(saved);
        // Loaded back, the item's profile holds only its id.
        BurnerItem item = BurnerItem.getDAO().queryForId(saved.getId());
        // The profile weight 70 is needed for 700, so recalc has to reach the stored profile
        // through its id.
        item.setDuration(75);
        item.recalc();
        assertEquals(700, item.getCalories());

        // No item is named Swim, so recalc leaves the calories at 700 even with the new duration
        // of 30.
        item.setName("Swim");
        item.setDuration(30);
        item.recalc();
        assertEquals(700, item.getCalories());
    }

    @Test
    public void burnerAndWaterEntriesAreFoundAndDeletedByCalendarDay() throws Exception {
        Profile profile = newProfile("Ann");
        Profile other = newProfile("Bob");
        // Midnight and 23:30 of the 5th fall on one day, midnight of the 6th on the next.
        for (Date date : new Date[]{at(5, 0), at(5, 23), at(6, 0)}) {
            BurnerItem burner = new BurnerItem();
            burner.setProfile(profile);
            burner.setDay(date);
            BurnerItem.getDAO().create(burner);
        }
        fill(other);
        WaterUnit water = new WaterUnit();
        water.setProfile(profile);
        water.setDay(at(5, 23));
        WaterUnit.getDAO().create(water);

        // Any time on the 5th, here noon, finds both entries of that day: 00:30 and 23:30.
        assertEquals(2, BurnerItem.getDAO().getByDay(at(5, 12), profile).size());
        assertEquals(1, WaterUnit.getDAO().getByDay(at(5, 12), profile).size());
        // Deleting the 5th leaves the 6th's entry and the other profile's entry at 09:30 on the
        // 5th from fill().
        BurnerItem.getDAO().deleteByDay(at(5, 12), profile);
        assertEquals(0, BurnerItem.getDAO().getByDay(at(5, 12), profile).size());
        assertEquals(1, BurnerItem.getDAO().getByDay(at(6, 12), profile).size());
        assertEquals(1, BurnerItem.getDAO().getByDay(at(5, 12), other).size());
    }

    @Test
    public void upgradeFrom24KeepsTheTemplateRows() throws Exception {
        Profile profile = newProfile("Ann");
        EatingTemplate template = new EatingTemplate();
        template.setProfile(profile);
        template.setTemplateName("Breakfast");
        template.setTime("08:30");
        template.setCustomName("Porridge");
        EatingTemplate.getDAO().create(template);

        ORMDBHelper helper = HelperFactory.getHelper();
        // The upgrade is run over a database that already holds the current template table with a
        // row in it.
        helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 24, 26);

        // The custom name set before the upgrade must come back as the product name.
        EatingTemplate kept = EatingTemplate.getDAO().getByName("Breakfast").get(0);
        assertEquals("08:30", kept.getTime());
        assertEquals("Porridge", kept.getProductName());
    }

    @Test
    public void numberTextAndDaysAreNormalised() {
        // An empty text becomes 0; spaces are trimmed and a decimal comma becomes a point.
        assertEquals("0", Tools.prepareNumberString(""));
        assertEquals("2.5", Tools.prepareNumberString(" 2,5 "));
        // Midnight is built by hand with milliseconds zeroed, because at() keeps the current
        // milliseconds.
        Calendar midnight = Calendar.getInstance();
        midnight.setTime(at(5, 23));
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTime(), DateUtils.truncDate(at(5, 23)));
    }

    /**
     * The version 5 layout puts comment, comment1 to comment3 and reminder first, so a copy by
     * column position instead of by name would move each value into a wrong column.
     */
    @Test
    public void upgradeFrom5KeepsEachEatingItemValueInItsColumn() throws Exception {
        ORMDBHelper helper = HelperFactory.getHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        // eating_items of version 5 with the comment and reminder columns before the others.
        db.execSQL("DROP TABLE `eating_items`");
        db.execSQL("CREATE TABLE `eating_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `comment` VARCHAR,"
                + " `comment1` VARCHAR, `comment2` VARCHAR, `comment3` VARCHAR, `reminder` SMALLINT, `gn` INTEGER,"
                + " `bread_units` DOUBLE, `calories` INTEGER, `carbohydrates` DOUBLE, `custom_base` SMALLINT,"
                + " `date_time` VARCHAR, `fats` DOUBLE, `product_id` INTEGER, `profile_id` INTEGER, `proteins` DOUBLE,"
                + " `weight` INTEGER)");
        // Only some columns get values: the text, an integer, a double and two ids, one of each
        // kind that could shift.
        db.execSQL("INSERT INTO `eating_items` (`id`, `comment`, `reminder`, `calories`, `fats`, `product_id`, `weight`)"
                + " VALUES (1, 'Tea', 0, 330, 12.5, 5, 150)");

        // The version 5 step alone: the later steps expect the other tables of their own time.
        Method step = ORMDBHelper.class.getDeclaredMethod("updateFromVersion5", SQLiteDatabase.class, ConnectionSource.class);
        // The step is private; reflection calls it with the same database and connection source
        // the helper uses.
        step.setAccessible(true);
        step.invoke(helper, db, helper.getConnectionSource());

        // The values are read back by column name and must equal those inserted.
        try (Cursor row = db.rawQuery("SELECT `comment`, `calories`, `fats`, `product_id`, `weight` FROM `eating_items` WHERE `id` = 1", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Tea", row.getString(0));
            assertEquals(330, row.getInt(1));
            assertEquals(12.5, row.getDouble(2), 0.001);
            assertEquals(5, row.getInt(3));
            assertEquals(150, row.getInt(4));
        }
    }
}
