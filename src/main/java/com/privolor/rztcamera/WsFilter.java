/*
 * Base for shader passes. It holds one program and one VBO for a quad, with vertex positions first
 * and texture coordinates after them. Subclasses call initShader and init before drawQuad. release
 * frees both objects and sets them to null so the pair can be built again.
 */
package com.privolor.rztcamera;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class WsFilter {
    protected GlProgram mProgram;
    protected GlVertexBuffer mVBO;

    protected void initShader(String vertexSource, String fragmentSource){
        mProgram = new GlProgram();
        mProgram.link(vertexSource, fragmentSource);
    }

    protected void init(final float[] fVertex, final float[] fTexture) {
        // Builds only once; a second call with other arrays leaves the existing VBO unchanged
        // until release.
        if(null == mVBO) {

            mVBO = new GlVertexBuffer();
            // One buffer holds both arrays: 8 plus 8 floats make 64 bytes, with positions at byte
            // 0 and texture coordinates at byte 32.
            mVBO.create(fVertex.length * 4 + fTexture.length * 4);
            mVBO.bindBuffer();
            FloatBuffer floatBuff = ByteBuffer.allocateDirect(fVertex.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            floatBuff.put(fVertex).position(0);
            mVBO.assignData(0, fVertex.length*4, floatBuff);

            // texture coordinates follow the vertex data
            floatBuff = ByteBuffer.allocateDirect(fTexture.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            floatBuff.put(fTexture).position(0);
            mVBO.assignData(fVertex.length*4, fTexture.length*4, floatBuff);
            mVBO.unbindBuffer();
        }
    }

    /**
     * Draws the quad from the VBO, its texture coordinates at textureOffset bytes.
     */
    protected void drawQuad(int textureOffset) {
        mVBO.bindBuffer();
        // The program must already be in use, and these attribute names must match those declared
        // in the linked shaders.
        mProgram.setAttribOffset("aVertexCoord", 2, GLES20.GL_FLOAT, 0);
        mProgram.setAttribOffset("aTexCoord", 2, GLES20.GL_FLOAT, textureOffset);
        mVBO.unbindBuffer();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    protected void release(){
        if(null != mProgram) {
            mProgram.release();
            mProgram = null;
        }
        if(null != mVBO) {
            mVBO.release();
            mVBO = null;
        }
    }
}
