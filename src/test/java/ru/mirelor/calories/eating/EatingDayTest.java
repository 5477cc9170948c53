package ru.mirelor.calories.eating;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.AnimalProduct;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Portion;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.ORM.model.UsedProduct;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.EditEatingActivity;
import ru.mirelor.calories.activities.PortionsActivity;
import ru.mirelor.calories.activities.SearchProductActivity;
import ru.mirelor.calories.activities.SelectEatingTimeActivity;
import ru.mirelor.calories.widgets.ValueProgressView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mirelor.calories.eating.Eating.*;

@RunWith(RobolectricTestRunner.class)
public class EatingDayTest {

    /** Picks a preset meal time in SelectEatingTimeActivity, started by the editor. */
    private static void pickTime(EditEatingActivity edit, int button) {
        edit.findViewById(R.id.editEatingSetTimeBtn).performClick();
        Intent request = started(edit);
        SelectEatingTimeActivity times = Robolectric.buildActivity(SelectEatingTimeActivity.class, request).setup().get();
        times.findViewById(button).performClick();
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(times).getResultIntent());
    }

    /** Finds the product in SearchProductActivity, which the editor opens for a new item. */
    private static void search(EditEatingActivity edit, String text) {
        Intent request = started(edit);
        assertEquals(SearchProductActivity.class.getName(), request.getComponent().getClassName());
        SearchProductActivity search = Robolectric.buildActivity(SearchProductActivity.class, request).setup().get();
        waitFor(() -> search.findViewById(R.id.searchProductProgressBar).getVisibility() == android.view.View.GONE);
        ((EditText) search.findViewById(R.id.searchProductEdt)).setText(text);
        ListView list = search.findViewById(R.id.searchProductListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
    }

    /** Saves the editor and hands its result back to the eating day. */
    private static void save(MainActivity activity, Intent request, EditEatingActivity edit) {
        edit.findViewById(R.id.fab).performClick();
        waitFor(edit::isFinishing);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitLoaded(activity);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addsProductsFoundInTheSearchWithAWeightOrAPortionAtAMealTime() throws Exception {
        Profile profile = profile();
        product(1, "Гречка отварная", 4.5, 2.3, 25, 132, 40);
        MainProduct apple = product(2, "Яблоко", 0.4, 0.4, 9.8, 47, 30);
        Portion portion = new Portion();
        portion.setProductId(apple.getId());
        portion.setName("Среднее яблоко");
        portion.setWeight(150);
        Portion.getDAO().create(portion);
        MainActivity activity = start();

        activity.findViewById(R.id.fab).performClick();
        Intent request = started(activity);
        EditEatingActivity edit = Robolectric.buildActivity(EditEatingActivity.class, request).setup().get();
        search(edit, "греч");
        assertEquals("Гречка отварная", text(edit, R.id.editEatingProductName));
        pickTime(edit, R.id.selectEatingTimeSubmin1Btn);
        assertEquals("08:00", text(edit, R.id.editEatingTimeEdt));
        // A product without a weight is not saved.
        edit.findViewById(R.id.fab).performClick();
        AlertDialog error = dialog();
        assertEquals(edit.getString(R.string.need_weight), message(error));
        click(error, AlertDialog.BUTTON_POSITIVE);
        ((EditText) edit.findViewById(R.id.editEatingProductWeightEdt)).setText("150");
        ((android.widget.CheckBox) edit.findViewById(R.id.editEatingAnimal)).setChecked(false);
        save(activity, request, edit);

        activity.findViewById(R.id.fab).performClick();
        request = started(activity);
        edit = Robolectric.buildActivity(EditEatingActivity.class, request).setup().get();
        search(edit, "ЯБЛ");
        edit.findViewById(R.id.editEatingPortionBtn).performClick();
        Intent portionRequest = started(edit);
        PortionsActivity portions = Robolectric.buildActivity(PortionsActivity.class, portionRequest).setup().get();
        ((EditText) portions.findViewById(R.id.portionsCountEdt)).setText("2");
        ((ListView) portions.findViewById(R.id.portionsListView)).performItemClick(null, 0, 0);
        shadowOf(edit).receiveResult(portionRequest, Activity.RESULT_OK, shadowOf(portions).getResultIntent());
        assertEquals("300", text(edit, R.id.editEatingProductWeightEdt));
        pickTime(edit, R.id.selectEatingTimeSubmin3Btn);
        save(activity, request, edit);

        // 150 g at 132 kcal and 300 g at 47 kcal per 100 g
        assertEquals("339", text(activity, R.id.eatingTotalCaloriesTextView));
        assertEquals("450", text(activity, R.id.eatingTotalWeightTextView));
        assertEquals("8", text(activity, R.id.eatingTotalProteinsTextView));
        assertEquals("339/2000", ((ValueProgressView) activity.findViewById(R.id.eatingCaloriesProgress)).getText().toString());
        assertEquals(2, fragment(activity).getExpAdapter().getGroupCount());
        List<EatingItem> items = EatingItem.getDAO().getByDay(at(0, 12, 0), profile);
        assertEquals(2, items.size());
        EatingDay day = EatingDay.getDAO().getByDay(at(0, 12, 0), profile);
        assertEquals(339, day.getCaloriesSummary(), 0.001);
        UsedProduct used = UsedProduct.getDAO().findByProduct(apple, profile);
        assertEquals(300, used.getWeight());
        assertNotNull(AnimalProduct.getDAO().findByProduct(apple));
    }
}
