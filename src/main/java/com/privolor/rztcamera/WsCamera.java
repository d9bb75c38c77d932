/*
 * Exposes the camera through the IWsCamera interface as one shared instance, which is created when
 * the class loads. Every camera and surface call is passed to a single static WrCameraController.
 * Each surface call names its display target by the same object given to addSurface. getType and
 * getError return fixed strings, and execute always returns null.
 */
package com.privolor.rztcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.privolor.rztilib.IDataObj;
import com.privolor.rztilib.IStateContext;
import com.privolor.rztilib.IWsCamera;

public class WsCamera implements IWsCamera {

    /**
     * Fit modes as WrSurfaceDraw.calcViewport reads them. FITDEFAULT stretches to the whole
     * target, and FULLVIEW fills it and crops. FITVIEW shows the whole image inside the target,
     * and FITIMAGE shows the image at its own size when it fits.
     */
    public static final int FITDEFAULT    = 0;
    public static final int FULLVIEW      = 1;
    public static final int FITVIEW       = 2;
    public static final int FITIMAGE      = 3;
    /**
     * The only camera modes init accepts.
     */
    public static final int BACKCAMERA    = 0;
    public static final int FRONTCAMERA   = 1;

    private static WsCamera            mWsCamera;
    /**
     * Static, so the single instance and all of its methods share one controller until closeCamera
     * swaps it.
     */
    private static WrCameraController  mCameraCtrl = new WrCameraController();

    static {
        mWsCamera = new WsCamera();
    }

    // Singleton pattern
    public static WsCamera getWsCamera() {
        return mWsCamera;
    }

    public String getType() {
        return "Face";
    }

    public String getError() {
        return "";
    }

    @Override
    public boolean init(String strMode) {
        int iMode = BACKCAMERA;
        // "1" selects the front camera. "abc" throws, so BACKCAMERA stays. "5" parses but is reset
        // to BACKCAMERA below. The method returns true in every case.
        try {
            iMode = Integer.valueOf(strMode);
        }catch(Exception e){
            e.printStackTrace();
        }
        if(iMode != BACKCAMERA && iMode != FRONTCAMERA) {
            iMode = BACKCAMERA;
        }
        startCamera(iMode);
        return true;
    }

    public void release() {
        closeCamera();
    }

    @Override
    public IDataObj execute(IStateContext ctx, IDataObj obj) {
        return null;
    }

    public String loadString(Context context, String strName) {
        return WrGlUtil.loadString(context, strName);
    }

    public void setIntensity(final Object surface, final float intensity) {
        mCameraCtrl.setIntensity(surface, intensity);   //设置美颜强度
    }

    public void setFullView(final Object surface, final int fitMode) {
        mCameraCtrl.setFullView(surface, fitMode);   //设置显示比例
    }

    public Bitmap getBitmap() {
        return mCameraCtrl.getBitmap();
    }

    public void startCamera(int mode) {
        mCameraCtrl.startCamera(mode);
    }

    public void restartCamera(int mode) {
        mCameraCtrl.restartCamera(mode);
    }

    public void startPreviewing() {
        mCameraCtrl.startPreviewing();
    }

    public void stopPreviewing() {
        mCameraCtrl.stopPreviewing();
    }

    public void closeCamera() {
        mCameraCtrl.closeCamera();      //关闭相机
        // Later calls go to a new controller object rather than the closed one.
        mCameraCtrl = new WrCameraController();
    }

    public void addSurface(Object surface, final int wid, final int hei, final String vertexSource, final String fragmentSource) {
        mCameraCtrl.addSurface(surface, wid, hei, vertexSource, fragmentSource);
    }

    public void setSurfaceRotate(final Object surface, final float rotate) {
        mCameraCtrl.setSurfaceRotate(surface, rotate);
    }

    public void setSurfaceBkColor(final Object surface, final float r, final float g, final float b) {
        mCameraCtrl.setSurfaceBkColor(surface, r, g, b);
    }

    public void removeSurface(Object surface) {
        mCameraCtrl.removeSurface(surface);  //释放显示界面
    }

    public void updateTargetSurface(Object surface) {
        mCameraCtrl.updateTargetSurface(surface);  //更新显示界面
    }

    public void updateSurface(final Object surface, final int wid, final int hei) {
        mCameraCtrl.updateSurface(surface, wid, hei);
    }

    public void pauseSurface(final Object surface) {
        mCameraCtrl.pauseSurface(surface);
    }

    public void resumeSurface(final Object surface) {
        mCameraCtrl.resumeSurface(surface);
    }

    /**
     * Forwards to the controller's setPreviewSize.
     */
    public void setPriviewSize(final Point size) {
        mCameraCtrl.setPreviewSize(size);
    }

    public Point getPrewiewSize() {
        return mCameraCtrl.getPreviewSize();
    }

    public void setPictureSize(final Point size) {
        mCameraCtrl.setPictureSize(size);
    }

    public Point getPictureSize() {
        return mCameraCtrl.getPictureSize();
    }
}
