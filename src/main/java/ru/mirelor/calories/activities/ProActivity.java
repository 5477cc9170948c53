/*
 * Shows the purchase screen for the paid version. It renders HTML text from a string resource and
 * labels four buttons from a string array. Each button starts `Core.get().launchSubscribeFlow`
 * with its own `App` product constant. `Core.get().initIAB(this)` runs before the layout is built,
 * so it has already run when any button can be pressed. `onActivityResult` handles no request
 * codes itself and only forwards to the superclass.
 */
package ru.mirelor.calories.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.mirelor.calories.App;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.R;

public class ProActivity extends AppCompatActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every result, including any from a purchase flow, goes to the superclass unchanged.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// This runs before any click listener is attached, so no purchase flow can start before
		// `initIAB` has been called for this activity.
		Core.get().initIAB(this);

		setContentView(R.layout.activity_pro);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		TextView htmlTextView = findViewById(R.id.htmlTextView);
		// The two-argument `Html.fromHtml` with a mode flag exists only from API 24 (N); older
		// devices fall back to the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			htmlTextView.setText(Html.fromHtml(getString(R.string.buy_html), Html.FROM_HTML_MODE_LEGACY));
		}
		else
		{
			htmlTextView.setText(Html.fromHtml(getString(R.string.buy_html)));
		}

		// The array is read at indexes 0 to 3, so it needs at least four entries: index 3 labels
		// the all-time purchase, 2 the yearly, 1 the half-year and 0 the monthly subscription.
		String[] subs = getResources().getStringArray(R.array.proversion_subscriptions);

		Button launchAll = findViewById(R.id.launchBuyAll);
		launchAll.setText(String.format("%s", subs[3]));
		launchAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Core.get().launchSubscribeFlow(ProActivity.this, App.PROVERSION_ALLTIME2);
			}
		});
		Button launchSubYear = findViewById(R.id.launchSubYear);
		launchSubYear.setText(String.format("%s", subs[2]));
		launchSubYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Core.get().launchSubscribeFlow(ProActivity.this, App.PROVERSION_YEAR_SUBS);
			}
		});
		Button launchSubHalf = findViewById(R.id.launchSubHalf);
		launchSubHalf.setText(String.format("%s", subs[1]));
		launchSubHalf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Core.get().launchSubscribeFlow(ProActivity.this, App.PROVERSION_HALF_YEAR_SUBS);
			}
		});
		Button launchSubMont = findViewById(R.id.launchSubMont);
		launchSubMont.setText(String.format("%s", subs[0]));
		launchSubMont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Core.get().launchSubscribeFlow(ProActivity.this, App.PROVERSION_MONTH_SUBS);
			}
		});

	}
}
