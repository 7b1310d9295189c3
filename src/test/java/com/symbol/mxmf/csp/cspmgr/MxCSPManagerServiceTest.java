/*
 * Drives the CSP Manager end to end under Robolectric. Each test boots the app through its boot
 * broadcast, binds the service's binder, and sends XML requests the way the MX framework does,
 * then checks the response text. Requests and DSDs are built as strings by small helpers. Built-in
 * CSPs and DSD copies are real files written under /system and /enterprise on the machine running
 * the tests, and @After removes those folders when the test made them. The tests set up shared
 * state before sending: the proxy's recorded commands, the binder calling uid and the package
 * manager's installed packages. Every send goes through MxFrameworkHost.call, which keeps the main
 * looper turning while the service works.
 */
package com.symbol.mxmf.csp.cspmgr;

import static com.symbol.mxmf.csp.cspmgr.MxFrameworkHost.MX_FRAMEWORK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.symbol.mxmf.MxFrameworkInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

/** The jobs of the CSP Manager, through its service and binder as the MX framework calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MxFrameworkHost.ShadowImplicitServiceIntents.class)
public class MxCSPManagerServiceTest {
    /**
     * Package name of the plug-in CSP; the tests install it signed, name it in Add requests and
     * also use it as the caller.
     */
    private static final String PLUG_IN = "com.example.demomgr";
    /**
     * Package of the built-in CSP; installBuiltIn places an apk named after it under
     * /system/priv-app, and that apk is what these tests rely on to make it count as built-in.
     */
    private static final String BUILT_IN = "com.symbol.mxmf.csp.builtin";
    /**
     * A CspMgrNoDSD query, whose answer lists each registered CSP's characteristic, package and
     * class as parms that the tests search for.
     */
    private static final String QUERY = "<wap-provisioningdoc><characteristic-query type=\"CspMgrNoDSD\"/></wap-provisioningdoc>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds only the roots that did not exist before the test, so removeDeviceFolders never
     * deletes a /system or /enterprise that was already there.
     */
    private final List<File> madeRoots = new ArrayList<File>();
    private ServiceController<MxCSPManagerService> service;
    private MxFrameworkInterface cspManager;

    @Before
    public void boot() {
        // Checked before booting, so folders that the service or the test creates later still
        // count as made by this test.
        for (String root : new String[] { "/system", "/enterprise" }) {
            if (!new File(root).exists()) {
                madeRoots.add(new File(root));
            }
        }
        // boot leaves the binder calling uid set to the MX framework's, so requests pass the
        // caller check unless a test changes it.
        service = MxFrameworkHost.boot();
        cspManager = MxFrameworkHost.bind(service);
    }

    @After
    public void removeDeviceFolders() {
        for (File root : madeRoots) {
            delete(root);
        }
    }

    /**
     * Depth first: children go before their folder because File.delete removes only empty folders.
     * listFiles gives null for a plain file, which ends the loop.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private static File write(String path, String text) throws Exception {
        File file = new File(path);
        // Creates missing parents, which on a fresh machine includes /system or /enterprise
        // themselves; Files.write replaces any earlier content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * The caller's name only goes into the request map; the binder calling uid stays whatever the
     * test last set.
     */
    private String send(String request, String caller) throws Exception {
        return MxFrameworkHost.send(cspManager, request, caller);
    }

    // a CspMgr request with the action and the name, value pairs of one CSP's details
    private static String cspMgr(String action, String... parms) {
        // parms alternate name and value, so an odd count throws, and both go in unescaped. For
        // example cspMgr("Remove", "Characteristic", "DemoMgr") gives a version 4.2 CspMgr
        // characteristic with CspAction Remove and a CspDetails holding one parm named
        // Characteristic with value DemoMgr.
        StringBuilder details = new StringBuilder();
        for (int i = 0; i < parms.length; i += 2) {
            details.append("<parm name=\"" + parms[i] + "\" value=\"" + parms[i + 1] + "\"/>");
        }
        return "<wap-provisioningdoc><characteristic type=\"CspMgr\" version=\"4.2\"><parm name=\"CspAction\" value=\""
                + action + "\"/><characteristic type=\"CspDetails\">" + details + "</characteristic></characteristic></wap-provisioningdoc>";
    }

    /**
     * A DSD whose top-level characteristic is tlc, with Password marked encrypted and Name plain;
     * AllEncryptParms reports it as "tlc,Password#".
     */
    private static String dsd(String tlc) {
        return "<wap-provisioningdoc><characteristic type=\"" + tlc + "\"><parm name=\"Password\" encrypted=\"true\"/>"
                + "<parm name=\"Name\"/></characteristic></wap-provisioningdoc>";
    }

    // the Add request of a plug-in CSP whose DSD file holds that text; the first of a parm counts
    private String addPlugIn(String caller, String dsdText, String... first) throws Exception {
        // Every call writes the same file, so each Add sees only the latest text.
        File dsdFile = write(app.getFilesDir() + "/plugin.dsd", dsdText);
        List<String> parms = new ArrayList<String>(Arrays.asList(first));
        // These fixed details come after first, so the Class "Replaced" passed in first overrides
        // PLUG_IN + ".DemoService".
        parms.addAll(Arrays.asList("Characteristic", "DemoMgr", "Package", PLUG_IN, "Class", PLUG_IN + ".DemoService",
                "DsdMethod", "1", "DsdFile", dsdFile.getPath()));
        return send(cspMgr("Add", parms.toArray(new String[0])), caller);
    }

    private void installBuiltIn() throws Exception {
        // A built-in CSP as the device ships it: its registration request under xml, its DSD under
        // dsd, and an apk named after its package under priv-app. The apk is plain text, so only
        // its presence matters.
        write("/system/etc/mx/cspmgr/xml/BuiltIn.xml", cspMgr("Add", "Characteristic", "BuiltInMgr",
                "Package", BUILT_IN, "Class", BUILT_IN + ".BuiltInService"));
        write("/system/etc/mx/cspmgr/dsd/BuiltIn.dsd", dsd("BuiltInMgr"));
        write("/system/priv-app/" + BUILT_IN + ".apk", "apk");
    }

    @Test
    public void bootStartsTheServiceOnceAndTheServiceStartsTheFramework() throws Exception {
        // boot has already consumed the CSP Manager service start, so the next recorded start is
        // the MX framework service, which the service's creation requests.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("com.symbol.mxmf", "com.symbol.mxmf.MxFrameworkService"), started.getComponent());
        ComponentName cspManagerService = new ComponentName(app, MxCSPManagerService.class);
        // StartCSPManagerService keeps this flag as a private static; reflection lets the finally
        // clause reset it.
        Field preBootCompleted = StartCSPManagerService.class.getDeclaredField("PRE_BOOT_COMPLETED");
        preBootCompleted.setAccessible(true);
        try {
            // A broadcast other than the two boot ones starts nothing.
            new StartCSPManagerService().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
            assertNull(shadowOf(app).getNextStartedService());
            app.sendBroadcast(new Intent("android.intent.action.PRE_BOOT_COMPLETED"));
            // Broadcasts are delivered on the main looper, so idling it runs the receiver before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(cspManagerService, shadowOf(app).getNextStartedService().getComponent());
            // After PRE_BOOT_COMPLETED has started the service, BOOT_COMPLETED starts nothing
            // more, so the service starts once per process.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            // Cleared so that the next test's boot, whose BOOT_COMPLETED must start the service,
            // is not skipped the way the one above is.
            preBootCompleted.set(null, false); // the flag lives as long as the process
        }
    }

    @Test
    public void onlyTheMxFrameworkIsServed() throws Exception {
        // The binder caller becomes another package while the request's caller name still claims
        // to be the MX framework. The refusal shows that the service judges by the binder uid, not
        // by the map.
        shadowOf(app.getPackageManager()).setNameForUid(10077, "com.example.other");
        ShadowBinder.setCallingUid(10077);
        String request = cspMgr("Remove", "Characteristic", "DemoMgr");
        String answer = send(request, MX_FRAMEWORK);
        assertTrue(answer, answer.contains("<characteristic-error desc=\"Caller is Unauthorized\" type=\"CspMgr\""));
        // processAuthorizedRequest answers with the request itself, unchanged, even for this
        // caller.
        assertEquals(request, MxFrameworkHost.call(() -> cspManager.processAuthorizedRequest(request)));
    }

    @Test
    public void aSignedPlugInRegistersAndTheRulesRefuseTheRest() throws Exception {
        // This signed package's label equals the plug-in's package name, but the plug-in itself is
        // not installed yet, and the Add is still refused: a matching label does not stand in for
        // the package.
        MxFrameworkHost.installSigned("com.example.other");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.other").applicationInfo.nonLocalizedLabel = PLUG_IN;
        assertTrue(addPlugIn(PLUG_IN, dsd("DemoMgr")).contains("desc=\"CSP registration error\""));
        MxFrameworkHost.installSigned(PLUG_IN);
        // Once the plug-in is signed, the DSD's top-level characteristic must match the
        // Characteristic detail, and a DSD with no characteristic at all is refused.
        assertTrue(addPlugIn(PLUG_IN, dsd("OtherMgr")).contains("desc=\"Wrong TLC name\""));
        assertTrue(addPlugIn(PLUG_IN, "<wap-provisioningdoc/>").contains("desc=\"No TLC name in DSD\""));
        // A signed caller other than the plug-in's own package is refused as well.
        assertTrue(addPlugIn("com.example.other", dsd("DemoMgr")).contains("desc=\"CSP registration error\""));

        String add = addPlugIn(PLUG_IN, dsd("DemoMgr"));
        assertFalse(add, add.contains("error"));
        String query = send(QUERY, MX_FRAMEWORK);
        assertTrue(query, query.contains("<parm name=\"characteristic\" value=\"DemoMgr\"/><parm name=\"package\" value=\""
                + PLUG_IN + "\"/><parm name=\"class\" value=\"" + PLUG_IN + ".DemoService\"/>"));

        // Adding the same characteristic twice is refused unless ReplaceIfExisting is TRUE; then
        // the stored class is replaced, as the query that follows shows.
        assertTrue(addPlugIn(PLUG_IN, dsd("DemoMgr")).contains("desc=\"Cannot add CSP\""));
        assertFalse(addPlugIn(PLUG_IN, dsd("DemoMgr"), "ReplaceIfExisting", "TRUE", "Class", "Replaced").contains("error"));
        assertTrue(send(QUERY, MX_FRAMEWORK).contains("<parm name=\"class\" value=\"Replaced\"/>"));
    }

    @Test
    public void aCspMgrQueryWritesEachDsdAndHandsTheFoldersToSystem() throws Exception {
        MxFrameworkHost.installSigned(PLUG_IN);
        // proxy is static and keeps every command since the process began, so it is emptied to see
        // only this test's commands.
        MxFrameworkHost.proxy.commands.clear();
        addPlugIn(PLUG_IN, dsd("DemoMgr"));
        // Add copies the plug-in's DSD to this path, named after its characteristic, without write
        // access for others.
        File dsdFile = new File("/enterprise/usr/persist/cspmgr/dsd/DemoMgr.dsd");
        assertFalse(Files.getPosixFilePermissions(dsdFile.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        send(QUERY, MX_FRAMEWORK);
        // The successful delete shows that the copy still existed after the CspMgrNoDSD query.
        assertTrue(dsdFile.delete());
        // A CspMgr query, unlike CspMgrNoDSD, writes each CSP's DSD again, so the deleted file
        // comes back holding the plug-in's DSD text.
        String query = send("<wap-provisioningdoc><characteristic-query type=\"CspMgr\"/></wap-provisioningdoc>", MX_FRAMEWORK);
        assertTrue(query, query.contains("value=\"DemoMgr\""));
        assertEquals(dsd("DemoMgr"), new String(Files.readAllBytes(new File("/enterprise/usr/persist/cspmgr/dsd/DemoMgr.dsd").toPath()), "UTF-8"));
        // The DSD folder is handed to the system user by a shell script in the app's files folder,
        // run through the proxy framework.
        File script = new File(app.getFilesDir(), "chownCSPMgrFiles");
        assertTrue(MxFrameworkHost.proxy.commands.contains("/system/bin/sh " + script.getAbsolutePath()));
        assertEquals("chown system:system /enterprise/usr/persist/cspmgr/dsd/\n", new String(Files.readAllBytes(script.toPath()), "UTF-8"));
    }

    @Test
    public void builtInCspsRegisterOnTheFirstRequestAndThenTheServiceHandsOver() throws Exception {
        installBuiltIn();
        // Nothing registered BuiltInMgr beforehand; the first request reads the files
        // installBuiltIn wrote, so the query already lists it.
        String query = send(QUERY, MX_FRAMEWORK);
        assertTrue(query, query.contains("<parm name=\"characteristic\" value=\"BuiltInMgr\"/><parm name=\"package\" value=\""
                + BUILT_IN + "\"/>"));
        // Idling delivers what the service posted: it unbinds its FrameworkServiceConnection and
        // stops itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getUnboundServiceConnections().stream().anyMatch(c -> c instanceof FrameworkServiceConnection));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A second built-in apk, never signed: a caller other than its own package is refused,
        // while its own package's Add is answered with the request itself, which means success.
        write("/system/priv-app/" + BUILT_IN + "2.apk", "apk");
        String add = cspMgr("Add", "Characteristic", "SecondMgr", "Package", BUILT_IN + "2", "Class", "Second");
        assertTrue(send(add, "com.example.other").contains("desc=\"CSP registration error\""));
        assertEquals(add, send(add, BUILT_IN + "2"));
    }

    @Test
    public void plainCommandsListBuiltInApksAndEncryptedParms() throws Exception {
        installBuiltIn();
        // The apk may sit in a subfolder; other.apk is left out of the list while both
        // com.symbol.mxmf.csp apks are listed.
        write("/system/priv-app/com.symbol.mxmf.csp.nested/com.symbol.mxmf.csp.nested.apk", "apk");
        write("/system/priv-app/other.apk", "apk");
        MxFrameworkHost.installSigned(PLUG_IN);
        // encrypted="TRUE" counts as well, so both A and B are reported.
        addPlugIn(PLUG_IN, "<wap-provisioningdoc><characteristic type=\"DemoMgr\"><parm name=\"A\" encrypted=\"true\"/>"
                + "<parm name=\"B\" encrypted=\"TRUE\"/></characteristic></wap-provisioningdoc>");
        // Every built-in package is followed by a comma, the last one too.
        assertEquals(BUILT_IN + ",com.symbol.mxmf.csp.nested,", send("AllBuiltInCsps", MX_FRAMEWORK));
        // For each CSP: its characteristic, then its encrypted parm names, each group ending in
        // "#".
        assertEquals("BuiltInMgr,Password#DemoMgr,A,B#", send("AllEncryptParms", MX_FRAMEWORK));
    }

    @Test
    public void theMxFrameworkRemovesACsp() throws Exception {
        installBuiltIn();
        // The MX framework may remove a built-in CSP; success answers the request unchanged.
        String remove = cspMgr("Remove", "Characteristic", "BuiltInMgr");
        assertEquals(remove, send(remove, MX_FRAMEWORK));
        // Action "2" is handled as Remove, as the error shows; a second removal fails on the
        // Characteristic parm.
        String again = send(cspMgr("2", "Characteristic", "BuiltInMgr"), MX_FRAMEWORK);
        assertTrue(again, again.contains("<parm-error desc=\"Cannot remove CSP\" name=\"Characteristic\" value=\"BuiltInMgr\"/>"));
    }

    @Test
    public void waitForRegisterStartsTheCspAndAnswersWhenItHasRegistered() throws Exception {
        installBuiltIn();
        // Action "3" is handled as Wait for register, the spelling used further down.
        String wait = cspMgr("3", "Characteristic", "BuiltInMgr", "Package", BUILT_IN, "Class", BUILT_IN + ".BuiltInService");
        // Cleared so that the next started service is the one this request starts.
        shadowOf(app).clearStartedServices();
        // The wait starts the CSP's class and answers unchanged, since BuiltInMgr is among the
        // built-ins this first request registers.
        assertEquals(wait, send(wait, MX_FRAMEWORK));
        assertEquals(new ComponentName(BUILT_IN, BUILT_IN + ".BuiltInService"), shadowOf(app).getNextStartedService().getComponent());
        // DemoMgr was never added, so the wait ends in a Time out error on its Characteristic
        // parm.
        String timeOut = send(cspMgr("Wait for register", "Characteristic", "DemoMgr", "Package", PLUG_IN, "Class", "Demo"), MX_FRAMEWORK);
        assertTrue(timeOut, timeOut.contains("<parm-error desc=\"Time out\" name=\"Characteristic\" value=\"DemoMgr\"/>"));
    }

    @Test
    public void theRequestItselfIsChecked() throws Exception {
        // A CspMgr characteristic of version 4.3 is refused; cspMgr always builds 4.2.
        String newer = send(cspMgr("Add").replace("4.2", "4.3"), MX_FRAMEWORK);
        assertTrue(newer, newer.contains("desc=\"DSD Version is not correct\""));
        // Text that is not XML at all.
        String notXml = send("CspAction", MX_FRAMEWORK);
        assertTrue(notXml, notXml.contains("desc=\"CSP MGR Input Error\""));
        String unsupported = send(cspMgr("Move"), MX_FRAMEWORK);
        assertTrue(unsupported, unsupported.contains("<parm-error desc=\"Not supported Action\" name=\"CspAction\" value=\"Move\"/>"));
        // A parm-query for Version is answered by turning it into a parm with the value 1.0.
        String version = send("<wap-provisioningdoc><characteristic type=\"CspMgr\"><parm-query name=\"Version\"/></characteristic></wap-provisioningdoc>", MX_FRAMEWORK);
        assertTrue(version, version.contains("<parm name=\"Version\" value=\"1.0\"/>"));
        // Of characteristic queries, only the CspMgr ones are answered; a query for another type
        // fails.
        String other = send("<wap-provisioningdoc><characteristic-query type=\"Clock\"/></wap-provisioningdoc>", MX_FRAMEWORK);
        assertTrue(other, other.contains("desc=\"Query Error\""));
    }
}
