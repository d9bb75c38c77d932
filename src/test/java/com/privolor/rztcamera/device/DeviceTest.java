/*
 * Exercises the GPIO layer against temporary files instead of device nodes. The camera light
 * writes 1 on open and 0 on close into the control file that GPIOFactory has cached under the
 * light's sysfs path. GPIOFactory returns the same GPIO for a repeated path, creates a .txt file
 * for a named port, and its cache count follows ports as they are added and deleted.
 */
package com.privolor.rztcamera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cameraLightWritesOneThenZeroToItsControlFile() throws Exception {
        // The light's control file stands in a temporary file, cached under the control file's path.
        File control = folder.newFile("bg");
        GPIO light = new GPIO(0, 0, control.getPath());
        light.setFileName("/sys/devices/ff140000.i2c/i2c-1/1-0030/bg");
        // Registering the light first lets openLight find it in the cache instead of opening the
        // real path.
        GPIOFactory.addGpio(light);

        WsCameraLight.openLight();
        assertEquals("1", read(control));
        WsCameraLight.closeLight();
        // "10" shows that writes append, so both values remain in the file.
        assertEquals("10", read(control));
    }

    @Test
    public void portsAreOpenedOnceAndCached() throws Exception {
        int size = GPIOFactory.getListSize();
        String path = new File(folder.getRoot(), "port").getPath();
        GPIO port = GPIOFactory.getGpio(path, 3, 1);
        assertSame(port, GPIOFactory.getGpio(path, 3, 1));
        port.getOutPutStream().write('7');
        // A byte written through the output stream reads back through the input stream of the same
        // file.
        assertEquals('7', port.getInputStream().read());

        String dir = folder.getRoot().getPath();
        GPIO led = GPIOFactory.getGpio(dir, "led", 4, true);
        assertSame(led, GPIOFactory.getGpio(dir, "led", 4, true));
        assertTrue(new File(dir, "led.txt").exists());
        // Two new cache entries, one per distinct port; deleteGpio then removes only the named
        // led.
        assertEquals(size + 2, GPIOFactory.getListSize());

        new GPIOFactory().deleteGpio(dir, "led");
        assertEquals(size + 1, GPIOFactory.getListSize());
    }
}
