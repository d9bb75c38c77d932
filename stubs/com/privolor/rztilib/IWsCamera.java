// Stand-in for the host framework com.privolor.rztilib, which is not to be had: the camera
// plug-in type that the host calls.
package com.privolor.rztilib;

public interface IWsCamera {
    boolean init(String strMode);

    IDataObj execute(IStateContext ctx, IDataObj obj);
}
