/*
 * Binder-facing entry points that forward DSD request strings to the service's dispatchRequest.
 * processRequest forwards without any check. The other two first ask the service whether the
 * caller is the MX framework, and they differ in how they refuse a caller that is not.
 */
package com.symbol.mxmf.csp.cspmgr;

import android.util.Log;

import com.symbol.dsd.xml.DsdHelper;
import com.symbol.dsd.xml.DsdMessage;
import com.symbol.mxmf.MxFrameworkStub;

import java.util.Map;

class CspManagerStub extends MxFrameworkStub
{
	final MxCSPManagerService	service;

	CspManagerStub(MxCSPManagerService mxCSPManagerService)
	{
		service = mxCSPManagerService;		
	}

	@Override
	public String processRequest(String request)
	{
		String fResult = service.dispatchRequest(request);		
		return fResult;
	}


	@Override
	public String processRequestFromCaller(String request, Map callerInfo)
	{
		String fResult = null;
		// A refused caller gets its request back with a CspMgr error characteristic added, rather
		// than an exception.
		if (!service.isCallerMxFramework()) 
		{
			DsdMessage errorMessage = DsdHelper.addErrorCharacteristic(new DsdMessage(request),"CspMgr", "Caller is Unauthorized");
			fResult = errorMessage.toString();
		}
		else
		{
			// Records the caller on the shared service field before dispatch; if the key is
			// absent, null is stored.
			service.callerPackage  =  (String)callerInfo.get("CallerPackageName");  
			Log.i("MxCSPManagerService", "##### Caller Package name is " + service.callerPackage );
			fResult = service.dispatchRequest(request);
		}

		return fResult;		
	}

	@Override
	public String processAuthorizedRequest(String request)
	{
		// Starts as the unchanged request, so a caller that is not the MX framework gets its
		// request echoed back with no error added.
		String fResult = request;

    	if (service.isCallerMxFramework()) 
    	{    	  
    		  if(request == null) 
    		  {
    			  fResult = null;
             } 
    		  else 
    		  {
    			  fResult = service.dispatchRequest(request);
              }
    		  
          }
    
		return fResult;
	}
}
