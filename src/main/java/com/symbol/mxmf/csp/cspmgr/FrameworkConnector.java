/*
 * Binds to the MX framework service so that it is started, but only while the reset flag is set;
 * FrameworkServiceConnection handles the bind callback. The flag is static, so setResetFlag on any
 * instance governs every later bindFrameworkService call, which is why handleRequest can set it on
 * one connector and bind through another. Once connected, the callback unbinds, stops the hosting
 * Service and clears the flag.
 */
package com.symbol.mxmf.csp.cspmgr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.symbol.mxmf.MxFrameworkInterface;

/**
 * Binds to the MX framework service.
 */

public class FrameworkConnector {
	Context context;
	MxFrameworkInterface framework;
	private String persistDoc = "<wap-provisioningdoc>"
			+ "\t<characteristic type=\"PersistMgr\"> "
			+ "<parm name=\"Version\" value=\"placeholder\"/> "
			+ "</characteristic> " + "</wap-provisioningdoc>";
	/**
	 * Shared by all instances; FrameworkServiceConnection clears it once the bind completes.
	 */
	private static boolean resetFlag = false;

	/**
	 * Each connector has its own connection, and that connection is the one unbound in the
	 * callback.
	 */
	ServiceConnection connection = new FrameworkServiceConnection(this);

	public FrameworkConnector(Context context) {
		this.context = context;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// bindFrameworkService - Binds to the MX framework service when the reset flag
	// is set, that is when the CSP database has just been created (a factory or enterprise reset).

	public void bindFrameworkService() {
		boolean bBind;
		// make sure the MX framework is started
		if (resetFlag == true) {
			Intent bindServiceIntent = new Intent();
			bindServiceIntent.setComponent(new ComponentName(
					"com.symbol.mxmf",
					"com.symbol.mxmf.MxFrameworkService"));
			// BIND_AUTO_CREATE starts the framework service if it is not running; a false result
			// is only logged and the flag stays set.
			bBind = context.bindService(bindServiceIntent, connection,
					Context.BIND_AUTO_CREATE);
			if (bBind) {
				Log.d("MxCSPManagerService",
						"bindAidlMxFrameworkService:  bindServiceIntent="
								+ bindServiceIntent);
			} else {
				Log.e("MxCSPManagerService",
						"bindAidlMxFrameworkService: bBind=" + bBind);
			}
		} else {
			Log.d("MxCSPManagerService", "Doesn't need to send message Out");
		}
	}

	public synchronized void setResetFlag(boolean flag) {
		resetFlag = flag;
	}

}
