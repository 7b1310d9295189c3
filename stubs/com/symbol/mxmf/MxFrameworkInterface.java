// Stand-in for the MX framework's binder interface (com.symbol.mxmf, another app): the calls
// through which the MX framework sends a CSP its requests, each answering the response text.
package com.symbol.mxmf;

import java.util.Map;

public interface MxFrameworkInterface {
    String processRequest(String request);

    String processRequestFromCaller(String request, Map callerInfo);

    String processAuthorizedRequest(String request);
}
