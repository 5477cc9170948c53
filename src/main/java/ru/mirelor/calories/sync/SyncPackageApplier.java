/*
 * Writes a parsed sync package into the local database so the stored profile data matches the
 * package. applyPackage fixes the order: profile and time preset, then custom products, then mix
 * items, user burns, portions, measures, templates and finally the per-day records. The later
 * steps copy product ids out of the package's link maps, so products are written first. Most steps
 * delete stored rows and insert the package rows, and several log and swallow failures so one bad
 * record does not stop the rest. Product, mix item, portion and day writes each run in their own
 * ORMLite transaction on MainProduct's connection source.
 */
package ru.mirelor.calories.sync;

import android.util.Log;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.mirelor.calories.ORM.dao.BurnerItemDAO;
import ru.mirelor.calories.ORM.dao.CustomBurnItemDAO;
import ru.mirelor.calories.ORM.dao.CustomProductDAO;
import ru.mirelor.calories.ORM.dao.EatingDayDAO;
import ru.mirelor.calories.ORM.dao.EatingItemDAO;
import ru.mirelor.calories.ORM.dao.EatingTemplateDAO;
import ru.mirelor.calories.ORM.dao.MeasureDAO;
import ru.mirelor.calories.ORM.dao.MixEatingItemDAO;
import ru.mirelor.calories.ORM.dao.PortionDAO;
import ru.mirelor.calories.ORM.dao.WaterUnitDAO;
import ru.mirelor.calories.ORM.model.BurnerItem;
import ru.mirelor.calories.ORM.model.CustomBurnItem;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Measure;
import ru.mirelor.calories.ORM.model.MixEatingItem;
import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.TimePreset;
import ru.mirelor.calories.ORM.model.WaterUnit;

/**
 * Keeps no state between calls; applyPackage reads only the given package and the DAOs.
 */
public class SyncPackageApplier {
    private void updateDay(SyncPackageParser.SyncPackage sp, SyncPackageParser.PackageDay packageDay, Profile profile) throws SQLException {
        EatingDay.getDAO().createOrUpdate(packageDay.getDay());

        EatingItem.getDAO().deleteByDay(packageDay.getDay().getDay(), profile);
        for (EatingItem item : packageDay.getEatingItemList()) {
            if (item.isCustomBase()) {
                CustomProduct customProduct = sp.getEatingItemProductLinks().get(item);
                if (customProduct != null) {
                    item.setProductId(customProduct.getId());
                }
            }
        }

        EatingItem.getDAO().create(packageDay.getEatingItemList());

        WaterUnit.getDAO().deleteByDay(packageDay.getDay().getDay(), profile);
        WaterUnit.getDAO().create(packageDay.getWaterUnitList());

        BurnerItem.getDAO().deleteByDay(packageDay.getDay().getDay(), profile);
        BurnerItem.getDAO().create(packageDay.getBurnerItemList());
    }

    /**
     * Clears the measure table through deleteAll and inserts the package list in its place.
     */
    private void updateMeasures(List<Measure> measureList, Profile profile) throws SQLException {
        MeasureDAO mdao = Measure.getDAO();
        mdao.deleteAll();
        mdao.create(measureList);
    }


    /**
     * Rebuilds the ingredient rows of mixed products, pointing each ingredient at its mix's stored
     * product id.
     */
    private void updateMixItems (final List<MixEatingItem> mixEatingItemList, final Map<MixEatingItem, CustomProduct> links)
            throws SQLException{
        TransactionManager.callInTransaction(MainProduct.getDAO().getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                MixEatingItemDAO mdao = MixEatingItem.getDAO();

                // All deletes run before any insert, so a mix with several ingredients is cleared
                // once per ingredient but never loses the rows created in the second pass.
                for (MixEatingItem mi : mixEatingItemList) {
                    CustomProduct customProduct = links.get(mi);
                    if (customProduct != null) {
                        try {
                            mdao.deleteByMixId(customProduct.getId());
                        }catch (Exception e){Log.d("1","updateMixItems");}
                    }
                }
                // Read after updateProducts has written, so it holds the ids the package products
                // now have in the database.
                List<CustomProduct> clist = CustomProduct.getDAO().queryForAll();

                // Ingredients without a linked mix are still inserted, keeping the mix id they
                // arrived with.
                for (MixEatingItem mi : mixEatingItemList) {
                    CustomProduct customProduct = links.get(mi);
                    if (customProduct != null) {
                        mi.setMixProductId(customProduct.getId());

                        // Link the ingredient to the first custom product with the same name
                        if (mi.isCustomBase()) {
                            // Example: an ingredient named "oats" takes the id of the first stored
                            // product whose name is "Oats", ignoring case; with no match it keeps
                            // its old product id.
                            for (CustomProduct cc : clist) {
                                if (cc.getName().equalsIgnoreCase(mi.getName())) {
                                    mi.setProductId(cc.getId());
                                    break;
                                }
                            }
                        }
                    }
                    // Catching per item keeps the transaction going, so one failed insert does not
                    // roll back the other ingredients.
                    try {
                        mdao.create(mi);
                    }catch (Exception e){Log.d("1","updateMixItems");}
                }
                return null;
            }
        });
    }
    /**
     * Empties the whole portion table, then inserts the package portions with custom product ids
     * resolved.
     */
    private void updatePortions( final List<Portion> portionList, Profile profile, final Map<Portion, CustomProduct> links)
            throws SQLException {
        TransactionManager.callInTransaction(MainProduct.getDAO().getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                PortionDAO pdao = Portion.getDAO();

                pdao.deleteAll();

                for (Portion p : portionList) {
                    // A custom-base portion with no linked product is dropped; for example, three
                    // portions with one unlinked custom one store two rows.
                    if (p.isCustomBase()) {
                        CustomProduct customProduct = links.get(p);
                        if (customProduct != null) {
                            p.setProductId(customProduct.getId());
                            pdao.create(p);
                        }
                    } else
                        pdao.create(p);
                }
                return null;
            }
        });
    }
    /**
     * Writes the package's custom products, reusing stored ids so products that already exist are
     * updated instead of duplicated.
     */
    private void updateProducts(final List<CustomProduct> productList)
            throws SQLException {

        // Reuse the ids of existing products with the same name
        List<CustomProduct> oldList = CustomProduct.getDAO().queryForAll();
        // Example: stored "Oats" with id 7 and package "oats" gives the package product id 7, so
        // createOrUpdate rewrites row 7; each stored product hands its id only to the first
        // matching package product.
        for (CustomProduct p1 : oldList) {
            for (CustomProduct p2 : productList)
            if (p1.getName().equalsIgnoreCase(p2.getName())) {
                p2.setId(p1.getId());
                break;
            }
        }
        TransactionManager.callInTransaction(MainProduct.getDAO().getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                CustomProductDAO cpdao = CustomProduct.getDAO();
                    // Failures are logged per product, so the remaining products are still written
                    // in the same transaction.
                    for (CustomProduct cp : productList) {
                        try {
                        cpdao.createOrUpdate(cp);
                        }catch (Exception e){Log.d("!","updateProducts:");}
                }
                return null;
            }
        });
    }
    /**
     * Uses update, not create, so only an existing profile row changes; any failure is logged and
     * ignored.
     */
    private void updateProfile(Profile profile) throws SQLException {
        try {
            Profile.getDAO().update(profile);
        }catch (Exception e){Log.d("!","updateProfile: ");}
    }
    private void updateTemplates(List<EatingTemplate> templateList, Profile profile)
            throws SQLException {
        EatingTemplateDAO tdao = EatingTemplate.getDAO();
        // Deleting and inserting share one catch, so a failure in either step is logged and not
        // passed to applyPackage.
        try {
        tdao.deleteByProfile(profile);
        tdao.create(templateList);
        }catch (Exception e){Log.d("1","updatetemplates");}
    }
    /**
     * Inserts the preset or rewrites the row with its id; failures are logged and ignored.
     */
    private void updateTimePreset(TimePreset timePreset)
            throws SQLException {
        try {
            TimePreset.getDAO().createOrUpdate(timePreset);
        }catch (Exception e){Log.d("!","updateTimePreset:");}
    }
    /**
     * Replaces the profile's custom burns with the package list; unlike most steps, exceptions
     * here reach applyPackage's caller.
     */
    private void updateUserBurns(List<CustomBurnItem> customBurnItemList, Profile profile)
            throws SQLException {

        CustomBurnItemDAO cbidao = CustomBurnItem.getDAO();
        cbidao.deleteByProfile(profile);
        cbidao.create(customBurnItemList);
    }

    /**
     * Applies every section of the package in a fixed order; exceptions from mix items, burns,
     * portions and measures stop the sequence and reach the caller, while product and day failures
     * are only printed.
     */
    public void applyPackage(final SyncPackageParser.SyncPackage sp, final boolean skipEmptyDays) throws SQLException {
        updateProfile(sp.getProfile());
        updateTimePreset(sp.getTimePreset());

        List<CustomProduct> customProducts = new ArrayList<>();
        // The same product may sit under several keys of the product map, so values are collected
        // once each, compared with contains and equals.
        for (Map.Entry<String, CustomProduct> cp : sp.getProductMap().entrySet()) {
            if (!customProducts.contains(cp.getValue()))
                customProducts.add(cp.getValue());
        }
        // A product failure is printed and the remaining sections are still applied.
        try {
            updateProducts(customProducts);
        } catch (SQLException e) { e.printStackTrace();}

        // Without any mix links no mix item would get a stored id, so the step is skipped and
        // stored ingredients stay as they are.
        if (!sp.getMixProductLinks().isEmpty())
            updateMixItems(sp.getMixEatingItemList(), sp.getMixProductLinks());

        updateUserBurns(sp.getCustomBurnItemList(), sp.getProfile());

        updatePortions(sp.getPortionList(), sp.getProfile(), sp.getPortionProductLinks());

        updateMeasures(sp.getMeasureList(), sp.getProfile());

        List<EatingTemplate> templateList = sp.getTemplateList();
        // Custom-base templates get the id of their linked product; templates without a link keep
        // their old id.
        for (EatingTemplate et : templateList) {
            if (et.isCustomBase()) {
                CustomProduct cp = sp.getEatingTemplateProductLinks().get(et);
                if (cp != null) {
                    et.setProductId(cp.getId());
                }
            }
        }
        // An empty template list leaves the profile's stored templates untouched instead of
        // clearing them.
        if (templateList.size()>0)
        updateTemplates(templateList, sp.getProfile());

        try {
            TransactionManager.callInTransaction(
                    MainProduct.getDAO().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            List<SyncPackageParser.PackageDay> days = sp.getDayList();

                            EatingDayDAO eddao = EatingDay.getDAO();
                            EatingItemDAO eidao = EatingItem.getDAO();
                            WaterUnitDAO wudao = WaterUnit.getDAO();
                            BurnerItemDAO bidao = BurnerItem.getDAO();

                            for (SyncPackageParser.PackageDay packageDay : days) {
                                // With skipEmptyDays true, a day with no eating, burner or water
                                // items is skipped and its stored records remain; with false, such
                                // a day has its records deleted and nothing inserted.
                                if (skipEmptyDays && packageDay.getEatingItemList().isEmpty() &&
                                        packageDay.getBurnerItemList().isEmpty() &&
                                        packageDay.getWaterUnitList().isEmpty()
                                        )
                                    continue;
                                // A failure writing the day row is printed, and the day's items
                                // are still replaced.
                                try {
                                eddao.createOrUpdate(packageDay.getDay());
                                }catch (SQLException e){e.printStackTrace();}
                                // Items are replaced per day and per profile, so other days and
                                // other profiles are not touched.
                                eidao.deleteByDay(packageDay.getDay().getDay(), sp.getProfile());
                                for (EatingItem item : packageDay.getEatingItemList()) {
                                    if (item.isCustomBase()) {
                                        CustomProduct customProduct = sp.getEatingItemProductLinks().get(item);
                                        if (customProduct != null) {
                                            item.setProductId(customProduct.getId());
                                        }
                                    }
                                }

                                eidao.create(packageDay.getEatingItemList());

                                wudao.deleteByDay(packageDay.getDay().getDay(), sp.getProfile());
                                wudao.create(packageDay.getWaterUnitList());

                                bidao.deleteByDay(packageDay.getDay().getDay(), sp.getProfile());
                                bidao.create(packageDay.getBurnerItemList());
                            }
                            return null;
                        }
                    });
        } catch (SQLException e) {
            // Any other failure in the loop aborts the transaction, rolling back every day written
            // so far, and is only printed here.
            e.printStackTrace();
        }
    }
}
