/*
 * Coordinates one camera, one GL runner and one camera renderer: startCamera opens the camera,
 * sizes the renderer to the chosen picture size, hands it to the runner and starts it, and the
 * runner's onReady callback starts preview into the renderer's texture. Surface methods forward to
 * the renderer, keyed by the caller's surface object. closeCamera is final: it drops the runner
 * and renderer, after which startCamera and restartCamera do nothing. Methods that touch mCamera
 * run under the controller's lock.
 */
package com.privolor.rztcamera;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.EGL14;

class WrCameraController implements WrGlRunner.GLReady {

    private WrCameraRender mCameraRender;
    private WrGlRunner mEGLRender;
    private WrCamera mCamera;
    /**
     * Set by startCamera and cleared only by closeCamera, so startCamera takes effect once per
     * controller.
     */
    private boolean mIsRunning = false;


    public WrCameraController() {
        mCamera = new WrCamera();
        mEGLRender = new WrGlRunner();
        mCameraRender = new WrCameraRender();
        // EGL_NO_CONTEXT is passed, so no existing context is offered to share objects with.
        mEGLRender.init(EGL14.EGL_NO_CONTEXT);
    }

    /**
     * Preview begins here rather than in startCamera, once the runner reports ready.
     */
    @Override
    public void onReady(WrGlRunner render) {
        startPreviewing();
    }


    /*--------------------------------------------------------
    *number: 相机
    * 返回:当前相机Bitmap
     --------------------------------------------------------*/
    public synchronized Bitmap getBitmap() {
        // mCamera is null after closeCamera.
        if (null == mCamera) {
            return null;
        }
        return mCamera.getBitmap();
    }

    /*--------------------------------------------------------
    *number: 对应控件可显示亮度调节
    *surface : 控件对应的Surface
    *fBrightness : 亮度值
     --------------------------------------------------------*/
    public void setIntensity(Object surface, float fBrightness) {
        mCameraRender.setIntensity(surface, fBrightness);
    }

    /*--------------------------------------------------------
    *number:将视频放大全屏
    *surface : 控件对应的Surface
    *fullType : 视频放大模式
     --------------------------------------------------------*/
    public void setFullView(Object surface, int fullType) {
        mCameraRender.setFullView(surface, fullType);
    }

    /*--------------------------------------------------------
    *number: 增加显示相机的控件表面
    *targetSurface : 申请用于控件显示的图像表面Surface
    *outWidth : 创建图像宽度
    *outHeight : 创建图像高度
    *strVertex : 自定义顶点着色器,无定义时为空
    *strFragment : 自定义片段着色器,无定义时为空
     --------------------------------------------------------*/
    public WrSurfaceDraw addSurface(Object targetSurface, int outWidth, int outHeight, String strVertex, String strFragment) {
        // The draw object gets its shader sources before it is registered, and is returned so the
        // caller keeps a handle to it.
        WrSurfaceDraw glSurfaceDraw = new WrSurfaceDraw(targetSurface, outWidth, outHeight);
        glSurfaceDraw.setShaderSource(strVertex, strFragment);
        mCameraRender.addTargetSurface(glSurfaceDraw);
        return glSurfaceDraw;
    }


    /*--------------------------------------------------------
    *number: 控件表面旋转
    *surface : 控件申请的Surface
    *degree : 相机图像的旋转度
     --------------------------------------------------------*/
    public void setSurfaceRotate(Object surface, float degree) {
        mCameraRender.setSurfaceRotate(surface, degree);
    }

    /*--------------------------------------------------------
    *number:设置控件表面背景色
    *surface : 控件申请的Surface
    *red : 背景红色分量值
    *green : 背景绿色分量值
    *blue : 背景蓝色分量值
     --------------------------------------------------------*/
    public void setSurfaceBkColor(Object surface, float red, float green, float blue) {
        mCameraRender.setSurfaceBkColor(surface, red, green, blue);
    }

    /*--------------------------------------------------------
    *number: 删除控件显示相机的表面
    *surface : 控件申请的Surface
     --------------------------------------------------------*/
    public void removeSurface(Object surface) {
        // The runner's EGL core is passed so the surface's EGL resources can be released. After
        // closeCamera the runner has already released every surface.
        if (null != mCameraRender) {
            mCameraRender.removeSurface(surface, mEGLRender.getEGLCore());
        }
    }


    /*--------------------------------------------------------
    *number: 更新Surface上绘制相机图像，用于刷新画面
    *surface : 控件申请的Surface
     --------------------------------------------------------*/
    public void updateTargetSurface(Object surface) {
        mCameraRender.updateTarget(surface);
    }

    /*--------------------------------------------------------
    *number: 对于同一surface重新设置创建图像大小
    *surface : 控件申请的Surface
    *outWidth : 创建图像宽度
    *outHeight : 创建图像高度
     --------------------------------------------------------*/
    public void updateSurface(Object surface, int outWidth, int outHeight) {
        mCameraRender.updateTargetSurface(surface, outWidth, outHeight);
    }

    /*--------------------------------------------------------
    *number: 暂停控件显示相机表面
    *surface : 控件申请的Surface
     --------------------------------------------------------*/
    public void pauseSurface(Object surface) {
        mCameraRender.pauseSurface(surface);
    }

    /*--------------------------------------------------------
    *number: 恢复控件显示相机表面
    *surface : 控件申请的Surface
     --------------------------------------------------------*/
    public void resumeSurface(Object surface) {
        mCameraRender.resumeSurface(surface);
    }

    /*--------------------------------------------------------
    *number: 设置相机预览图像大小
    *size : 预览图像大小（设备可支持分辨率）
     --------------------------------------------------------*/
    public synchronized void setPreviewSize(Point size) {
        if (null != mCamera) {
            // The camera picks the nearest supported size, so getPreviewSize may then differ from
            // what was set.
            mCamera.setPreviewSize(size);
        }
    }

    /*--------------------------------------------------------
    *number: 获取相机预览图像大小
    * 返回:预览图像大小（设备可支持分辨率）
     --------------------------------------------------------*/
    public synchronized Point getPreviewSize() {
        if (null == mCamera) {
            // Without a camera a Point of (0,0) is returned rather than null.
            return new Point();
        }
        return mCamera.getPreviewSize();
    }

    /*--------------------------------------------------------
    *number: 设置相机拍照图像大小
    *size : 拍照图像大小（设备可支持分辨率）
     --------------------------------------------------------*/
    public synchronized void setPictureSize(Point size) {
        if (null != mCamera) {
            mCamera.setPictureSize(size);
        }
    }

    /*--------------------------------------------------------
    *number: 获取相机拍照图像大小
    * 返回:拍照图像大小（设备可支持分辨率）
     --------------------------------------------------------*/
    public synchronized Point getPictureSize() {
        if (null == mCamera) {
            return new Point();
        }
        return mCamera.getPictureSize();
    }

    /*--------------------------------------------------------
    *number: 初始化相机
    *type : 相机编号
     --------------------------------------------------------*/
    private void initCamera(int type) {
        // After destroyCamera a fresh WrCamera is built, so preview and picture sizes fall back to
        // its 800x600 defaults; sizes set before a restart are not kept.
        if (null == mCamera) {
            mCamera = new WrCamera();
        }
        mCamera.initCamera(type);
    }

    /*--------------------------------------------------------
    *number: 重开相机
    *type : 相机编号
     --------------------------------------------------------*/
    public synchronized void restartCamera(int type) {
        // Only while running; preview is started directly since the runner is already going.
        if (null != mEGLRender && mIsRunning) {
            destroyCamera();
            initCamera(type);
            startPreviewing();
        }
    }

    /*--------------------------------------------------------
    *number: 启动相机
    *type : 相机编号
     --------------------------------------------------------*/
    public synchronized void startCamera(int type) {
        if (null != mEGLRender && !mIsRunning) {
            // The flag is set first so a repeated call is ignored; the camera opens before setSize
            // so getPictureSize returns the supported size it chose, and the ready callback and
            // renderer are given to the runner before start.
            mIsRunning = true;
            initCamera(type);
            mEGLRender.setEGLReady(this);
            mCameraRender.setSize(getPictureSize().x, getPictureSize().y);
            mEGLRender.setEGLRender(mCameraRender);
            mEGLRender.start();
        }
    }

    /*--------------------------------------------------------
    *number: 启动相机预览控制
     --------------------------------------------------------*/
    public synchronized void startPreviewing() {
        if (null != mCamera) {
            // Preview frames go to the renderer's SurfaceTexture; WrCamera skips reattaching when
            // it is the same texture.
            mCamera.startPreviewing(mCameraRender.getTexture());
        }
    }

    /*--------------------------------------------------------
    *number: 停止相机预览控制
     --------------------------------------------------------*/
    public synchronized void stopPreviewing() {
        if (null != mCamera) {
            mCamera.stopPreviewing();
        }
    }

    /*--------------------------------------------------------
    *number: 关闭相机
     --------------------------------------------------------*/
    public synchronized void closeCamera() {

        // The camera is closed before the runner stops; then both references are dropped and the
        // running flag cleared.
        if (null != mEGLRender) {
            destroyCamera();
            mEGLRender.stop();
            mCameraRender = null;
            mEGLRender = null;
            mIsRunning = false;
        }
    }

    /**
     * Nulling mCamera makes the null guards in the other methods skip camera calls until
     * initCamera builds a new one.
     */
    private void destroyCamera() {
        if (null != mCamera) {
            mCamera.closeCamera();
            mCamera = null;
        }
    }
}
