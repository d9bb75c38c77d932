/*
 * Runs one offscreen shader pass. The input texture is drawn through the caller's shader pair into
 * a framebuffer sized at the first onInit, and onDraw returns that framebuffer's texture for the
 * next pass to sample. onInit must come before onDraw. It builds the framebuffer, program and VBO
 * only while mProgram is null, which holds until onRelease.
 */
package com.privolor.rztcamera;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

class WsBeautyFilter extends WsFilter {

    private        GlFrameBuffer    mFrameBuffer;
    private        int              mWidth          = 640;
    private        int              mHeight         = 480;
    private        String           mVertexSource   = "";
    private        String           mFragmentSource = "";
    static final float[]            VERTEX_COOR     = {-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f};
    static final float[]            TEXTURE_COOR    = {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f};

    public WsBeautyFilter(String vertexSource, String fragmentSource) {
        mVertexSource = vertexSource;
        mFragmentSource = fragmentSource;
    }

    public void onInit(int wid, int hei) {
        if(null == mProgram) {
            mWidth = wid;
            mHeight = hei;
            mFrameBuffer = new GlFrameBuffer();
            mFrameBuffer.setup(wid, hei);
            initShader(mVertexSource, mFragmentSource);
            init(VERTEX_COOR, TEXTURE_COOR);
        }
    }

    public void setSingleStepOffset(int width, int height){
        int location = mProgram.getUniformLoc("singleStepOffset");
        if(location >= 0){
            // One texel step in texture coordinates; for 640x480 this is (0.0015625, 0.0020833).
            float[] singleStepOffset = new float[]{1.0f / width, 1.0f / height};
            FloatBuffer floatBuffer = FloatBuffer.wrap(singleStepOffset);
            GLES20.glUniform2fv(location, 1, floatBuffer);
        }
    }

    public void setIntensity(float intensity){
        int location = mProgram.getUniformLoc("intensity");
        if(location >= 0) {
            GLES20.glUniform1f(location, intensity);
        }
    }

    public int onDraw(int texture, float intensity, float r, float g, float b){
        // A program id below 1 means linking gave no usable program. Returning the input texture
        // lets the caller draw the frame unfiltered.
        if (mProgram.getProgram() < 1){
            Log.i("Wr:WsBeautyFilter", "init program failed");
            return texture;
        }
        // While the framebuffer is bound, the viewport, clear and draw write only to its offscreen
        // texture.
        mFrameBuffer.bindFramebuffer();
        mProgram.use();
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClearColor(0.2f, 0.2f, 0.2f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        int pos = GLES20.glGetUniformLocation(mProgram.getProgram(), "sampler");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(pos, 0);

        setSingleStepOffset(mWidth, mHeight);
        setIntensity(intensity);

        // The texture coordinates start after the 8 vertex floats, at byte 32.
        drawQuad(VERTEX_COOR.length*4);

        mFrameBuffer.unbindFramebuffer();
        return mFrameBuffer.getTextureId();
    }

    public void onRelease() {
        if(mFrameBuffer != null)
            mFrameBuffer.release();
        // super.release sets mProgram to null, so a later onInit rebuilds the framebuffer, program
        // and VBO.
        super.release();
    }
}
