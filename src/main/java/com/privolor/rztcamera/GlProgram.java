/*
 * Holds one GL shader program and its two shaders: link compiles both sources through WrGlUtil and
 * links them, use makes the program current, and the attribute helpers look up a location by name,
 * describe its layout and enable it. -1 marks a handle that is not held; release deletes each held
 * handle and resets it, so it can follow a failed link or run twice.
 */
package com.privolor.rztcamera;

import android.opengl.GLES20;

import java.nio.Buffer;

class GlProgram {
    private int mProgram = -1;
    private int mVertexShader = -1;
    private int mFragmentShader = -1;

    boolean link(String vshader, String fshader) {
        mVertexShader = WrGlUtil.loadShader(GLES20.GL_VERTEX_SHADER, vshader);
        mFragmentShader = WrGlUtil.loadShader(GLES20.GL_FRAGMENT_SHADER, fshader);
        mProgram = WrGlUtil.linkProgram(mVertexShader, mFragmentShader);
        // A program id below 1 counts as failure; release then deletes whichever shaders were
        // created.
        if (mProgram < 1) {
            release();
            return false;
        }
        return true;
    }

    void use() {
        GLES20.glUseProgram(mProgram);
    }

    int getProgram() {
        return mProgram;
    }

    int getAttribLoc(String name) {
        return GLES20.glGetAttribLocation(mProgram, name);
    }

    int getUniformLoc(String name) {
        return GLES20.glGetUniformLocation(mProgram, name);
    }

    int setAttrib(String name, int coordsPerVertex, int type, Buffer buffer) {
        int loc = getAttribLoc(name);
        GLES20.glVertexAttribPointer(
                loc, coordsPerVertex, type, false, 0, buffer);
        GLES20.glEnableVertexAttribArray(loc);
        return loc;
    }

    int setAttribOffset(String name, int coordsPerVertex, int type, int offset) {
        int loc = getAttribLoc(name);
        return setAttribOffset(loc, coordsPerVertex, type, offset);
    }

    /**
     * The offset is read relative to the buffer bound to GL_ARRAY_BUFFER, so the vertex buffer
     * must be bound first; stride 0 means tightly packed values.
     */
    int setAttribOffset(int loc, int coordsPerVertex, int type, int offset) {
        GLES20.glVertexAttribPointer(
                loc, coordsPerVertex, type, false, 0, offset);
        GLES20.glEnableVertexAttribArray(loc);
        return loc;
    }

    void release() {
        if (-1 != mProgram) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = -1;
        }
        if (-1 != mVertexShader) {
            GLES20.glDeleteShader(mVertexShader);
            mVertexShader = -1;
        }
        if (-1 != mFragmentShader) {
            GLES20.glDeleteShader(mFragmentShader);
            mFragmentShader = -1;
        }
    }
}
