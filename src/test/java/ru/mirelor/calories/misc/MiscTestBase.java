package ru.mirelor.calories.misc;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the water, reminder, widget, settings, Pro and shop tests share: a current profile, the
 * app's start and waiting for the screens' background loads.
 */
abstract class MiscTestBase {

    static Profile currentProfile() throws Exception {
        Profile profile = Profile.newInstance();
        profile.setName("Ann");
        profile.setAge(30);
        profile.setHeight(170);
        profile.setWeight(70);
        profile.setCaloriesLimit(2000);
        profile.setWaterNorm(2000);
        Profile.getDAO().create(profile);
        Core.get().getPreferences().edit().putInt("current_profile_id", profile.getId()).commit();
        return profile;
    }

    static MainActivity startApp() {
        return startAppController().get();
    }

    /** The app's start, with its controller to send it to the background and back. */
    static ActivityController<MainActivity> startAppController() {
        Core.get().setCurrentSelectedDate(null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // What the start itself opens (the main base's processing) is not under test here.
        while (shadowOf(main.get()).getNextStartedActivity() != null) ;
        return main;
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background loads post their results). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
