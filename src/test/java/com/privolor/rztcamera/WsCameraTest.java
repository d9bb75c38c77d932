/*
 * Drives the WsCamera singleton under Robolectric, with ShadowCamera providing a back camera 0 and
 * a front camera 1, and the GL shadows standing in for the GPU. Private state of the controller,
 * render and drawers is read by reflection. idleGl waits for the GL HandlerThread by posting a
 * latch behind queued work, so tests call it after anything that posts to that thread.
 * frameArrives simulates the native frame event that drives onFrameAvailable, while preview
 * callbacks feed the Bitmap path.
 */
package com.privolor.rztcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

import com.privolor.rztilib.RZTGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WsCameraTest {
    /**
     * All tests share this singleton, so the closeCamera in tearDown is what keeps them
     * independent.
     */
    private final WsCamera camera = WsCamera.getWsCamera();

    @Before
    public void setUp() {
        RZTGlobal.setContext(RuntimeEnvironment.getApplication());
        // A default CameraInfo has facing 0, which is CAMERA_FACING_BACK.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    @After
    public void tearDown() {
        camera.closeCamera();
    }

    private static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    private static Object controller() {
        return ReflectionHelpers.getStaticField(WsCamera.class, "mCameraCtrl");
    }

    private static Handler glHandler() {
        // This is the WrGlRunner's handler, created in start, so it is null until init has started
        // the GL thread.
        return field(field(controller(), "mEGLRender"), "mHandler");
    }

    /** Waits until the GL thread has run what is queued on it. */
    private static void idleGl() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // post returns false once the looper has quit, which catches a dead GL thread. The latch
        // counts down only after everything queued ahead of it has run.
        assertTrue(glHandler().post(done::countDown));
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static WrCameraRender render() {
        return field(controller(), "mCameraRender");
    }

    private static Camera openedCamera() {
        return field(field(controller(), "mCamera"), "mCamera");
    }

    /** The camera fills the render's texture, as the native side reports it. */
    private static void frameArrives() throws InterruptedException {
        // postEventFromNative is the hidden static SurfaceTexture entry that native code uses to
        // report a frame. It finds the texture through the weak reference and calls its listener,
        // WrCameraRender.onFrameAvailable, on the GL thread.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(render().getTexture())));
        idleGl();
    }

    private static WrSurfaceDraw draw(int index) {
        List<WrSurfaceDraw> draws = field(render(), "mDraws");
        return draws.get(index);
    }

    private static int[] viewport(WrSurfaceDraw draw) {
        // The drawer's viewport is read as x, y, width, height.
        return new int[]{field(draw, "mViewX"), field(draw, "mViewY"), field(draw, "mViewWidth"), field(draw, "mViewHeight")};
    }

    /** An NV21 frame of one colour. */
    private static byte[] nv21(int width, int height, int y, int v, int u) {
        // w*h Y bytes come first, then one V,U pair per 2x2 pixel block, with V at even offsets as
        // NV21 orders them. A 4x2 frame gives 8 Y bytes and 2 pairs.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) y);
        for (int i = width * height; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }

    private Surface startWithSurface(int width, int height, String vertex, String fragment) throws InterruptedException {
        camera.init("0");
        // Waits for the render's onInit, so the GL thread is ready before the drawer is added.
        idleGl();
        Surface surface = new Surface(new SurfaceTexture(9));
        camera.addSurface(surface, width, height, vertex, fragment);
        return surface;
    }

    @Test
    public void initOpensTheBackCameraForABadModeAndPreviewsOnTheRenderTexture() throws Exception {
        // "x" matches no camera mode, and camera 0 is still opened.
        assertTrue(camera.init("x"));
        idleGl();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(openedCamera()).isPreviewing());
        assertNotNull(render().getTexture());
        // The camera previews into the render's own SurfaceTexture.
        assertSame(render().getTexture(), field(field(controller(), "mCamera"), "mSurfaceTex"));
    }

    @Test
    public void getBitmapGivesTheNewestPreviewFrame() throws Exception {
        camera.init("0");
        idleGl();
        // There is no Bitmap before the first preview frame.
        assertNull(camera.getBitmap());
        shadowOf(openedCamera()).invokePreviewCallback(nv21(640, 480, 82, 240, 90));
        Bitmap bitmap = camera.getBitmap();
        assertEquals(640, bitmap.getWidth());
        assertEquals(480, bitmap.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
        // Y 82, V 240, U 90 converts to 0xffef0e0e. Both corners are checked, so the whole frame
        // has that colour.
        assertEquals(0xffef0e0e, bitmap.getPixel(0, 0));
        assertEquals(0xffef0e0e, bitmap.getPixel(639, 479));
        assertEquals(0xffef0e0e, new SceneGather().gatherImage().getPixel(3, 1));
    }

    @Test
    public void nv21ToRGBTakesEachColumnPairsOwnChroma() {
        // 4x2: columns 0-1 red, columns 2-3 blue.
        byte[] frame = {82, 82, 41, 41, 82, 82, 41, 41, (byte) 240, 90, 110, (byte) 240};
        // The frame's 8 Y bytes are 82 for columns 0-1 and 41 for columns 2-3. The pair (240, 90)
        // serves columns 0-1 and (110, 240) serves columns 2-3, so each column pair must take its
        // own chroma.
        int red = 0xffef0e0e, blue = 0xff0f0ff0;
        assertArrayEquals(new int[]{red, red, blue, blue, red, red, blue, blue}, WrCamera.nv21ToRGB(frame, 4, 2));
    }

    @Test
    public void sizesSnapToTheNearestSupported() {
        camera.init("0");
        // The default preview is 640x480. Requests snap to the nearest supported size: 300x200
        // becomes 320x240, and 790x590 becomes 800x600.
        assertEquals(new Point(640, 480), camera.getPrewiewSize());
        camera.setPriviewSize(new Point(300, 200));
        camera.setPictureSize(new Point(790, 590));
        assertEquals(new Point(320, 240), camera.getPrewiewSize());
        assertEquals(new Point(800, 600), camera.getPictureSize());
    }

    @Test
    public void aFrameIsDrawnOnAnAddedSurface() throws Exception {
        Surface surface = startWithSurface(1280, 720, "", "");
        camera.setSurfaceBkColor(surface, 0f, 0.5f, 1f);
        frameArrives();
        // For the expected viewport below, a 4:3 frame in 1280x720 gets the full height 720 and
        // width 720*4/3 = 960, centred at x = (1280 - 960) / 2 = 160.
        WrSurfaceDraw draw = draw(0);
        assertNotNull(field(draw, "mSurface"));
        assertNotNull(field(draw, "mVBO"));
        assertNull(field(draw, "mFilter"));
        assertEquals(0.5f, (float) field(draw, "mGreen"), 0f);
        // FITVIEW by default: the 800x600 frame letterboxed in 1280x720.
        assertArrayEquals(new int[]{160, 0, 960, 720}, viewport(draw));
    }

    @Test
    public void fitModesPlaceTheViewport() throws Exception {
        Surface surface = startWithSurface(1280, 720, "", "");
        camera.setFullView(surface, WsCamera.FULLVIEW);
        frameArrives();
        // FULLVIEW fills the width: 1280 wide and 1280*3/4 = 960 high, centred at y = (720 - 960)
        // / 2 = -120, which crops top and bottom.
        assertArrayEquals(new int[]{0, -120, 1280, 960}, viewport(draw(0)));
        camera.setFullView(surface, WsCamera.FITIMAGE);
        frameArrives();
        // FITIMAGE keeps the frame's own 800x600 centred: x = (1280 - 800) / 2 = 240 and y = (720
        // - 600) / 2 = 60.
        assertArrayEquals(new int[]{240, 60, 800, 600}, viewport(draw(0)));
    }

    @Test
    public void rotationTurnsThePictureAboutItsCentre() {
        Surface surface = new Surface(new SurfaceTexture(9));
        // No init is needed, because the rotation matrix is set from the caller's thread without
        // the GL thread.
        camera.addSurface(surface, 1280, 720, "", "");
        float[] rotate = field(draw(0), "mRotateMatrix");
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        assertArrayEquals(identity, rotate, 0f);

        camera.setSurfaceRotate(surface, 90);
        float[] edge = new float[4];
        // The right edge's middle, 640 px from the centre, turns to 640 px above it.
        Matrix.multiplyMV(edge, 0, rotate, 0, new float[]{1, 0, 0, 1}, 0);
        // Normalised units differ per axis, with one x unit 640 px and one y unit 360 px. So 640
        // px up is 640/360 = 1280/720 in y.
        assertArrayEquals(new float[]{0, 1280f / 720f, 0, 1}, edge, 1e-5f);
        // The top edge's middle, 360 px above the centre, turns to 360 px left of it.
        Matrix.multiplyMV(edge, 0, rotate, 0, new float[]{0, 1, 0, 1}, 0);
        assertArrayEquals(new float[]{-720f / 1280f, 0, 0, 1}, edge, 1e-5f);
    }

    @Test
    public void aPausedSurfaceIsNotDrawnUntilResumed() throws Exception {
        Surface surface = startWithSurface(1280, 720, "", "");
        camera.pauseSurface(surface);
        frameArrives();
        // The viewport fields keep their values from before any draw, which shows the paused
        // drawer skipped the frame.
        assertArrayEquals(new int[]{0, 0, 800, 600}, viewport(draw(0)));
        camera.resumeSurface(surface);
        frameArrives();
        assertArrayEquals(new int[]{160, 0, 960, 720}, viewport(draw(0)));
    }

    @Test
    public void updatedSurfaceGetsItsEGLSurfaceAndNewSize() throws Exception {
        camera.init("0");
        idleGl();
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        camera.addSurface(view, 1280, 720, "", "");
        frameArrives();
        // A TextureView without a SurfaceTexture yields no EGL surface, and the drawer stays
        // without one through the frame.
        assertNull(field(draw(0), "mSurface"));

        view.setSurfaceTexture(new SurfaceTexture(11));
        // updateTargetSurface makes the drawer rebuild its EGL surface on the next frame. The
        // 640x480 size is 4:3 like the frame, so FITVIEW fills it exactly.
        camera.updateTargetSurface(view);
        camera.updateSurface(view, 640, 480);
        frameArrives();
        assertNotNull(field(draw(0), "mSurface"));
        assertArrayEquals(new int[]{0, 0, 640, 480}, viewport(draw(0)));
    }

    @Test
    public void removingOneSurfaceFreesItAndTheOtherKeepsDrawing() throws Exception {
        Surface first = startWithSurface(1280, 720, "", "");
        Surface second = new Surface(new SurfaceTexture(10));
        camera.addSurface(second, 1280, 720, "", "");
        frameArrives();
        WrSurfaceDraw removed = draw(0), kept = draw(1);

        camera.removeSurface(first);
        // Waits for the onRelease that removeSurface posted to the GL thread.
        idleGl();
        assertEquals(List.of(kept), field(render(), "mDraws"));
        assertNull(field(removed, "mSurface"));
        assertNull(field(removed, "mVBO"));
        // A released program reports -1.
        assertEquals(-1, ((GlProgram) field(removed, "mProgram")).getProgram());

        camera.setFullView(second, WsCamera.FULLVIEW);
        frameArrives();
        // The kept drawer still takes settings and draws after its neighbour is removed.
        assertArrayEquals(new int[]{0, -120, 1280, 960}, viewport(kept));
    }

    @Test
    public void aDrawerRebuildsItsEGLSurfaceWhenUpdatedAndAfterARelease() throws Exception {
        Surface surface = startWithSurface(1280, 720, "", "");
        frameArrives();
        WrSurfaceDraw draw = draw(0);
        Object held = field(draw, "mSurface");
        camera.updateTargetSurface(surface);
        frameArrives();
        assertNotSame(held, field(draw, "mSurface"));
        // The flag is cleared once the new EGL surface is built.
        assertFalse(field(draw, "mNeedUpdateTarget"));

        WrGlCore core = field(field(controller(), "mEGLRender"), "mCore");
        // Release and re-init run on the GL thread, as they would inside the render's frame loop.
        glHandler().post(() -> {
            draw.onRelease(core);
            draw.onInit(core);
        });
        idleGl();
        assertNotNull(field(draw, "mSurface"));
        assertTrue(((GlProgram) field(draw, "mProgram")).getProgram() > 0);
    }

    @Test
    public void removeSurfaceAfterCloseCameraHasNothingLeftToRelease() {
        WrCameraController controller = new WrCameraController();
        // closeCamera before any init, followed by removeSurface, must complete without throwing.
        controller.closeCamera();
        controller.removeSurface(new Object());
    }

    @Test
    public void shadersGivenToAddSurfaceSendFramesThroughTheBeautyFilter() throws Exception {
        String vertex = camera.loadString(RuntimeEnvironment.getApplication(), "beauty.vert");
        String fragment = camera.loadString(RuntimeEnvironment.getApplication(), "beauty.frag");
        assertTrue(fragment.contains("uniform float intensity;"));
        Surface surface = startWithSurface(1280, 720, vertex, fragment);
        camera.setIntensity(surface, 0.4f);
        frameArrives();
        WsBeautyFilter filter = field(draw(0), "mFilter");
        assertEquals(0.4f, (float) field(draw(0), "mIntensity"), 0f);
        // Passing shaders makes the drawer use a WsBeautyFilter, whose own frame buffer and
        // program exist after one frame.
        assertTrue(((GlFrameBuffer) field(filter, "mFrameBuffer")).getTextureId() > 0);
        assertTrue(((GlProgram) field(filter, "mProgram")).getProgram() > 0);
    }

    @Test
    public void previewStopsAndStartsAndRestartOpensAnotherCameraAndCloseLetsALaterStartBeginAfresh() throws Exception {
        camera.init("0");
        idleGl();
        Camera back = openedCamera();
        camera.stopPreviewing();
        assertFalse(shadowOf(back).isPreviewing());
        camera.startPreviewing();
        assertTrue(shadowOf(back).isPreviewing());

        SurfaceTexture texture = render().getTexture();
        // Restarting swaps only the camera: the old one is released, camera 1 opens, and the
        // render's texture is kept.
        camera.restartCamera(WsCamera.FRONTCAMERA);
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(openedCamera()).isPreviewing());
        assertSame(texture, render().getTexture());

        Handler oldGl = glHandler();
        Camera front = openedCamera();
        camera.closeCamera();
        assertTrue(shadowOf(front).isReleased());
        // closeCamera ends the GL thread, and join waits up to ten seconds for it.
        oldGl.getLooper().getThread().join(10000);
        assertFalse(oldGl.getLooper().getThread().isAlive());
        // Closing also drops the last preview frame.
        assertNull(camera.getBitmap());

        // A new init after close starts a fresh GL thread and camera, and frames flow again.
        camera.init("0");
        idleGl();
        shadowOf(openedCamera()).invokePreviewCallback(nv21(640, 480, 82, 240, 90));
        assertNotNull(camera.getBitmap());
    }

    @Test
    public void identityIsAsWritten() {
        assertEquals("Face", camera.getType());
        assertEquals("", camera.getError());
        // execute with null arguments returns null.
        assertNull(camera.execute(null, null));
    }
}
