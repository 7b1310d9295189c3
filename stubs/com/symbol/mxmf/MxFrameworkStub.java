// Stand-in for the MX framework's binder stub (com.symbol.mxmf, another app): a local binder
// that implements MxFrameworkInterface.
package com.symbol.mxmf;

import android.os.Binder;
import android.os.IBinder;

public abstract class MxFrameworkStub extends Binder implements MxFrameworkInterface {

    // the binder's own interface, or null for null or another kind of binder
    public static MxFrameworkInterface asInterface(IBinder binder) {
        return binder instanceof MxFrameworkInterface ? (MxFrameworkInterface) binder : null;
    }
}
