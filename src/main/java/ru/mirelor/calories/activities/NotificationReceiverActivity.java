/*
 * Base activity that, while started, listens for the app's notification broadcast, sent under the
 * permission named in onStart, and opens the news or main-base update screen for the matching
 * REQUEST_CODE. The receiver is registered in onStart and unregistered in onStop, so only a
 * started activity reacts.
 */
package ru.mirelor.calories.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;

import ru.mirelor.calories.MainBaseService;
import ru.mirelor.calories.tools.UITools;

public abstract class NotificationReceiverActivity extends AppCompatActivity {

	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing code (-1) or any other value matches no case and does nothing.
			int request = intent.getIntExtra("REQUEST_CODE", -1);
			switch (request){
                case MainBaseService.NOTIFICATION_NEWS_ID:
                    UITools.showNews(NotificationReceiverActivity.this);
                    // Sets the broadcast's result code to RESULT_CANCELED once the screen is
                    // shown.
                    setResultCode(Activity.RESULT_CANCELED);
                    break;
                case MainBaseService.NOTIFICATION_UPDATE_BASE_ID:
                    UITools.showMainBaseUpdate(NotificationReceiverActivity.this);
                    setResultCode(Activity.RESULT_CANCELED);
			}
		}

	};

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter("ru.mirelor.calories.mainBase.broadcast.NOTIFICATION");
		registerReceiver(notificationReceiver, intentFilter, "ru.mirelor.calories.PERMISSION.PRIVATE", null);

	}

	@Override
	protected void onStop() {
		super.onStop();

		unregisterReceiver(notificationReceiver);
	}


}
