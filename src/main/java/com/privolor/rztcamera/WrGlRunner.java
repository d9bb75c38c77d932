/*
 * Runs all GL work on one HandlerThread. init, setEGLRender and setEGLReady must be called before
 * start, since the posted task reads them. That task builds the WrGlCore, makes it current on an
 * off-screen surface, lets the camera render create its objects and then calls onReady. stop
 * queues the teardown behind any work already posted.
 */
package com.privolor.rztcamera;

import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The GL thread. Makes the EGL core current, has the camera render build its GL objects, reports
 * ready, and then draws on this thread each time the camera texture reports a frame.
 */
class WrGlRunner {

    interface GLReady {
        void onReady(WrGlRunner render);
    }

    private EGLContext mSharedContext;
    private GLReady mReady;
    private WrCameraRender mRender;
    /**
     * It is written on the GL thread and read from other threads through getEGLCore, hence
     * volatile. It is null until the start task has run.
     */
    private volatile WrGlCore mCore;
    private Handler mHandler;

    public void init(EGLContext sharedContext) {
        mSharedContext = sharedContext;
    }

    public void setEGLReady(GLReady ready) {
        mReady = ready;
    }

    public void setEGLRender(WrCameraRender render) {
        mRender = render;
    }

    public WrGlCore getEGLCore() {
        return mCore;
    }

    /**
     * Returns at once: onReady runs later on the GL thread.
     */
    public void start() {
        HandlerThread thread = new HandlerThread("WrGlRunner");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        mHandler.post(() -> {
            WrGlCore core = new WrGlCore(mSharedContext);
            // The context must be current before mRender.onInit, since GL objects can only be
            // created with a current context.
            core.attachCurrentThread(core.createOffscreenSurface());
            mCore = core;
            mRender.onInit(core);
            if (null != mReady) {
                mReady.onReady(this);
            }
        });
    }

    /**
     * Releases the render's GL objects and the EGL core on the GL thread, then ends it; frames
     * queued after that are dropped.
     */
    public void stop() {
        if (null != mHandler) {
            mHandler.post(() -> {
                mRender.onRelease(mCore);
                mCore.release();
                // Quitting the looper ends the HandlerThread, and anything posted afterwards never
                // runs.
                Looper.myLooper().quit();
            });
        }
    }
}
