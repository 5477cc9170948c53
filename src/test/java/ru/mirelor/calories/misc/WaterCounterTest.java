/*
 * A Robolectric test of the water counter screen in MainActivity. With a current profile it adds a
 * default 200 ml glass and a 150 ml custom portion, then checks the progress text against the 2000
 * norm and the rows stored for today. It deletes the first row through its confirm dialog, steps
 * to the previous day and back, and checks the intent of the settings button. A second test opens
 * the screen with no profile and expects an empty list.
 */
package ru.mirelor.calories.misc;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.WaterUnit;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.SupportSettingsActivity;
import ru.mirelor.calories.drower.fragments.WaterCounterFragment;
import ru.mirelor.calories.widgets.ValueProgressView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WaterCounterTest extends MiscTestBase {

    @Test
    public void portionsAddUpAgainstTheNormAndCanBeDeletedOrLeftForAnotherDay() throws Exception {
        Profile profile = currentProfile();
        MainActivity activity = startApp();
        activity.navigateToDrawerItem(WaterCounterFragment.FRAGMENT_ID);
        assertTrue(shown(activity) instanceof WaterCounterFragment);
        ListView list = activity.findViewById(R.id.waterUnitsListView);
        ValueProgressView progress = activity.findViewById(R.id.waterProgress);
        // The list is filled after the screen opens, so the test polls until the adapter is set
        // and still empty.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 0);
        assertTrue(((EditText) activity.findViewById(R.id.waterDateEdt)).getText().toString().startsWith(activity.getString(R.string.today)));

        // A glass (200 ml by default), then 150 ml typed into the custom dialog.
        activity.findViewById(R.id.waterGlassBtn).performClick();
        // Each click adds one row, so polling on the row count shows the insert has finished.
        waitFor(() -> list.getAdapter().getCount() == 1);
        activity.findViewById(R.id.waterCustomBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputEditText)).setText("150");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // 200 plus 150 gives 350 of the 2000 norm.
        assertEquals("350/2000", progress.getText().toString());
        // Both portions are stored under today's date for this profile.
        assertEquals(2, WaterUnit.getDAO().getByDay(new Date(), profile).size());

        // The first row's delete button asks, then removes its portion.
        WaterUnit first = (WaterUnit) list.getAdapter().getItem(0);
        // Builds a fresh row view for position 0, with null as the reused view, and clicks its
        // delete button, which must ask before deleting.
        list.getAdapter().getView(0, null, list).findViewById(R.id.waterUnitDelBtn).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, WaterUnit.getDAO().getByDay(new Date(), profile).size());
        // The row order is not assumed: if the first row held 150 ml, the expected text is
        // 200/2000.
        assertEquals((350 - first.getVolume()) + "/2000", progress.getText().toString());

        // The day before holds nothing; the next day brings today's portion back.
        activity.findViewById(R.id.waterPrevDateBtn).performClick();
        // The previous day holds no portions, so the progress text returns to 0/2000.
        waitFor(() -> progress.getText().toString().equals("0/2000"));
        assertEquals(0, list.getAdapter().getCount());
        // The date text no longer starts with the today label.
        assertFalse(((EditText) activity.findViewById(R.id.waterDateEdt)).getText().toString().startsWith(activity.getString(R.string.today)));
        activity.findViewById(R.id.waterNextDateBtn).performClick();
        // Returning to today reloads the one remaining portion.
        waitFor(() -> list.getAdapter().getCount() == 1 && !progress.getText().toString().equals("0/2000"));

        // Its settings show the glass volumes only.
        activity.findViewById(R.id.waterSettingsBtn).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SupportSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The extra tells SupportSettingsActivity to show only the water counter's settings.
        assertTrue(settings.getBooleanExtra(SupportSettingsActivity.EXTRA_SHOW_WATER_COUNTER, false));
    }

    @Test
    public void withoutAProfileTheScreenOpensEmpty() {
        // No currentProfile call here, so there is no current profile.
        MainActivity activity = startApp();
        activity.navigateToDrawerItem(WaterCounterFragment.FRAGMENT_ID);
        idle();
        assertTrue(shown(activity) instanceof WaterCounterFragment);
        // The adapter is set even with no profile; it just holds no rows.
        assertEquals(0, ((ListView) activity.findViewById(R.id.waterUnitsListView)).getAdapter().getCount());
    }
}
