/*
 * Calls MainBaseService.setServiceAlarm with true for every broadcast it receives, without
 * checking the intent's action.
 */
package ru.mirelor.calories;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MainBaseService.setServiceAlarm(context, true);
    }
}
