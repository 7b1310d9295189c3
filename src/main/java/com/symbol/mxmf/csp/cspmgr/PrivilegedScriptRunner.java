package com.symbol.mxmf.csp.cspmgr;

import android.content.Context;
import android.util.Log;

import com.symbol.osx.proxyframework.FrameworkProxy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class PrivilegedScriptRunner 
{
	/**
	 * Static, so constructing a new runner replaces the proxy used by all instances.
	 */
	private static FrameworkProxy commandRunner;
	private Context context;
	
	PrivilegedScriptRunner(Context context, FrameworkProxy commandRunner)
	{
		this.context = context;
		PrivilegedScriptRunner.commandRunner = commandRunner;
	}
	
    /**
     * Writes the command and its arguments to a shell script in the files
     * directory and runs it through the privileged command runner.
     *
     * @return the process id, or -1 if the script could not be started
     */
    public int  runChownScript(String command, String path) 
    {
    	// A fallback name only; it is replaced with the absolute path before use.
    	String scriptPath = "chownCSPMgrFiles";
    	int processID = -1;
		// No separator is inserted, so command must end with whatever separates it from path; for
		// example, "chown 1000:1000 " plus "/data/x" gives "chown 1000:1000 /data/x".
		String mScript = command+path+"\n";
		
        try 
        {
            scriptPath = context.getFilesDir().getAbsolutePath() + "/" + "chownCSPMgrFiles";
            File myFile = new File(scriptPath);
            // Deleting first means any earlier script is replaced rather than appended to;
            // createNewFile then makes an empty file for the writer.
            myFile.delete();
            myFile.createNewFile();            
			FileWriter fw = new FileWriter(myFile);	
			Log.i("MxCSPManagerService", mScript);
			fw.write(mScript);
			fw.flush();
			fw.close();
		} 
        catch (IOException e) 
		{
			Log.e("MxCSPManagerService", "reducedSettings IOEception exception!", e);
			// If writing the script fails, -1 is returned and nothing is run.
			return processID;
		}
        try
        {
			// With no proxy, -1 is returned after logging; any exception from runCommand is logged
			// and also leaves -1.
			if(commandRunner != null )
			{
				scriptPath = "/system/bin/sh " + scriptPath;
				processID = commandRunner.runCommand(scriptPath ); 
				Log.i("MxCSPManagerService", "processID " + processID);
			}
			else
			{
				Log.e("MxCSPManagerService", "mPrivilegedCommandRunner is null!");
			}	                   
        }
        catch(Exception e)
        {
            Log.e("MxCSPManagerService", "reducedSettings mPrivilegedCommandRunner exception!", e);
        } 
		return processID;
    }

}
