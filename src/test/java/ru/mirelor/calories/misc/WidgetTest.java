/*
 * A Robolectric test of MyWidget. It creates one widget instance through ShadowAppWidgetManager
 * and expects 0 before any profile exists. It then stores today's and yesterday's EatingDay for a
 * new current profile and sends an update broadcast, expecting only today's calories and the water
 * total against the 2000 limit. A glass logged in the app must refresh the water line without
 * another broadcast, and tapping the widget must open MainActivity.
 */
package ru.mirelor.calories.misc;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Date;

import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.MyWidget;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.drower.fragments.WaterCounterFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends MiscTestBase {

    /**
     * Reads one TextView from the widget's inflated view.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTodayOfTheCurrentProfileFollowsTheWaterAndOpensTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Without a profile every line is 0.
        int id = widgets.createWidget(MyWidget.class, R.layout.widget);
        // The tv line reads 0 with no profile.
        assertEquals("0", text(widgets.getViewFor(id), R.id.tv));

        Profile profile = currentProfile();
        EatingDay today = new EatingDay();
        today.setProfile(profile);
        today.setDay(new Date());
        today.setCaloriesSummary(1450);
        EatingDay.getDAO().create(today);
        // A second day's row makes sure the widget shows today only: 1450, not 900 and not their
        // sum of 2350.
        EatingDay yesterday = new EatingDay();
        yesterday.setProfile(profile);
        yesterday.setDay(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        yesterday.setCaloriesSummary(900);
        EatingDay.getDAO().create(yesterday);
        // The system's periodic update.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context, MyWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // The update carries this widget's id and targets MyWidget by class, so only it is
        // redrawn.
        idle();
        assertEquals("1450 / 2000", text(widgets.getViewFor(id), R.id.tv));
        // Nothing has been drunk yet, so the water line starts at 0.
        assertEquals("0 / 2000", text(widgets.getViewFor(id), R.id.water));

        // A glass drunk in the app refreshes it.
        MainActivity activity = startApp();
        // No update broadcast is sent after the glass, so the new water value must come from the
        // app itself.
        activity.navigateToDrawerItem(WaterCounterFragment.FRAGMENT_ID);
        activity.findViewById(R.id.waterGlassBtn).performClick();
        idle();
        // One default glass of 200 ml.
        assertEquals("200 / 2000", text(widgets.getViewFor(id), R.id.water));

        widgets.getViewFor(id).findViewById(R.id.widgetLayout).performClick();
        // The widget's click PendingIntent starts an activity recorded on the application shadow.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
