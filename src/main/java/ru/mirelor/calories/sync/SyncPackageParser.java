/*
 * Reads a synchronization XML document with SAX and gathers its contents into a SyncPackage for
 * one profile. The package holds profile settings, custom products, portions, measures,
 * mixed-product components, eating templates, custom activities, the meal time preset and per-day
 * records of meals, activities and water. Most data arrives as attributes and is handled in
 * startElement, while profile settings arrive as element text that characters accumulates and
 * endElement applies when a leaf element closes. References are resolved during reading and depend
 * on element order: products must come before the portions, mix items, eating items and rows that
 * name them, portions use the preceding portprod, rows use the preceding template, and eating,
 * burner and water entries join the most recent day. startDocument must run first, because it
 * builds the package that every other callback fills.
 */
package ru.mirelor.calories.sync;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.mirelor.calories.App;
import ru.mirelor.calories.ORM.model.BurnerItem;
import ru.mirelor.calories.ORM.model.CustomBurnItem;
import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.ORM.model.Measure;
import ru.mirelor.calories.ORM.model.MixEatingItem;
import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.TimePreset;
import ru.mirelor.calories.ORM.model.WaterUnit;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.Tools;

/**
 * Keeps parse state between SAX callbacks in its fields: the element last opened, the current day,
 * portion product and template, and the text buffer.
 */
public class SyncPackageParser extends DefaultHandler {

    /**
     * One calendar day of the package: an EatingDay taken from the database or newly built, plus
     * the meals, activities and water entries parsed under that day's element. Each add method
     * stamps the item with the day's profile, and with its date where the item carries one, before
     * storing it.
     */
    public class PackageDay {

        private Profile profile = null;
        /**
         * Either the record already stored for this date and profile, or a new object created in
         * the constructor; the day element's attributes are later written over its fields in both
         * cases.
         */
        private EatingDay day;
        private List<EatingItem> eatingItemList;
        private List<BurnerItem> burnerItemList;
        private List<WaterUnit> waterUnitList;

        /**
         * Looks the day up through the EatingDay DAO first, so a date already on record is reused
         * rather than duplicated in memory. Only when the lookup returns null is a fresh EatingDay
         * built with the given date and profile. A SQLException propagates, and startElement's day
         * case rethrows it as a SAXException with the bd_error message.
         */
        public PackageDay(Date day, Profile profile) throws SQLException {
            this.profile = profile;
            this.day = EatingDay.getDAO().getByDay(day, profile);
            if (this.day == null) {
                this.day = new EatingDay();
                this.day.setDay(day);
                this.day.setProfile(profile);
            }
            // Each day starts with empty lists; they fill as the child elements that follow the
            // day element are parsed.
            eatingItemList = new ArrayList<EatingItem>();
            burnerItemList = new ArrayList<BurnerItem>();
            waterUnitList = new ArrayList<WaterUnit>();
        }

        /**
         * The burner item gets the day's Date as its own day value, so items of one PackageDay
         * share the same date.
         */
        public void addBurnerItem(BurnerItem item) {
            item.setProfile(profile);
            item.setDay(day.getDay());
            burnerItemList.add(item);
        }

        /**
         * Builds the item's timestamp from two sources: the hour and minute come from the HH:mm
         * string, and the year, month and day come from this PackageDay. For example, t="13:45"
         * yields this day at 13:45 with zero seconds. A time string that does not parse throws
         * ParseException, which the eating_item case turns into a SAXException.
         */
        public void addEatingItem(EatingItem item, String time)
                throws ParseException {
            item.setProfile(profile);
            Calendar c = Calendar.getInstance();
            // Parsing only a time with the outer parser's timeFormat gives a Date on the epoch
            // day, so its date fields are meaningless until replaced below.
            c.setTime(timeFormat.parse(time));
            Calendar c1 = Calendar.getInstance();
            c1.setTime(day.getDay());
            // Only year, month and day of month are copied over, leaving the parsed hour and
            // minute in place; both calendars use the default time zone, so the day's date is read
            // the same way it is written back.
            c.set(Calendar.YEAR, c1.get(Calendar.YEAR));
            c.set(Calendar.MONTH, c1.get(Calendar.MONTH));
            c.set(Calendar.DAY_OF_MONTH, c1.get(Calendar.DAY_OF_MONTH));
            item.setDateTime(c.getTime());
            eatingItemList.add(item);
        }

        /**
         * The water unit's time string is stored as given and is not combined with the date,
         * unlike eating items.
         */
        public void addWaterUnit(WaterUnit item) {
            item.setProfile(profile);
            item.setDay(day.getDay());
            waterUnitList.add(item);
        }

        /**
         * The getters return the live lists themselves, so changes made by a caller act directly
         * on this day's contents.
         */
        public List<BurnerItem> getBurnerItemList() {
            return burnerItemList;
        }

        public EatingDay getDay() {
            return day;
        }

        public List<EatingItem> getEatingItemList() {
            return eatingItemList;
        }

        public List<WaterUnit> getWaterUnitList() {
            return waterUnitList;
        }

    }

    /**
     * Container for everything parsed for one profile. Custom products are kept in a map keyed by
     * their XML id, and entities that refer to a package product keep that reference in one of the
     * link maps, pairing the entity object with the CustomProduct object, instead of in their own
     * product id field.
     */
    public class SyncPackage {

        private Profile profile;
        private List<Portion> portionList;
        private List<Measure> measureList;
        private List<PackageDay> dayList;
        private List<EatingTemplate> templateList;
        /**
         * Keyed by the product element's id attribute string exactly as written; a later product
         * with the same id replaces the earlier one.
         */
        private Map<String, CustomProduct> productMap;
        private List<CustomBurnItem> customBurnItemList;
        private List<MixEatingItem> mixEatingItemList;
        /**
         * Link maps fill while parsing; a value is null when the referenced id had no product
         * element earlier in the document, because the lookup happens at the moment the referring
         * element is read.
         */
        private Map<Portion, CustomProduct> portionProductLinks;
        private Map<MixEatingItem, CustomProduct> mixProductLinks;
        private Map<EatingItem, CustomProduct> eatingItemProductLinks;
        private Map<EatingTemplate, CustomProduct> eatingTemplateProductLinks;

        /**
         * Starts as the profile's stored preset or the built-in defaults, and a time_template
         * element overwrites its six times in place.
         */
        private TimePreset timePreset;
        /**
         * Set only by the splitMeals text element; stays false when the document has none.
         */
        private boolean splitMeals;
        /**
         * Raw text of the mealsGap element, kept as a string without parsing; null when the
         * element is absent.
         */
        private String mealsGap;

        /**
         * Loads the stored time preset for the profile; when none exists it builds one with six
         * default meal times, 07:00 through 20:30, tied to the profile id. A SQLException from the
         * lookup reaches startDocument, which rethrows it with the sync_ini_error message.
         */
        public SyncPackage(Profile profile) throws SQLException {
            this.profile = profile;
            this.timePreset=TimePreset.get(profile);
            if (timePreset==null){
                this.timePreset= new TimePreset();
                this.timePreset.setProfileId(profile.getId());
                this.timePreset.setTime1("07:00");
                this.timePreset.setTime2("10:00");
                this.timePreset.setTime3("13:00");
                this.timePreset.setTime4("16:00");
                this.timePreset.setTime5("19:00");
                this.timePreset.setTime6("20:30");
            }

            portionList = new ArrayList<Portion>();
            measureList = new ArrayList<Measure>();
            dayList = new ArrayList<PackageDay>();
            templateList = new ArrayList<EatingTemplate>();
            productMap = new HashMap<String, CustomProduct>();
            customBurnItemList = new ArrayList<CustomBurnItem>();
            mixEatingItemList = new ArrayList<MixEatingItem>();
            portionProductLinks = new HashMap<Portion, CustomProduct>();
            mixProductLinks = new HashMap<MixEatingItem, CustomProduct>();
            eatingItemProductLinks = new HashMap<EatingItem, CustomProduct>();
            eatingTemplateProductLinks = new HashMap<EatingTemplate, CustomProduct>();
        }

        /**
         * Attaches the package profile before storing, as addEatingTemplate and addProduct do;
         * measures, mix items and portions are stored without a profile being set here.
         */
        public void addBurnItem(CustomBurnItem item) {
            item.setProfile(profile);
            customBurnItemList.add(item);
        }

        public void addEatingTemplate(EatingTemplate item) {
            item.setProfile(profile);
            templateList.add(item);
        }

        public void addMeasure(Measure item) {
            measureList.add(item);
        }

        public void addMixItem(MixEatingItem item) {
            mixEatingItemList.add(item);
        }

        /**
         * The day case of startElement appends to getDayList() directly, which has the same effect
         * as this method.
         */
        public void addPackageDay(PackageDay item) {
            dayList.add(item);
        }

        public void addPortion(Portion item) {
            portionList.add(item);
        }

        /**
         * The productId is the map key that portion, mix_item, eating_item and row elements later
         * use to find this product.
         */
        public void addProduct(CustomProduct item, String productId) {
            item.setProfile(profile);
            productMap.put(productId, item);
        }

        public List<CustomBurnItem> getCustomBurnItemList() {
            return customBurnItemList;
        }

        public List<PackageDay> getDayList() {
            return dayList;
        }

        public Map<EatingItem, CustomProduct> getEatingItemProductLinks() {
            return eatingItemProductLinks;
        }

        public Map<EatingTemplate, CustomProduct> getEatingTemplateProductLinks() {
            return eatingTemplateProductLinks;
        }

        public List<Measure> getMeasureList() {
            return measureList;
        }

        public List<MixEatingItem> getMixEatingItemList() {
            return mixEatingItemList;
        }

        public Map<MixEatingItem, CustomProduct> getMixProductLinks() {
            return mixProductLinks;
        }

        public List<Portion> getPortionList() {
            return portionList;
        }

        public Map<Portion, CustomProduct> getPortionProductLinks() {
            return portionProductLinks;
        }

        public Map<String, CustomProduct> getProductMap() {
            return productMap;
        }

        public Profile getProfile() {
            return profile;
        }

        public List<EatingTemplate> getTemplateList() {
            return templateList;
        }

        /**
         * Creates a PackageDay bound to this package's profile but does not add it to the day
         * list; the caller must do that.
         */
        public PackageDay newPackageDayInstance(Date day) throws SQLException {
            return new PackageDay(day, profile);
        }

        public boolean isSplitMeals() {
            return splitMeals;
        }

        public void setSplitMeals(boolean splitMeals) {
            this.splitMeals = splitMeals;
        }

        public String getMealsGap() {
            return mealsGap;
        }

        public void setMealsGap(String mealsGap) {
            this.mealsGap = mealsGap;
        }

        /**
         * Returns the preset object itself, which is why the time_template case can edit it
         * without storing it back.
         */
        public TimePreset getTimePreset() {
            return timePreset;
        }
    }

    /**
     * Passed on to each SyncPackage; the endElement cases call setters on this same object, so the
     * caller's Profile changes during parsing.
     */
    private Profile profile;
    private SyncPackage syncPackage;
    /**
     * Name of the most recently opened element; endElement compares the closing name against it to
     * tell a leaf element from a parent.
     */
    private String currentElement;
    /**
     * Set by each day element and replaced by the next; eating_item, burner_item and water_unit
     * elements add to it, so they must follow a day element.
     */
    private PackageDay currentDay;
    /**
     * Set by a portprod element and read by each following portion until the next portprod; before
     * any portprod they are 0 and false.
     */
    private int currentPortionProductId;
    private boolean currentPortionCustomBase;
    /**
     * Set by a template element and copied into every following row; null before the first
     * template.
     */
    private String currentTemplateName;
    /**
     * Collects element text; replaced at the end of startElement so it holds only text that
     * follows the last opened tag.
     */
    private StringBuilder elementContentBuilder;
    /**
     * Date format of the day element's date attribute.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "dd.MM.yyyy");
    /**
     * Format of eating item times, used by PackageDay.addEatingItem.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private final DecimalFormat decimalFormat;

    /**
     * Sets up decimalFormat for parsing with '.' as the decimal separator and grouping turned off.
     * For example, "1234.5" parses to 1234.5, while "1,5" parses to 1 because parsing stops at the
     * comma without an error. The maximum fraction digits and the separator-shown settings affect
     * only formatting, and this class only parses with this object.
     */
    public SyncPackageParser(Profile profile) {
        super();
        this.profile = profile;
        this.decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setGroupingUsed(false);
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(dfs);
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        // A single text node can arrive in several chunks, so the chunks are appended rather than
        // assigned, leaving the full text for endElement.
        elementContentBuilder.append(new String(ch, start, length));
    }

    /**
     * Applies text-valued settings to the profile or the package when a leaf element closes,
     * choosing the setter by element name. Names without a case are ignored.
     */
    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        // A null package means startDocument did not build one, so nothing is applied.
        if (this.syncPackage != null && name.equals(currentElement)) {
            // The text is not trimmed; the Boolean and enum cases get it raw, so Boolean.valueOf
            // gives true only for "true" in any letter case, and " true" gives false.
            String content = elementContentBuilder.toString();
            // Only the closing tag of the last tag opened, a leaf element holding plain text,
            // reaches these cases. A parent closing after its last child is skipped.
            switch (currentElement) {
                // Enum valueOf needs the exact constant name; any other text throws an unchecked
                // IllegalArgumentException, which is not wrapped in a SAXException.
                case "sex":
                    syncPackage.getProfile().setSex(
                            Profile.Sex.valueOf(content));
                    break;
                case "targetType":
                    syncPackage.getProfile().setTargetType(
                            Profile.TargetType.valueOf(content));
                    break;
                case "activity":
                    syncPackage.getProfile().setActivity(
                            Profile.ActivityType.valueOf(content));
                    break;
                // Integer settings pass through Tools.prepareNumberString and then
                // Integer.valueOf, whose NumberFormatException is unchecked and propagates
                // unwrapped.
                case "carbohydrates":
                    syncPackage.getProfile().setCarbohydrates(
                            Integer.valueOf(Tools.prepareNumberString(content)));
                    break;
                case "fats":
                    syncPackage.getProfile().setFats(
                            Integer.valueOf(Tools.prepareNumberString(content)));
                    break;
                case "proteins":
                    syncPackage.getProfile().setProteins(
                            Integer.valueOf(Tools.prepareNumberString(content)));
                    break;
                case "caloriesLimit":
                    syncPackage.getProfile().setCaloriesLimit(
                            Integer.valueOf(Tools.prepareNumberString(content)));
                    break;
                case "caloriesLimitAuto":
                    syncPackage.getProfile().setCaloriesLimitAuto(
                            Boolean.valueOf(content));
                    break;
                case "customPFC":
                    syncPackage.getProfile().setCustomPFC(
                            Boolean.valueOf(content));
                    break;
                // Decimal settings are parsed with decimalFormat, so "0.35" gives 0.35; a
                // ParseException becomes a SAXException with the convert_string_error message,
                // which stops the parse.
                case "carbohydratesPart": {
                    try {
                        syncPackage.getProfile().setCarbohydratesPart(
                                decimalFormat.parse(Tools.prepareNumberString(content)).doubleValue());
                    } catch (ParseException e) {
                        throw new SAXException(App
                                .get()
                                .getResources()
                                .getString(R.string.convert_string_error), e);
                    }
                    break;
                }
                case "fatsPart": {
                    try {
                        syncPackage.getProfile().setFatsPart(
                                decimalFormat.parse(Tools.prepareNumberString(content)).doubleValue());
                    } catch (ParseException e) {
                        throw new SAXException(App
                                .get()
                                .getResources()
                                .getString(R.string.convert_string_error), e);
                    }
                    break;
                }
                case "proteinsPart": {
                    try {
                        syncPackage.getProfile().setProteinsPart(
                                decimalFormat.parse(Tools.prepareNumberString(content)).doubleValue());
                    } catch (ParseException e) {
                        throw new SAXException(App
                                .get()
                                .getResources()
                                .getString(R.string.convert_string_error), e);
                    }
                    break;
                }
                case "waterNormAuto":
                    syncPackage.getProfile()
                            .setWaterNormAuto(Boolean.valueOf(content));
                    break;
                case "height":
                    syncPackage.getProfile().setHeight(
                            Integer.valueOf(Tools.prepareNumberString(content)));
                    break;
                case "neck": {
                    try {
                        syncPackage.getProfile().setNeck(
                                decimalFormat.parse(Tools.prepareNumberString(content)).doubleValue());
                    } catch (ParseException e) {
                        throw new SAXException(App
                                .get()
                                .getResources()
                                .getString(R.string.convert_string_error), e);
                    }
                    break;
                }
                case "waist": {
                    try {
                        syncPackage.getProfile().setWaist(
                                decimalFormat.parse(Tools.prepareNumberString(content)).doubleValue());
                    } catch (ParseException e) {
                        throw new SAXException(App
                                .get()
                                .getResources()
                                .getString(R.string.convert_string_error), e);
                    }
                    break;
                }
                case "thigh": {
                    try {
                        syncPackage.getProfile().setThigh(
                                decimalFormat.parse(Tools.prepareNumberString(content)).doubleValue());
                    } catch (ParseException e) {
                        throw new SAXException(App
                                .get()
                                .getResources()
                                .getString(R.string.convert_string_error), e);
                    }
                    break;
                }
                case "weight": {
                    try {
                        syncPackage.getProfile().setWeight(
                                decimalFormat.parse(Tools.prepareNumberString(content)).doubleValue());
                    } catch (ParseException e) {
                        throw new SAXException(App
                                .get()
                                .getResources()
                                .getString(R.string.convert_string_error), e);
                    }
                    break;
                }
                case "waterNorm":
                    syncPackage.getProfile().setWaterNorm(
                            Integer.valueOf(Tools.prepareNumberString(content)));
                    break;
                case "age":
                    syncPackage.getProfile().setAge(
                            Integer.valueOf(Tools.prepareNumberString(content)));
                    break;
                // Empty text leaves the profile's existing name unchanged.
                case "name":
                    if (!content.isEmpty()) {
                        syncPackage.getProfile().setName(content);
                    }
                    break;
                case "target":
                    // Parsed as a decimal and then truncated by intValue, so "72.9" gives 72.
                    // Unlike the other decimal cases, a ParseException is only printed and leaves
                    // the target unchanged while parsing continues.
                    try {
                        syncPackage.getProfile().setTarget(decimalFormat.parse(Tools.prepareNumberString(content)).intValue());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case "splitMeals":
                    // splitMeals and mealsGap are stored on the package, not the profile.
                    syncPackage.setSplitMeals(Boolean.valueOf(content));
                    break;
                case "mealsGap":
                    syncPackage.setMealsGap(content);
                    break;
            }
        }
    }

    /**
     * @return the syncPackage
     */
    public SyncPackage getSyncPackage() {
        // Null before any parse, and null after a startDocument whose package construction failed.
        return syncPackage;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Clearing first means a failed construction leaves getSyncPackage returning null, not the
        // package from an earlier document parsed by this handler.
        syncPackage = null;
        try {
            this.syncPackage = new SyncPackage(profile);
        } catch (SQLException e) {
            throw new SAXException(App
                    .get()
                    .getResources()
                    .getString(R.string.sync_ini_error), e);
        }
    }

    /**
     * Handles every element whose data lies in attributes: each case builds a model object,
     * resolves its references through the package or the parser's current state, and stores it in
     * the package or the current day. Elements that carry text for endElement only pass through
     * the default case here.
     */
    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Recorded before the null check so endElement can match every closing tag to the last
        // opened one.
        currentElement = name;
        if (syncPackage == null) {
            return;
        }
        switch (name) {
            case "profile":
                syncPackage.getProfile().setPcProfileName(
                        attributes.getValue("name"));
                break;
            case "portprod":
                // Holds only the product id and custom-base flag for the portion elements that
                // follow.
                currentPortionProductId = Integer.valueOf(attributes
                        .getValue("id"));
                currentPortionCustomBase = Boolean.valueOf(attributes
                        .getValue("cb"));
                break;
            case "portion": {
                Portion item = new Portion();
                item.setName(attributes.getValue("n"));
                item.setWeight(Integer.valueOf(attributes.getValue("w")));
                item.setCustomBase(currentPortionCustomBase);
                // A custom-base portion links to the package product whose key is the decimal form
                // of the id; portprod id "15" finds the product with id "15", but not one written
                // as "015". A base-product portion stores the id directly.
                if (item.isCustomBase()) {
                    CustomProduct linkedProduct = syncPackage.getProductMap()
                            .get(String.valueOf(currentPortionProductId));
                    syncPackage.getPortionProductLinks()
                            .put(item, linkedProduct);
                } else {
                    item.setProductId(currentPortionProductId);
                }
                syncPackage.addPortion(item);
                break;
            }
            case "product":
                // The p, f, c and ca attributes are required; a ParseException from any of them
                // becomes a SAXException with the convert_string_error message.
                try {
                    CustomProduct item = new CustomProduct();
                    // Пока синхронизируем только кастом-продукты:
                    item.setCustomBase(true);
                    item.setName(attributes.getValue("n"));
                    item.setProteins(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("p")))
                            .doubleValue());
                    item.setFats(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("f"))).doubleValue());
                    item.setCarbohydrates(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("c")))
                            .doubleValue());
                    item.setCalories(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("ca")))
                            .doubleValue());
                    // A missing or empty gi attribute is stored as -1.
                    String temp = attributes.getValue("gi");
                    if (temp != null && !temp.isEmpty()) {
                        item.setGi(Integer.valueOf(temp));
                    } else {
                        item.setGi(-1);
                    }
                    if (attributes.getValue("mix") != null) {
                        item.setMix(Boolean.valueOf(attributes.getValue("mix")));
                        // For a mix product, the mix components stored in the database under this
                        // id are deleted at once, while parsing, so the mix_item elements that
                        // follow supply the new set. The id must be a plain long value; a
                        // SQLException is printed and parsing continues.
                        if (item.isMix()) {
                            try {
                                MixEatingItem.getDAO().deleteByMixId(Long.parseLong(attributes.getValue("id")));
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Optional attributes leave the product's own defaults when absent; the
                    // barcode is also skipped when empty.
                    if (attributes.getValue("del") != null) {
                        item.setDeleted(Boolean.valueOf(attributes.getValue("del")));
                    }
                    if (attributes.getValue("uv") != null) {
                        item.setUvarka(Integer.valueOf(attributes.getValue("uv")));
                    }
                    if (attributes.getValue("c0") != null) {
                        item.setComment(attributes.getValue("c0"));
                    }
                    if (attributes.getValue("bar") != null && !attributes.getValue("bar").isEmpty()) {
                        item.setBarcode(attributes.getValue("bar"));
                    }
                    // Marked as synced.
                    item.setSync(true);

                    syncPackage.addProduct(item, attributes.getValue("id"));
                } catch (ParseException e) {
                    throw new SAXException(App
                            .get()
                            .getResources()
                            .getString(R.string.convert_string_error), e);
                }
                break;
            case "measure": {
                Measure item = new Measure();
                item.setName(attributes.getValue("n"));
                item.setWeight(Integer.valueOf(attributes.getValue("w")));
                syncPackage.addMeasure(item);
                break;
            }
            case "mix_item":
                // The mid attribute must name a product parsed earlier; when no product has that
                // key, the whole mix_item is skipped with no error.
                try {
                    CustomProduct mixProduct = syncPackage.getProductMap().get(
                            String.valueOf(attributes.getValue("mid")));
                    if (mixProduct != null) {
                        MixEatingItem item = new MixEatingItem();
                        item.setCustomBase(Boolean.parseBoolean(attributes
                                .getValue("cb")));
                        // Takes the id held by the product object at this moment, and the object
                        // itself is also recorded in the mix link map below.
                        item.setMixProductId(mixProduct.getId());
                        item.setProductId(Integer.parseInt(attributes
                                .getValue("pid")));
                        item.setWeight(Integer.parseInt(attributes
                                .getValue("w")));
                        item.setProteins(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("p")))
                                .doubleValue());
                        item.setFats(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("f"))).doubleValue());
                        item.setCarbohydrates(decimalFormat.parse(
                                Tools.prepareNumberString(attributes.getValue("c"))).doubleValue());
                        // Unlike the decimal nutrients, calories must be an integer string here;
                        // Integer.parseInt gives a NumberFormatException for "120.5".
                        item.setCalories(Integer.parseInt(attributes
                                .getValue("ca")));
                        item.setName(attributes.getValue("n"));

                        // A missing or empty gn is stored as -1, while a missing or empty xe is
                        // stored as 0.
                        if (attributes.getValue("gn") != null && !attributes.getValue("gn").isEmpty()) {
                            item.setGN(Double.parseDouble(attributes
                                    .getValue("gn")));
                        } else {
                            item.setGN(-1d);
                        }
                        if ((attributes.getValue("xe") != null) && !attributes.getValue("xe").isEmpty()) {
                            item.setBreadUnits(Double.parseDouble(attributes.getValue("xe")));
                        } else {
                            item.setBreadUnits(0d);
                        }
                        item.setComment(attributes.getValue("c0"));
                        syncPackage.addMixItem(item);
                        syncPackage.getMixProductLinks().put(item, mixProduct);
                    }
                } catch (ParseException e) {
                    throw new SAXException(App
                            .get()
                            .getResources()
                            .getString(R.string.convert_string_error), e);
                }
                break;
            case "day":
                try {
                    // Fetches the stored day for this date or builds a new one, then overwrites
                    // its fields with the element's attributes; all numeric attributes are
                    // required except gnsum and the ml group.
                    PackageDay packageDay = syncPackage
                            .newPackageDayInstance(dateFormat
                                    .parse(attributes.getValue("date")));
                    EatingDay eatingDay = packageDay.getDay();
                    eatingDay.setComment(attributes.getValue("c0"));
                    eatingDay.setCaloriesSummary(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("casum")))
                            .doubleValue());
                    eatingDay.setWeight(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("w"))).doubleValue());
                    eatingDay.setProteinsSummary(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("psum")))
                            .doubleValue());
                    eatingDay.setFatsSummary(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("fsum")))
                            .doubleValue());
                    eatingDay.setCarbohydratesSummary(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("csum")))
                            .doubleValue());
                    eatingDay.setBurnedCalories(Integer.valueOf(attributes.getValue("burn")));
                    eatingDay.setWeightSummary(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("wsum")))
                            .doubleValue());
                    eatingDay.setBreadUnitsSummary(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("xesum"))).doubleValue());
                    // A missing or empty gnsum is stored as -1.
                    String temp = attributes.getValue("gnsum");
                    if (temp == null || temp.isEmpty()) {
                        eatingDay.setGNSummary(-1d);
                    } else {
                        eatingDay.setGNSummary(Double.valueOf(temp));
                    }
                    eatingDay.setWaterSummary(Integer.valueOf(Tools.prepareNumberString(attributes.getValue("wasum"))));
                    // The presence of ml alone decides whether the per-day limits are read; when
                    // present, mp, mf, mc and mw must all be present and integral as well.
                    if (attributes.getValue("ml") != null) {
                        eatingDay.setCaloriesLimit(Integer.valueOf(attributes.getValue("ml")));
                        eatingDay.setProteins(Integer.valueOf(attributes.getValue("mp")));
                        eatingDay.setFats(Integer.valueOf(attributes.getValue("mf")));
                        eatingDay.setCarbohydrates(Integer.valueOf(attributes.getValue("mc")));
                        eatingDay.setWaterNorm(Integer.valueOf(attributes.getValue("mw")));
                    }
                    // The day joins the package and becomes the target of the eating, burner and
                    // water elements that follow.
                    syncPackage.getDayList().add(packageDay);
                    currentDay = packageDay;
                } catch (SQLException e) {
                    throw new SAXException(App
                            .get()
                            .getResources()
                            .getString(R.string.bd_error), e);
                } catch (ParseException e) {
                    throw new SAXException(App
                            .get()
                            .getResources()
                            .getString(R.string.convert_string_error2), e);
                }
                break;
            // The cb and id attributes choose one of three forms: a custom item with id -1 is free
            // text with a custom name and product id -1; a custom item with another id links to
            // the package product with that key; a base item stores the id as its product id.
            case "eating_item":
                try {
                    EatingItem item = new EatingItem();
                    item.setCustomBase(Boolean.valueOf(attributes.getValue("cb")));
                    if (item.isCustomBase()) {
                        int temp = Integer.valueOf(attributes.getValue("id"));
                        if (temp == -1) {
                            item.setProductId(-1);
                            item.setCustomName(attributes.getValue("n"));
                        } else {
                            // The value is null when no product with this key was parsed before
                            // this element.
                            CustomProduct linkedProduct = syncPackage.getProductMap().get(
                                    attributes.getValue("id"));
                            syncPackage.getEatingItemProductLinks().put(item,
                                    linkedProduct);
                        }
                    } else {
                        item.setProductId(Integer.valueOf(attributes.getValue("id")));
                    }
                    item.setWeight(Integer.valueOf(Tools.prepareNumberString(attributes.getValue("w"))));
                    item.setProteins(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("p"))).doubleValue());
                    item.setFats(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("f"))).doubleValue());
                    item.setCarbohydrates(decimalFormat.parse(
                            Tools.prepareNumberString(attributes.getValue("c"))).doubleValue());
                    // Calories are read as a decimal and rounded to the nearest integer, so
                    // "152.6" gives 153 and "152.4" gives 152.
                    item.setCalories((int) Math.round(Double.valueOf(attributes.getValue("ca"))));
                    item.setBreadUnits(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("xe"))).doubleValue());
                    String temp = attributes.getValue("gn");
                    if (temp != null && !temp.isEmpty()) {
                        item.setGN(Double.valueOf(temp));
                    } else {
                        item.setGN(-1d);
                    }
                    item.setComment(attributes.getValue("c0"));
                    item.setComment1(attributes.getValue("c1"));
                    item.setComment2(attributes.getValue("c2"));
                    item.setComment3(attributes.getValue("c3"));
                    item.setReminder(Boolean.valueOf(attributes.getValue("r")));
                    // Only the presence of the a attribute matters, so a="false" still marks the
                    // item.
                    if (attributes.getValue("a") != null) {
                        item.setAnimal(true);
                    }
                    // Added to the most recent day, with the timestamp taken from the t attribute.
                    currentDay.addEatingItem(item, attributes.getValue("t"));
                } catch (ParseException e) {
                    throw new SAXException(App
                            .get()
                            .getResources()
                            .getString(R.string.convert_string_error2), e);
                }
                break;
            case "template":
                // Applies to every row until the next template element.
                currentTemplateName = attributes.getValue("n");
                break;
            case "row":
                // Builds a template row in the same three forms as an eating item, but keeps the
                // time as a plain string and reads calories as an integer, so "152.6" throws
                // NumberFormatException instead of being rounded.
                try {
                    EatingTemplate item = new EatingTemplate();
                    item.setTemplateName(currentTemplateName);
                    item.setTime(attributes.getValue("t"));
                    item.setCustomBase(Boolean.valueOf(attributes.getValue("cb")));
                    if (item.isCustomBase()) {
                        int temp = Integer.valueOf(attributes.getValue("id"));
                        if (temp == -1) {
                            item.setProductId(-1);
                            item.setCustomName(attributes.getValue("n"));
                        } else {
                            CustomProduct linkedProduct = syncPackage.getProductMap().get(
                                    attributes.getValue("id"));
                            syncPackage.getEatingTemplateProductLinks().put(item,
                                    linkedProduct);
                        }
                    } else {
                        item.setProductId(Integer.valueOf(attributes.getValue("id")));
                    }
                    item.setWeight(Integer.valueOf(attributes.getValue("w")));
                    item.setProteins(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("p")))
                            .doubleValue());
                    item.setFats(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("f"))).doubleValue());
                    item.setCarbohydrates(decimalFormat.parse(
                            Tools.prepareNumberString(attributes.getValue("c"))).doubleValue());
                    item.setCalories(Integer.valueOf(attributes.getValue("ca")));
                    item.setBreadUnits(decimalFormat.parse(Tools.prepareNumberString(attributes.getValue("xe"))).doubleValue());
                    String temp = attributes.getValue("gn");
                    if (temp != null && !temp.isEmpty()) {
                        item.setGN(Double.valueOf(temp));
                    } else {
                        item.setGN(-1d);
                    }
                    item.setComment(attributes.getValue("c0"));
                    item.setComment1(attributes.getValue("c1"));
                    item.setComment2(attributes.getValue("c2"));
                    item.setComment3(attributes.getValue("c3"));
                    item.setReminder(Boolean.valueOf(attributes.getValue("r")));
                    syncPackage.addEatingTemplate(item);
                } catch (ParseException e) {
                    throw new SAXException(App
                            .get()
                            .getResources()
                            .getString(R.string.convert_string_error), e);
                }
                break;
            case "burn":
                // A burn element with a missing or empty name is skipped.
                if (attributes.getValue("n") != null && !attributes.getValue("n").isEmpty()) {
                    try {
                        CustomBurnItem item = new CustomBurnItem();
                        item.setName(attributes.getValue("n"));
                        item.setKgchas(decimalFormat.parse(
                                Tools.prepareNumberString(attributes.getValue("kgchas"))).doubleValue());
                        syncPackage.addBurnItem(item);
                    } catch (ParseException e) {
                        throw new SAXException(App
                                .get()
                                .getResources()
                                .getString(R.string.convert_string_error), e);
                    }
                }
                break;
            case "burner_item":
                // A burner item with a missing or empty name is skipped; the rest are added to the
                // current day.
                if (attributes.getValue("n") != null && !attributes.getValue("n").isEmpty()) {
                    BurnerItem item = new BurnerItem();
                    item.setName(attributes.getValue("n"));
                    item.setDuration(Integer.valueOf(Tools.prepareNumberString(attributes.getValue("d"))));
                    item.setCalories(Integer.valueOf(Tools.prepareNumberString(attributes.getValue("ca"))));
                    item.setComment(attributes.getValue("c0"));
                    currentDay.addBurnerItem(item);
                }
                break;
            case "water_unit": {
                WaterUnit item = new WaterUnit();
                // Adds a water entry with its volume and raw time string to the current day.
                item.setVolume(Integer.valueOf(Tools.prepareNumberString(attributes.getValue("v"))));
                item.setTime(attributes.getValue("t"));
                currentDay.addWaterUnit(item);
                break;
            }
            case "time_template":
                // Overwrites all six times of the package preset; a missing attribute sets that
                // time to null rather than keeping the earlier value.
                TimePreset timePreset=syncPackage.getTimePreset();
                timePreset.setTime1(attributes.getValue("time1"));
                timePreset.setTime2(attributes.getValue("time2"));
                timePreset.setTime3(attributes.getValue("time3"));
                timePreset.setTime4(attributes.getValue("time4"));
                timePreset.setTime5(attributes.getValue("time5"));
                timePreset.setTime6(attributes.getValue("time6"));
                break;
            default:
                break;
        }
        // A fresh buffer here means only text after this start tag is collected, so text a parent
        // holds before its first child is discarded when the child opens.
        elementContentBuilder = new StringBuilder();
    }

}
