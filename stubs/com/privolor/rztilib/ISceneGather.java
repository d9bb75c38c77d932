// Stand-in for the host framework com.privolor.rztilib, which is not to be had: the scene
// gatherer type that the host calls.
package com.privolor.rztilib;

import android.graphics.Bitmap;

public interface ISceneGather {
    void setCancel(boolean val);

    boolean isCancel();

    Bitmap gatherImage();

    byte[] gatherBytes();
}
