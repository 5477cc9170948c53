/*
 * Tests of the ORM layer: the PFC preset lookup, the raw dump of eating items, and the time of an
 * entry that has none. newProfile() creates and stores a profile with a name; ORMRulesTest imports
 * it as well.
 */
package ru.mirelor.calories.ORM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.mirelor.calories.ORM.model.CustomProduct;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.PFCPreset;
import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * One test per mended slip in the ORM layer.
 */
@RunWith(RobolectricTestRunner.class)
public class ORMSlipsTest {

    /**
     * Package-private and static so ORMRulesTest can import it.
     */
    static Profile newProfile(String name) throws Exception {
        Profile profile = Profile.newInstance();
        profile.setName(name);
        Profile.getDAO().create(profile);
        return profile;
    }

    @Test
    public void pfcPresetGetAndGetDaoUseThePfcPresetTable() throws Exception {
        Profile profile = newProfile("Ann");
        // A preset for a different profile id is stored first, so a lookup ignoring the profile
        // could return it instead.
        PFCPreset other = new PFCPreset();
        other.setProfileId(profile.getId() + 1);
        HelperFactory.getHelper().getPFCPresetDAO().create(other);
        PFCPreset own = new PFCPreset();
        own.setProfileId(profile.getId());
        own.setProteins(90);
        HelperFactory.getHelper().getPFCPresetDAO().create(own);

        // Held as Object so the checks do not depend on the declared return types: getDAO must be
        // the helper's PFC preset DAO, get must return a PFCPreset.
        Object dao = PFCPreset.getDAO();
        assertSame(HelperFactory.getHelper().getPFCPresetDAO(), dao);
        Object found = PFCPreset.get(profile);
        assertTrue(found instanceof PFCPreset);
        assertEquals(90, ((PFCPreset) found).getProteins());
    }

    @Test
    public void eatingItemsRawDumpNamesTheProductOfEachRow() throws Exception {
        Profile profile = newProfile("Ann");
        // One main product with id 5 and one own product flagged as custom base, so each row's
        // product comes from a different kind.
        MainProduct apple = new MainProduct();
        apple.setId(5);
        apple.setName("Apple");
        MainProduct.getDAO().create(apple);
        CustomProduct soup = new CustomProduct();
        soup.setCustomBase(true);
        soup.setName("Soup");
        CustomProduct.getDAO().create(soup);

        for (Product product : new Product[]{apple, soup}) {
            EatingItem item = new EatingItem();
            item.setProfile(profile);
            item.setDateTime(new Date());
            item.setProduct(product);
            item.setCalories(52);
            EatingItem.getDAO().create(item);
        }

        // Two items give four lines; the item rows are at indexes 2 and 3, each ending with a
        // semicolon and its product's name.
        List<String> lines = EatingItem.getDAO().getAllRaw();
        assertEquals(4, lines.size());
        assertTrue(lines.get(2), lines.get(2).endsWith(";Apple"));
        assertTrue(lines.get(3), lines.get(3).endsWith(";Soup"));
    }

    @Test
    public void anEntryWithoutATimeShowsTheCurrentTime() {
        EatingItem item = new EatingItem();
        String time = item.getTime();
        // getTime is read first; the date time must then be set, as formatting a null date would
        // throw, and its hours and minutes must match.
        assertEquals(new SimpleDateFormat("HH:mm").format(item.getDateTime()), time);
    }
}
