/*
 * Drives a camera through the android.hardware.Camera API: initCamera opens a camera by index and
 * applies the nearest supported picture and preview sizes and a focus mode, startPreviewing
 * streams into a SurfaceTexture while onPreviewFrame keeps the latest NV21 frame, and getBitmap
 * converts that frame through YuvToBitmap. The setters edit the cached mParams and push it with
 * setParameters, so they reach the device only after a successful open. The instance lock guards
 * the preview flag and the frame shared between the camera callback and callers. Static helpers
 * convert NV21 to ARGB in plain Java.
 */
package com.privolor.rztcamera;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.privolor.rztilib.RZTGlobal;

import java.io.IOException;
import java.util.List;

class WrCamera implements Camera.PreviewCallback {
    private Camera mCamera;
    private Camera.Parameters mParams;
    private int mType = 0;
    /**
     * Requested sizes until the camera opens, then overwritten in place with the supported sizes
     * actually chosen.
     */
    private Point mPreviewSize;
    private Point mPictureSize;
    private boolean mIsPreviewing = false;
    private byte[] mBytes;
    private SurfaceTexture mSurfaceTex;
    YuvToBitmap mNv21Bit = null;


    public WrCamera() {
        mPreviewSize = new Point(800, 600);
        mPictureSize = new Point(800, 600);
    }

    /**
     * Keeps the caller's Point itself; once open, the int overload writes the chosen supported
     * size into its x and y, so the caller's object changes too.
     */
    public void setPreviewSize(Point size) {
        mPreviewSize = size;
        if (null != mParams) {
            setPreviewSize(mPreviewSize.x, mPreviewSize.y);
        }
    }

    public Point getPreviewSize() {
        return mPreviewSize;
    }

    public void setPictureSize(Point size) {
        mPictureSize = size;
        if (null != mParams) {
            setPictureSize(mPictureSize.x, mPictureSize.y);
        }
    }

    public Point getPictureSize() {
        return mPictureSize;
    }

    public void initCamera(int type) {
        mType = type;
        int numOfCams = Camera.getNumberOfCameras();

        // Does nothing when a camera is already open or the device reports none; an open failure
        // is printed and leaves mCamera null, so nothing else is set up.
        if (null == mCamera && numOfCams > 0) {
            try {
                mCamera = Camera.open(mType);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (null != mCamera) {

                mCamera.setDisplayOrientation(0);

                mParams = mCamera.getParameters();

                setPictureSize(mPictureSize.x, mPictureSize.y);
                setPreviewSize(mPreviewSize.x, mPreviewSize.y);
                setAutoFocusMode();

            }
        }
    }

    public boolean isPreviewing() {
        return mIsPreviewing;
    }

    /**
     * Does nothing without a camera or while already previewing; the texture is reattached only
     * when it differs, and an IOException while attaching leaves mIsPreviewing false.
     */
    public synchronized void startPreviewing(SurfaceTexture tex) {
        try {
            if (null != mCamera && !isPreviewing()) {
                Log.i("WR:", "startPreviewing");
                if (mSurfaceTex != tex) {
                    mCamera.setPreviewTexture(tex);
                }
                mSurfaceTex = tex;
                mCamera.setPreviewCallback(this);
                mCamera.startPreview();
                mIsPreviewing = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void stopPreviewing() {
        try {
            if (null != mCamera && isPreviewing()) {
                // The callback is removed before stopping so no further frames reach mBytes; the
                // last stored frame stays.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                Log.i("WR:", "stopPreviewing");
                mIsPreviewing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void closeCamera() {
        if (null != mNv21Bit) {
            mNv21Bit.release();
            mNv21Bit = null;
        }

        if (null != mCamera) {
            stopPreviewing();
            mCamera.release();
            mCamera = null;
            // Clearing the texture makes the next startPreviewing attach it again.
            mSurfaceTex = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this) {
            mBytes = data;
        }
    }


    public Bitmap getBitmap() {
        byte[] data;
        YuvToBitmap converter;

        // The frame and converter references are taken under the lock and decoded outside it, so
        // frame delivery is not blocked by the conversion. The converter is created lazily, once,
        // and recreated after closeCamera.
        synchronized (this) {
            data = mBytes;

            if (null == mNv21Bit) {
                mNv21Bit = new YuvToBitmap(RZTGlobal.getContext());
            }
            converter = mNv21Bit;
        }

        if (data != null) {
            // NV21 bytes carry no dimensions, so the frame is decoded with the current preview
            // size.
            return converter.nv21ToBitmap(data, getPreviewSize().x, getPreviewSize().y);
        }

        return null;
    }


    /**
     * Holds clamped 0..255 values in signed bytes, so 128..255 read as negative in Java.
     */
    public static class RGB {
        public byte r;  //0 到255 
        public byte g;  //0 到255 
        public byte b;  //0 到255
    }

    private static byte roundByte(int data) {
        // Clamps then casts, e.g. 300 becomes 255 and is stored as (byte) -1, while -5 becomes 0.
        return (byte) ((data < 0) ? 0 : (data > 255 ? 255 : data));
    }

    private static RGB yuvTorgb(byte y, byte u, byte v) {
        RGB rgb = new RGB();
        // Bytes are masked to 0..255 and chroma is centred on 128; e.g. y=100, u=128, v=200 gives
        // r = 100 + 1.4075*72 = 201, g = 100 - 0.7169*72 = 48 after truncation, b = 100.
        int r = (int) ((y & 0xff) + 1.4075 * ((v & 0xff) - 128));
        int g = (int) ((y & 0xff) - 0.3455 * ((u & 0xff) - 128) - 0.7169 * ((v & 0xff) - 128));
        int b = (int) ((y & 0xff) + 1.779 * ((u & 0xff) - 128));
        rgb.r = roundByte(r);
        rgb.g = roundByte(g);
        rgb.b = roundByte(b);

        return rgb;
    }


    public static int convertByteToInt(byte data) {

        // Recombines the two nibbles into the unsigned value: (byte) 0xC8 is -56, its high nibble
        // is (-56 >> 4) & 0x0F = 12 and its low nibble 8, so 12*16+8 = 200.
        int highBit = (data >> 4) & 0x0F;
        int lowBit = 0x0F & data;
        return highBit * 16 + lowBit;
    }


    /**
     * Expects width*height luma bytes followed by half-resolution interleaved V,U pairs, V first,
     * one pair per 2x2 pixel block, so nv21 must hold at least width*height*3/2 bytes; returns one
     * opaque ARGB int per pixel.
     */
    public static int[] nv21ToRGB(byte[] nv21, int width, int height) {
        int framesize = width * height;
        int i = 0, j = 0, yp = 0;
        int uvp = 0, u = 0, v = 0;

        int[] rgba = new int[framesize];

        for (i = 0; i < height; i++) {
            yp = i * width;
            // Rows i and i+1 share chroma row i/2; e.g. width 4, height 2: pixel (1,3) has yp 7
            // and uvp 8, and reads V at 10 and U at 11.
            uvp = framesize + (i / 2) * width;
            for (j = 0; j < width; j++, yp++) {
                v = nv21[uvp + (j / 2) * 2];
                u = nv21[uvp + (j / 2) * 2 + 1];

                RGB rgb = yuvTorgb(nv21[yp], (byte) u, (byte) v);
                int R = convertByteToInt(rgb.r);
                int G = convertByteToInt(rgb.g);
                int B = convertByteToInt(rgb.b);
                rgba[yp] = R << 16 | G << 8 | B | 0xFF000000;
            }
        }

        return rgba;
    }


    /*****************将NV21数据转换成位图********************/
    public static Bitmap rgb2Bitmap(byte[] data, int w, int h) {
        int[] colors = nv21ToRGB(data, w, h);
        if (colors == null) {
            return null;
        }

        return Bitmap.createBitmap(colors, 0, w, w, h,
                Bitmap.Config.ARGB_8888);
    }

    /**
     * min_fps is in frames per second; the chosen range is applied at once and needs an opened
     * camera.
     */
    public void setCameraFps(int min_fps) {
        if (mParams != null) {
            int[] res = calcPreviewFps(min_fps, mParams.getSupportedPreviewFpsRange());
            mParams.setPreviewFpsRange(res[0], res[1]);
            mCamera.setParameters(mParams);
        }
    }

    public void setAutoFocusMode() {
        if (null != mParams) {
            try {
                List<String> rFocusModes = mParams.getSupportedFocusModes();

                // Continuous-picture focus is preferred, otherwise the first supported mode; an
                // empty list leaves the focus mode unchanged.
                if (rFocusModes.size() > 0 && rFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    mCamera.setParameters(mParams);
                } else if (rFocusModes.size() > 0) {
                    mParams.setFocusMode(rFocusModes.get(0));
                    mCamera.setParameters(mParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setPreviewSize(int width, int height) {
        if (mParams != null) {

            List<Camera.Size> resolutionList = mParams.getSupportedPreviewSizes();
            Camera.Size previewSize = calcOptimalCameraSize(resolutionList, width, height);
            try {
                mPreviewSize.x = previewSize.width;
                mPreviewSize.y = previewSize.height;
                mParams.setPreviewSize(previewSize.width, previewSize.height);
                mCamera.setParameters(mParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setPictureSize(int width, int height) {
        if (mParams != null) {

            List<Camera.Size> resolutionList = mParams.getSupportedPictureSizes();
            Camera.Size resolution = calcOptimalCameraSize(resolutionList, width, height);
            try {
                mPictureSize.x = resolution.width;
                mPictureSize.y = resolution.height;
                mParams.setPictureSize(resolution.width, resolution.height);
                mCamera.setParameters(mParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    //计算最佳相机尺寸：宽度最接近，其次高度最接近
    private static Camera.Size calcOptimalCameraSize(List<Camera.Size> resolutionList, int width, int height) {
        // Two passes: the first finds the smallest width difference, the second picks, among sizes
        // with that difference, the one with the smallest height difference, keeping the first on
        // ties. E.g. requesting 800x600 from 1280x720, 800x480, 800x600, 640x480 leaves 800x480
        // and 800x600, and 800x600 wins with height difference 0. Widths above and below tie, so
        // 760 and 840 both differ by 40.
        Camera.Size resolution = null;
        double min_diff_height = Double.MAX_VALUE;
        double min_diff_width = Double.MAX_VALUE;

        for (Camera.Size size : resolutionList) {
            if (Math.abs(size.width - width) < min_diff_width) {
                min_diff_width = Math.abs(size.width - width);
            }
        }
        for (Camera.Size size : resolutionList) {
            if (Math.abs(size.width - width) == min_diff_width && Math.abs(size.height - height) < min_diff_height) {
                min_diff_height = Math.abs(size.height - height);
                resolution = size;
            }
        }

        return resolution;
    }

    private static int[] calcPreviewFps(int target_fps, List<int[]> fpsarr) {
        // Ranges are in thousandths of a frame per second, so 30 becomes 30000.
        target_fps *= 1000;
        // The first range is the fallback even if it excludes the target; later ranges replace it
        // only if they contain the target and have a smaller sum of distances to both ends. E.g.
        // for 30 with [15000,30000], [30000,30000], [7500,60000] the sums are 15000, 0 and 52500,
        // so the fixed range is returned.
        int[] closestRange = fpsarr.get(0);
        int measure = Math.abs(closestRange[0] - target_fps) + Math.abs(closestRange[1] - target_fps);
        for (int[] range : fpsarr) {
            if (target_fps >= range[0] && target_fps <= range[1]) {
                int curMeasure = Math.abs(range[0] - target_fps) + Math.abs(range[1] - target_fps);
                if (curMeasure < measure) {
                    closestRange = range;
                    measure = curMeasure;
                }
            }
        }
        return closestRange;
    }
}
