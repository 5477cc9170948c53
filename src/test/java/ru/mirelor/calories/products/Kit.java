package ru.mirelor.calories.products;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.MainBaseService;
import ru.mirelor.calories.R;
import ru.mirelor.calories.drower.fragments.BaseDrawerFragment;
import ru.mirelor.calories.drower.fragments.ProductsFragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the products tests share: the app started on the products screen, a tab's fragment,
 * waiting for background work, running MainBaseService's work for an intent.
 */
class Kit {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app started with its main base processed already (no first-start loading). */
    static MainActivity startOnProducts() {
        Core.get().getPreferences().edit().putString("processed_main_base_version_str", "1").commit();
        Core.get().nullMainBaseItems2();
        Core.get().getBufferOnlineProducts().clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start's request for the notification permission is not under test here.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        activity.navigateToDrawerItem(ProductsFragment.FRAGMENT_ID);
        idle();
        return activity;
    }

    /** Shows tab 0 (my products), 1 (common base) or 2 (online search) and returns its fragment. */
    @SuppressWarnings("unchecked")
    static <T extends BaseDrawerFragment> T tab(MainActivity activity, int position) {
        Fragment products = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ViewPager pager = products.getView().findViewById(R.id.productsViewPager);
        pager.setCurrentItem(position, false);
        idle();
        return (T) ((ProductsFragment.ProductsPagerAdapter) pager.getAdapter()).getItem(position);
    }

    static ListView list(BaseDrawerFragment fragment) {
        return fragment.getRootView().findViewById(R.id.productsListView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background threads post to it), 10 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out (last toast: " + ShadowToast.getTextOfLatestToast() + ")", condition.getAsBoolean());
    }

    /** Does MainBaseService's work for the intent here, as its worker thread would. */
    static void runService(Intent intent) throws Exception {
        MainBaseService service = Robolectric.buildService(MainBaseService.class, intent).create().get();
        Method handle = MainBaseService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    /** Makes ActivityManager report MainBaseService as running. */
    static void serviceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context(), MainBaseService.class);
        shadowOf(context().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }
}
