/*
 * Binds to the service named after the FrameworkProxy interface and exposes the resulting proxy
 * through getService. bind only starts an asynchronous bind, and frameworkService stays null until
 * FrameworkConnection.onServiceConnected runs, so getService can return null right after bind.
 */
package com.symbol.mxmf.csp.cspmgr;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.symbol.osx.proxyframework.FrameworkProxy;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class FrameworkHelper 
{
static String TAG = "MxCSPManagerService";
	BlockingQueue queue = new LinkedBlockingQueue();

	private   Context context;
	/**
	 * Static, so every helper instance sees the same proxy: the one most recently connected.
	 */
	static FrameworkProxy frameworkService = null;
	
	public ServiceConnection connection = new FrameworkConnection(this);

	
	public FrameworkHelper(Context context) 
	{
		this.context = context;
		Log.i(TAG, "MxFrameworkHelper:  mContextFrameworkService=" + this.context);
	}

	public Object getService()
	{
		return frameworkService;
	}

	public void bind() 
	{
		try {
			// A SecurityException is only printed, leaving frameworkService null.
			context.bindService(new Intent(FrameworkProxy.class.getName()), connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			e.printStackTrace();
		}

	}

	public void unbind() 
	{
		context.unbindService(connection);

	}

}
