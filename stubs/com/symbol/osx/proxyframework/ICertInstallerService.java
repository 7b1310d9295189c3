// Stand-in for the privileged proxy framework's certificate installer service; nothing is
// called on it here.
package com.symbol.osx.proxyframework;

public interface ICertInstallerService {
}
