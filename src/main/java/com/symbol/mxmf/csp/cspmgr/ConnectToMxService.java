/*
 * Binds to a fixed framework service component, but only when a static reset flag is set. As soon
 * as that connection arrives, it unbinds, stops the hosting service and clears the flag. Callers
 * set the flag with SetResetFlag(true) before calling bindAidlMxFrameworkService. The
 * constructor's context must be an Android Service, because the connection callback casts it to
 * one in order to stop it.
 */
package com.symbol.mxmf.csp.cspmgr;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.symbol.mxmf.MxFrameworkInterface;
import com.symbol.mxmf.MxFrameworkStub;

/**
 *
 * Class for Connect to Mx Service
 *
 */


public  class   ConnectToMxService {

    private static final String TAG = "MxCSPManagerService";

    private Context mContext;

    private MxFrameworkInterface mMxFrameworkService;

    /**
     * Static, so every instance shares one value; only the connection callback clears it, once a
     * connection has arrived.
     */
    private static boolean FactoryOrEnterpriseResetFlag = false;

    // Persist Manager request document
    private String StringToPersist = "<wap-provisioningdoc>"+
            "\t<characteristic type=\"PersistMgr\">" +
            " <parm name=\"Version\" value=\"placeholder\"/>"+
            " </characteristic> </wap-provisioningdoc>";

    private static final String MX_FRAMEWORK_PKG = "com.symbol.mxmf";
    private static final String MX_FRAMEWORK_SERVICE_CLS = "com.symbol.mxmf.MxFrameworkService";

    /**
     * This context is used for binding and unbinding and is later cast to Service to stop itself.
     */
    public ConnectToMxService( Context contextFrameworkService) {
        mContext= contextFrameworkService;
    }


    /**
     * Held in a field so that the same object given to bindService can later be given to
     * unbindService.
     */
    private ServiceConnection mAidlMxFrameworkServiceConnection=new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The null check below only decides the log line; the unbind and stop steps run either
            // way.
            mMxFrameworkService = MxFrameworkStub.asInterface(service);

            if (mMxFrameworkService != null)

                Log.d(TAG,"onServiceConnected: Mx framework service is connected");

            String returnValueFromFramework = null;

            Log.d(TAG, "onServiceConnected: received Mx framework response: returnValueFromFramework="+returnValueFromFramework);

            // unbind
            mContext.unbindService(mAidlMxFrameworkServiceConnection);
            Log.d(TAG, "onServiceConnected: unbindService");
            ((Service)mContext).stopSelf();// stop the hosting service
            // Once cleared, later bindAidlMxFrameworkService calls do nothing until
            // SetResetFlag(true) is called again.
            SetResetFlag(false);
            Log.d(TAG, "onServiceConnected: stopSelf");

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Runs if the remote process goes away while bound; the reference is dropped so it is
            // not used afterwards.
            mMxFrameworkService = null;
            Log.d(TAG,"onServiceDisconnected");
        }
    };


    public synchronized void SetResetFlag(boolean resetFlag)
    {
        FactoryOrEnterpriseResetFlag = resetFlag;
    }

    /**
     * Returns the shared static flag whatever argument is passed.
     */
    public boolean GetResetFlag(boolean resetFlag)
    {
        return   FactoryOrEnterpriseResetFlag;
    }



    public void bindAidlMxFrameworkService() {

        if (FactoryOrEnterpriseResetFlag) {
            boolean bBind;
            Intent bindServiceIntent = new Intent();

            bindServiceIntent.setComponent(new ComponentName(MX_FRAMEWORK_PKG, MX_FRAMEWORK_SERVICE_CLS));


            // BIND_AUTO_CREATE starts the target service if needed; a false result means the
            // callback will not run.
            bBind= mContext.bindService(bindServiceIntent, mAidlMxFrameworkServiceConnection, Context.BIND_AUTO_CREATE);


            if (bBind) Log.d(TAG,"bindAidlMxFrameworkService:  bindServiceIntent="+bindServiceIntent);

            else Log.e(TAG,"bindAidlMxFrameworkService: bBind="+bBind)
            ;


        } else {
            Log.d(TAG,"Doesn't need to send message Out");
        }


    }




}
