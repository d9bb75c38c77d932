/*
 * Static GL helpers for the thread with a current context. Compile and link log the info log,
 * delete the failed object and return 0, so 0 is the only failure signal callers check. Texture
 * creation sets linear filtering and clamped edges, and asset text is read whole as UTF-8.
 */
package com.privolor.rztcamera;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shader, program and texture helpers, and shader text from the app's assets.
 */
class WrGlUtil {
    private static final String TAG = "Wr:WrGlUtil";

    //编译着色器，失败返回0
    static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = {0};
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // 0 is never a valid shader name, so the failed object is deleted and callers get 0
        // instead.
        if (status[0] == 0) {
            Log.e(TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    //链接着色器程序，失败返回0
    static int linkProgram(int vertexShader, int fragmentShader) {
        // The shaders are neither detached nor deleted here; the caller keeps them.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = {0};
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Shorthand for an ordinary 2D texture.
     */
    static int genTexture() {
        return genTexture(GLES20.GL_TEXTURE_2D);
    }

    /**
     * A new texture bound to target, with linear filtering and clamped edges.
     */
    static int genTexture(int target) {
        int[] texture = {0};
        GLES20.glGenTextures(1, texture, 0);
        // The texture stays bound to target on return, so the parameters set next, and any upload
        // that follows, act on it.
        GLES20.glBindTexture(target, texture[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture[0];
    }

    //读取assets中的文本，失败返回空串
    static String loadString(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, and the loop also stops on a 0-byte read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "load asset failed: " + name, e);
            // An empty string is returned for any read failure, so callers cannot tell a missing
            // asset from an empty one.
            return "";
        }
    }
}
