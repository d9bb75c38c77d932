/*
 * Runs the library end to end under Robolectric. It sets the global context, registers one camera,
 * opens it through WsCamera and adds a 1280x720 output surface. It then waits for the GL thread to
 * start the preview, pushes one grey frame into the preview callback, reads the newest frame back
 * as a Bitmap and closes the camera.
 */
package com.privolor.rztcamera.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import com.privolor.rztcamera.SceneGather;
import com.privolor.rztcamera.WsCamera;
import com.privolor.rztilib.RZTGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The host framework's part, run under Robolectric: Robolectric's ShadowCamera is the camera and
 * its EGL14/GLES20 shadows are the GPU.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        RZTGlobal.setContext(RuntimeEnvironment.getApplication());
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        WsCamera camera = WsCamera.getWsCamera();
        camera.init("0");
        camera.addSurface(new Surface(new SurfaceTexture(1)), 1280, 720, "", "");

        // The preview starts on the GL thread; then the camera delivers one grey NV21 frame.
        Object controller = ReflectionHelpers.getStaticField(WsCamera.class, "mCameraCtrl");
        Camera opened = null;
        // init starts the preview asynchronously on the GL thread, so this polls up to 100 times
        // at 50 ms each, about five seconds. It stops as soon as the shadow camera reports
        // previewing, and each pass reads the controller's mCamera holder and then its Camera by
        // reflection.
        for (int i = 0; i < 100 && (opened == null || !shadowOf(opened).isPreviewing()); i++) {
            Thread.sleep(50);
            opened = ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "mCamera"), "mCamera");
        }
        Point size = camera.getPrewiewSize();
        // NV21 is a full-size Y plane followed by an interleaved VU plane of half that size, so
        // 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.x * size.y * 3 / 2];
        // 128 in every byte gives mid luma with neutral chroma, a flat grey.
        Arrays.fill(frame, (byte) 128);
        shadowOf(opened).invokePreviewCallback(frame);

        Bitmap bitmap = new SceneGather().gatherImage();
        System.out.printf("frame %dx%d, pixel(0,0) %08x%n", bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixel(0, 0));
        camera.closeCamera();
    }
}
