// Stand-in for the device's privileged proxy framework, a system service that runs commands as
// root; it is not rebuilt here.
package com.symbol.osx.proxyframework;

public interface FrameworkProxy {
    // runs the command as root and answers its process id
    int runCommand(String command);
}
