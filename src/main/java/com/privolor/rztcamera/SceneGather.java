/*
 * Supplies scenes to the rztilib gathering interface: images are the shared WsCamera's current
 * bitmap, raw bytes are not provided and come back null, and cancellation comes from an explicit
 * flag or the attached state context.
 */
package com.privolor.rztcamera;

import android.graphics.Bitmap;

import com.privolor.rztilib.ISceneGather;
import com.privolor.rztilib.IStateContext;

public class SceneGather implements ISceneGather {
    private IStateContext mStateContext;
    private boolean mCancel = false;

    public SceneGather() {
    }


    public void setSceneGather(IStateContext gather) {
        mStateContext = gather;
    }

    @Override
    public void setCancel(boolean val) {
        mCancel = val;
    }

    @Override
    public boolean isCancel() {
        // The explicit flag wins; without a context only the flag counts.
        if (mCancel) {
            return true;
        }
        if (mStateContext != null && (mStateContext.isPaused() || mStateContext.isStopped())) {
            return true;
        }
        return false;
    }

    @Override
    public Bitmap gatherImage() {
        return WsCamera.getWsCamera().getBitmap();
    }

    @Override
    public byte[] gatherBytes() {
        return null;
    }

}
