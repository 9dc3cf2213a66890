/*
 * Launches the AqDim activity when the boot-completed broadcast arrives and ignores every other
 * action.
 */
package com.garlario.aqdimm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts AqDim when the phone has booted. AqDim enables or disables this receiver to follow the
 * power-on setting.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent start = new Intent(context, AqDim.class);
			// A receiver's context is not an activity, so the activity has to be started in a new
			// task.
			start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(start);
		}
	}
}
