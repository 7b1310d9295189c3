/*
 * Starts MxCSPManagerService when the boot broadcasts arrive. The start happens on
 * PRE_BOOT_COMPLETED and also on BOOT_COMPLETED, unless a static flag shows that pre-boot already
 * started it in this process. Actions are matched case-insensitively, and any other action is only
 * logged.
 */
package com.symbol.mxmf.csp.cspmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 
 * Starts MxCSPManagerService when the boot broadcasts are received
 *
 */
public class StartCSPManagerService extends BroadcastReceiver {

	/**
	 * The flag is a static field, so it lasts only while the process lives and starts false in a
	 * new process.
	 */
	private static boolean PRE_BOOT_COMPLETED = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().compareToIgnoreCase(
				Intent.ACTION_BOOT_COMPLETED) == 0) {

			// Starts the service on BOOT_COMPLETED only if PRE_BOOT_COMPLETED has not already
			// started it. Either way the flag value is logged.
			if (!PRE_BOOT_COMPLETED) {
				Intent serviceIntent = new Intent(context, MxCSPManagerService.class);
				context.startService(serviceIntent);
				Log.i("StartCSPManagerService", "[MXMF] BOOT_COMPLETE:"
						+ "android.intent.action.BOOT_COMPLETED" + " bPRE_BOOT_COMPLETED: " + PRE_BOOT_COMPLETED);
			}
			else
				Log.i("StartCSPManagerService", "[MXMF] BOOT_COMPLETE:"
						+ "android.intent.action.BOOT_COMPLETED" + " bPRE_BOOT_COMPLETED: " + PRE_BOOT_COMPLETED);
		}
		else if (intent.getAction().compareToIgnoreCase(
				"android.intent.action.PRE_BOOT_COMPLETED") == 0) {

			Log.i("StartCSPManagerService", "[MXMF] PRE_BOOT_COMPLETED:" + "android.intent.action.PRE_BOOT_COMPLETED"
					);
			Intent serviceIntent = new Intent(context, MxCSPManagerService.class);
			context.startService(serviceIntent);
			// The flag is set after the start so that a later BOOT_COMPLETED in the same process
			// only logs.
			PRE_BOOT_COMPLETED = true;
		}
		else
		{
			Log.i("StartCSPManagerService", "[MXMF] Boardcast Intent:"
					+ intent.getAction());
		}
	}
}
