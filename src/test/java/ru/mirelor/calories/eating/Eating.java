package ru.mirelor.calories.eating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.EditEatingActivity;
import ru.mirelor.calories.activities.SearchProductActivity;
import ru.mirelor.calories.drower.fragments.EatingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the eating tests share: a profile, products and items in the database, the app started on
 * the eating day, waiting for its background work, dialogs and menu items.
 */
final class Eating {
    private Eating() {
    }

    /** A current profile with the norms 100/70/250 g and 2000 kcal, 2000 ml water, 70 kg. */
    static Profile profile() throws Exception {
        Profile profile = Profile.newInstance();
        profile.setName("Анна");
        profile.setWeight(70);
        profile.setProteins(100);
        profile.setFats(70);
        profile.setCarbohydrates(250);
        profile.setCaloriesLimit(2000);
        profile.setWaterNorm(2000);
        Profile.getDAO().create(profile);
        Core.get().getPreferences().edit().putInt("current_profile_id", profile.getId()).commit();
        return profile;
    }

    static MainProduct product(int id, String name, double proteins, double fats, double carbs, double calories, int gi)
            throws Exception {
        MainProduct product = new MainProduct();
        product.setId(id);
        product.setName(name);
        product.setNameLower(name.toLowerCase());
        product.setProteins(proteins);
        product.setFats(fats);
        product.setCarbohydrates(carbs);
        product.setCalories(calories);
        product.setGi(gi);
        MainProduct.getDAO().create(product);
        return product;
    }

    /** Today (or days from today) at this time. */
    static Date at(int days, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** An eaten item as the editor stores it: the values for the weight from the product's. */
    static EatingItem item(Profile profile, Product product, Date time, int weight) throws Exception {
        EatingItem item = new EatingItem();
        item.setProfile(profile);
        item.setProduct(product);
        item.setDateTime(time);
        item.setWeight(weight);
        item.setProteins(item.calcProteins());
        item.setFats(item.calcFats());
        item.setCarbohydrates(item.calcCarbohydrates());
        item.setCalories(item.calcCalories());
        item.setBreadUnits(item.calcBreadUnits());
        item.setGN(item.calcGN());
        EatingItem.getDAO().create(item);
        return item;
    }

    /** Pro on until tomorrow, as the store's purchase leaves it in the preferences. */
    static void pro() {
        Core.get().getPreferences().edit().putLong("mili", System.currentTimeMillis() + 86400000L).commit();
    }

    /** The app started on the eating day of today, its day loaded. */
    static MainActivity start() {
        return startController().get();
    }

    /** As start, with the controller that can recreate the screen. */
    static ActivityController<MainActivity> startController() {
        Core.get().setCurrentSelectedDate(null);
        Core.get().saveBufferItemList(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitLoaded(controller.get());
        // What the start opened besides the eating day is not looked at.
        while (started(controller.get()) != null) ;
        return controller;
    }

    static EatingFragment fragment(MainActivity activity) {
        return (EatingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void waitLoaded(Activity activity) {
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** Runs the main looper until the condition holds (background tasks post their ends to it). */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    static AlertDialog dialog() {
        // A dialog's OnShowListener runs from the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        android.widget.TextView text = dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** The activity the screen started last, with the result it is waiting for. */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A menu item as the context menu hands it on: its id and the list position it was opened on. */
    static MenuItem contextItem(int id, ContextMenu.ContextMenuInfo info) {
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getItemId": return id;
                        case "getMenuInfo": return info;
                        case "hashCode": return id;
                        case "equals": return proxy == args[0];
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    /** Finds the product in SearchProductActivity, which the editor opens for a new item. */
    static void search(EditEatingActivity edit, String text) {
        Intent request = started(edit);
        assertEquals(SearchProductActivity.class.getName(), request.getComponent().getClassName());
        SearchProductActivity search = Robolectric.buildActivity(SearchProductActivity.class, request).setup().get();
        waitFor(() -> search.findViewById(R.id.searchProductProgressBar).getVisibility() == View.GONE);
        ((EditText) search.findViewById(R.id.searchProductEdt)).setText(text);
        ListView list = search.findViewById(R.id.searchProductListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
    }
}
