/*
 * Draws a camera texture onto one display target through EGL and GLES 2.0. onInit creates the EGL
 * window surface for the target object and uploads a full-screen quad to a VBO. onDraw then makes
 * that surface current and can first pass the texture through a WsBeautyFilter pass. drawTexture
 * draws the result with the rotation uniform, inside a viewport chosen by the fit mode, and swaps
 * buffers. The setters store values that the next draw reads, updateTarget flags the EGL surface
 * for a rebuild on the next draw, and onRelease frees the GL objects so onInit can run again.
 */
package com.privolor.rztcamera;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 渲染OpenGL ES
 * Window-surface renderer: draws a GL texture to the target, optionally through WsBeautyFilter
 * first.
 */
class WrSurfaceDraw {
    private static final String    TAG              = "Wr:WrSurfaceDraw";
    /**
     * EGL window surface built from mTargetSurface by resetTarget; EGL_NO_SURFACE while none is
     * held.
     */
    private EGLSurface             mSurface;
    /**
     * A TextureView, SurfaceView or Surface; any other object leaves the renderer without an EGL
     * surface.
     */
    private Object                 mTargetSurface;
    private GlProgram              mProgram;
    private GlVertexBuffer         mVBO;
    private WsBeautyFilter         mFilter;
    /**
     * While true, onDraw returns before touching EGL, so the target keeps showing its last frame.
     */
    boolean                        mPause           = false;
    private int                    mWidth           = 800, mHeight = 600;
    private int                    mFitView         = WsCamera.FITVIEW;
    private float                  mIntensity       = 1.0f;
    private int                    mVertexAttrib;
    private int                    mTexCoordAttrib;
    private int                    mViewX = 0, mViewY = 0;
    private int                    mViewWidth       = 800, mViewHeight = 600;
    private float                  mRed             = 0.2f;
    private float                  mGreen           = 0.2f;
    private float                  mBlue            = 0.2f;
    private String                 mVertexSource    = "";
    private String                 mFragmentSource  = "";
    /**
     * Starts true so the first onInit creates the EGL surface; updateTarget and onRelease set it
     * again.
     */
    private boolean                mNeedUpdateTarget   = true;
    /**
     * Byte size of the vertex positions: 8 floats times 4 bytes is 32. The texture coordinates are
     * stored right after them, at this offset in the VBO.
     */
    private int                    mVertexSize         = VERTEX_COOR.length * 4;
    /**
     * Orthographic projection built in the constructor; only its x scale, mMatrix[0], is read
     * later, by setRotate.
     */
    private float[]                mMatrix             = new float[16];
    /**
     * Turns the picture about the target's centre, in mMatrix's aspect; identity at 0 degrees.
     */
    private float[]                mRotateMatrix       = new float[16];
    /**
     * Corners in triangle-strip order: top-left, bottom-left, top-right, bottom-right.
     * TEXTURE_COOR pairs with them one for one.
     */
    private static final float[]   VERTEX_COOR         = {-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f};
    private static final float[]   TEXTURE_COOR        = {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    private static final String    VERTEX_SOURCE       =
            "attribute vec4 aVertexCoord;          \n" +
            "attribute vec2 aTexCoord;             \n" +
            "uniform mat4 mMatrix;                 \n" +
            "varying vec2 vTexCoord;               \n" +
            "void main()                           \n" +
            "{                                     \n" +
            "vTexCoord = aTexCoord;                \n" +
            "gl_Position = mMatrix * aVertexCoord; \n" +
            "}                                     \n";
    private static final String FRAGMENT_SOURCE  =
            "precision mediump float;                        \n" +
            "uniform sampler2D sampler;                      \n" +
            "varying vec2 vTexCoord;                         \n" +
            "void main()                                     \n" +
            "{                                               \n" +
            "gl_FragColor = texture2D(sampler,vTexCoord);    \n" +
            "}                                               \n";

    //初始化
    public WrSurfaceDraw(Object surface, int wid, int hei) {
        mTargetSurface = surface;
        mSurface = EGL14.EGL_NO_SURFACE;
        mProgram = new GlProgram();
        mWidth = wid;
        mHeight = hei;

        //正交投影矩阵
        Matrix.setIdentityM(mMatrix, 0);
        Matrix.setIdentityM(mRotateMatrix, 0);
        // Landscape only. For example, 1280x720 gives fit 1.777..., so x spans -1.78 to 1.78.
        // updateSize never recomputes this.
        if(mWidth > mHeight) {
            float fit = (float)mWidth/(float)mHeight;
            Log.i(TAG, "fit: " + fit);
            Matrix.orthoM(mMatrix, 0, -fit, fit, -1f, 1f, 0f, 1f);
        }
    }

    //获取surface
    public Object getSurface() {
        return mTargetSurface;
    }

    //更新目标大小
    public void updateSize(int wid, int hei) {
        mWidth = wid;
        mHeight = hei;
    }

    //设置美颜参数
    public void setIntensity(float intensity) {
        mIntensity = intensity;
    }

    //设置全屏显示
    public void setFullView(int fitMode) {
        mFitView = fitMode;
    }

    //设置暂停
    public void pause(boolean bPause) {
        mPause = bPause;
    }

    //设置旋转
    public void setRotate(float degree) {
        // R conjugated by mMatrix's x scale k: x' = c*x - s*k*y, y' = s/k*x + c*y.
        Matrix.setRotateM(mRotateMatrix, 0, degree, 0f, 0f, 1f);
        // Take 90 degrees on a 1280x720 target: k is 1/1.777... = 0.5625, so element [1] becomes
        // 1/0.5625 = 1.778 and element [4] becomes -0.5625. On a portrait or square target mMatrix
        // stays identity, so k is 1 and this is a plain rotation.
        mRotateMatrix[1] /= mMatrix[0];
        mRotateMatrix[4] *= mMatrix[0];
    }

    //设置旋转矩阵
    private void setMatrix(){
        // The shader uniform named mMatrix receives mRotateMatrix, not the mMatrix field. A
        // location below zero means the linked program has no such uniform, and the upload is
        // skipped.
        int pos = mProgram.getUniformLoc("mMatrix");
        if(pos >= 0) {
            GLES20.glUniformMatrix4fv(pos, 1, false, mRotateMatrix, 0);
        }
    }

    //自定义着色器程序, 备用
    public void setShaderSource(String vertexSource, String fragmentSource) {
        mVertexSource = vertexSource;
        mFragmentSource = fragmentSource;
    }

    //计算全屏显示视区位置
    private void calcViewport(int wid, int hei, int fitView) {
        // fW is the image aspect and vW the target aspect. Take a 1280x720 image on a 1080x1920
        // target. FITVIEW gives 1080x607 at y 656, the whole image letterboxed. FULLVIEW gives
        // 3413x1920 at x -1166, filling the target and cropping the sides.
        float fW = (float)wid/(float)hei;
        float vW = (float)mWidth/(float)mHeight;
        // FITIMAGE only shows native size when the image fits inside the target. A larger image
        // falls through to the branches below and is handled like FITVIEW, since it is not
        // FULLVIEW.
        if(fitView == WsCamera.FITIMAGE && wid <= mWidth && hei <= mHeight) {
            mViewWidth = wid;
            mViewHeight = hei;
        }else if(vW-fW > 0.01f) {
            if(fitView == WsCamera.FULLVIEW) {
                mViewWidth = mWidth;
                mViewHeight = (int)((float) mWidth / fW);
            }else{
                mViewWidth = (int)((float) mHeight * fW);
                mViewHeight = mHeight;
            }
        }else{
            if(fitView == WsCamera.FULLVIEW) {
                mViewWidth = (int) ((float) mHeight * fW);
                mViewHeight = mHeight;
            }else{
                mViewWidth = mWidth;
                mViewHeight = (int)((float) mWidth / fW);
            }
        }
        // The offsets centre the viewport. They are negative when FULLVIEW makes it larger than
        // the target, so the overflow is split evenly on both sides.
        mViewX = (int)((float)(mWidth-mViewWidth)/2.0f);
        mViewY = (int)((float)(mHeight-mViewHeight)/2.0f);
    }

    //绘制纹理
    private void drawTexture(WrGlCore eglCore, int texture, int wid, int hei) {
        mProgram.use();
        setMatrix();
        // FITDEFAULT stretches the image over the whole target, whatever its aspect.
        if(mFitView != WsCamera.FITDEFAULT) {
            calcViewport(wid, hei, mFitView);
            GLES20.glViewport(mViewX, mViewY, mViewWidth, mViewHeight);
        }else{
            GLES20.glViewport(0, 0, mWidth, mHeight);
        }

        GLES20.glClearColor(mRed, mGreen, mBlue, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // The attribute offsets are set while the VBO is bound. GL keeps that buffer with each
        // attribute, so unbinding afterwards does not detach them.
        mVBO.bindBuffer();
        mProgram.setAttribOffset(mVertexAttrib, 2, GLES20.GL_FLOAT, 0);
        mProgram.setAttribOffset(mTexCoordAttrib, 2, GLES20.GL_FLOAT, mVertexSize);
        mVBO.unbindBuffer();
        int pos = GLES20.glGetUniformLocation(mProgram.getProgram(), "sampler");
        // Samples on texture unit 1, while WsBeautyFilter uses unit 0. The sampler uniform is
        // given the same unit index.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(pos, 1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Presents the frame on the EGL surface that onDraw made current.
        eglCore.swapBuffers();
        GLES20.glDisableVertexAttribArray(mVertexAttrib);
        GLES20.glDisableVertexAttribArray(mTexCoordAttrib);
    }

    //初始化OpenGL ES
    public void onInit(WrGlCore eglCore){
        // A non-null mVBO marks a finished init, so repeat calls do nothing; without a target
        // there is nothing to draw to.
        if(null != mVBO || null == mTargetSurface) {
            return;
        }

        Log.i(TAG, "call WrSurfaceDraw onInit");
        resetTarget(eglCore);

        // A filter is only created when setShaderSource gave a non-empty vertex source before this
        // call. Its GL objects are built on the first onDraw, once the frame size is known.
        if(null != mVertexSource && !mVertexSource.isEmpty()) {
            Log.i(TAG, "call WsBeautyFilter");
            mFilter = new WsBeautyFilter(mVertexSource, mFragmentSource);
        }

        mProgram.link(VERTEX_SOURCE, FRAGMENT_SOURCE);
        mProgram.use();
        mVBO = new GlVertexBuffer();
        mVBO.create(mVertexSize + TEXTURE_COOR.length*4);
        mVBO.bindBuffer();

        //填充VBO
        FloatBuffer floatBuffer = ByteBuffer.allocateDirect(mVertexSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        floatBuffer.put(VERTEX_COOR).position(0);
        mVBO.assignData(0, mVertexSize, floatBuffer);

        floatBuffer = ByteBuffer.allocateDirect(TEXTURE_COOR.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        floatBuffer.put(TEXTURE_COOR).position(0);
        mVBO.assignData(mVertexSize, TEXTURE_COOR.length*4, floatBuffer);
        // The locations are cached here because drawTexture needs them on every frame.
        mVertexAttrib = mProgram.getAttribLoc("aVertexCoord");
        mTexCoordAttrib = mProgram.getAttribLoc("aTexCoord");
        mVBO.unbindBuffer();
    }

    //更新EGL
    public void updateTarget() {
        mNeedUpdateTarget = true;
    }

    //重置EGL
    public void resetTarget(WrGlCore eglCore) {
        // Rebuilds only when flagged; an EGL surface still held is destroyed first.
        if(mNeedUpdateTarget) {
            mNeedUpdateTarget = false;
            if(null != mSurface && mSurface != EGL14.EGL_NO_SURFACE) {
                eglCore.destroyEGLSurface(mSurface);
            }
            // Each kind of target hands EGL a different native window object: a SurfaceTexture, a
            // SurfaceHolder, or the Surface itself.
            if(mTargetSurface instanceof TextureView){
                mSurface = eglCore.createSurface(((TextureView) mTargetSurface).getSurfaceTexture());
            }else if(mTargetSurface instanceof SurfaceView){
                mSurface = eglCore.createSurface(((SurfaceView) mTargetSurface).getHolder());
            }else if(mTargetSurface instanceof Surface){
                mSurface = eglCore.createSurface(mTargetSurface);
            }else{
                mSurface = EGL14.EGL_NO_SURFACE;
            }
        }
    }

    //渲染
    public void onDraw(WrGlCore eglCore, int texture, int wid, int hei){
        // Nothing is drawn while paused or before onInit has built the VBO.
        if(mPause || null == mVBO) {
            return;
        }
        //重置EGL
        if(mNeedUpdateTarget) {
            resetTarget(eglCore);
        }
        //绑定EGL
        eglCore.attachCurrentThread(mSurface);
        //滤镜
        if(null != mFilter) {
            // WsBeautyFilter.onInit builds only on its first call, so the filter keeps the first
            // frame's size even if wid and hei change later.
            mFilter.onInit(wid, hei);
            // The filter returns its framebuffer texture, or the input texture unchanged when its
            // program failed. Either way drawTexture gets a texture to sample.
            drawTexture(eglCore, mFilter.onDraw(texture, mIntensity, mRed, mGreen, mBlue), wid, hei);
        }else{
            drawTexture(eglCore, texture, wid, hei);
        }
    }

    //设置绘制目标背景
    public void setBkColor(float r, float g, float b) {
        mRed = r;
        mGreen = g;
        mBlue = b;
    }

    //释放资源
    public void onRelease(WrGlCore eglCore){
        // The EGL surface is dropped here even when onInit never ran.
        if(mSurface != EGL14.EGL_NO_SURFACE) {
            eglCore.destroyEGLSurface(mSurface);
            mSurface = EGL14.EGL_NO_SURFACE;
        }
        if(null != mVBO) {
            mProgram.release();
            mVBO.release();
            if(mFilter != null)
                mFilter.onRelease();
            // A null mVBO makes onDraw skip until onInit builds everything again.
            mVBO = null;
            // A fresh program object replaces the released one so a later onInit can link again.
            // The flag makes that onInit create a new EGL surface.
            mProgram = new GlProgram();
            mFilter = null;
            mNeedUpdateTarget = true;
        }
    }
}
