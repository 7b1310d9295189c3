/*
 * Receives bind callbacks for the framework proxy service and publishes the bound interface into
 * FrameworkHelper's static frameworkService field. On disconnect it clears that field to null, so
 * callers of getService see the loss.
 */
package com.symbol.mxmf.csp.cspmgr;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.symbol.osx.proxyframework.FrameworkProxyStub;

class FrameworkConnection implements ServiceConnection
{
	final FrameworkHelper	helper;

	FrameworkConnection(FrameworkHelper frameworkHelper) {
		helper = frameworkHelper;
	}

	@Override
	public void onServiceConnected(ComponentName name,
			IBinder binder) {
		helper.frameworkService = FrameworkProxyStub.asInterface(binder);
		Log.i(FrameworkHelper.TAG, "###Sevice Connected");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		helper.frameworkService = null;
	}
	
}
