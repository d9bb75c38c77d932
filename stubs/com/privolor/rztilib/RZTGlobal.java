// Stand-in for the host framework com.privolor.rztilib, which is not to be had: the host hands
// its application Context to this module through it.
package com.privolor.rztilib;

import android.content.Context;

public class RZTGlobal {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
