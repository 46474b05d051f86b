package com.quareria.darsha.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the daily alarm set in MainActivity.scheduleDailyAlert and starts NotificationService.
 */
public class ServiceStarter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every alarm starts the service anew; the receiver itself keeps no state.
		context.startService(new Intent(context, NotificationService.class));
	}
}
