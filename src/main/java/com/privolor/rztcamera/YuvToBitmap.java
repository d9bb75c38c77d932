/*
 * Keeps a Context-taking converter interface but holds no state. The constructor and release do
 * nothing, and conversion forwards to WrCamera.rgb2Bitmap.
 */
package com.privolor.rztcamera;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * NV21 to Bitmap converter held by WrCamera. The conversion itself is WrCamera.rgb2Bitmap.
 */
class YuvToBitmap {

    public YuvToBitmap(Context context) {
    }

    public Bitmap nv21ToBitmap(byte[] data, int width, int height) {
        return WrCamera.rgb2Bitmap(data, width, height);
    }

    public void release() {
    }
}
