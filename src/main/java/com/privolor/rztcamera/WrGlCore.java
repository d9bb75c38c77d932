/*
 * Wraps one EGL display, an RGBA8888 config usable for both windows and pbuffers, and an OpenGL ES
 * 2 context that shares objects with sharedContext when one is given. A 1x1 pbuffer from
 * createOffscreenSurface lets the context be current while no window exists, and destroyEGLSurface
 * falls back to it. mCurrent tracks which surface swapBuffers presents. Calls after construction
 * belong on the thread where attachCurrentThread made the context current.
 */
package com.privolor.rztcamera;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * EGL display, config and an OpenGL ES 2 context, and the surfaces drawn with it.
 */
class WrGlCore {
    private EGLDisplay mDisplay;
    private EGLConfig mConfig;
    private EGLContext mContext;
    /**
     * This stays EGL_NO_SURFACE until attachCurrentThread runs, and only that method changes it.
     */
    private EGLSurface mCurrent = EGL14.EGL_NO_SURFACE;
    private EGLSurface mOffscreen = EGL14.EGL_NO_SURFACE;

    public WrGlCore(EGLContext sharedContext) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor version are written into the two slots of one array.
        EGL14.eglInitialize(mDisplay, version, 0, version, 1);
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = {0};
        // This asks for at most one matching config and keeps the first; count receives how many
        // matched.
        EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0);
        mConfig = configs[0];
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mContext = EGL14.eglCreateContext(mDisplay, mConfig, sharedContext, contextAttribs, 0);
    }

    //离屏表面
    public EGLSurface createOffscreenSurface() {
        // 1x1 is enough, because this surface is never presented and only lets the context be
        // current.
        int[] attribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        mOffscreen = EGL14.eglCreatePbufferSurface(mDisplay, mConfig, attribs, 0);
        return mOffscreen;
    }

    /**
     * Window surface for a SurfaceTexture, SurfaceHolder or Surface; EGL_NO_SURFACE while the
     * target has no valid surface yet.
     */
    public EGLSurface createSurface(Object target) {
        // A SurfaceHolder is unwrapped to its Surface, while a Surface or SurfaceTexture is passed
        // as it is.
        Object window = target instanceof SurfaceHolder ? ((SurfaceHolder) target).getSurface() : target;
        // Returning EGL_NO_SURFACE instead of calling EGL lets the caller try again once the
        // target gets a usable surface, for example a TextureView before its texture exists.
        if (null == window || (window instanceof Surface && !((Surface) window).isValid())) {
            return EGL14.EGL_NO_SURFACE;
        }
        int[] attribs = {EGL14.EGL_NONE};
        return EGL14.eglCreateWindowSurface(mDisplay, mConfig, window, attribs, 0);
    }

    /**
     * A current surface gives way to the off-screen one first, so it is freed at once and its
     * window can take a new surface.
     */
    public void destroyEGLSurface(EGLSurface surface) {
        // Without the switch to the off-screen surface, a current surface would stay current, and
        // mCurrent would point at a destroyed surface.
        if (surface == mCurrent) {
            attachCurrentThread(mOffscreen);
        }
        EGL14.eglDestroySurface(mDisplay, surface);
    }

    public void attachCurrentThread(EGLSurface surface) {
        // The same surface is used for draw and read.
        EGL14.eglMakeCurrent(mDisplay, surface, surface, mContext);
        mCurrent = surface;
    }

    public void swapBuffers() {
        EGL14.eglSwapBuffers(mDisplay, mCurrent);
    }

    public void release() {
        // The context is unbound before it is destroyed, because EGL defers destroying a context
        // while it is still current.
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(mDisplay, mContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(mDisplay);
    }
}
