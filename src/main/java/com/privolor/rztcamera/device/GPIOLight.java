/*
 * Writes an integer as decimal text to fixed files under /sys to switch outputs. Each sender gets
 * the GPIO for its path from GPIOFactory, so a path is opened on first use and later calls reuse
 * the same output stream. It then writes the text and flushes. The two screen methods do nothing.
 */
package com.privolor.rztcamera.device;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

class GPIOLight {
    private static final String write_madaz="/sys/devices/platform/skey/madaz";
    private static final String write_madaf="/sys/devices/platform/skey/madaf";
    private static final String write_hw="/sys/devices/platform/skey/hw";
    private static final String write_ys="/sys/devices/platform/skey/ys";
    private static final String Write_Camera_Light = "/sys/devices/ff140000.i2c/i2c-1/1-0030/bg";

    /**
     * 控制摄像头灯
     */
    public static void sendCameraLight(int key) {
        // Appending key to an empty string gives its decimal text, e.g. 1 becomes "1" and -1
        // becomes "-1"; no newline is added.
        String str = "";
        str += key;
        // Port 0 and type 0 matter only when this path is first opened; later calls return the
        // cached entry.
        GPIO gpio = GPIOFactory.getGpio(Write_Camera_Light, 0, 0);
        if (gpio != null){
            OutputStream out = gpio.getOutPutStream();
            // out is null when opening failed, and the write is then skipped without any error.
            if (out != null) {
                try {
                    out.write(str.getBytes(), 0, str.getBytes().length);
                    out.flush();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing; the Context is not used.
     */
    public static void sendScreenLight(Context context) {
    }

    public static void sendScreenOff(Context context) {
    }

    //开锁板锁风口的步进杆
    public  static void sendFanLock(int key){
        String str = "";
        str += key;
        GPIO gpio = GPIOFactory.getGpio(write_ys, 0, 0);
        if (gpio != null){
            OutputStream out = gpio.getOutPutStream();
            if (out != null) {
                try {
                    out.write(str.getBytes(), 0, str.getBytes().length);
                    out.flush();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //开锁板打开剪口锁
    public  static void sendUnLockHandle(int key){
        String str = "";
        str += key;
        GPIO gpio = GPIOFactory.getGpio(write_madaf, 0, 0);
        if (gpio != null){
            OutputStream out = gpio.getOutPutStream();
            if (out != null) {
                try {
                    out.write(str.getBytes(), 0, str.getBytes().length);
                    out.flush();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //开锁板打开照明灯
    public  static void sendLightHandle(int key){
        String str = "";
        str += key;
        GPIO gpio = GPIOFactory.getGpio(write_hw, 0, 0);
        if (gpio != null){
            OutputStream out = gpio.getOutPutStream();
            if (out != null) {
                try {
                    // Only this sender logs the key before writing.
                    Log.i("DeviceControl", "" + key);
                    out.write(str.getBytes(), 0, str.getBytes().length);
                    out.flush();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
