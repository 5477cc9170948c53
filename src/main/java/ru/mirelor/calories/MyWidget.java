/*
 * Shows today's calories, fats, proteins, carbohydrates and water against the current profile's
 * targets on each home-screen widget of this provider, and opens MainActivity on a tap. App code
 * calls updateMyWidgets, which broadcasts an update with the widget ids under WIDGET_IDS_KEY.
 * onReceive picks up that key and runs onUpdate, while other broadcasts go through the base class.
 * onUpdate hands non-empty id lists to updateWidgets, which reads the day's totals once and writes
 * the same texts into every widget.
 */
package ru.mirelor.calories;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.RemoteViews;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.Profile;

public class MyWidget extends AppWidgetProvider {
    final String LOG_TAG = "myLogs";

    public static final String ACTION_ON_CLICK = "ru.mirelor.calories.itemonclick";
    public static final String WIDGET_IDS_KEY = "hikiwidgetproviderwidgetids";
    public static final String WIDGET_DATA_KEY = "hikiwidgetproviderwidgetdata";

    /**
     * A null context is ignored. The ids are looked up from the system at call time, so each
     * widget placed at that moment is refreshed.
     */
    public static void updateMyWidgets(Context ctx, Parcelable data) {
        if (ctx == null) return;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        ComponentName thisAppWidget = new ComponentName(ctx, MyWidget.class);
        int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);

        Intent intent = new Intent(ctx, MyWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(WIDGET_IDS_KEY, ids);
        intent.putExtra(WIDGET_DATA_KEY, data);
        ctx.sendBroadcast(intent);
    }

    /**
     * This format always uses '.' as the decimal point whatever the locale, has no grouping, and
     * shows the point only when there is a fraction: 2000.0 gives "2000", while 1850.5 gives
     * "1850.5".
     */
    public static void updateWidgets(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        decimalFormat.setGroupingUsed(false);

        // These defaults stay when there is no current profile, so every field then shows plain
        // "0".
        String
                caloriesText = "0",
                fatsText = "0",
                protText = "0",
                carbsText = "0",
                waterText = "0";

        Profile p = Core.get().getCurrentProfile();
        if (p != null) {
            EatingDay day = null;
            try {
                // On a database error day stays null. The totals then fall back to "0" while the
                // targets are still shown, as in "0 / 2000".
                day = EatingDay.getDAO().getByDay(new Date(), p);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            caloriesText = day != null ? decimalFormat.format(day.getCaloriesSummary()) : "0";
            String waterSummary = day != null ? decimalFormat.format(day.getWaterSummary()) : "0";
            // Fats, proteins and carbohydrates are first rounded to whole numbers, so 45.6 shows
            // as "46"; calories and water are formatted without rounding.
            String fatsSummary = day != null ? decimalFormat.format(Math.round(day.getFatsSummary())) : "0";
            String protSummary = day != null ? decimalFormat.format(Math.round(day.getProteinsSummary())) : "0";
            String carbsSummary = day != null ? decimalFormat.format(Math.round(day.getCarbohydratesSummary())) : "0";

            caloriesText += " / " + decimalFormat.format(p.getCaloriesLimit());
            fatsText = fatsSummary + " / " + decimalFormat.format(p.getFats());
            protText = protSummary + " / " + decimalFormat.format(p.getProteins());
            carbsText = carbsSummary + " / " + decimalFormat.format(p.getCarbohydrates());
            waterText = waterSummary + " / " + decimalFormat.format(p.getWaterNorm());
        }

        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews widgetView = new RemoteViews(ctx.getPackageName(), R.layout.widget);

            Intent click = new Intent(ctx, MainActivity.class);
            // Using the widget id as the request code gives each widget its own PendingIntent
            // instead of one shared by all of them.
            PendingIntent p_Intent = PendingIntent.getActivity(ctx, appWidgetId, click, PendingIntent.FLAG_IMMUTABLE);
            widgetView.setOnClickPendingIntent(R.id.widgetLayout, p_Intent);
            widgetView.setTextViewText(R.id.water, waterText);
            widgetView.setTextViewText(R.id.tv, caloriesText);
            widgetView.setTextViewText(R.id.fats, fatsText);
            widgetView.setTextViewText(R.id.carbs, carbsText);
            widgetView.setTextViewText(R.id.prot, protText);
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty id array is skipped, so no database read is made when there is nothing to
        // update.
        if (appWidgetIds.length>0)
            updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // updateMyWidgets puts its ids under this custom key, which the base class does not read,
        // so they are taken out here; system update broadcasts go to the base class, which calls
        // onUpdate itself.
        if (intent.hasExtra(WIDGET_IDS_KEY)) {
            int[] ids = intent.getExtras().getIntArray(WIDGET_IDS_KEY);
            onUpdate(context, AppWidgetManager.getInstance(context), ids);
        } else {
            super.onReceive(context, intent);
        }
    }
}
