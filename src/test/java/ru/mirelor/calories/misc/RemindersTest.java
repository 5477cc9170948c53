/*
 * Robolectric tests of the drink and eat reminders and of alarm setup after boot. The main test
 * grants the notification permission that the app requests on start, then sets minutes and a daily
 * window on ReminderActivity. It logs a glass of water or a meal and expects an alarm for the
 * matching MainBaseService action. fireAlarm finds that alarm, fires it, and runs the started
 * service itself, after which the posted notification is checked. A reversed daily window must
 * yield no notification. The boot test sends ACTION_BOOT_COMPLETED and expects the base update
 * check to be scheduled again.
 */
package ru.mirelor.calories.misc;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.MainBaseService;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.MainProduct;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.ReminderActivity;
import ru.mirelor.calories.drower.fragments.EatingFragment;
import ru.mirelor.calories.drower.fragments.WaterCounterFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest extends MiscTestBase {

    /**
     * All three come from the same application context, so the alarms and notifications the app
     * posts are the ones the tests inspect.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Opens ReminderActivity from the drawer. */
    private static ReminderActivity openReminders(MainActivity activity) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_remind, 0);
        // The drawer action starts ReminderActivity by intent, and building the activity from that
        // intent keeps any extras it carries.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ReminderActivity.class, intent).setup().get();
    }

    /**
     * The view must open a TimePickerDialog as the latest dialog; the time is set and confirmed
     * with the positive button, as a user would do it.
     */
    private static void pickTime(Activity screen, int view, int hour, int minute) {
        screen.findViewById(view).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Fires the alarm set for the action: MainBaseService handles what its PendingIntent starts. */
    private void fireAlarm(String action, long earliest) {
        // The loop keeps the last alarm whose saved intent has the action; with no match, found
        // stays null and the test fails at the next check.
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) found = alarm;
        }
        // earliest bounds the delay from below: with a 30-minute drink setting, the caller passes
        // now plus 29 minutes, which leaves a minute for time spent in the test.
        assertTrue(found.triggerAtTime >= earliest);
        // Clearing first makes the next started service the one this alarm started rather than an
        // earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        alarms.fireAlarm(found);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(action, started.getAction());
        // The PendingIntent only records a service start, so the test creates the IntentService
        // and runs handleIntent on its own thread to make it post.
        Robolectric.buildIntentService(MainBaseService.class, started).create().handleIntent();
    }

    @Test
    public void drinkAndEatRemindersFireWithinTheDayHours() throws Exception {
        Profile profile = currentProfile();
        ActivityController<MainActivity> main = startAppController();
        MainActivity activity = main.get();
        // The start asks to post notifications; the test grants it, as the user would.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ReminderActivity reminders = openReminders(activity);
        // The hours start at the readers' default 0, and are written back as shown.
        assertEquals("0", ((EditText) reminders.findViewById(R.id.reminderEatHour)).getText().toString());
        assertEquals(0, Core.get().getPreferences().getInt("reminderDrinkHour", -1));
        reminders.findViewById(R.id.reminderDrinkSwitch).performClick();
        ((SwitchCompat) reminders.findViewById(R.id.reminderEatSwitch)).setChecked(true);
        ((EditText) reminders.findViewById(R.id.reminderDrinkMinute)).setText("30");
        ((EditText) reminders.findViewById(R.id.reminderEatMinute)).setText("45");
        // A window of 00:00 to 23:59 covers nearly the whole day, so the alarm time falls inside
        // it whenever the test runs.
        pickTime(reminders, R.id.reminderTimeNachalo, 0, 0);
        pickTime(reminders, R.id.reminderTimeKonec, 23, 59);
        // The end time field shows the picked time as HH:mm.
        assertEquals("23:59", ((TextView) reminders.findViewById(R.id.reminderTimeKonec)).getText().toString());

        // A glass of water now sets the drink alarm half an hour on; with the app in the background
        // it shows the drink notification.
        long now = System.currentTimeMillis();
        // now is read before the glass, so the 29-minute lower bound holds even if the click is
        // slow.
        activity.navigateToDrawerItem(WaterCounterFragment.FRAGMENT_ID);
        activity.findViewById(R.id.waterGlassBtn).performClick();
        idle();
        // Pausing and stopping puts the app in the background before the alarm fires, which the
        // comment above ties to the notification being shown.
        main.pause().stop();
        fireAlarm(MainBaseService.ACTION_WATER_ALARM, now + 29 * 60000L);
        main.restart().resume();
        // Exactly one notification: the drink reminder.
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification drink = shown.get(0);
        assertEquals(context.getString(R.string.water_notify), drink.extras.getString(Notification.EXTRA_TEXT));
        // Drink reminders use channel hiki_1; the eat reminder below uses hiki_2.
        assertEquals("hiki_1", drink.getChannelId());
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(drink.contentIntent).getSavedIntent().getComponent().getClassName());

        // A meal back from the edit screen sets the eat alarm 45 minutes on.
        activity.navigateToDrawerItem(EatingFragment.FRAGMENT_ID);
        // The product and meal are written straight to the database, so only the result handling
        // of the edit screen is exercised, not the editor itself.
        MainProduct apple = new MainProduct();
        apple.setId(5);
        apple.setName("Apple");
        apple.setCalories(50);
        MainProduct.getDAO().create(apple);
        EatingItem meal = new EatingItem();
        meal.setProfile(profile);
        meal.setProduct(apple);
        meal.setWeight(100);
        meal.setDateTime(new Date());
        EatingItem.getDAO().create(meal);
        // Replays the edit screen returning RESULT_OK with the meal's id to the fragment that is
        // shown, which is what sets the eat alarm.
        shown(activity).onActivityResult(EatingFragment.REQUEST_EDIT_EATING, Activity.RESULT_OK,
                new Intent().putExtra("EditEatingActivity.EatingItem.id", meal.getId()));
        idle();
        // Clears the drink notification so the count that follows covers only the eat reminder.
        notifications.cancelAll();
        // 44 minutes as the lower bound for the 45-minute eat setting.
        fireAlarm(MainBaseService.ACTION_EATINGS_ALARM, now + 44 * 60000L);
        shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(context.getString(R.string.eating_notify), shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("hiki_2", shown.get(0).getChannelId());

        // A day that ends before it starts shows nothing.
        pickTime(reminders, R.id.reminderTimeNachalo, 23, 59);
        // Start 23:59 and end 00:00 leave no hour inside the window, yet the alarm is still
        // expected to be set and fired.
        pickTime(reminders, R.id.reminderTimeKonec, 0, 0);
        notifications.cancelAll();
        activity.navigateToDrawerItem(WaterCounterFragment.FRAGMENT_ID);
        activity.findViewById(R.id.waterGlassBtn).performClick();
        idle();
        // earliest is just now here, because this part checks only that nothing is shown.
        fireAlarm(MainBaseService.ACTION_WATER_ALARM, now);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void bootSetsTheServiceAlarmAgain() {
        // setPackage keeps the broadcast to this app's own receivers.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        idle();
        boolean found = false;
        // The OR accumulates over every scheduled alarm, so any one with the action passes.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            found |= MainBaseService.ACTION_CHECK_BASE_UPDATES.equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(found);
    }
}
