/*
 * Settings screen for the eat and drink reminders. It holds two on/off switches, hour and minute
 * fields for each reminder, start and end time labels, and buttons into system settings. Every
 * control writes its value to `Core.get().getPreferences()` as soon as it changes, using
 * `apply()`. No separate save step exists. Each listener is attached before the stored value is
 * loaded into its control, so loading a text field fires the watcher, which writes the same value
 * back. Start and end times are kept as "HH:mm" strings under "reminder_nachalo" and
 * "reminder_konec", with defaults "7:00" and "22:00".
 */
package ru.mirelor.calories.activities;

import android.annotation.TargetApi;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.R;

public class ReminderActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		SwitchCompat eatSwitch = findViewById(R.id.reminderEatSwitch);
		eatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Attached before `setChecked` below; if that call changes the state, this
				// listener writes back the value just read.
				Core.get().getPreferences().edit().putBoolean("reminder_eat_switch", isChecked).apply();
			}
		});
		eatSwitch.setChecked(Core.get().getPreferences().getBoolean("reminder_eat_switch", false));

		EditText editText = findViewById(R.id.reminderEatMinute);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// The watcher runs after each edit, so typing "15" stores 1 and then 15. Clearing
				// the field stores 0 rather than keeping the previous value.
				int value;
				if (editable.length() > 0)
					value = Integer.parseInt(editable.toString());
				else
					value = 0;
				Core.get().getPreferences().edit().putInt("reminderEatMinute", value).apply();
			}
		});
		// `setText` fires the watcher attached above, which stores the same value again.
		editText.setText(String.valueOf(Core.get().getPreferences().getInt("reminderEatMinute", 0)));
		editText = findViewById(R.id.reminderEatHour);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				int value;
				if (editable.length() > 0)
					value = Integer.parseInt(editable.toString());
				else
					value = 0;
				Core.get().getPreferences().edit().putInt("reminderEatHour", value).apply();
			}
		});
		// The hour defaults to 0 when nothing is stored, as for the readers that set the alarms; the
		// drink fields below use the same defaults.
		editText.setText(String.valueOf(Core.get().getPreferences().getInt("reminderEatHour", 0)));


		SwitchCompat drinkSwitch = findViewById(R.id.reminderDrinkSwitch);
		drinkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Core.get().getPreferences().edit().putBoolean("reminder_drink_switch", isChecked).apply();
			}
		});
		drinkSwitch.setChecked(Core.get().getPreferences().getBoolean("reminder_drink_switch", false));

		editText = findViewById(R.id.reminderDrinkMinute);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				int value;
				if (editable.length() > 0)
					value = Integer.parseInt(editable.toString());
				else
					value = 0;
				Core.get().getPreferences().edit().putInt("reminderDrinkMinute", value).apply();
			}
		});
		// As with the eat fields, loading the text immediately writes the loaded value back
		// through the watcher.
		editText.setText(String.valueOf(Core.get().getPreferences().getInt("reminderDrinkMinute", 0)));
		editText = findViewById(R.id.reminderDrinkHour);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				int value;
				if (editable.length() > 0)
					value = Integer.parseInt(editable.toString());
				else
					value = 0;
				Core.get().getPreferences().edit().putInt("reminderDrinkHour", value).apply();
			}
		});
		editText.setText(String.valueOf(Core.get().getPreferences().getInt("reminderDrinkHour", 0)));


		final TextView reminderTimeNachalo = findViewById(R.id.reminderTimeNachalo);
		// A label shows the stored string as is, so the default appears as "7:00" until a time is
		// picked. After a pick it is saved zero-padded, for example "07:00".
		reminderTimeNachalo.setText(Core.get().getPreferences().getString("reminder_nachalo", "7:00"));

		View.OnClickListener timeOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A fresh `Calendar` and format are built per click. The calendar is seeded from
				// the stored string so the picker opens at that time. Only its hour and minute are
				// used, because the format prints nothing else.
				final Calendar calendar = Calendar.getInstance();
                final SimpleDateFormat hhmmFormat = new SimpleDateFormat("HH:mm");
				try {

					// `SimpleDateFormat` parses "7:00" against "HH:mm" because the colon separates
					// the fields; the result is 7 hours 0 minutes.
					calendar.setTime(hhmmFormat.parse(Core.get().getPreferences().getString("reminder_nachalo", "7:00")));

					TimePickerDialog timePicker = new TimePickerDialog(ReminderActivity.this, R.style.MyTimePickerStyle, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							calendar.set(Calendar.MINUTE, minute);

							// The preference and the label get the same formatted string. For
							// example, picking 6 and 5 stores and shows "06:05".
							Core.get().getPreferences().edit().putString("reminder_nachalo", hhmmFormat.format(calendar.getTime())).apply();
							reminderTimeNachalo.setText(hhmmFormat.format(calendar.getTime()));
						}
					}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

					timePicker.show();

				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		};

		reminderTimeNachalo.setOnClickListener(timeOnClick);

		final TextView reminderTimeKonec = findViewById(R.id.reminderTimeKonec);
		// The end time follows the same scheme as the start time, under its own key and with
		// "22:00" as default.
		reminderTimeKonec.setText(Core.get().getPreferences().getString("reminder_konec", "22:00"));

		View.OnClickListener timeOnClick2 = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Calendar calendar = Calendar.getInstance();
				final SimpleDateFormat hhmmFormat = new SimpleDateFormat("HH:mm");
				try {

					calendar.setTime(hhmmFormat.parse(Core.get().getPreferences().getString("reminder_konec", "22:00")));

					TimePickerDialog timePicker = new TimePickerDialog(ReminderActivity.this, R.style.MyTimePickerStyle, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							calendar.set(Calendar.MINUTE, minute);

							Core.get().getPreferences().edit().putString("reminder_konec", hhmmFormat.format(calendar.getTime())).apply();
							reminderTimeKonec.setText(hhmmFormat.format(calendar.getTime()));
						}
					}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

					timePicker.show();

				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		};

		reminderTimeKonec.setOnClickListener(timeOnClick2);

		Button reminderBatterySettings = findViewById(R.id.reminderBatterySettings);
		// The battery optimisation settings screen exists only from API 23 (M), so the button is
		// hidden on older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			reminderBatterySettings.setVisibility(View.GONE);
		}
		reminderBatterySettings.setOnClickListener(new View.OnClickListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.M)
			public void onClick(View v) {
				// The version check repeats the guard, so the M-only constant is never used on
				// older systems even if the button is clicked.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					startActivity(intent);
				}
			}
		});


		findViewById(R.id.reminderAppSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "package" URI built from this app's own package name opens the system
				// details page for this app.
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);
			}
		});
	}
}
