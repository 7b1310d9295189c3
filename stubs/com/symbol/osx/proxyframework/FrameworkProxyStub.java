// Stand-in for the device's privileged proxy framework service, for runs here: it keeps each
// command it is given in commands, runs nothing, and answers a positive id.
package com.symbol.osx.proxyframework;

import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FrameworkProxyStub extends Binder implements FrameworkProxy {
    public final List<String> commands = new CopyOnWriteArrayList<String>();

    @Override
    public int runCommand(String command) {
        commands.add(command);
        return commands.size();
    }

    // the binder's own interface, or null for null or another kind of binder
    public static FrameworkProxy asInterface(IBinder binder) {
        return binder instanceof FrameworkProxy ? (FrameworkProxy) binder : null;
    }
}
