/*
 * Registers and removes CSP plugins in a CspDataStore in response to DSD XML requests, answers
 * queries listing registered CSPs, and mirrors each record's DSD text into a persistent dsd
 * folder. handleRequest is the entry point: when database.open() returns true it first replays
 * every asset XML and every XML under /system/etc/mx/cspmgr/xml through processXmlRequest, then
 * handles the caller's request, then binds the MX framework once every CSP APK in /system/priv-app
 * has a record, and finally closes the database. processXmlRequest chooses between query, Add and
 * Remove, and checks APK location, certificate chain and TLC name before a plugin is stored. The
 * static fields currentXmlName and tlcName carry state between these calls, and callerPackage
 * should be set before a request because Add and Remove compare against it.
 */
package com.symbol.mxmf.csp.cspmgr;

import android.content.Context;
import android.util.Log;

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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.symbol.dsd.xml.DsdHelper;
import com.symbol.dsd.xml.DsdMessage;
import com.symbol.osx.proxyframework.FrameworkProxy;

public class CspManager {
    /**
     * Characteristic name used when building responses and when reading the request's declared
     * version.
     */
    static String characteristicName = "CspMgr";
    /**
     * Highest request version accepted, compared as a float: a request declaring "4.1" passes and
     * "4.3" is refused.
     */
    static String version = "4.2";
    /**
     * Cleared when handleRequest starts a replay and set again only once allApksRegistered() is
     * true, so the framework bind at the end of handleRequest happens on that transition only.
     */
    static boolean ready = true;
    /**
     * Replaced on every replay and again when ready turns true; the second instance performs the
     * bind.
     */
    private static FrameworkConnector connector = null;
    /**
     * Text of the XML file currently being replayed, overwritten for each file.
     */
    private String currentXmlContent;

    /**
     * Package of the requester; an Add for a non-system APK needs it to equal the Package parm,
     * and a Remove trusts it outright when it is the MX framework package.
     */
    String callerPackage = null;
    /**
     * Non-null only while handleRequest replays a system XML; during an Add it selects the system
     * DSD folder and lets a system APK register without a caller match, and it is rewritten from
     * ".xml" to ".dsd" there.
     */
    static String currentXmlName = null;
    /**
     * Result slot written by findTlcType; processXmlRequest clears it before parsing and reads it
     * afterwards.
     */
    private static String tlcName = null;
    /**
     * Set by fixDsdOwnership each time it runs and unbound before that method returns.
     */
    private static FrameworkHelper helperConnection = null;

    private FrameworkProxy proxy;

    private Context context = null;
    private CspDataStore database;
    /**
     * Asset names under "xml" from the last successful listing; static, so a failed listing leaves
     * the previous array.
     */
    private static String[] xmlFileNames;

    /**
     * The constructor only stores its arguments; the database is opened and closed per request by
     * handleRequest.
     */
    protected CspManager(Context c, CspDataStore cspdbStore) {
        context = c;
        database = cspdbStore;
    }

    /**
     * Returns comma-terminated base names, such as "<prefix>.a,<prefix>.b,", top-level APKs first
     * and then those nested in CSP folders; a name present in both places appears twice.
     */
    private String listAllCspApks() {
        String csps = listPrivAppCspApks(); // List all APKs in priv-app/
        csps += listNestedCspApks(); // List all nested APKs, as in the apk
        // folder of a built-in CSP
        return csps;
    }

    /**
     * Depth-first walk that returns the value of the first "type" attribute on an element named
     * characteristic (any case), so <characteristic type="Wifi"> yields "Wifi".
     */
    private static String findTlcType(NodeList nList) {

        for (int temp = 0; temp < nList.getLength(); temp++) {

            Node nNode = nList.item(temp);

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                if (nNode.hasAttributes()) {
                    // get attributes names and values
                    NamedNodeMap nodeMap = nNode.getAttributes();

                    for (int i = 0; i < nodeMap.getLength(); i++) {
                        Node tempNode = nodeMap.item(i);
                        // Both the element name and the attribute name are compared ignoring case,
                        // and only the characteristic element's own attributes are considered.
                        if ((nNode.getNodeName()
                                .equalsIgnoreCase("characteristic"))
                                && (tempNode.getNodeName()
                                .equalsIgnoreCase("type"))) {
                            Log.d("MxCSPManagerService", " ### find TLC value : "
                                    + tempNode.getNodeValue());
                            tlcName = tempNode.getNodeValue();
                            return tlcName;
                        }
                    }
                }
                if (nNode.hasChildNodes()) {
                    // A match found below this level is recorded in tlcName rather than returned
                    // here, and the loop goes on over the remaining siblings.
                    findTlcType(nNode.getChildNodes());
                }
            }
        }
        // Null means no match at this level; parseTlcFromXml relies on tlcName, not on this return
        // value.
        return null;
    }

    private boolean isVersionCompatible(DsdMessage dsdMessage) {
        String csmVer = DsdHelper.getCharacteristicVersion(dsdMessage, characteristicName);

        // A request without a version is accepted; a non-numeric version makes Float.valueOf
        // throw, which processXmlRequest turns into the input-error response.
        return csmVer == null || Float.valueOf(csmVer) <= Float.valueOf(version);
    }

    private String listPrivAppCspApks() {
        File folder = new File("/system/priv-app/");
        // listFiles returns null when the folder cannot be listed; the loop then throws inside the
        // try and the method returns "".
        File[] listOfFiles = folder.listFiles();
        String fileName = "";
        String fileNameList = "";

        try {
            for (int i = 0; i < listOfFiles.length; i++) {
                fileName = listOfFiles[i].getName();

                if (fileName.endsWith(".apk")) {
                    if (fileName.startsWith("com.symbol.mxmf.csp")) {
                        // Each match adds its name with ".apk" turned into a comma, so
                        // "<prefix>.wifi.apk" contributes "<prefix>.wifi,".
                        fileNameList = fileNameList
                                + fileName.replace(".apk", ",");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileNameList;
    }

    private String listNestedCspApks() {
        String fileName = "";
        String fileNameList = "";
        try {
            File folder = new File("/system/priv-app/");
            File[] listOfFiles = folder.listFiles();

            for (int j = 0; j < listOfFiles.length; j++) {
                // Only subfolders whose names start with the CSP prefix are searched, and their
                // whole subtree is scanned.
                if (listOfFiles[j].isDirectory()) {

                    if (listOfFiles[j].getName().startsWith(
                            "com.symbol.mxmf.csp")) {
                        // listFilesRecursive throws when a folder cannot be listed; the catch
                        // below then keeps whatever names were collected before it.
                        File[] filesInFolder = listFilesRecursive(listOfFiles[j]
                                .toString());
                        for (int i = 0; i < filesInFolder.length; i++) {
                            fileName = filesInFolder[i].getName();

                            if (fileName.endsWith(".apk")) {
                                if (fileName
                                        .startsWith("com.symbol.mxmf.csp")) {
                                    fileNameList = fileNameList
                                            + fileName.replace(
                                            ".apk", ",");
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileNameList;
    }

    /**
     * Writes inData to <dsd folder>/<fileName>.dsd, creating the folders first; fileName is the
     * CSP characteristic.
     */
    private void writeDsdFile(String inData, String fileName) {

        String path = "/enterprise/usr/persist/cspmgr/dsd/" + fileName + ".dsd";

        // Null data writes nothing and leaves any earlier file in place.
        if (inData == null) {
            Log.e("MxCSPManagerService", "dsd data is empty" + path);
        } else {
            try {
                File csmProvData = new File("/enterprise/usr/persist/cspmgr/");
                if (!csmProvData.exists()) {
                    // A newly created folder gets its mode and owner changed through
                    // fixDsdOwnership, which can wait up to about 20 seconds for the helper
                    // service.
                    csmProvData.mkdirs();
                    fixDsdOwnership("/enterprise/usr/persist/cspmgr/");
                }
                File dsdDir = new File("/enterprise/usr/persist/cspmgr/dsd/");
                if (!dsdDir.exists()) {
                    dsdDir.mkdirs();
                    fixDsdOwnership("/enterprise/usr/persist/cspmgr/dsd/");
                }
                File csmProvPersist = new File("/enterprise/usr/persist/");
                if (!csmProvPersist.exists()) {
                    csmProvPersist.mkdirs();
                }
            } catch (Exception e) {
                Log.e("MxCSPManagerService", "Error create DSD Folder");
            }

            // FileWriter truncates an existing file, so each call replaces the whole file.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
                writer.write(inData);
                // Readable by all users and writable only by the owner, set while the writer is
                // still open.
                new File(path).setReadable(true, false);
                new File(path).setWritable(true, true);
            } catch (Exception e) {
                Log.e("MxCSPManagerService", "Error Write DSD File" + path);
            }
        }
    }

    /**
     * Rebuilds the DSD folder from the database: every file is removed, then one file per record
     * is written under its characteristic name.
     */
    private void refreshDsdFiles() {
        List<CspSettings> cspList = database.loadAll();

        // Clearing first means a removed CSP leaves no file behind.
        cleanDsdFolder();
        for (int i = 0; i < cspList.size(); i++) {
            writeDsdFile(cspList.get(i).getDsdFile(), cspList.get(i).getCharacteristic());

        }
    }

    /**
     * Deletes only regular files in the DSD folder; subfolders stay. A missing folder makes
     * listFiles return null and the resulting exception is only logged.
     */
    private void cleanDsdFolder() {

        File folder = null;

        try {
            folder = new File("/enterprise/usr/persist/cspmgr/dsd/");
            File[] listOfFiles = folder.listFiles();

            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isFile()) {
                    new File(listOfFiles[i].toString()).delete();
                }
            }
        } catch (Exception e) {
            Log.d("MxCSPManagerService", "CleanDsdFolder error");
        }

    }

    /**
     * pluginXml is a file path, not XML text; the result is left in tlcName and is not returned.
     */
    public static void parseTlcFromXml(String pluginXml) {

        try {

            File fXmlFile = new File(pluginXml);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                    .newInstance();
            try {
                // External general and parameter entities are turned off so parsing does not load
                // content the document refers to; a parser without these features simply proceeds.
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the parser does not offer these features
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);

            Log.d("MxCSPManagerService",
                    "Root element :" + doc.getDocumentElement().getNodeName());

            if (doc.hasChildNodes()) {
                // Any parse or I/O failure is only logged and leaves tlcName as it was, which
                // processXmlRequest has set to null.
                findTlcType(doc.getChildNodes());
            }

        } catch (Exception e) {
            Log.d("MxCSPManagerService", String.valueOf(e.getMessage()));
        }

    }

    /**
     * Joins the non-empty encrypted parms of all records as "characteristic,value" pairs separated
     * and ended by "#", for example "Wifi,abc#Gps,def#"; no such parms gives "".
     */
    private String buildEncryptParms(String inData) {
        List<CspSettings> cspList = database.loadAll();

        String allEncryptString = "";
        for (int i = 0; i < cspList.size(); i++) {
            String encrypt = cspList.get(i).getEncryptedParm();
            if (encrypt != null && encrypt.length() > 0) {
                if (allEncryptString.length() > 0) {
                    allEncryptString += "#" + cspList.get(i).getCharacteristic() + ","
                            + encrypt;
                } else {
                    allEncryptString = cspList.get(i).getCharacteristic() + "," + encrypt;
                }
            }
        }
        if (allEncryptString.length() > 0) {
            allEncryptString += "#";
        }
        return allEncryptString;
    }

    /**
     * Unlike listPrivAppCspApks, keeps full file names with ".apk" and looks only at the top level
     * of /system/priv-app.
     */
    private List<String> listCspApkNames() {

        File folder = new File("/system/priv-app/");
        // A null listing throws inside the try below and yields an empty list.
        File[] listOfFiles = folder.listFiles();
        String fileName;
        List<String> apks = new ArrayList<String>();
        try {
            for (int i = 0; i < listOfFiles.length; i++) {
                fileName = listOfFiles[i].getName();
                if (fileName.endsWith(".apk")) {
                    if (fileName.startsWith("com.symbol.mxmf.csp")) {
                        apks.add(fileName);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apks;
    }

    /**
     * Sets mode 775 on the path with a shell command, binds FrameworkHelper to get a
     * FrameworkProxy, runs a chown to system:system through PrivilegedScriptRunner, then unbinds.
     */
    private void fixDsdOwnership(String path) {

        try {
            // Short pauses around the chmod; exec does not wait for the command to finish.
            Thread.sleep(50);

            Runtime.getRuntime().exec("chmod 775 " + path);
            Thread.sleep(50);

        } catch (Exception e) {
            e.printStackTrace();
        }

        helperConnection = new FrameworkHelper(context.getApplicationContext());
        helperConnection.bind();
        int counter = 0;
        // wait up to 20 seconds for the helper service to connect
        while (helperConnection.getService() == null) {
            if (counter == 20) {
                break;
            }
            Log.e("MxCSPManagerService", "Helperconnection is null");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            counter++;
        }
        proxy = (FrameworkProxy) helperConnection.getService();

        PrivilegedScriptRunner scriptRunner;
        scriptRunner = new PrivilegedScriptRunner(
                context.getApplicationContext(), proxy);

        try {

            if (scriptRunner != null) {
                scriptRunner.runChownScript("chown system:system ", path);
            }

            Thread.sleep(50);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs whether or not the chown succeeded.
        helperConnection.unbind();
    }

    /**
     * True only if /system/priv-app holds at least one CSP APK and every one of them, except this
     * manager's own APK, has a matching record.
     */
    private boolean allApksRegistered() {
        boolean isAll = false;
        List<String> apkNameLst = listCspApkNames();
        // An empty listing returns false, so ready stays false and the framework is not bound.
        if (apkNameLst.size() != 0) {
            for (int i = 0; i < apkNameLst.size(); i++) {
                String fileName = apkNameLst.get(i);
                if (!fileName.equalsIgnoreCase("com.symbol.mxmf.csp.cspmgr.apk")) {
                    // Stops at the first APK without a record.
                    if (!isApkRegistered(fileName)) {
                        return isAll;
                    }
                }
            }
            isAll = true;
        }
        return isAll;
    }

    /**
     * Returns the file joined into one string with each line trimmed and no separator, so "  <a>\n
     * <b>" becomes "<a><b>"; a missing file or any read error gives null.
     */
    private String readFileText(String filePath) {
        try {
            File dsdFile = new File(filePath);
            if (!dsdFile.exists()) {
                return null;
            }
            try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {

                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line.trim());
                }
                return sb.toString();
            }
        } catch (Exception localException) {
            localException.getMessage();
        }
        return null;

    }

    /**
     * Returns bare file names; handleRequest adds the folder path back when reading them.
     */
    private List<String> listXmlFileNames() {

        File folder = new File("/system/etc/mx/cspmgr/xml/");
        // A null listing throws inside the try below and yields an empty list.
        File[] listOfFiles = folder.listFiles();
        String fileName;
        List<String> xmlNames = new ArrayList<String>();
        try {
            for (int i = 0; i < listOfFiles.length; i++) {
                fileName = listOfFiles[i].getName();
                if (fileName.endsWith(".xml")) {
                    xmlNames.add(fileName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlNames;

    }

    /**
     * Reads a DSD asset the same way readFileText reads a file, trimmed lines joined without
     * separators; null when the asset is missing.
     */
    private String readAssetText(String filePath) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                context.getAssets().open(filePath)))) {

            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = br.readLine()) != null) {
                sb.append(line.trim());
            }
            return sb.toString();
        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;

    }

    /**
     * Same reading as readAssetText, used for the XML assets replayed by handleRequest.
     */
    private String readAssetXml(String fileName) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(fileName)))) {

            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line.trim());
            }

            return out.toString();

        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }

    /**
     * Case-insensitive comparison of the file name with each record's package name plus ".apk";
     * each call loads every record again.
     */
    private boolean isApkRegistered(String fileName) {
        boolean isApk = false;
        List<CspSettings> cspList = database.loadAll();
        for (int i = 0; i < cspList.size(); i++) {
            if (fileName.equalsIgnoreCase(cspList.get(i).getPackageName() + ".apk")) {
                isApk = true;
                break;
            }
        }
        return isApk;
    }

    /**
     * Returns response XML. builtInXml is the asset path of the request's DSD with an ".xml"
     * suffix (for example "dsd/Wifi.xml") for built-in replays, or null for other requests.
     */
    public synchronized String processXmlRequest(String inData, String builtInXml) {
        // One-element parallel arrays of reason names, values and names, as
        // DsdHelper.createErrorMessage takes.
        String error_reason_str[] = new String[1];
        // A successful Add or Remove leaves this untouched, so the request itself is returned as
        // the success response.
        String xmlResponseData = inData;
        String error_reason_value[] = new String[1];
        String error_reason_name[] = new String[1];

        try {

            // Create a DsdMessage object using the inData string
            // This step gurantees inData is a well formed DSD XML
            DsdMessage receivedMessage = new DsdMessage(inData);

            if (isVersionCompatible(receivedMessage)) {

                // Creates a DsdMessage response message for the request
                DsdMessage responseMessage = DsdHelper.createResponse(receivedMessage,
                        characteristicName, version);

                // Extracts an array of first layer action names from request
                String actionName[] = DsdHelper.getActionNames(responseMessage);

                // Non-null first-layer action names mean a query; a null array means the request
                // carries a CspAction handled in the else branch.
                if (actionName != null) {
                    error_reason_str[0] = "Reason";
                    error_reason_value[0] = "Not Found";
                    error_reason_name[0] = null;

                    // The "Not Found" error remains the answer unless the query is exactly CspMgr
                    // or CspMgrNoDSD and the database has at least one record.
                    xmlResponseData = DsdHelper.createErrorMessage(null, "CspMgr",
                            "Query Error", error_reason_str, error_reason_value,
                            error_reason_name).toXml(false);

                    // For Csp Manager, we should support full DSD and
                    // individual DSD files CspMgr and CspMgrNoDSD respectively
                    if (1 == actionName.length
                            && (actionName[0].equalsIgnoreCase("CspMgr") || actionName[0]
                            .equalsIgnoreCase("CspMgrNoDSD"))) {
                        // CspMgr also rebuilds the DSD folder from the records while listing them;
                        // CspMgrNoDSD only lists.
                        int genDsdFile = 0;

                        if (actionName[0].equalsIgnoreCase("CspMgrNoDSD")) {
                            genDsdFile = 0;
                        } else {
                            genDsdFile = 1;
                        }

                        // Goal is to retrieve the following mapped keys from
                        // DSD
                        List<CspSettings> cspList = database.loadAll();
                        String[] csm = new String[3];
                        String[] cspValue = new String[3];
                        // The first three store column names are used as the parm names; each
                        // record supplies characteristic, package and class in the same order.
                        csm[0] = database.columns[0];
                        csm[1] = database.columns[1];
                        csm[2] = database.columns[2];
                        if (1 == genDsdFile) {
                            cleanDsdFolder();
                        }

                        DsdMessage cspDetailsMessage = null;
                        for (int i = 0; i < cspList.size(); i++) {
                            cspValue[0] = cspList.get(i).getCharacteristic();
                            cspValue[1] = cspList.get(i).getPackageName();
                            cspValue[2] = cspList.get(i).getClassName();

                            // Composes the final response message
                            cspDetailsMessage = DsdHelper.addCharacteristic(cspDetailsMessage,
                                    characteristicName, "csp-details", csm,
                                    cspValue);

                            if (1 == genDsdFile) {
                                writeDsdFile(cspList.get(i).getDsdFile(),
                                        cspValue[0]);
                            }
                        }
                        if (cspDetailsMessage != null) {
                            xmlResponseData = cspDetailsMessage.toXml(false);
                        }

                    } // if

                } // if 1st level DSD Command

                else {
                    // Should add error handling characteristic here for 2nd
                    // level DSD command
                    error_reason_str[0] = "Reason";
                    error_reason_value[0] = "No action or illegal action";
                    error_reason_name[0] = null;

                    DsdMessage responseWithVersion;

                    String cspCharacteristics[] = DsdHelper.getCharacteristics(responseMessage,
                            "CspMgr");

                    String cspAction = DsdHelper.getParmValue(responseMessage, "CspAction");

                    String CompatibilityInfoStr[] = new String[1];
                    CompatibilityInfoStr[0] = "Version";

                    String CompatibilityInfoValue[] = new String[1];
                    // This app's own version name is attached to every second-level response; a
                    // failed package lookup ends in the input-error response.
                    CompatibilityInfoValue[0] = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionName;

                    // With no nested characteristic the reply is only the response with a Version
                    // parm, produced by toString rather than toXml.
                    if (cspCharacteristics.length == 0) {
                        xmlResponseData = DsdHelper.addParms(responseMessage,
                                CompatibilityInfoStr, CompatibilityInfoValue).toString();
                    } else {
                        responseWithVersion = DsdHelper.addParms(responseMessage,
                                CompatibilityInfoStr, CompatibilityInfoValue);

                        DsdMessage cspDetails = new DsdMessage(
                                cspCharacteristics[0]);

                        // Error response for a missing CSP command,
                        // "CspMgr" Action.
                        String cspErrorResponse = DsdHelper.createErrorMessage(null, "CspMgr",
                                "CSP Error", error_reason_str, error_reason_value,
                                error_reason_name).toXml(false);

                        // Slots 0 to 8 become the record: characteristic, package, class, priority
                        // order, version name, origin, DSD path, DSD text and parsed DSD.
                        String csmData[] = new String[10];

                        // "Add" a CSP request
                        if ((cspAction != null)
                                && (cspAction.equalsIgnoreCase("Add") || cspAction
                                .equalsIgnoreCase("1"))) {
                            Log.d("MxCSPManagerService", "### Add CSP ");

                            csmData[0] = DsdHelper
                                    .getParmValue(cspDetails, "Characteristic");
                            Log.d("MxCSPManagerService", "### Get xml TLC info"+csmData[0] );

                            csmData[1] = DsdHelper.getParmValue(cspDetails, "Package");
                            Log.d("MxCSPManagerService", "### Get xml Package info"+csmData[1] );

                            csmData[2] = DsdHelper.getParmValue(cspDetails, "Class");

                            csmData[3] = DsdHelper.getParmValue(cspDetails, "PriorityOrder");

                            csmData[4] = DsdHelper.getParmValue(cspDetails, "VersionName");
                            Log.d("MxCSPManagerService", "### Get xml info 1" );

                            // A missing VersionName is stored as "0".
                            if (csmData[4] == null) {
                                csmData[4] = "0";
                            }

                            String replaceExisting = DsdHelper.getParmValue(cspDetails, "ReplaceIfExisting");

                            if (builtInXml == null) {
                                csmData[5] = "PlugIn";
                            } else {
                                csmData[5] = "BuiltIn";
                            }

                            csmData[6] = DsdHelper.getParmValue(cspDetails, "DsdFile");
                            Log.d("MxCSPManagerService", "### Get xml info 2"+builtInXml );

                            // Built-in CSPs take their DSD from the asset named like the XML, so
                            // "dsd/Wifi.xml" reads "dsd/Wifi.dsd".
                            if (builtInXml != null) {
                                csmData[7] = readAssetText(builtInXml.replace(
                                        ".xml", ".dsd"));

                            } else {
                                int method = 0;
                                String methodNumStr = DsdHelper.getParmValue(cspDetails, "DsdMethod");
                                if (methodNumStr != null) {
                                    // A non-numeric DsdMethod throws and the request ends with the
                                    // input-error response.
                                    method = Integer.parseInt(methodNumStr);
                                }
                                // During a system XML replay with method other than 1, the DSD is
                                // read from the system DSD folder under the XML's name, so
                                // "Wifi.xml" reads "/system/etc/mx/cspmgr/dsd/Wifi.dsd", and slot
                                // 6 holds the folder.
                                if (method != 1
                                        && currentXmlName != null) {
                                    currentXmlName = currentXmlName.replace(".xml", ".dsd");
                                    csmData[6] = "/system/etc/mx/cspmgr/dsd/";

                                    csmData[7] = readFileText("/system/etc/mx/cspmgr/dsd/"
                                            + currentXmlName);
                                } else {
                                    // Outside a replay the DsdFile parm is the DSD path; with
                                    // method 1 during a replay no DSD is read and slot 7 stays
                                    // null.
                                    if (currentXmlName == null) {
                                        if (csmData[6] != null) {
                                            csmData[7] = readFileText(csmData[6]);
                                        }
                                        Log.d("MxCSPManagerService", "### Get dsd info plugin"+method );

                                    }
                                }
                            }

                            if (csmData[7] != null) {

                                csmData[8] = DsdHelper.parseDsdData(csmData[7]);
                            } else {
                                // Without DSD text the parsed DSD is stored as "".
                                csmData[8] = "";
                            }

                            boolean isSystemApk = false;

                            // Three locations are tried in order:
                            // /system/priv-app/<pkg>/<pkg>.apk, /system/priv-app/<pkg>.apk and
                            // /system/app/<pkg>.apk.
                            String path1 = "/system/priv-app/"
                                    + csmData[1] + "/" + csmData[1] + ".apk";

                            File file = new File(path1);
                            // A package value that is null, empty, "." or "..", or contains a path
                            // separator is never treated as a system APK, so the paths above stay
                            // inside those folders.
                            if (!isPackageFileName(csmData[1])) {
                                isSystemApk = false;
                            } else if (file.exists()) {
                                isSystemApk = true;

                            } else {
                                path1 = "/system/priv-app/"
                                        + csmData[1] + ".apk";

                                file = new File(path1);
                                if (file.exists()) {
                                    isSystemApk = true;

                                } else {
                                    path1 = "/system/app/"
                                            + csmData[1] + ".apk";
                                    file = new File(path1);
                                    if (file.exists()) {
                                        isSystemApk = true;
                                    }
                                }
                            }
                            // a built-in file, the CSP itself or the MX framework may add a system APK
                            if (isSystemApk && (builtInXml != null || currentXmlName != null
                                    || csmData[1].equalsIgnoreCase(callerPackage)
                                    || "com.symbol.mxmf".equalsIgnoreCase(callerPackage))) {

                                // ReplaceIfExisting "TRUE" in any case removes the existing record
                                // with the same characteristic before inserting.
                                if (replaceExisting != null
                                        && replaceExisting
                                        .equalsIgnoreCase("TRUE")) {
                                    database.deleteByCharacteristic(csmData[0]);
                                }

                                // add built-in CSP to database file
                                if (database.insertRecord(csmData) > 0) {
                                    // Only a successful insert rewrites the DSD folder.
                                    refreshDsdFiles();

                                } else {
                                    xmlResponseData = DsdHelper.addParmError(
                                            DsdHelper.addErrorCharacteristic(responseWithVersion,
                                                    characteristicName,
                                                    "CSP registration error"),
                                            characteristicName, "Characteristic",
                                            csmData[0], "Cannot add CSP");
                                }

                            } else {

                                // Non-system APKs, and system APKs added by another caller outside
                                // a replay, must pass every check below; each check can only turn
                                // permission off.
                                boolean appPermite;
                                String errorMessage = "CSP registration error";
                                // Cleared so a TLC left from an earlier parse cannot be read; the
                                // file at slot 6 is then parsed for its characteristic type.
                                tlcName = null;
                                parseTlcFromXml(csmData[6]);
                                String tlcFromDSD = tlcName;
                                CertChainVerifier certchain = new CertChainVerifier(
                                        context);
                                // The certificate chain check of the caller sets the starting
                                // permission.
                                appPermite = certchain.verifyTrustChain(callerPackage);

                                if (tlcFromDSD != null) {
                                    // The TLC must occur in the package name ignoring case:
                                    // package "x.csp.wifimgr" with TLC "WiFi" passes.
                                    if (!matchesTlc(csmData[1], tlcFromDSD)) {
                                        appPermite = false;
                                        errorMessage = "Wrong TLC name";
                                    }
                                } else {
                                    appPermite = false;
                                    errorMessage = "No TLC name in DSD";
                                }

                                // The caller must be registering its own package; a null caller
                                // throws and gives the input-error response.
                                if (!callerPackage.equalsIgnoreCase(csmData[1])) {
                                    Log.i("MxCSPManagerService", "### Reg file/Caller package name not match");
                                    appPermite = false;
                                }
                                if (appPermite) {

                                    if (replaceExisting != null
                                            && replaceExisting
                                            .equalsIgnoreCase("TRUE")) {
                                        database.deleteByCharacteristic(csmData[0]);
                                    }
                                    Log.i("MxCSPManagerService", "### Add in database");
                                    // Records that passed these checks get a different origin
                                    // label than built-in and plugin entries.
                                    csmData[5] = "SymbolPlugIn";
                                    // add plugin CSP to database file
                                    if (database.insertRecord(csmData) > 0) {
                                        refreshDsdFiles();

                                    } else {
                                        xmlResponseData = DsdHelper.addParmError(
                                                DsdHelper.addErrorCharacteristic(responseWithVersion,
                                                        characteristicName,
                                                        "CSP registration error"),
                                                characteristicName, "Characteristic",
                                                csmData[0], "Cannot add CSP");
                                    }
                                } else {
                                    // Permission failures report the TLC reason when one applied,
                                    // otherwise the generic registration error.
                                    xmlResponseData = DsdHelper.addParmError(
                                            DsdHelper.addErrorCharacteristic(responseWithVersion,
                                                    characteristicName,
                                                    errorMessage),
                                            characteristicName, "CspAction",
                                            "Add", "CSP registration error");
                                }

                            }

                        } // if Add

                        // "Remove" a CSP request
                        else if (cspAction != null
                                && (cspAction.equalsIgnoreCase("Remove") || cspAction
                                .equalsIgnoreCase("2"))) {

                            csmData[0] = DsdHelper.getParmValue(cspDetails,
                                    "Characteristic");
                            Log.i("MxCSPManagerService", "### Remove strData[1] = " + csmData[1]);

                            CertChainVerifier certchain = new CertChainVerifier(
                                    context);

                            // the MX framework itself is always trusted
                            boolean appPermite = true;
                            if (callerPackage.equalsIgnoreCase("com.symbol.mxmf")) {
                                appPermite = true;
                            } else {
                                appPermite = certchain
                                        .verifyTrustChain(callerPackage);
                            }
                            if (appPermite) {
                                // Returns the number of records removed; zero when no CSP has that
                                // characteristic, which is reported as an error.
                                int isDeleted = database.deleteByCharacteristic(csmData[0]);
                                if (isDeleted > 0) {
                                    refreshDsdFiles();
                                } else {
                                    xmlResponseData = DsdHelper.addParmError(DsdHelper.addErrorCharacteristic(responseWithVersion, characteristicName,"CSP registration error"),
                                            characteristicName, "Characteristic",
                                            csmData[0], "Cannot remove CSP");
                                }
                            } else {
                                xmlResponseData = DsdHelper
                                        .addParmError(
                                                DsdHelper
                                                        .addErrorCharacteristic(responseWithVersion,
                                                                characteristicName,
                                                                "CSP registration error"),
                                                characteristicName,
                                                "Characteristic", csmData[0],
                                                "Cannot remove CSP");
                            }

                        } // if Remove

                        else if (cspAction != null) {
                            // A CspAction other than Add/1 or Remove/2 is echoed back as not
                            // supported.
                            xmlResponseData = DsdHelper.addParmError(
                                    DsdHelper.addErrorCharacteristic(responseWithVersion,
                                            characteristicName,
                                            "CSP registration error"), "CspMgr",
                                    "CspAction", cspAction,
                                    "Not supported Action");
                        } else {
                            // No CspAction parm gives the generic "CSP Error" response.
                            xmlResponseData = cspErrorResponse;
                        }

                    } // else 2nd level Action name
                } // (actionName != null)
            } // IsVersionsCompatible IF
            else {
                Log.e("MxCSPManagerService", "processXmlRequest: DSD Version is not correct");
                // Requests declaring a version above 4.2 get this error without reaching any
                // action.
                xmlResponseData = DsdHelper.buildErrorResponse(receivedMessage, characteristicName, "DSD Version is not correct");

            }
        } // end of 'try' after initialization

        catch (Exception e) {
            // Any failure above, such as malformed XML, a bad version number, a bad DsdMethod or a
            // null caller, ends here with the input-error response.
            Log.e("MxCSPManagerService", "Exception");
            error_reason_str[0] = "Reason";
            error_reason_value[0] = "CSP MGR Input Error";
            error_reason_name[0] = null;

            xmlResponseData = DsdHelper.createErrorMessage(null, "CspMgr", "CSP MGR Input Error", error_reason_str,
                    error_reason_value, error_reason_name).toXml(false);

        }

        return xmlResponseData;

    }

    /**
     * Not synchronized; callerPackage should be set before the request that depends on it.
     */
    public void setCallerPackage(String callerPackage) {
        this.callerPackage = callerPackage;
    }

    /**
     * Also answers two fixed strings: "AllEncryptParms" gives buildEncryptParms output and
     * "AllBuiltInCsps" gives listAllCspApks output; anything else is handled as DSD XML.
     */
    public synchronized String handleRequest(String inData) {

        String response;

        // The replay below runs only when open() returns true, and it re-registers every built-in
        // and system CSP.
        if (database.open()) {
            ready = false;
            connector = new FrameworkConnector(context);
            connector.setResetFlag(true);

            try {
                // A listing failure is ignored and the loop then uses whatever xmlFileNames held
                // before.
                xmlFileNames = context.getAssets().list("xml");
            } catch (IOException e) {

            }
            for (int i = 0; i < xmlFileNames.length; i++) {
                String filePath = "xml/" + xmlFileNames[i];
                currentXmlContent = readAssetXml(filePath);

                Log.d("MxCSPManagerService", "### CSP Manager Processing XML File: " + xmlFileNames[i]);
                // Passing "dsd/<name>" marks the request as built-in and names its DSD asset.
                processXmlRequest(currentXmlContent, "dsd/"
                        + xmlFileNames[i]);
            }



            List<String> pluginXmlLst = listXmlFileNames();

            if (pluginXmlLst.size() > 0) {

                for (int i = 0; i < pluginXmlLst.size(); i++) {
                    String fileName = pluginXmlLst.get(i);

                    currentXmlContent = readFileText("/system/etc/mx/cspmgr/xml/" + fileName);
                    // Set before processing so the Add reads the DSD from the system folder and
                    // accepts a system APK without a caller match.
                    currentXmlName = fileName;

                    processRequest(currentXmlContent);
                }
                currentXmlName = null;
            }

        }

        // These special strings are compared exactly, including case.
        if (inData.equals("AllEncryptParms")) {
            response = buildEncryptParms(inData);
        } else if (inData.equals("AllBuiltInCsps")) {
            response = listAllCspApks();
        } else {
            response = processRequest(inData);
        }

        if (!ready) {
            // The framework is bound only when this request completes registration of all CSP
            // APKs.
            if (allApksRegistered()) {
                ready = true;
                connector = new FrameworkConnector(context);
                connector.bindFrameworkService();
            }
        }
        // Closed after every request, whether or not open() returned true.
        database.close();
        // Cleared so a later request is not treated as a system XML replay.
        currentXmlName = null;
        return response;

    }

    /**
     * True for a plain file name: "pkg" passes, while "a/b", "a\\b", "..", "" and null fail.
     */
    private static boolean isPackageFileName(String name) {
        return name != null && name.length() > 0
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * Case-insensitive substring test with null treated as "": ("x.csp.wifimgr", "WIFI") is true,
     * and an empty TLC matches any package.
     */
    public boolean matchesTlc(String packageName, String tlcName) {
        if (packageName == null) {
            packageName = "";
        }
        if (tlcName == null) {
            tlcName = "";
        }

        return packageName.toLowerCase().contains(tlcName.toLowerCase());
    }

    /**
     * Returns every entry under the folder, subfolders included alongside their contents, depth
     * first; a folder that cannot be listed makes Arrays.asList throw.
     */
    public File[] listFilesRecursive(String folderPath) {
        File folder = new File(folderPath);
        File[] listOfFiles = folder.listFiles();
        List<File> allFiles = new ArrayList<File>(Arrays.asList(listOfFiles));

        for (File file : listOfFiles) {
            if (!file.isFile() && file.isDirectory()) {
                allFiles.addAll(Arrays.asList(listFilesRecursive(file.getAbsolutePath())));
            }
        }
        return allFiles.toArray(new File[0]);
    }

    // processRequest - handles an inbound DSD xml that does not come from a
    // built-in plugin xml asset.
    //
    // @params inData - String data as xml
    //
    // @Return - the response xml.

    public synchronized String processRequest(String inData) {
        // A null builtInXml marks the request as not coming from a built-in asset.
        return processXmlRequest(inData, null);
    }
}
