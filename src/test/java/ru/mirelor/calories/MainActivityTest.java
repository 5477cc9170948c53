/*
 * Robolectric tests of MainActivity. The first checks that the eating day is the first screen and
 * that the drawer and navigateToDrawerItem switch the content fragment. The second checks that a
 * switched-off navigation preference hides its drawer entry.
 */
package ru.mirelor.calories;

import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.mirelor.calories.drower.fragments.EatingFragment;
import ru.mirelor.calories.drower.fragments.StatisticsFragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheEatingDayAndTheDrawerSwitchesScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shownFragment(activity) instanceof EatingFragment);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // Idling the main looper runs the queued drawer and fragment work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // performIdentifierAction fires the menu item as a tap would, through the view's
        // navigation listener.
        navigationView.getMenu().performIdentifierAction(R.id.nav_statistics, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(activity) instanceof StatisticsFragment);

        // This switches back without the drawer, and the check follows at once with no looper
        // idle.
        activity.navigateToDrawerItem(EatingFragment.FRAGMENT_ID);
        assertTrue(shownFragment(activity) instanceof EatingFragment);
    }

    @Test
    public void navPreferencesHideDrawerEntries() {
        // commit writes synchronously, so the preference is in place before the activity builds
        // its drawer menu.
        Core.get().getPreferences().edit().putBoolean("nav_burner", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        assertFalse(navigationView.getMenu().findItem(R.id.nav_burner).isVisible());
        // nav_mix is not touched here and stays visible, so only the switched-off entry is hidden.
        assertTrue(navigationView.getMenu().findItem(R.id.nav_mix).isVisible());
    }

    /**
     * Returns the fragment now in content_frame, the container the drawer screens are shown in.
     */
    private static Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
