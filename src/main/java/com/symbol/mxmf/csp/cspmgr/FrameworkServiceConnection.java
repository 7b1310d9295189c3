/*
 * Receives the bind result for a FrameworkConnector and ends the exchange at once: it stores the
 * framework interface, unbinds the same connection, stops the Service that owns the connector's
 * context and clears the shared reset flag, so later bind requests only log. On disconnect it
 * drops the stored interface.
 */
package com.symbol.mxmf.csp.cspmgr;

import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.symbol.mxmf.MxFrameworkStub;

class FrameworkServiceConnection implements ServiceConnection {
	final FrameworkConnector connector;

	FrameworkServiceConnection(FrameworkConnector connector) {
		this.connector = connector;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// onServiceConnected - Method is called when binding to the FrameWork service has been
	// established.

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {

		// asInterface may return null, which is only logged here.
		connector.framework = MxFrameworkStub.asInterface(binder);
		if (connector.framework != null) {
			Log.d("MxCSPManagerService",
					"onServiceConnected: Mx framework service is connected");
		}
		String returnValueFromFramework = null;

		Log.d("MxCSPManagerService",
				"onServiceConnected: received Mx framework response: "
						+ "returnValueFromFramework="
						+ returnValueFromFramework);

		// unbind from the service
		connector.context.unbindService(connector.connection);
		Log.d("MxCSPManagerService", "onServiceConnected: unbindService");

		// stop ourself
		((Service) connector.context).stopSelf();
		// Clearing the static flag makes every later bindFrameworkService call do nothing until
		// handleRequest sets it again.
		connector.setResetFlag(false);
		Log.d("MxCSPManagerService", "onServiceConnected: stopSelf");
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// onServiceDisconnected - Method is called when binding to the FrameWork service has been
	// disconnected.

	@Override
	public void onServiceDisconnected(ComponentName name) {
		connector.framework = null;
		Log.d("MxCSPManagerService", "onServiceDisconnected");
	}
}
