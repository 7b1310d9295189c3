/*
 * Sets up the device around the CSP Manager, both for the tests and for a command-line run. boot
 * wires the proxy framework binder and the MX framework's uid, then starts and creates the service
 * through the boot broadcast. bind turns the service's onBind result into the interface the tests
 * call. installSigned adds packages carrying the bundled certificate, and send wraps a request
 * with the caller's package name and runs it through call, off the main thread. boot must run
 * before bind; installSigned only edits the package manager, so run uses it before boot and the
 * tests use it after.
 */
package com.symbol.mxmf.csp.cspmgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;

import com.symbol.mxmf.MxFrameworkInterface;
import com.symbol.mxmf.MxFrameworkStub;
import com.symbol.osx.proxyframework.FrameworkProxy;
import com.symbol.osx.proxyframework.FrameworkProxyStub;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The start: runs the CSP Manager under Robolectric as the device and the MX framework do.
 * mvn -q test -Dtest=MxFrameworkHost -Drequests=query.xml,add.xml [-Dcaller=PKG] [-Dinstall=PKG]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MxFrameworkHost.ShadowImplicitServiceIntents.class)
public class MxFrameworkHost {
    /**
     * The service serves only a binder caller whose uid maps to this name.
     */
    static final String MX_FRAMEWORK = "com.symbol.mxmf";
    /**
     * The uid that boot maps to MX_FRAMEWORK and makes the binder caller.
     */
    static final int MX_FRAMEWORK_UID = 10042;
    // the device's privileged proxy framework service, as FrameworkHelper binds it
    static final FrameworkProxyStub proxy = new FrameworkProxyStub();

    /** Android refuses implicit service intents only from target 21; this app targets 19. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowImplicitServiceIntents extends ShadowContextImpl {
        /**
         * The empty body lets implicit intents, such as the FrameworkProxy intent that boot
         * registers, be bound.
         */
        @Implementation
        @Override
        protected void validateServiceIntent(Intent intent) {
        }
    }

    /** The device boots the app and the MX framework binds its service. */
    static ServiceController<MxCSPManagerService> boot() {
        Application app = RuntimeEnvironment.getApplication();
        // Any bindService with an intent equal to this implicit action connects to proxy under
        // this component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(FrameworkProxy.class.getName()),
                new ComponentName("com.symbol.osx.proxyframework", "FrameworkProxy"), proxy);
        shadowOf(app.getPackageManager()).setNameForUid(MX_FRAMEWORK_UID, MX_FRAMEWORK);
        // Calls the service receives are then seen as coming from the MX framework.
        ShadowBinder.setCallingUid(MX_FRAMEWORK_UID);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs on the main looper and records the service start; buildService
        // turns that intent into a created service.
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildService(MxCSPManagerService.class, shadowOf(app).getNextStartedService()).create();
    }

    static MxFrameworkInterface bind(ServiceController<MxCSPManagerService> service) {
        // onBind is called directly, so the binder is the service's own local object, and
        // asInterface returns it cast.
        IBinder binder = service.get().onBind(service.getIntent());
        return MxFrameworkStub.asInterface(binder);
    }

    /** Installs a package signed with the bundled certificate, as a plug-in CSP is. */
    static void installSigned(String packageName) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The certificate asset is parsed and encoded again, so the package's only signature holds
        // its encoded bytes.
        byte[] certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(app.getAssets().open("AndroidPluginCSP.crt")).getEncoded();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.signatures = new Signature[] { new Signature(certificate) };
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A binder call: runs on a worker thread while the main looper delivers connections. */
    static String call(Callable<String> binderCall) throws Exception {
        FutureTask<String> task = new FutureTask<String>(binderCall);
        new Thread(task).start();
        // Idles the main looper every 10 ms until the call returns; get then gives the answer, or
        // rethrows the call's failure wrapped in an ExecutionException.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task.get();
    }

    /** The MX framework's request on behalf of a caller package. */
    static String send(MxFrameworkInterface cspManager, String request, String caller) throws Exception {
        // The caller's package goes into the map under CallerPackageName; the binder calling uid
        // is left as it was set.
        return call(() -> cspManager.processRequestFromCaller(request, Collections.singletonMap("CallerPackageName", caller)));
    }

    @Test
    public void run() throws Exception {
        // Installing before boot lets a plug-in named by -Dinstall register in the first request.
        if (System.getProperty("install") != null) {
            installSigned(System.getProperty("install"));
        }
        final MxFrameworkInterface cspManager = bind(boot());
        // Empty entries, as from a missing requests property or a trailing comma, are skipped.
        // Each file is read as UTF-8 and trimmed, and the answers are printed in file order.
        for (String file : System.getProperty("requests", "").split(",")) {
            if (file.isEmpty()) {
                continue;
            }
            final String request = new String(Files.readAllBytes(Paths.get(file)), "UTF-8").trim();
            System.out.println(send(cspManager, request, System.getProperty("caller", MX_FRAMEWORK)));
        }
    }
}
