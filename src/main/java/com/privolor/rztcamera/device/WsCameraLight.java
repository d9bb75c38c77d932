/*
 * Turns the camera light on or off by writing 1 or 0.
 */
package com.privolor.rztcamera.device;

public class WsCameraLight {

    public static void openLight() {
        GPIOLight.sendCameraLight(1);
    }

    public static void closeLight() {
        GPIOLight.sendCameraLight(0);
    }
}
