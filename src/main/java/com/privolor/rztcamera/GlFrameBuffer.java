/*
 * Renders off screen into a texture: setup creates a framebuffer with an RGBA texture of the given
 * size as its colour attachment, bindFramebuffer sends later draws into it, unbindFramebuffer
 * restores the default framebuffer, and getTextureId exposes the texture for sampling. Every call
 * needs a current GL context on the calling thread, and setup must come before bind.
 */
package com.privolor.rztcamera;

import android.opengl.GLES20;
import android.util.Log;

class GlFrameBuffer {
    private int mTextureId = 0;
    private int mFrameBufferId = 0;
    private int mWidth = 800;
    private int mHeight = 600;

    public GlFrameBuffer() {
    }

    public int getTextureId() {
        return mTextureId;
    }

    public void bindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferId);
    }

    public void unbindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Returns with framebuffer 0 bound, so callers must call bindFramebuffer before drawing; an
     * incomplete status is only logged and both ids are kept.
     */
    public void setup(int wid, int hei) {
        int[] val = {0};
        //生成帧缓冲区
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glGenFramebuffers(1, val, 0);
        mFrameBufferId = val[0];
        //绑定所创建的离屏帧缓冲区对象，在以后，所有的OpenGL ES绘制调用将会指向它
        //而不是让窗体管理系统，默认情况下，OpenGL ES会绑定到窗体管理系统创建的默认帧缓冲区

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferId);
        mWidth = wid;
        mHeight = hei;

        mTextureId = WrGlUtil.genTexture();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        // Null data allocates uninitialised storage of four bytes per pixel, e.g. 800x600 gives
        // 1,920,000 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, wid, hei, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTextureId, 0);


        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);

        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("WR:", "glCheckFramebufferStatus is error->" + status);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Zero means no object, and resetting each id to zero makes a second release do nothing.
     */
    public void release() {
        int[] val = {mTextureId};
        if (mTextureId > 0) {
            GLES20.glDeleteTextures(1, val, 0);
            mTextureId = 0;
        }
        if (mFrameBufferId > 0) {
            val[0] = mFrameBufferId;
            GLES20.glDeleteFramebuffers(1, val, 0);
            mFrameBufferId = 0;
        }
    }
}
