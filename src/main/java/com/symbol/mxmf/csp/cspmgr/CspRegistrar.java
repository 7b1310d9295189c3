/*
 * Starts a CSP's service and later checks that it registered. registerCsp reads the
 * Characteristic, Package and Class parms from the first CspMgr characteristic of the request,
 * stores them in registration, starts the named service and then blocks the calling thread for 20
 * seconds. checkRegistration must be called after that, because it reads registration to test
 * whether all three values appear in registeredCsps.
 */
package com.symbol.mxmf.csp.cspmgr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.symbol.dsd.xml.DsdHelper;
import com.symbol.dsd.xml.DsdMessage;

public class CspRegistrar
{
    Context context;
    /**
     * Shared by both methods: index 0 holds the characteristic, 1 the package and 2 the class. If
     * a later registerCsp call throws before overwriting them, the values from the previous call
     * remain.
     */
    String[] registration = new String[3];
    private final long timeoutMillis = 20000L;
    
    protected CspRegistrar(Context context)
    {
        this.context = context;
    }
    
    String checkRegistration(String request, String registeredCsps) {
        DsdMessage mydsdMessage = new DsdMessage(request);
        // A plain substring test on registeredCsps, so a value that matches only part of a longer
        // entry still counts as found.
        boolean found = registration.length == 3 && registration[0] != null && registration[1] != null && registration[2] != null && 
        		registeredCsps.contains(registration[0]) && registeredCsps.contains(registration[1]) && registeredCsps.contains(registration[2]);
        if (found) 
        {
            Log.d("MxCSPManagerService", "### Found CSP in database");
        } 
        else 
        {
            DsdMessage errorMessage = DsdHelper.addErrorCharacteristic(mydsdMessage, "CspMgr", "CSP registration error");
            // When not found, the request gets both a general registration error and a parm error
            // on Characteristic marked as a time out; when found, it is returned unchanged.
            request = DsdHelper.addParmError(errorMessage, "CspMgr", "Characteristic", registration[0], "Time out");
        }
        Log.d("MxCSPManagerService", "### on hold return" + request);
        return request;
    }
    
    public void registerCsp(String request) {
        try {
           
            String[]  characteristics = DsdHelper.getCharacteristics(new DsdMessage(request),"CspMgr");
            DsdMessage mydsdMessage =  new DsdMessage(characteristics[0]);
            registration[0] = DsdHelper.getParmValue(mydsdMessage, "Characteristic");
            registration[1] = DsdHelper.getParmValue(mydsdMessage, "Package");
            registration[2] = DsdHelper.getParmValue(mydsdMessage, "Class");
            // The service is started only when both package and class are present, but the wait
            // below happens either way.
            if (registration[2] != null && registration[1] != null) 
            {
                Intent registerCspIntent = new Intent();
                registerCspIntent.setComponent(new ComponentName(registration[1], registration[2]));
                context.startService(registerCspIntent);
            }
            // The 20000 ms wait gives the started service time to register. An interrupt ends the
            // wait early and is only printed.
            Thread.sleep(timeoutMillis);
        } 
        catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
    }
}
