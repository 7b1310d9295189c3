/*
 * Keeps a database of CSP plugin registrations and answers CspMgr XML requests against it.
 * processXMLString is the synchronized entry point. It opens the database, replays the
 * registration XML found in the app's assets and in the built-in system folder, and then handles
 * the caller's request. The request is either a keyword (the encrypted-parameter list or the
 * built-in package list) or an XML document that postprocessXMLString parses for a query or an
 * Add/Remove action. Successful changes rebuild the per-characteristic DSD files on disk. Once
 * every CSP apk in priv-app has a record, processXMLString binds the Mx framework service a single
 * time.
 */
package com.symbol.mxmf.csp.cspmgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;
import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CSPXMLProcess
{
    private static final String TAG = "MxCSPManagerService";
    /**
     * Asset file names under "xml", refilled on every processXMLString call while the database is
     * open; each name is reused under "dsd/" to find the matching asset DSD.
     */
    private static String[] XML_CONFIG_FILE;
    /**
     * Folder-pass registration XML comes from here, and a DSD with the same base name is read from
     * the dsd folder below unless the XML asks for an embedded DSD.
     */
    private static final String buildinCSPxmlPath = "/system/etc/mx/cspmgr/xml/";
    private static final String buildinCSPdsdPath = "/system/etc/mx/cspmgr/dsd/";
    /**
     * CleanDsdFolder empties this folder and WriteDsdFile refills it with one
     * "<characteristic>.dsd" per record; writes that would resolve outside it are refused.
     */
    private static final String dsdfilepath = "/enterprise/usr/persist/cspmgr/dsd/";
    private static final String dsdfilepathLocation = "/enterprise/usr/persist/cspmgr/";
    /**
     * Scanned for CSP apks, and also the first place checked to confirm that a package being added
     * is a system app.
     */
    private static final String apkPrivAppLocation = "/system/priv-app/";
    private static final String apkAppLocation = "/system/app/";
    private static final String persistLocation = "/enterprise/usr/persist/";

    //MX TLC related information
    static String        MX_CSP_TLC       =   "CspMgr";
    /**
     * Highest accepted DSD version; validateDsd compares against it and every parsed request is
     * stamped with it.
     */
    static String        DSD_VERSION      =   "4.2";
    /**
     * Replaced by a new connection on every ChangeDSDPermission call and unbound at the end of
     * that call.
     */
    private static ConnectToPrivilegedService mhelperPrivilegedConnection = null;

    private IPrivilegedCommandRunner mPrivilegedCommandRunner;
    private      DataOperation    cspDBoperation;
    private      Context          context=null;
    /**
     * Static, so the connection handed to the most recent constructor is the one VerifyETV and
     * waitForServiceToBeReady poll, for every instance.
     */
    private static ConnectToService helperConnection;
    private static ConnectToMxService helperMxConnection;
    private       String XMLConfigString;
    /**
     * Set false at the start of a processXMLString call that opened the database. It stays false,
     * so later calls keep rechecking, until AllcspRegistered succeeds and the framework service
     * has been bound.
     */
    static		 boolean	SendOutRegisteredDone = true;
    /**
     * Set to the current file name during the folder pass, where the one-argument
     * postprocessXMLString reads it to locate the built-in DSD. It is reset to null afterwards, so
     * external requests fall back to embedded DSD data.
     */
    static String processing_dsd_name=null;

    /**
     * The connection argument overwrites the static helperConnection shared by all instances.
     */
    protected CSPXMLProcess(Context Context, DataOperation DBoperation, ConnectToService connection)
    {
      context         =   Context;
      cspDBoperation  =   DBoperation;
      helperConnection =  connection;
    }

    /**
     * Walks up the parent chain of file until it equals dir or runs out. For example, dir /a/b
     * with file /a/b/c matches at the first parent and returns true, while /a/x goes /a, /, null
     * and returns false. File.equals compares paths, so callers pass canonical files.
     */
    public static boolean isInSubDirectory (File dir, File file)
    {
      if (file == null)
          return false;
      if (file.equals (dir))
          return true;
      return isInSubDirectory (dir, file.getParentFile ());
    }
    /**
     * Recursive listing: the result holds every entry at every depth, directories included, with
     * each subdirectory's contents appended after the entries at its own level.
     */
    public File[] listf(String directoryName) {
    	File directory = new File(directoryName);
    	File[] fList = directory.listFiles();
    	List<File> allFiles = new ArrayList<File>(Arrays.asList(fList));
    	for (File file : fList) {
    		if (!file.isFile() && file.isDirectory()) {
    			allFiles.addAll(Arrays.asList(listf(file.getAbsolutePath())));
    		}
    	}
    	return(allFiles.toArray(new File[0]));
    }
    /**
     * Concatenates the comma-terminated names from both scans. A package found as a top-level apk
     * and also inside a folder therefore appears twice, for example "p,p,".
     */
    private String processGetBuildInCSP()
    {
    	String packagestr="";

    	packagestr=processGetBuildInCSPInPrivApp() ;
    	packagestr +=processGetBuildInCSPInPackageFolder();
    	return(packagestr);
    }
    /**
     * Turns each top-level priv-app apk with the CSP prefix into "name,". replace strips every
     * ".apk" occurrence in the name, not only the suffix. Any exception is printed and the names
     * gathered so far are returned.
     */
    private String processGetBuildInCSPInPrivApp()
    {
    	File f = new File(apkPrivAppLocation);
    	File[] filesList = f.listFiles();
    	String packagestr="";
    	try{
	    	for (int i = 0; i < filesList.length; i++)
	    	{
	    		File file = filesList[i];
	    		String filePath = file.getName();
	    		if ((filePath.endsWith(".apk"))&& (filePath.startsWith("com.symbol.mxmf.csp")))
	    		{
	    			String pcklist=filePath.toString().replace(".apk", ",");
	    			packagestr +=pcklist;
	    		}
	    	} // end for index
    	}catch(Exception e){e.printStackTrace();}
    	return(packagestr);
    }

    /**
     * Looks one level deeper than processGetBuildInCSPInPrivApp: for each prefixed directory under
     * priv-app, listf searches its whole tree for prefixed apks.
     */
    private String processGetBuildInCSPInPackageFolder()
    {
    	String packagestr="";
    	try{
	    	File f = new File(apkPrivAppLocation);
	    	File[] systemapplist = f.listFiles();
	    	for (int k = 0; k < systemapplist.length; k++)
	    	{
	    		if(systemapplist[k].isDirectory() && systemapplist[k].getName().startsWith("com.symbol.mxmf.csp"))
	    		{
	    			File[] filesList = listf(systemapplist[k].toString());
	    			for (int i = 0; i < filesList.length; i++)
	    			{
						File file = filesList[i];
	    				String filePath = file.getName();
		    			if ((filePath.endsWith(".apk"))&& (filePath.startsWith("com.symbol.mxmf.csp")))
		    			{
		    				String pcklist=filePath.toString().replace(".apk", ",");
		    				packagestr +=pcklist;
		    			}
					}
	    			
	    		}
	    	}

    	}catch(Exception e){e.printStackTrace();}
    	return(packagestr);
    }

    /**
     * Builds "characteristic,encrypted#" pairs from records whose encrypted-parameter string is
     * non-empty. For example, record A with "p1" and record B with "" give "A,p1#". No qualifying
     * records give "", with no trailing '#'.
     */
    private String processGetValue(String inputStr)
    {
    	List<CSPRecord> CSPs = cspDBoperation.getAllCSPs();
    	String resultStr = "";
    	String EncryptStr;

    	for(int i=0 ; i < CSPs.size(); i++)
    	{
    		EncryptStr = CSPs.get(i).getCSP_EncryptedParm();
    		if(EncryptStr != null && EncryptStr.length() > 0)
    		{
    			if(resultStr.length() > 0)
    			{
    				resultStr = resultStr + "#" + CSPs.get(i).getCSP_Characteristic() + "," + EncryptStr;
    			}
    			else
    			{
    				resultStr = CSPs.get(i).getCSP_Characteristic() + "," + EncryptStr;
    			}
    		}
    	}

    	if(resultStr.length() > 0)
    	{
    		resultStr = resultStr + "#";
    	}
    	return resultStr;
    }

    /**
     * A missing version or one numerically at most 4.2 passes, and "4.3" is rejected. A
     * non-numeric version throws NumberFormatException, which postprocessXMLString's catch turns
     * into an input-error reply.
     */
    private boolean validateDsd(XmlDoc xdRequest)
    {
      String xmlDsdVersion = XmlHelper.getDSDVersion(xdRequest, MX_CSP_TLC);

      if (xmlDsdVersion == null || Float.valueOf(xmlDsdVersion) <= Float.valueOf(DSD_VERSION))
        return true;
      return false;
    }

    /**
     * Holds the instance lock for the whole rebuild and request. The rebuild runs only when open()
     * succeeds, but the request itself is handled either way and close() is always called.
     */
    public  synchronized String processXMLString(String inputxml)
    {
    	String resultString;
      boolean bOpen = false;
      int i=0;

      bOpen = cspDBoperation.open();
      if(bOpen == true)
      {
    	// Cleared before the replay so the registration check at the end of this call runs.
    	SendOutRegisteredDone = false;
    	helperMxConnection = new ConnectToMxService(context);
    	helperMxConnection.SetResetFlag(true);
	      try 
	      {
	          XML_CONFIG_FILE = context.getAssets().list("xml");
	      } catch (IOException e) {
	      }
	      
	      // The asset pass uses the two-argument form. Its non-null process_name makes the record
	      // "BuiltIn" and loads the DSD from the assets, for example "dsd/foo.xml" becomes
	      // "dsd/foo.dsd".
	      for (i=0;i<XML_CONFIG_FILE.length;i++)
	      {
	      	XMLConfigString=getXml("xml/"+XML_CONFIG_FILE[i]);
	        Log.d(TAG,"### CSP Manager Processing XML File: "+XML_CONFIG_FILE[i]);
	        postprocessXMLString(XMLConfigString,"dsd/"+XML_CONFIG_FILE[i]);
	      }
	      //process etc/mx/cspmgr/xml
	      List<String> tFileList = getRegisterationFolderList();
	      if (tFileList.size() > 0)
	      {
	      	for (i = 0; i < tFileList.size(); i++)
	    	{
	    		String xmlname = tFileList.get(i).toString();
	          	XMLConfigString=getFile(buildinCSPxmlPath+xmlname);
	          	// The folder pass uses the one-argument form, so records are labelled "PlugIn".
	          	// processing_dsd_name is what lets them take their DSD from the built-in dsd
	          	// folder.
	          	processing_dsd_name=xmlname;
		        Log.i(TAG,"### CSP Manager Processing XML File: "+xmlname+" : "+XMLConfigString);
		        postprocessXMLString(XMLConfigString);
	    	}
	      	// Cleared so a later external request does not reuse the last built-in DSD name.
	      	processing_dsd_name=null;
	      }

      }
     // Two literal keywords bypass XML parsing. Any other string is parsed as a request.
     if(inputxml.equals("AllEncryptParms")) {
    	 resultString = processGetValue(inputxml);
      } else if (inputxml.equals("AllBuiltInCsps")) {
    	  resultString = processGetBuildInCSP();
      }else {
    	  resultString = postprocessXMLString(inputxml);
      }
     
      // Checked on each call until it succeeds, so the framework binding happens at most once per
      // reset.
      if(SendOutRegisteredDone==false)
      {
      	if(AllcspRegistered()==true)
      	{
      		SendOutRegisteredDone = true;
      		helperMxConnection = new ConnectToMxService(context);
      		helperMxConnection.bindAidlMxFrameworkService();
      	}
      }
      cspDBoperation.close();
      return resultString;
    }

    public synchronized  String postprocessXMLString(String inputxml)
    {
      return postprocessXMLString(inputxml, null);
    }
    /**
     * Parses and version-checks the request, stamps it with DSD_VERSION, then takes the query
     * branch if it contains characteristic queries and the action branch otherwise. Any exception,
     * including a parse failure, replaces the reply with a generic "CSP MGR Input Error" document.
     */
    public synchronized  String postprocessXMLString(String inputxml, String process_name)
    {
    XmlDoc doc = null;
    XmlDoc query_doc = null;
    XmlDoc return_doc = null;
    XmlDoc CspMgrdoc = null;
    XmlDoc CspAuthdoc = null;
    boolean apkExistInSystemApp = false;

    String ActionStr="";
    String [] returnKeyNameArray = new String[1];
    String [] returnValueArray = new String[1];
    String [] returnerror = new String[1];
    String returnString = "";
    String [] strData = new String[10];
    String last_error = "";

    try
    {
        doc = new XmlDoc(inputxml);
          if (false == validateDsd(doc))
          {
        	last_error = "DSD Version is not correct";
        	Log.e(TAG,"processXmlRequest: " + last_error);
        	return XmlHelper.createCharErrorString(doc, MX_CSP_TLC, last_error);
          }
          doc = XmlHelper.addOrChangeDSDVersion(doc, MX_CSP_TLC, DSD_VERSION);
          // The reply defaults to a "Query Error" document. It is replaced only when the request
          // is exactly one CspMgr or CspMgrNoDSD query.
          String [] strQuery = XmlHelper.getCharacteristicQueryTypes(doc);
          if (strQuery != null) 
          {
        	  returnKeyNameArray[0] = "Reason";
        	  returnValueArray[0]  =  "Not Found";
        	  returnerror[0]  = null;
        	  return_doc = XmlHelper.genReturnXMLDoc(null, "CspMgr", "Query Error", returnKeyNameArray, returnValueArray, returnerror); 
        	  returnString = return_doc.toXmlWholeDoc(false);
        	  if ((1 == strQuery.length) && 
  	               (strQuery[0].equalsIgnoreCase("CspMgr") || strQuery[0].equalsIgnoreCase("CspMgrNoDSD")))
         {
  		    // CspMgr also rewrites the DSD folder from the records while listing them; CspMgrNoDSD
  		    // only lists.
  		    boolean dsdflag = true;
  		    if ( strQuery[0].equalsIgnoreCase("CspMgrNoDSD") ) 
  		    {
  			  dsdflag = false;
  		    }
          List<CSPRecord> CSPs = cspDBoperation.getAllCSPs();
	          int sizeofColumn = 3;
	          String [] KeyList = new String[sizeofColumn];
	          String [] ValueList = new String[sizeofColumn];
	          KeyList[0] = cspDBoperation.CSP_TABLE_COLUMNS[0];
	          KeyList[1] = cspDBoperation.CSP_TABLE_COLUMNS[1];
	          KeyList[2] = cspDBoperation.CSP_TABLE_COLUMNS[2];
	          if ( true == dsdflag ) {
	             CleanDsdFolder();
	          }
	          for(int i=0; i < CSPs.size(); i++) 
	          {
	              ValueList[0] = CSPs.get(i).getCSP_Characteristic();
	              ValueList[1] = CSPs.get(i).getCSP_Package();
	              ValueList[2] = CSPs.get(i).getCSP_Class();
	              // query_doc starts null and gains one csp-details entry per record. With zero
	              // records it stays null and the "Query Error" reply stands.
	              query_doc = XmlHelper.genXMLDocNested(query_doc, "CspMgr", "csp-details", KeyList, ValueList);
	              if ( true == dsdflag ) {
	                 WriteDsdFile(CSPs.get(i).getCSP_DsdFile(), ValueList[0]);
	             }
		      }
		      if (query_doc != null)
		         returnString = query_doc.toXmlWholeDoc(false);						
		    }
	     }
          else {
          returnKeyNameArray[0] = "Reason";
          returnValueArray[0]  =  "No action or illegal action";
          returnerror[0]  = null;
	      // Index 0 holds the registration parameters and the optional index 1 holds the
	      // authorization parameters used by Remove.
	      String innerCharStrRegCsp[] = XmlHelper.getXmlStringForInnerCharacteristics(doc,"CspMgr");
	      ActionStr = XmlHelper.getParmValue(doc, "CspAction");
          String [] parm = new String[1];
          parm[0]="Version";
          String [] parmval = new String[1];
          // This app's own version name is the answer given for "Version" parm queries.
          parmval[0] = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
          // With no inner characteristic, the reply is the request with version queries answered,
          // and the database is left untouched.
          if(innerCharStrRegCsp.length ==0)
	      {      	

            return (XmlHelper.convertParmQueriesDoc(doc, parm, parmval)).toString();       	  
	      }
	      else {
		      doc = XmlHelper.convertParmQueriesDoc(doc, parm, parmval);
		      CspMgrdoc = new XmlDoc(innerCharStrRegCsp[0]);
        	  if(innerCharStrRegCsp.length ==2)
	    	  {
        		  CspAuthdoc = new XmlDoc(innerCharStrRegCsp[1]);
	    	  }
        	  return_doc = XmlHelper.genReturnXMLDoc(null, "CspMgr", "CSP Error", returnKeyNameArray, returnValueArray, returnerror); 
        	  returnString = return_doc.toXmlWholeDoc(false);
            if(ActionStr != null)
		    {
		      if(ActionStr.equalsIgnoreCase("Add") || ActionStr.equalsIgnoreCase("1") )
		      {
		        // Slots 0 to 8 are filled in the order addCSP receives them.
		        strData[0] = XmlHelper.getParmValue(CspMgrdoc,"Characteristic");
		        strData[1] = XmlHelper.getParmValue(CspMgrdoc,"Package");
		        strData[2] = XmlHelper.getParmValue(CspMgrdoc,"Class");
		        strData[3] = XmlHelper.getParmValue(CspMgrdoc,"PriorityOrder");
		        strData[4] = XmlHelper.getParmValue(CspMgrdoc,"VersionName");
		        // A missing VersionName is stored as "0".
		        if (strData[4] == null) {
		        	strData[4] = "0";
		        }
        	    String ReplaceIfExisting = XmlHelper.getParmValue(CspMgrdoc,"ReplaceIfExisting");
		        if(process_name==null)
		        	strData[5] = "PlugIn";
		        else
        	    	strData[5] = "BuiltIn";
		        strData[6] = XmlHelper.getParmValue(CspMgrdoc,"DsdFile");
		        // The DSD source depends on the call. The asset pass reads the asset at
		        // process_name with .dsd. Otherwise a folder-pass file is read from the built-in
		        // dsd folder unless DsdMethod is 1. The remaining cases use the decoded DsdData. A
		        // non-numeric DsdMethod throws into the input-error reply.
		        if (process_name != null) {
		            strData[7] = getAssertDsd(process_name.replace(".xml",".dsd"));
		        }
		        else {
		            String DsdMethod = XmlHelper.getParmValue(CspMgrdoc,"DsdMethod");
		            int dsdmode = 0;
		            if (DsdMethod != null)
		            {
		               dsdmode = Integer.parseInt(DsdMethod);
		            }
		           if (dsdmode != 1 && processing_dsd_name != null)
		           {
		              // Rewrites the shared field itself, for example "foo.xml" becomes "foo.dsd".
		              processing_dsd_name=processing_dsd_name.replace(".xml", ".dsd");
		              strData[6] = buildinCSPdsdPath;
		              strData[7] = getFile(buildinCSPdsdPath+processing_dsd_name);
		           }
		           else
		           {
            		      strData[6] = "Embedded DSD";
            		      strData[7] = XmlHelper.getParmValue(CspMgrdoc,"DsdData");
    			      if (strData[7]!= null)
            		         strData[7] = XmlHelper.decodeValue(strData[7]);
      		           }
		        }

		        // The encrypted-parameter list is derived from the DSD, or stored as "" when no
		        // DSD was found; processGetValue later reports it.
		        if ( strData[7] != null)
		        {
		           strData[8] = XmlHelper.getEncryptParmsFromDsd(strData[7]);
		        }
		        else
		        {
			           strData[8] = "";
		        }
		        // Three locations are checked in order. For package p these are
		        // /system/priv-app/p/p.apk, then /system/priv-app/p.apk, then /system/app/p.apk.
		        // Add proceeds only if one exists.
		        apkExistInSystemApp = false;
		        String apkpackagefilename = apkPrivAppLocation+strData[1]+"/"+strData[1]+".apk";
		        Log.i(TAG,"### found system app"+apkpackagefilename);
		        if(new File(apkpackagefilename).exists())
		        {
			          apkExistInSystemApp=true;
		        }
		        else
		        {
			          apkpackagefilename = apkPrivAppLocation+strData[1]+".apk";
			          if(new File(apkpackagefilename).exists())
			          {
			            apkExistInSystemApp=true;
			          }
			          else
			          {
			        	  	apkpackagefilename=apkAppLocation+strData[1]+".apk";  
			        	  	if(new File(apkpackagefilename).exists())
			        	  	{
			        	  		apkExistInSystemApp=true;
			        	  	}  
		              }
        	    }

		        if(apkExistInSystemApp){
		           // ReplaceIfExisting TRUE first drops any stored record with the same
		           // characteristic.
		           if (ReplaceIfExisting != null && ReplaceIfExisting.equalsIgnoreCase("TRUE")) {
		               cspDBoperation.deleteCSP(strData[0]);
		           }
	              long result;
			      result = cspDBoperation.addCSP(strData);
                  // On success the reply echoes the request, and the DSD folder is rebuilt from
                  // all records.
                  if (result > 0){
		            returnString = inputxml;
		            UpdateDsd();
			       }else{
			        doc = XmlHelper.createCharErrorDoc(doc,"CspMgr","CSP registration error");
		            returnString = XmlHelper.createParmErrorString(doc,"CspMgr","Characteristic",strData[0],"Cannot add CSP");
				    
			        }
		          }else{      		 		   
	  			  doc = XmlHelper.createCharErrorDoc(doc,"CspMgr","CSP registration error");
		          returnString = XmlHelper.createParmErrorString(doc,"CspMgr","CspAction","Add","The apk is not system application");
			      Log.i(TAG,"### retrun Str = "+returnString);
		        }
		      }else if(ActionStr.equalsIgnoreCase("Remove") || ActionStr.equalsIgnoreCase("2")){
		           strData[0] = XmlHelper.getParmValue(CspMgrdoc,"Characteristic");
		           if(VerifyETV(CspAuthdoc,process_name)){
                       if( cspDBoperation.deleteCSP(strData[0]) >0){
                    	returnString = inputxml;
                        UpdateDsd();
                        }else{
			            doc = XmlHelper.createCharErrorDoc(doc,"CspMgr","CSP registration error");
		                returnString = XmlHelper.createParmErrorString(doc,"CspMgr","Characteristic",strData[0],"Cannot remove CSP");
                        }
		           }
		           else
		           {
		        	// The error reply quotes the ETV value that was supplied.
		        	String ETV= XmlHelper.getParmValue(CspAuthdoc,"ETV");
      		        doc = XmlHelper.createCharErrorDoc(doc,"CspMgr","CSP registration error");
		            returnString = XmlHelper.createParmErrorString(doc,"CspMgr","ETV",ETV,"ETV verification fail");
		           }
		      }
		      else
		      {
	            doc = XmlHelper.createCharErrorDoc(doc,"CspMgr","CSP registration error");
	            returnString = XmlHelper.createParmErrorString(doc,"CspMgr","CspAction",ActionStr,"Not supported Action");
             }
		    }
       }
      }
     }	catch(Exception e)
	    {
		  Log.e(TAG,"Exception");

		  returnKeyNameArray[0] = "Reason";
		  returnValueArray[0]   ="CSP MGR Input Error";
		  returnerror[0]        = null;
		  return_doc = XmlHelper.genReturnXMLDoc(null, "CspMgr", "CSP MGR Input Error", returnKeyNameArray, returnValueArray, returnerror); 
		  returnString = return_doc.toXmlWholeDoc(false);
	   }

        return returnString;
    }


/**
 * Regenerates the folder from scratch. Each record produces a file named by its characteristic and
 * holding its stored DSD, so files of removed records disappear.
 */
private void UpdateDsd()
{
	List<CSPRecord> CSPs = cspDBoperation.getAllCSPs();
    int sizeofColumn = 3;
    String [] KeyList = new String[sizeofColumn];
    String [] ValueList = new String[sizeofColumn];
    for (int j = 0; j < sizeofColumn; j++)
    {
        KeyList[j] = cspDBoperation.CSP_TABLE_COLUMNS[j];
    }
    CleanDsdFolder();
    for(int i=0; i < CSPs.size(); i++)
    {
       ValueList[0] = CSPs.get(i).getCSP_Characteristic();
       ValueList[1] = CSPs.get(i).getCSP_Package();
       ValueList[2] = CSPs.get(i).getCSP_Class();
       WriteDsdFile(CSPs.get(i).getCSP_DsdFile(), ValueList[0]);
    }
	return;
}
/**
 * Sets mode 770 through Runtime.exec, then binds a fresh privileged proxy and polls for up to 50 ×
 * 100 ms, about 5 s. It then asks PropertySetting to chown the folder to system and unbinds. It is
 * only called right after WriteDsdFile has created a missing folder.
 */
private void ChangeDSDPermission(String folderPath) {
	int nTimeout=0;
	try
	{
		Thread.sleep(50);
		Runtime.getRuntime().exec("chmod 770 " + folderPath);
		Thread.sleep(50);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		mhelperPrivilegedConnection = new ConnectToPrivilegedService(context.getApplicationContext());
		mhelperPrivilegedConnection.bindProxyServices();
		nTimeout=0;
		while (( mhelperPrivilegedConnection.getInstaller() == null) && nTimeout < 50 )
		{
		         Log.e(TAG,"Helperconnection is null");
		          try {
		        	    Thread.sleep(100);
		            } catch (InterruptedException e) {
		                   e.printStackTrace();
		             }
		         nTimeout++;
		}
		mPrivilegedCommandRunner  = (IPrivilegedCommandRunner)mhelperPrivilegedConnection.getInstaller();
		PropertySetting ps = new PropertySetting(context.getApplicationContext(), mPrivilegedCommandRunner);
		try
		{
			if( ps != null )
			ps.setProperty("chown system:system ", folderPath);
			Thread.sleep(50);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		mhelperPrivilegedConnection.unbindProxyServices();
}
/**
 * With a null flag, the helper polls the existing connection for up to 10 × 100 ms. If there is
 * still no installer, it rebinds and polls another 10 × 100 ms, about 2 s in total. CSPAuth then
 * checks the alias and ETV from the auth characteristic.
 */
private boolean VerifyETV(XmlDoc cspAuthdoc, String csp_flag) {
	  String cspAlias, ETV=null;
	  int nTimeout=0;
	  boolean ETVResult=true;
	  if(csp_flag==null)
	  {
	      cspAlias = XmlHelper.getParmValue(cspAuthdoc,"Alias");
          ETV = XmlHelper.getParmValue(cspAuthdoc,"ETV");
          nTimeout=0;
		  while (( helperConnection.getInstaller() == null) && nTimeout < 10 )
		  {
		    Log.e(TAG,"Helperconnection is null");
		    try {
		         Thread.sleep(100);
		        } catch (InterruptedException e) {
		         e.printStackTrace();
		        }
			 nTimeout++;
		  }
		  if (helperConnection.getInstaller() == null)
		  {
  		    nTimeout=0;
  		    helperConnection.bindProxyServices();
  		    while (( helperConnection.getInstaller() == null) && nTimeout < 10 )
		    {
		         Log.e(TAG,"Helperconnection is null");
		          try {
		        	    Thread.sleep(100);
		            } catch (InterruptedException e) {
		                   e.printStackTrace();
		             }
		         nTimeout++;
		    }		  
		  }  	      
	  	  CSPAuth cspAuth= new CSPAuth(helperConnection.getInstaller(),context);
	  	  ETVResult=cspAuth.verifyCspCertificate(cspAlias,ETV);
	  	  
	  }
	return ETVResult;
	}
	/**
	 * Deletes only plain files directly inside the folder; subdirectories are kept. A missing
	 * folder makes listFiles return null, and the resulting exception is logged.
	 */
	private void CleanDsdFolder() {
		try
        {
		File file =  new File(dsdfilepath);
		File[] listOfFiles  = file.listFiles();
		for (int i = 0; i < listOfFiles.length; i++)
		{
		  if (listOfFiles[i].isFile())
		  {
	        File f=new File(listOfFiles[i].toString());
            f.delete();
          }
		}
        }
		catch (Exception e)
		{
            Log.d(TAG,"CleanDsdFolder error");
        }

	}
	/**
	 * The first argument is the DSD contents and the second is the characteristic used as the file
	 * name. A null DSD writes nothing.
	 */
	private void WriteDsdFile(String data, String filename) {
		String fn=dsdfilepath+filename+".dsd";

		if (data == null ) {
            Log.e(TAG, "dsd data is empty" + fn);
		}
		else
		{

            try { 
   			 File filedir = new File(dsdfilepathLocation);
			 if ( ! filedir.exists() )
			 {
			 	filedir.mkdirs();
			        ChangeDSDPermission(dsdfilepathLocation);
    		    }
			 File dbdir = new File(dsdfilepath);
			 if ( ! dbdir.exists() )
			 {
			 	dbdir.mkdirs();
			        ChangeDSDPermission(dsdfilepath);
    		    }
			 File persistdir = new File(persistLocation);
			 if ( ! persistdir.exists() )
			 {
			 	persistdir.mkdirs();
    		    }
  		}catch(Exception e) { Log.e(TAG, "Error create DSD Folder"); }

		try
        {
		    // The canonical check blocks path escapes. For example, characteristic "../x" gives
		    // .../cspmgr/dsd/../x.dsd, which resolves to the parent .../cspmgr. That is not inside
		    // the dsd folder, so the write is refused.
		    File target = new File (fn).getCanonicalFile ();
		    if (!isInSubDirectory (new File (dsdfilepath).getCanonicalFile (), target.getParentFile ()))
		    {
		        Log.e(TAG, "Error Write DSD File" + fn);
		        return;
		    }
		    try (BufferedWriter writer = new BufferedWriter (new FileWriter (fn))) {
		        writer.write (data); 
		        // Readable by everyone, writable only by the owner.
		        new File (fn).setReadable (true,false);
		        new File (fn).setWritable (true,true);
		    }
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error Write DSD File" + fn);
		}
	  }
	}
	
    /**
     * Joins trimmed lines with no separator, so "a\n  b" becomes "ab". Returns null when the file
     * is missing or reading fails.
     */
    private String getFile(String fileName){
        StringBuilder sb = null;
        try {
        
          File file = new File(fileName);
          if(file.exists())
          {
           try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
           String line;
           sb = new StringBuilder();

          while ((line = br.readLine()) != null)
             sb.append(line.trim());
            return sb.toString(); 
           }
          }
         }
         catch (Exception e) {
         e.getMessage();
         }
         return null;
       }

    /**
     * Same line joining as getFile, but reads from the app's assets, returning null when the asset
     * is missing.
     */
    private String getAssertDsd(String fileName){

        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)))) {
            String line;
            StringBuilder sb = new StringBuilder();
    
            while ((line = br.readLine()) != null) {
                sb.append(line.trim());
            }
    
            return sb.toString();
        } catch (Exception e ) {
            e.printStackTrace();
            return null;
        }
    }
    private String getXml(String fileName){

        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)))) {
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = br.readLine()) != null) {
                sb.append(line.trim());
            }

            return sb.toString();
        } catch (Exception e ) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Case-insensitive match of an apk file name against each record's package plus ".apk".
     */
    private boolean IsApkInRegisteredCSPList(String apkname)
    {
    	 boolean result=false;
    	 List<CSPRecord> CSPs = cspDBoperation.getAllCSPs();
    	 int sizeofColumn = 3;
    	 String [] ValueList = new String[sizeofColumn];
    	 for(int i=0; i < CSPs.size(); i++)
    	 {
    		 ValueList[1] = CSPs.get(i).getCSP_Package();
    		 if(apkname.equalsIgnoreCase(ValueList[1]+".apk"))
    		 {
    			 result=true;
    			 break;
    		 }	 
    	 }
    	 return(result);
    }
    /**
     * Top-level priv-app apks only, kept as full file names with the extension.
     */
    private List<String> getPrivAppFolderList()
    {
    	File f = new File(apkPrivAppLocation);
    	File[] filesList = f.listFiles();
    	List<String> tFileList = new ArrayList<String>();
    	try{
	    	for (int i = 0; i < filesList.length; i++)
	    	{
	    		File file = filesList[i];
	    		String filePath = file.getName();
	    		if ((filePath.endsWith(".apk"))&& (filePath.startsWith("com.symbol.mxmf.csp")))
	    		{
	    			tFileList.add(filePath);  
	    		}
	    	}
    	}catch(Exception e){e.printStackTrace();}
    	return(tFileList);
    }

    /**
     * An empty priv-app scan counts as not registered. The manager's own apk is skipped, and every
     * other CSP apk needs a stored record.
     */
    private boolean AllcspRegistered()
    {
    	List<String> tFileList = getPrivAppFolderList();
    	if(tFileList.size()==0)
    		return false;
    	for (int i = 0; i < tFileList.size(); i++)
    	{
    		String packagename = tFileList.get(i).toString();
    		if(packagename.equalsIgnoreCase("com.symbol.mxmf.csp.cspmgr.apk"))
    			continue;
    		if(IsApkInRegisteredCSPList(packagename)==false)
    		{
    			return(false);
    		}
    	}
    	Log.i(TAG,"Find all");
    	return(true);
    }
    /**
     * Collects the names of every ".xml" entry. A missing folder yields an empty list, because the
     * null listing's exception is caught.
     */
    private List<String> getRegisterationFolderList()
    {
        File f = new File(buildinCSPxmlPath);
        File[] filesList = f.listFiles();
        List<String> tFileList = new ArrayList<String>();
        try{
	    	for (int i = 0; i < filesList.length; i++)
	    	{
	    		File file = filesList[i];
	    		String filePath = file.getName();
	    		if ((filePath.endsWith(".xml")))
	    		{
	    			tFileList.add(filePath);  
	    		}
	    	}
	    }catch(Exception e){e.printStackTrace();}
        return(tFileList);
    }
    
    /**
     * Reads an asset with the same trimmed-line joining as getXml, returning null on failure.
     */
    private String getEtcXml(String fileName){
        
        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)))) {
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = br.readLine()) != null) {
                sb.append(line.trim());
            }

            return sb.toString();
        } catch (Exception e ) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Polls for up to 100 × 10 ms, about 1 s. An interrupted sleep does not advance the count, and
     * the result is whether an installer is present at the end.
     */
    public boolean waitForServiceToBeReady()
    {
    	 int nTimeout=0;
    	 while (( helperConnection.getInstaller() == null) && nTimeout < 100 )
    	 {
    	    try {
    	    Thread.sleep(10);
    	    nTimeout++;
    	    } catch (InterruptedException e) {
    	         
    	    }
    	 }

    	 if (helperConnection.getInstaller() == null)
    	 {
    	    
    	 }
    	 return (helperConnection.getInstaller() != null);
    }
    /**
     * Runs the readiness wait off the main thread and returns a status string. onPostExecute does
     * nothing with that string.
     */
    class mCertInstallerServiceManagerHelper extends AsyncTask<String, Integer, String>
    {
              @Override
              protected String doInBackground(String... statuses) {

              String lastStatus;

              if(waitForServiceToBeReady() == false)
              lastStatus = "Not Connect";
              else
              lastStatus = "Connected To Service";
              return lastStatus;
              }
               

              @Override
              protected void onProgressUpdate(Integer... values) {
                        super.onProgressUpdate(values);
              }

              @Override
              protected void onPostExecute(String result) {
   
              }
     }     

}
