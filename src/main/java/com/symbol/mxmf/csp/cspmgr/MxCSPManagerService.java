package com.symbol.mxmf.csp.cspmgr;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.symbol.dsd.xml.DsdHelper;
import com.symbol.dsd.xml.DsdMessage;
import com.symbol.mxmf.MxFrameworkStub;

/**
 * Main service class for MxCSPManagerService <br>
 */

public class MxCSPManagerService extends Service
{
    String callerPackage = null;
    private final MxFrameworkStub binder = new CspManagerStub(this);
    private CspDataStore dataStore;
    private static FrameworkHelper sharedManager = null;

    /**
     * Identifies the binder caller by the package name the package manager gives for its uid,
     * matched case-insensitively. It only means something during a binder call; outside one,
     * getCallingUid returns this process's own uid.
     */
    final boolean isCallerMxFramework() {
        final int callingUid = Binder.getCallingUid();
        PackageManager pm = this.getPackageManager();
        String packageName = pm.getNameForUid(callingUid);
        if (packageName.equalsIgnoreCase("com.symbol.mxmf"))
            return true;
        else
            return false;
    }

    /**
     * Registers the CSP described by the dsd and checks the registration
     * @param dsd dsd xml
     * @return response for the request, or the dsd itself on failure
     */

    public String  handleCspRequest(String dsd){
        // Defaults to the incoming dsd, so any exception from registering or checking returns the
        // request unchanged.
        String result = dsd;
        try {
            CspRegistrar registrar = new CspRegistrar(this);
            registrar.registerCsp(dsd);
            // The check query runs after registerCsp and goes through executeCsp, so it reflects
            // the new registration and waits behind other requests.
            result = registrar.checkRegistration(dsd, executeCsp("<wap-provisioningdoc><characteristic-query type=\"CspMgrNoDSD\" /></wap-provisioningdoc>"));
        }
        catch (Exception e){
            Log.e("MxCSPManagerService", "ON hold expcetion");
        }
        return result;
    }

    public String dispatchRequest(String dsd) {
        String result = "";
        DsdMessage message = new DsdMessage(dsd);
        String action = DsdHelper.getParmValue(message, "CspAction");
        // Only "3" or "Wait for register" (either case) take the registration path; a null or any
        // other action is executed directly.
        if (action != null && (action.equalsIgnoreCase("3") || action.equalsIgnoreCase("Wait for register") )) {
            result =  handleCspRequest(dsd);
        } else {
            result = executeCsp(dsd);
        }
        return result;
    }

    /**
     * Executes the request received from clients and gets the result
     * @param data
     * @return response for the request
     */
    public synchronized String executeCsp(String data)
    {
        // executeCsp is synchronized, so one request runs at a time per service instance. Each
        // call builds a new CspManager but shares the one data store. callerPackage starts as
        // null.
        String result = "";
        CspManager manager = new CspManager(this, this.dataStore);
        manager.setCallerPackage(this.callerPackage);
        result = manager.handleRequest(data);
        return result;
    }

    /**
     * This method is invoked when client calls bindService method
     * @param intent intent for the targeted service
     * @return the binder used by clients to communicate with service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {

        return this.binder;

    }

    /**
     * This method is invoked when MxCSPManagerService class object is created.
     */
    @Override
    public void onCreate()
    {
        Log.i("MxCSPManagerService", "[MXMF] CSP MGR BootComplete");
        // The store must exist before any request, since executeCsp hands it to every CspManager.
        dataStore = new CspDataStore(this);

        // Starts the framework service by explicit component so it runs alongside this one.
        final Intent startIntent = new Intent();
        startIntent.setComponent(new ComponentName("com.symbol.mxmf","com.symbol.mxmf.MxFrameworkService"));
        this.startService(startIntent);
        Log.i("MxCSPManagerService", "[MXMF] CSP MGR Send Message to MX");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If the system kills the service after a start, it is not recreated until started again.
        return START_NOT_STICKY;
    }


    /**
     * This method is invoked when MxCSPManagerService class is destroyed
     */
    @Override
    public void onDestroy()
    {
    }
}
