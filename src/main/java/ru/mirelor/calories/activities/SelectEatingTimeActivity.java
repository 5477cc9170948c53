/*
 * Lets the user edit six meal times held in the `TimePreset` from `Core.get().getTimePreset()` and
 * pick one of them. `onCreate` fills six fields from the preset and sets no click listeners
 * itself; clicks reach the shared `onClick`, which branches on the view type. Tapping a field
 * opens a 24-hour picker; the chosen time goes into the field and into the matching preset setter.
 * Tapping a submit button stores the preset through `saveData` and returns `RESULT_OK` with
 * "SelectedNum" from 1 to 6.
 */
package ru.mirelor.calories.activities;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.TimePreset;
import ru.mirelor.calories.R;

public class SelectEatingTimeActivity extends NotificationReceiverActivity implements View.OnClickListener {

	/**
	 * The one preset instance edited by every picker. Changes stay in memory until a submit button
	 * calls `saveData`.
	 */
	private TimePreset timePreset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_eating_time);

		Toolbar toolbar = findViewById(R.id.selectEatingTimeToolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		timePreset = Core.get().getTimePreset();

		EditText editText = findViewById(R.id.selectEatingTime1Edt);
		editText.setText(timePreset.getTime1());
		editText = findViewById(R.id.selectEatingTime2Edt);
		editText.setText(timePreset.getTime2());
		editText = findViewById(R.id.selectEatingTime3Edt);
		editText.setText(timePreset.getTime3());
		editText = findViewById(R.id.selectEatingTime4Edt);
		editText.setText(timePreset.getTime4());
		editText = findViewById(R.id.selectEatingTime5Edt);
		editText.setText(timePreset.getTime5());
		editText = findViewById(R.id.selectEatingTime6Edt);
		editText.setText(timePreset.getTime6());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home)
		{
			// The home arrow goes through back, which finishes without `setResult` and without
			// calling `saveData`.
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {

		if (v instanceof EditText)
		{
			final Calendar calendar = Calendar.getInstance();
			final SimpleDateFormat hhmmFormat = new SimpleDateFormat("HH:mm");

			try
			{
				final EditText editText = (EditText) v;
				// The field's text must parse as "HH:mm". If it does not, the `ParseException`
				// below is caught and no picker opens.
				calendar.setTime(hhmmFormat.parse(editText.getText().toString()));

				TimePickerDialog timePicker = new TimePickerDialog(this, R.style.MyTimePickerStyle, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);

						// The format zero-pads, so hour 8 and minute 5 become "08:05".
						editText.setText(hhmmFormat.format(calendar.getTime()));


						// The field's id picks the setter. The text just written is read back, so
						// the preset holds the same formatted string the user sees.
						switch (editText.getId())
						{
							case R.id.selectEatingTime1Edt:
								timePreset.setTime1(editText.getText().toString());
								break;
							case R.id.selectEatingTime2Edt:
								timePreset.setTime2(editText.getText().toString());
								break;
							case R.id.selectEatingTime3Edt:
								timePreset.setTime3(editText.getText().toString());
								break;
							case R.id.selectEatingTime4Edt:
								timePreset.setTime4(editText.getText().toString());
								break;
							case R.id.selectEatingTime5Edt:
								timePreset.setTime5(editText.getText().toString());
								break;
							case R.id.selectEatingTime6Edt:
								timePreset.setTime6(editText.getText().toString());
								break;
						}

					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

				timePicker.show();

			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

		}
		else if (v instanceof Button)
		{
			// `saveData` runs before the result is set, so picker edits are stored whichever
			// button was pressed.
			saveData();
			Intent resultIntent = new Intent();
			// A button whose id is not listed still finishes with `RESULT_OK`, but the intent has
			// no "SelectedNum" extra.
			switch (v.getId())
			{
				case R.id.selectEatingTimeSubmin1Btn:
					resultIntent.putExtra("SelectedNum", 1);
					break;
				case R.id.selectEatingTimeSubmin2Btn:
					resultIntent.putExtra("SelectedNum", 2);
					break;
				case R.id.selectEatingTimeSubmin3Btn:
					resultIntent.putExtra("SelectedNum", 3);
					break;
				case R.id.selectEatingTimeSubmin4Btn:
					resultIntent.putExtra("SelectedNum", 4);
					break;
				case R.id.selectEatingTimeSubmin5Btn:
					resultIntent.putExtra("SelectedNum", 5);
					break;
				case R.id.selectEatingTimeSubmin6Btn:
					resultIntent.putExtra("SelectedNum", 6);
					break;
			}

			setResult(RESULT_OK, resultIntent);
			finish();
		}

	}

	private void saveData() {

		// Skips the database write when the preset reports no changes.
		if (!timePreset.isModified())
			return;

		try
		{
			TimePreset.getDAO().createOrUpdate(timePreset);
		}
		catch (SQLException e)
		{
			// On a failed write, only a toast reports it; the caller in `onClick` still sets
			// `RESULT_OK` and finishes.
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.template_save_error) + " " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}
}
