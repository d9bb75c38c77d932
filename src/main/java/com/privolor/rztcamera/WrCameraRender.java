/*
 * Onto the class's own description: the camera's OES texture and its SurfaceTexture are created by
 * onInit on the GL thread, and onRelease undoes exactly that. Each onFrameAvailable renders the
 * latest camera image through the external-texture program into a GlFrameBuffer of mWidth x
 * mHeight, then hands that buffer's texture to every WrSurfaceDraw in turn. Caller-thread methods
 * reach drawers only through the copy-on-write list, so the per-frame loop always iterates a
 * consistent snapshot. setSize must come before onInit, because the frame buffer is sized only
 * there.
 */
package com.privolor.rztcamera;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Camera frames on the GL thread: the camera previews into an external OES texture, each frame is
 * copied at the frame size into an off-screen 2D texture, and that texture is drawn on every added
 * surface. Surfaces are added and changed from the caller's thread.
 */
class WrCameraRender extends WsFilter implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Positions pass straight through, while texture coordinates are multiplied by the
     * SurfaceTexture transform, so the sampled region and orientation follow what the camera
     * reports for each image.
     */
    private static final String     VERTEX_SOURCE   =
            "attribute vec4 aVertexCoord;                                \n" +
            "attribute vec2 aTexCoord;                                   \n" +
            "uniform mat4 uTexMatrix;                                    \n" +
            "varying vec2 vTexCoord;                                     \n" +
            "void main()                                                 \n" +
            "{                                                           \n" +
            "vTexCoord = (uTexMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;    \n" +
            "gl_Position = aVertexCoord;                                 \n" +
            "}                                                           \n";
    /**
     * An external OES texture can only be read through samplerExternalOES with this extension
     * directive; a plain sampler2D cannot sample it.
     */
    private static final String     FRAGMENT_SOURCE =
            "#extension GL_OES_EGL_image_external : require  \n" +
            "precision mediump float;                        \n" +
            "uniform samplerExternalOES sampler;             \n" +
            "varying vec2 vTexCoord;                         \n" +
            "void main()                                     \n" +
            "{                                               \n" +
            "gl_FragColor = texture2D(sampler,vTexCoord);    \n" +
            "}                                               \n";

    /**
     * Drawers are added and removed on the caller's thread and iterated on the GL thread every
     * frame. Copy-on-write iterators walk a snapshot, so neither side sees a half-changed list or
     * a ConcurrentModificationException.
     */
    private final List<WrSurfaceDraw> mDraws        = new CopyOnWriteArrayList<>();
    private final float[]           mTexMatrix      = new float[16];
    /**
     * This size is used for the off-screen buffer, the copy viewport and what drawers are told the
     * frame measures. It is 800x600 unless setSize runs first, which is why the tests expect an
     * 800x600 frame.
     */
    private int                     mWidth          = 800;
    private int                     mHeight         = 600;
    private int                     mCameraTexture;
    private SurfaceTexture          mSurfaceTexture;
    private GlFrameBuffer           mFrameBuffer;
    private WrGlCore                mCore;
    /**
     * It is written on the GL thread in onInit and read on the caller's thread in removeSurface,
     * hence volatile. It stays null until the GL thread is ready.
     */
    private volatile Handler        mHandler;

    //设置帧大小
    public void setSize(int wid, int hei) {
        // The frame buffer reads these values only in onInit, while the viewport and drawers read
        // them on every frame.
        mWidth = wid;
        mHeight = hei;
    }

    //相机预览纹理，GL线程就绪前为null
    public SurfaceTexture getTexture() {
        // The SurfaceTexture is null until onInit has run on the GL thread, so callers must wait
        // for GL readiness before handing it to the camera.
        return mSurfaceTexture;
    }

    public void addTargetSurface(WrSurfaceDraw draw) {
        mDraws.add(draw);
    }

    //对申请该surface的绘制对象执行操作
    private void forSurface(Object surface, Consumer<WrSurfaceDraw> action) {
        // Drawers are matched by identity, not equals, so callers must pass the same object they
        // added. Every drawer registered for that object receives the action.
        for (WrSurfaceDraw draw : mDraws) {
            if (draw.getSurface() == surface) {
                action.accept(draw);
            }
        }
    }

    /**
     * The drawer leaves the list at once; its EGL and GL objects are released on the GL thread.
     */
    public void removeSurface(Object surface, WrGlCore core) {
        // Removing inside the loop does not disturb iteration, because the loop walks the list's
        // snapshot.
        forSurface(surface, draw -> {
            mDraws.remove(draw);
            // Without a handler the GL thread has not started yet, and the drawer is dropped with
            // no onRelease call.
            if (null != mHandler) {
                mHandler.post(() -> draw.onRelease(core));
            }
        });
    }

    public void updateTarget(Object surface) {
        forSurface(surface, WrSurfaceDraw::updateTarget);
    }

    public void updateTargetSurface(Object surface, int wid, int hei) {
        forSurface(surface, draw -> draw.updateSize(wid, hei));
    }

    public void pauseSurface(Object surface) {
        forSurface(surface, draw -> draw.pause(true));
    }

    public void resumeSurface(Object surface) {
        forSurface(surface, draw -> draw.pause(false));
    }

    public void setIntensity(Object surface, float intensity) {
        forSurface(surface, draw -> draw.setIntensity(intensity));
    }

    public void setFullView(Object surface, int fitMode) {
        forSurface(surface, draw -> draw.setFullView(fitMode));
    }

    public void setSurfaceBkColor(Object surface, float r, float g, float b) {
        forSurface(surface, draw -> draw.setBkColor(r, g, b));
    }

    public void setSurfaceRotate(Object surface, float degree) {
        forSurface(surface, draw -> draw.setRotate(degree));
    }

    //GL线程：创建相机纹理、离屏帧缓冲区和拷贝程序
    public void onInit(WrGlCore core) {
        mCore = core;
        // onInit runs on the GL thread's looper, so anything later posted to this handler also
        // runs there, with the EGL context current.
        mHandler = new Handler(Looper.myLooper());
        mCameraTexture = WrGlUtil.genTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        // Frame callbacks go to the looper of the thread that created the SurfaceTexture. Creating
        // it here puts onFrameAvailable on the GL thread, where updateTexImage needs the owning
        // context current.
        mSurfaceTexture = new SurfaceTexture(mCameraTexture);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mFrameBuffer = new GlFrameBuffer();
        mFrameBuffer.setup(mWidth, mHeight);
        initShader(VERTEX_SOURCE, FRAGMENT_SOURCE);
        // The copy quad uses the same vertex and texture coordinates as the beauty filter.
        init(WsBeautyFilter.VERTEX_COOR, WsBeautyFilter.TEXTURE_COOR);
    }

    //GL线程：新的相机帧
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // updateTexImage latches the newest camera image into mCameraTexture. The transform
        // fetched next belongs to that image, so the two calls must stay in this order.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(mTexMatrix);

        mFrameBuffer.bindFramebuffer();
        mProgram.use();
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mCameraTexture);
        GLES20.glUniform1i(mProgram.getUniformLoc("sampler"), 0);
        GLES20.glUniformMatrix4fv(mProgram.getUniformLoc("uTexMatrix"), 1, false, mTexMatrix, 0);
        drawQuad(WsBeautyFilter.VERTEX_COOR.length * 4);
        mFrameBuffer.unbindFramebuffer();

        // Each drawer gets onInit before every draw. A drawer added from the caller's thread, or
        // released since, is therefore set up on the next frame.
        for (WrSurfaceDraw draw : mDraws) {
            draw.onInit(mCore);
            draw.onDraw(mCore, mFrameBuffer.getTextureId(), mWidth, mHeight);
        }
    }

    //GL线程：释放所有绘制对象和GL资源
    public void onRelease(WrGlCore core) {
        // Drawers are released first, while the context is still current, and before the core
        // itself is released.
        for (WrSurfaceDraw draw : mDraws) {
            draw.onRelease(core);
        }
        // The listener is cleared before release, so no frame callback arrives for a released
        // texture.
        mSurfaceTexture.setOnFrameAvailableListener(null);
        mSurfaceTexture.release();
        GLES20.glDeleteTextures(1, new int[]{mCameraTexture}, 0);
        mFrameBuffer.release();
        release();
    }
}
