/*
 * Builds an XML sync package for one profile from the app's local database and returns it
 * serialized in memory. getOutPackage stores the request options in instance fields, creates a DOM
 * document with a "package" root, and calls fillProfile. fillProfile adds one "profile" element
 * and then calls the fill methods in a fixed order, each adding one section. Each section is
 * appended even when its query throws SQLException, so the output keeps the same layout with fewer
 * entries. Number, date and time formatters are created on first use and cached on the instance,
 * so every section formats values the same way.
 */
package ru.mirelor.calories.sync;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.mirelor.calories.App;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.BurnerItem;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.Measure;
import ru.mirelor.calories.ORM.model.MixEatingItem;
import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.TimePreset;
import ru.mirelor.calories.ORM.model.UsedProduct;
import ru.mirelor.calories.ORM.model.WaterUnit;
import ru.mirelor.calories.R;

/**
 * Holds per-call options plus cached formatters. Call getOutPackage before getProfileName, because
 * profileName is only set while the profile element is built.
 */
public class SyncPackageWriter {
    /**
     * When true, fillDays exports every stored day of the profile. When false, it asks the DAO for
     * the last lastDaysCount days.
     */
    private boolean allDays;
    /**
     * When true, fillProfile writes only products, mixes and portions, with no profile details,
     * used products, measures, templates, time preset or days.
     */
    private boolean onlyBase;
    private int lastDaysCount;
    private int profileId;
    /**
     * Created by the first formatDecimal call and reused after that, so its settings apply to
     * every decimal attribute in the package.
     */
    private DecimalFormat decFormat;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    /**
     * Filled by fillProfile with the profile's PC name, or with its plain name when the PC name is
     * null or empty.
     */
    private String profileName;

    /**
     * Writes a "days" section with one "day" element per non-empty day. Each day holds its eating
     * items, water units and burner items as children.
     */
    private void fillDays(Element xmlProfile, Document doc, Profile profile) {
        Element xmlDays = doc.createElement("days");
        try {
            // The five-argument call gets the most recent days, limited by lastDaysCount. This is
            // only used when allDays is false.
            List<EatingDay> days = (allDays) ? EatingDay.getDAO().getAll(profile, true) : EatingDay.getDAO().getAll(profile, lastDaysCount, 0L, false, true);
            for (EatingDay day : days) {
                // Empty days are skipped entirely, so their eating, water and burner rows are
                // never queried.
                if (day.isEmpty())
                    continue;
                Element xmlDay = doc.createElement("day");
                xmlDay.setAttribute("date", formatDate(day.getDay()));
                // emptyIfZero is true here, so a weight that formats to "0" is written as an empty
                // attribute rather than "0".
                xmlDay.setAttribute("w", formatDecimal(day.getWeight(), true));
                xmlDay.setAttribute("wsum", String.valueOf(day.getWeightSummary()));
                xmlDay.setAttribute("psum", formatDecimal(day.getProteinsSummary()));
                xmlDay.setAttribute("fsum", formatDecimal(day.getFatsSummary()));
                xmlDay.setAttribute("csum", formatDecimal(day.getCarbohydratesSummary()));
                xmlDay.setAttribute("casum", formatDecimal(day.getCaloriesSummary()));
                xmlDay.setAttribute("xesum", formatDecimal(day.getBreadUnitsSummary()));
                // The five norm attributes are written only when the day has a calories limit.
                // With a limit of 0 they are all left out, and a reader must treat their absence
                // as "no norms".
                if (day.getCaloriesLimit() != 0) {
                    xmlDay.setAttribute("ml", String.valueOf(day.getCaloriesLimit()));
                    xmlDay.setAttribute("mp", String.valueOf(day.getProteins()));
                    xmlDay.setAttribute("mf", String.valueOf(day.getFats()));
                    xmlDay.setAttribute("mc", String.valueOf(day.getCarbohydrates()));
                    xmlDay.setAttribute("mw", String.valueOf(day.getWaterNorm()));
                }
                double gnSummary = day.getGNSummary();
                // A negative glycemic-load total is exported as an empty string instead of the
                // number.
                if (gnSummary < 0)
                    xmlDay.setAttribute("gnsum", "");
                else xmlDay.setAttribute("gnsum", String.valueOf(gnSummary));
                xmlDay.setAttribute("wasum", String.valueOf(day.getWaterSummary()));
                setAttribute(xmlDay, "c0", day.getComment());
                xmlDay.setAttribute("burn", String.valueOf(day.getBurnedCalories()));
                // The day is attached before its children are added. DOM nodes are live, so items
                // appended later still end up inside this day.
                xmlDays.appendChild(xmlDay);
                List<EatingItem> eatingItems = EatingItem.getDAO().getByDay(day.getDay(), profile);
                for (EatingItem eatingItem : eatingItems) {
                    Product product = eatingItem.getProduct();
                    // Items whose product no longer resolves are left out, because the id and cb
                    // attributes come from the product.
                    if (product == null)
                        continue;

                    Element xmlEatingItem = doc.createElement("eating_item");
                    setAttribute(xmlEatingItem, "t", formatTime(eatingItem.getDateTime()));
                    setAttribute(xmlEatingItem, "n", eatingItem.getProductName());
                    xmlEatingItem.setAttribute("id", String.valueOf(product.getId()));
                    xmlEatingItem.setAttribute("cb", String.valueOf(product.isCustomBase()));
                    xmlEatingItem.setAttribute("w", String.valueOf(eatingItem.getWeight()));
                    xmlEatingItem.setAttribute("p", formatDecimal(eatingItem.getProteins()));
                    xmlEatingItem.setAttribute("f", formatDecimal(eatingItem.getFats()));
                    xmlEatingItem.setAttribute("c", formatDecimal(eatingItem.getCarbohydrates()));
                    xmlEatingItem.setAttribute("ca", String.valueOf(eatingItem.getCalories()));
                    xmlEatingItem.setAttribute("xe", formatDecimal(eatingItem.getBreadUnits()));
                    double gn = eatingItem.getGN();
                    // As with the day total, a negative GN or GI becomes an empty attribute.
                    if (gn < 0)
                        xmlEatingItem.setAttribute("gn", "");
                    else xmlEatingItem.setAttribute("gn", String.valueOf(gn));
                    int gi = product.getGi();
                    if (gi < 0)
                        xmlEatingItem.setAttribute("gi", "");
                    else xmlEatingItem.setAttribute("gi", String.valueOf(gi));
                    setAttribute(xmlEatingItem, "c0", eatingItem.getComment());
                    setAttribute(xmlEatingItem, "c1", eatingItem.getComment1());
                    setAttribute(xmlEatingItem, "c2", eatingItem.getComment2());
                    setAttribute(xmlEatingItem, "c3", eatingItem.getComment3());
                    setAttribute(xmlEatingItem, "r", String.valueOf(eatingItem.isReminder()));
                    // The "a" attribute carries no value. Only its presence marks an animal item,
                    // and it is omitted otherwise.
                    if (eatingItem.isAnimal()) {
                        xmlEatingItem.setAttribute("a", "");
                    }
                    xmlDay.appendChild(xmlEatingItem);
                }

                List<WaterUnit> waterItems = WaterUnit.getDAO().getByDay(day.getDay(), profile);
                for (WaterUnit waterItem : waterItems) {
                    // A RuntimeException on one water unit drops only that unit. The remaining
                    // units and the day are still exported.
                    try {
                        Element xmlWaterUnit = doc.createElement("water_unit");
                        xmlWaterUnit.setAttribute("t", String.valueOf(waterItem.getTime()));
                        xmlWaterUnit.setAttribute("v", String.valueOf(waterItem.getVolume()));
                        xmlDay.appendChild(xmlWaterUnit);
                    } catch (RuntimeException ignored) {
                    }
                }

                List<BurnerItem> burnerItems = BurnerItem.getDAO().getByDay(day.getDay(), profile);
                for (BurnerItem burnerItem : burnerItems) {
                    try {
                        // Nameless burner items are skipped. A null name throws
                        // NullPointerException here, which the catch below swallows, so that item
                        // is also skipped.
                        if (burnerItem.getName().isEmpty()) continue;
                        Element xmlBurnerItem = doc.createElement("burner_item");
                        setAttribute(xmlBurnerItem, "n", burnerItem.getName());
                        xmlBurnerItem.setAttribute("d", String.valueOf(burnerItem.getDuration()));
                        xmlBurnerItem.setAttribute("ca", String.valueOf(burnerItem.getCalories()));
                        setAttribute(xmlBurnerItem, "c0", burnerItem.getComment());
                        xmlDay.appendChild(xmlBurnerItem);
                    } catch (RuntimeException ignored) {
                    }
                }
            }

        } catch (SQLException ignored) {
        }
        // Reached even after an SQLException. In that case the section holds only the days written
        // before the failure.
        xmlProfile.appendChild(xmlDays);
    }

    /**
     * Exports every measure from the DAO without filtering by profile, so the profile argument is
     * not used here.
     */
    private void fillMeasuries(Element xmlProfile, Document doc, Profile profile) {
        Element xmlMeasure = doc.createElement("measuries");
        try {
            List<Measure> measuries = Measure.getDAO().getAll();
            for (Measure measure : measuries) {
                try {
                    Element xmlItem = doc.createElement("measure");
                    xmlItem.setAttribute("id", String.valueOf(measure.getId()));
                    setAttribute(xmlItem, "n", measure.getName());
                    xmlItem.setAttribute("w", String.valueOf(measure.getWeight()));
                    xmlMeasure.appendChild(xmlItem);
                } catch (RuntimeException ignored) {
                }
            }
        } catch (SQLException ignored) {
        }
        xmlProfile.appendChild(xmlMeasure);
    }

    /**
     * Exports the ingredient rows of mix products as "mix_item" elements. Each row carries its
     * parent mix id (mid) and its ingredient id (pid).
     */
    private void fillMixItems(Element xmlProfile, Document doc) {
        Element xmlMixs = doc.createElement("mixs");
        try {
            List<MixEatingItem> items = MixEatingItem.getDAO().queryForAll();
            for (MixEatingItem item : items) {
                try {
                    CustomProduct mix = CustomProduct.getDAO().getProductById(item.getMixProductId());
                    // Rows whose parent product is missing or is no longer a mix are dropped.
                    if (mix == null || (!mix.isMix()))
                        continue;
                    Element xmlItem = doc.createElement("mix_item");
                    setAttribute(xmlItem, "mid", String.valueOf(item.getMixProductId()));
                    setAttribute(xmlItem, "pid", String.valueOf(item.getProductId()));
                    setAttribute(xmlItem, "cb", String.valueOf(item.isCustomBase()));
                    setAttribute(xmlItem, "w", String.valueOf(item.getWeight()));
                    setAttribute(xmlItem, "p", formatDecimal(item.getProteins()));
                    setAttribute(xmlItem, "f", formatDecimal(item.getFats()));
                    setAttribute(xmlItem, "c", formatDecimal(item.getCarbohydrates()));
                    setAttribute(xmlItem, "ca", formatDecimal(item.getCalories()));
                    setAttribute(xmlItem, "xe", formatDecimal(item.getBreadUnits()));
                    // getProduct() returning null throws here. The per-item catch then skips that
                    // row.
                    int gi = item.getProduct().getGi();
                    if (gi < 0)
                        xmlItem.setAttribute("gi", "");
                    else xmlItem.setAttribute("gi", String.valueOf(gi));
                    setAttribute(xmlItem, "gn", String.valueOf(item.getGN()));
                    setAttribute(xmlItem, "c0", item.getComment());
                    setAttribute(xmlItem, "n", item.getProduct().getName());
                    xmlMixs.appendChild(xmlItem);

                } catch (RuntimeException ignored) {
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        xmlProfile.appendChild(xmlMixs);
    }

    /**
     * Writes one "portprod" element per portion, each holding a single "portion" child. A product
     * with three portions therefore appears in three separate portprod elements.
     */
    private void fillPortions(Element xmlProfile, Document doc, Profile profile) {
        Element xmlPortions = doc.createElement("portions");
        try {
            List<Portion> portions = Portion.getDAO().queryForAll();
            // Portions are ordered by the custom-base flag first (false before true, following
            // Boolean.compareTo) and then by ascending id. For example, (id 5, false), (id 2,
            // true), (id 1, false) become 1/false, 5/false, 2/true.
            Collections.sort(portions, new Comparator<Portion>() {
                @Override
                public int compare(Portion s1, Portion s2) {
                    int i = s1.getId();
                    int j = s2.getId();
                    // The id comparison is computed first, but it only decides the order when both
                    // portions share the same custom-base flag.
                    int result = (i < j) ? -1 : ((i == j) ? 0 : 1);
                    int customBase = Boolean.valueOf(s1.isCustomBase()).compareTo(s2.isCustomBase());
                    if (customBase != 0)
                        return customBase;
                    return result;
                }
            });
            for (Portion p : portions) {
                // Portions without a resolvable product are skipped, since the product name goes
                // into the wrapper.
                if (p.getProduct() == null)
                    continue;

                Element xmlPortProduct = doc.createElement("portprod");
                setAttribute(xmlPortProduct, "n", p.getProduct().getName());
                xmlPortProduct.setAttribute("id", String.valueOf(p.getProductId()));
                xmlPortProduct.setAttribute("cb", String.valueOf(p.isCustomBase()));
                xmlPortions.appendChild(xmlPortProduct);

                Element xmlPortion = doc.createElement("portion");
                setAttribute(xmlPortion, "n", p.getName());
                xmlPortion.setAttribute("w", String.valueOf(p.getWeight()));
                xmlPortProduct.appendChild(xmlPortion);
            }
        } catch (SQLException ignored) {
        }
        xmlProfile.appendChild(xmlPortions);
    }

    /**
     * Exports every custom product, including entries flagged as deleted; those carry del="true"
     * instead of being omitted.
     */
    private void fillProducts(Element xmlProfile, Document doc) {
        Element xmlProducts = doc.createElement("products");
        try {
            List<CustomProduct> products = CustomProduct.getDAO().queryForAll();
            for (CustomProduct p : products) {
                if (p == null)
                    continue;
                // A RuntimeException on one product is printed and that product is skipped. The
                // rest of the list still exports.
                try {
                    Element xmlProduct = doc.createElement("product");
                    setAttribute(xmlProduct, "id", String.valueOf(p.getId()));
                    setAttribute(xmlProduct, "n", p.getName());
                    setAttribute(xmlProduct, "p", formatDecimal(p.getProteins()));
                    setAttribute(xmlProduct, "f", formatDecimal(p.getFats()));
                    setAttribute(xmlProduct, "c", formatDecimal(p.getCarbohydrates()));
                    setAttribute(xmlProduct, "ca", formatDecimal(p.getCalories()));
                    int gi = p.getGi();
                    if (gi < 0)
                        xmlProduct.setAttribute("gi", "");
                    else xmlProduct.setAttribute("gi", String.valueOf(gi));
                    setAttribute(xmlProduct, "mix", String.valueOf(p.isMix()));
                    setAttribute(xmlProduct, "del", String.valueOf(p.isDeleted()));
                    setAttribute(xmlProduct, "uv", String.valueOf(p.getUvarka()));
                    setAttribute(xmlProduct, "c0", p.getComment());
                    // The barcode is written only when it is made entirely of digits. Otherwise
                    // the "bar" attribute is left out.
                    if (p.getBarcode() != null && TextUtils.isDigitsOnly(p.getBarcode()))
                        setAttribute(xmlProduct, "bar", p.getBarcode());
                    xmlProducts.appendChild(xmlProduct);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        xmlProfile.appendChild(xmlProducts);
    }

    /**
     * Loads the profile by profileId, adds the "profile" element, and then runs the section
     * writers chosen by onlyBase.
     */
    private void fillProfile(Element xmlPackage, Document doc) {
        Profile profile;
        try {
            profile = Profile.getDAO().getById(profileId);
        } catch (SQLException e) {
            // Any database error here stops the whole export. The error is rethrown unchecked with
            // a localized message, unlike the section writers, which swallow their SQLExceptions.
            throw new RuntimeException(App.get().getResources().getString(R.string.get_prof_erorr2), e);
        }

        Element xmlProfile = doc.createElement("profile");
        // profileName is assigned as a side effect here, and getProfileName relies on it.
        profileName = profile.getPcProfileName();
        if (profileName == null || profileName.isEmpty()) profileName = profile.getName();
        // The name attribute is built through an Attr node. The result is the same name="..."
        // attribute that setAttribute would produce.
        Attr attrType = doc.createAttribute("name");
        attrType.setValue(profileName);
        xmlProfile.setAttributeNode(attrType);
        xmlPackage.appendChild(xmlProfile);

        if (!onlyBase) {
            Element xmlProfileInfo = doc.createElement("profile_info");
            xmlProfile.appendChild(xmlProfileInfo);
            Element el = doc.createElement("name");
            el.appendChild(doc.createTextNode(profile.getName()));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("sex");
            el.appendChild(doc.createTextNode(profile.getSex().name()));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("age");
            el.appendChild(doc.createTextNode(String.valueOf(profile.getAge())));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("height");
            el.appendChild(doc.createTextNode(String.valueOf(profile.getHeight())));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("weight");
            // Body measurements and macro parts use emptyIfZero, so unset values (0) export as
            // empty text.
            el.appendChild(doc.createTextNode(formatDecimal(profile.getWeight(), true)));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("activity");
            el.appendChild(doc.createTextNode(profile.getActivity().name()));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("target");
            el.appendChild(doc.createTextNode(String.valueOf(profile.getTarget())));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("targetType");
            el.appendChild(doc.createTextNode(profile.getTargetType().name()));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("waist");
            el.appendChild(doc.createTextNode(formatDecimal(profile.getWaist(), true)));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("neck");
            el.appendChild(doc.createTextNode(formatDecimal(profile.getNeck(), true)));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("thigh");
            el.appendChild(doc.createTextNode(formatDecimal(profile.getThigh(), true)));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("proteins");
            el.appendChild(doc.createTextNode(String.valueOf(profile.getProteins())));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("fats");
            el.appendChild(doc.createTextNode(String.valueOf(profile.getFats())));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("carbohydrates");
            el.appendChild(doc.createTextNode(String.valueOf(profile.getCarbohydrates())));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("caloriesLimit");
            el.appendChild(doc.createTextNode(String.valueOf(profile.getCaloriesLimit())));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("waterNorm");
            el.appendChild(doc.createTextNode(String.valueOf(profile.getWaterNorm())));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("proteinsPart");
            el.appendChild(doc.createTextNode(formatDecimal(profile.getProteinsPart(), true)));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("fatsPart");
            el.appendChild(doc.createTextNode(formatDecimal(profile.getFatsPart(), true)));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("carbohydratesPart");
            el.appendChild(doc.createTextNode(formatDecimal(profile.getCarbohydratesPart(), true)));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("customPFC");
            el.appendChild(doc.createTextNode(String.valueOf(profile.isCustomPFC())));
            xmlProfileInfo.appendChild(el);

            // These two settings come from app-wide shared preferences, not from the profile.
            // Every exported profile gets the same values, with defaults true and "60" when the
            // keys are unset.
            SharedPreferences prefs = Core.get().getPreferences();

            el = doc.createElement("splitMeals");
            el.appendChild(doc.createTextNode(String.valueOf(prefs.getBoolean("split_meals", true))));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("mealsGap");
            el.appendChild(doc.createTextNode(String.valueOf(prefs.getString("split_meals_gap", "60"))));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("caloriesLimitAuto");
            el.appendChild(doc.createTextNode(String.valueOf(profile.isCaloriesLimitAuto())));
            xmlProfileInfo.appendChild(el);

            el = doc.createElement("waterNormAuto");
            el.appendChild(doc.createTextNode(String.valueOf(profile.isWaterNormAuto())));
            xmlProfileInfo.appendChild(el);
        }
        if (!onlyBase) {
            // The call order fixes the order of sections inside the profile element: time
            // template, products, mixes, used products, portions, measures, templates, then days.
            fillTimePreset(xmlProfile, doc, profile);
            fillProducts(xmlProfile, doc);
            fillMixItems(xmlProfile, doc);
            fillUsedProducts(xmlProfile, doc, profile);
            fillPortions(xmlProfile, doc, profile);
            fillMeasuries(xmlProfile, doc, profile);
            fillTemplates(xmlProfile, doc, profile);
            fillDays(xmlProfile, doc, profile);
        } else {
            // A base-only package carries just these three sections, with no profile_info.
            fillProducts(xmlProfile, doc);
            fillMixItems(xmlProfile, doc);
            fillPortions(xmlProfile, doc, profile);
        }
    }

    /**
     * Groups template rows into "template" elements by name. A new element starts whenever the
     * name differs from the previous row's, so rows with the same name are merged only when the
     * DAO returns them next to each other.
     */
    private void fillTemplates(Element xmlProfile, Document doc, Profile profile) {
        Element xmlTemplates = doc.createElement("templates");
        try {
            List<EatingTemplate> templates = EatingTemplate.getDAO().getByProfile(profile);
            Element xmlTemplate = null;
            for (EatingTemplate template : templates) {
                // setAttribute stores a null name as "". getAttribute then returns "", which never
                // equals null, so each row with a null name opens its own template element.
                if (xmlTemplate == null || (!xmlTemplate.getAttribute("n").equals(template.getTemplateName()))) {
                    xmlTemplate = doc.createElement("template");
                    setAttribute(xmlTemplate, "n", template.getTemplateName());
                    xmlTemplates.appendChild(xmlTemplate);
                }

                Element newRow = doc.createElement("row");
                // The row is created and given its time before the product check. A skipped row is
                // never appended, but a template element opened for it stays in the output even if
                // it ends up with no rows.
                setAttribute(newRow, "t", template.getTime());
                Product product = template.getProduct();
                // Rows whose product does not resolve are skipped, as in the days' items.
                if (product == null)
                    continue;
                setAttribute(newRow, "n", template.getProductName());
                newRow.setAttribute("id", String.valueOf(product.getId()));
                newRow.setAttribute("cb", String.valueOf(product.isCustomBase()));
                newRow.setAttribute("w", String.valueOf(template.getWeight()));
                newRow.setAttribute("p", formatDecimal(template.getProteins()));
                newRow.setAttribute("f", formatDecimal(template.getFats()));
                newRow.setAttribute("c", formatDecimal(template.getCarbohydrates()));
                newRow.setAttribute("ca", String.valueOf(template.getCalories()));
                newRow.setAttribute("xe", formatDecimal(template.getBreadUnits()));
                double gn = template.getGN();
                if (gn < 0)
                    newRow.setAttribute("gn", "");
                else newRow.setAttribute("gn", String.valueOf(gn));
                int gi = product.getGi();
                if (gi < 0)
                    newRow.setAttribute("gi", "");
                else newRow.setAttribute("gi", String.valueOf(gi));
                setAttribute(newRow, "c0", template.getComment());
                setAttribute(newRow, "c1", template.getComment1());
                setAttribute(newRow, "c2", template.getComment2());
                setAttribute(newRow, "c3", template.getComment3());
                newRow.setAttribute("r", String.valueOf(template.isReminder()));
                // xmlTemplate is never null at this point, because the check at the top of the
                // loop creates it for the first row.
                xmlTemplate.appendChild(newRow);
            }

        } catch (SQLException ignored) {
        }
        xmlProfile.appendChild(xmlTemplates);
    }

    /**
     * Writes the six meal times of the profile as attributes of a "time_template" element.
     */
    private void fillTimePreset(Element xmlProfile, Document doc, Profile profile) {
        Element xmlTimePreset = doc.createElement("time_template");
        TimePreset timePreset = null;
        try {
            timePreset = TimePreset.get(profile);
        } catch (SQLException ignored) {
        }
        // When no preset is stored, or the lookup fails, six default times are exported instead.
        // The element is therefore always written and always has all six attributes.
        if (timePreset == null) {
            timePreset = new TimePreset();
            timePreset.setTime1("07:00");
            timePreset.setTime2("10:00");
            timePreset.setTime3("13:00");
            timePreset.setTime4("16:00");
            timePreset.setTime5("19:00");
            timePreset.setTime6("20:30");
        }
        setAttribute(xmlTimePreset, "time1", timePreset.getTime1());
        setAttribute(xmlTimePreset, "time2", timePreset.getTime2());
        setAttribute(xmlTimePreset, "time3", timePreset.getTime3());
        setAttribute(xmlTimePreset, "time4", timePreset.getTime4());
        setAttribute(xmlTimePreset, "time5", timePreset.getTime5());
        setAttribute(xmlTimePreset, "time6", timePreset.getTime6());
        xmlProfile.appendChild(xmlTimePreset);
    }

    /**
     * Exports the profile's used products as id, custom-base flag and weight only, with no product
     * names.
     */
    private void fillUsedProducts(Element xmlProfile, Document doc, Profile profile) {
        Element xmlUsedProducts = doc.createElement("used_products");
        try {
            List<UsedProduct> products = UsedProduct.getDAO().getByProfile(profile);
            for (UsedProduct p : products) {
                try {
                    Element xmlUsedProduct = doc.createElement("used_product");
                    xmlUsedProduct.setAttribute("id", String.valueOf(p.getProductId()));
                    xmlUsedProduct.setAttribute("cb", String.valueOf(p.isCustomBase()));
                    xmlUsedProduct.setAttribute("w", String.valueOf(p.getWeight()));
                    xmlUsedProducts.appendChild(xmlUsedProduct);
                } catch (RuntimeException ignored) {
                }
            }
        } catch (SQLException ignored) {
        }
        xmlProfile.appendChild(xmlUsedProducts);
    }

    /**
     * Dates are written day-first with dots, e.g. 5 March 2021 as "05.03.2021". The formatter is
     * cached on the instance.
     */
    private String formatDate(Date date) {
        if (dateFormat == null)
            dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        return dateFormat.format(date);
    }

    /**
     * Shorthand that always writes a zero as "0".
     */
    private String formatDecimal(double n) {
        return formatDecimal(n, false);
    }

    /**
     * Formats with at most two fraction digits, no grouping and a '.' separator regardless of
     * locale. For example, 1234.567 becomes "1234.57" and 3.0 becomes "3".
     */
    private String formatDecimal(double n, boolean emptyIfZero) {
        if (decFormat == null) {
            decFormat = new DecimalFormat();
            decFormat.setDecimalSeparatorAlwaysShown(false);
            decFormat.setMaximumFractionDigits(2);
            decFormat.setGroupingUsed(false);
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            decFormat.setDecimalFormatSymbols(symbols);
        }
        String res = decFormat.format(n);
        // The check is made on the formatted text, so any value that rounds to "0", such as 0.001,
        // also becomes "" when emptyIfZero is set.
        if (res.equals("0") && emptyIfZero)
            return "";
        else return res;
    }

    /**
     * Times are written in 24-hour form, e.g. "07:05". Eating items use this, while water units
     * write their raw time value.
     */
    private String formatTime(Date date) {
        if (timeFormat == null)
            timeFormat = new SimpleDateFormat("HH:mm");
        return timeFormat.format(date);
    }

    /**
     * Used where a value may be null. A null is written as an empty attribute so the attribute is
     * still present.
     */
    private void setAttribute(Element xmlElement, String attrName, String value) {
        if (value == null)
            value = "";
        xmlElement.setAttribute(attrName, value);
    }

    /**
     * Stores the options for the fill methods, builds the whole document in memory, and serializes
     * it with the platform's default Transformer. The returned stream is the ByteArrayOutputStream
     * that already holds the finished XML, so callers read from it rather than write to it.
     */
    public OutputStream getOutPackage(int profileId, boolean allDays, int lastDaysCount, String versionName, boolean onlyBase) throws ParserConfigurationException, TransformerException {
        this.allDays = allDays;
        this.onlyBase = onlyBase;
        this.lastDaysCount = lastDaysCount;
        this.profileId = profileId;

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.newDocument();
        Element rootElement = doc.createElement("package");
        // versionName is written as given. setAttribute is called on the element directly here, so
        // this value bypasses the null-to-empty helper.
        rootElement.setAttribute("version", versionName);
        doc.appendChild(rootElement);

        // All profile content is added here. A RuntimeException from a failed profile lookup
        // propagates out of this method.
        fillProfile(rootElement, doc);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new ByteArrayOutputStream());

        // A default transformer is used, so no indentation or output properties are set.
        transformer.transform(source, result);

        return result.getOutputStream();
    }

    /**
     * Returns null until getOutPackage has run, and afterwards the name chosen for the most recent
     * package.
     */
    public String getProfileName() {
        return profileName;
    }

    /**
     * A value set here is replaced by the next getOutPackage call.
     */
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
}
