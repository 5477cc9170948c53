/*
 * Shows the progress of work done by `MainBaseService`, which reports through broadcasts with the
 * action "ru.mirelor.calories.mainBase.broadcast.processBaseNotify". The receiver is built once in
 * `onCreate`, registered in `onStart` and unregistered in `onStop`, so updates arrive only while
 * the screen is visible. Back is blocked with a snackbar. The screen closes on a done notice,
 * after the error dialog is dismissed, or when the service is not running at start.
 */
package ru.mirelor.calories.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import ru.mirelor.calories.MainBaseService;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;

public class ProcessBaseActivity extends AppCompatActivity {

	/**
	 * Created once in `onCreate`; the same instance is registered and unregistered on every
	 * start/stop pair.
	 */
	private BroadcastReceiver broadcastReceiver;
	private TextView messageTV;
	private ProgressBar progressBar;

	@Override
	public void onBackPressed() {
		// Back never leaves this screen; it only shows a wait message.
		Snackbar.make(messageTV, R.string.proccess_wait, Snackbar.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_process_base);

		messageTV = findViewById(R.id.message_text_view);
		progressBar = findViewById(R.id.progress_bar);

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing type extra reads as -1. A type that matches no case below is ignored.
				int id = intent.getIntExtra("ru.mirelor.calories.mainBase.broadcast.notifyType", -1);
				switch (id)
				{
					case MainBaseService.NOTIFY_TYPE_INFO:
						messageTV.setText(intent.getStringExtra("ru.mirelor.calories.mainBase.broadcast.message"));
						break;
					case MainBaseService.NOTIFY_TYPE_DONE:
						finish();
						break;
					case MainBaseService.NOTIFY_TYPE_ERROR:
						UITools.showInfoDialog(ProcessBaseActivity.this, getString(R.string.error), intent.getStringExtra("ru.mirelor.calories.mainBase.broadcast.message"), new UITools.OnDialogOK() {
							@Override
							public void handle() {
								finish();
							}
						});
						break;
					case MainBaseService.NOTIFY_TYPE_PROGRESS:
						// The first progress notice switches the bar from indeterminate to
						// determinate. If the max or value extras are missing, each reads as 0.
						progressBar.setIndeterminate(false);
						progressBar.setMax(intent.getIntExtra("ru.mirelor.calories.mainBase.broadcast.progressMax", 0));
						progressBar.setProgress(intent.getIntExtra("ru.mirelor.calories.mainBase.broadcast.progressVal", 0));
						break;
				}
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter("ru.mirelor.calories.mainBase.broadcast.processBaseNotify");
		// Passing the permission limits delivery to broadcasters that hold
		// "ru.mirelor.calories.PERMISSION.PRIVATE".
		this.registerReceiver(broadcastReceiver, intentFilter, "ru.mirelor.calories.PERMISSION.PRIVATE", null);

		// Registration comes first, so the `unregisterReceiver` in `onStop` has a matching
		// registration even when the activity finishes right here. A service that is not running
		// sends no more notices, so waiting would be pointless.
		if (!Tools.isServiceRunning(this, "ru.mirelor.calories.MainBaseService"))
			finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(broadcastReceiver);
	}
}
