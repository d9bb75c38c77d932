/*
 * Owns one GL array buffer object, with -1 meaning none. create deletes any previous buffer,
 * allocates size bytes of uninitialised storage and leaves no array buffer bound.
 */
package com.privolor.rztcamera;

import android.opengl.GLES20;

import java.nio.Buffer;

class GlVertexBuffer {
    private int mVertexBuffer = -1;

    public void bindBuffer() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertexBuffer);
    }

    public void unbindBuffer() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public int create(int size) {
        int[] buffers = {0};
        release();
        GLES20.glGenBuffers(1, buffers, 0);
        mVertexBuffer = buffers[0];
        bindBuffer();
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size, null, GLES20.GL_STATIC_DRAW);
        unbindBuffer();
        return mVertexBuffer;
    }

    /**
     * Writes into whatever buffer is bound to GL_ARRAY_BUFFER, so bindBuffer must come first;
     * offset plus size must fit within the size given to create.
     */
    public void assignData(int offset, int size, Buffer buffer) {
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset, size, buffer);
    }

    public void release() {
        if (mVertexBuffer != -1) {
            int[] buffers = {mVertexBuffer};
            GLES20.glDeleteBuffers(1, buffers, 0);
            mVertexBuffer = -1;
        }
    }

}
