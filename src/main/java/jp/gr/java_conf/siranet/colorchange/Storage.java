/*
 * Plain holder of mutable app-wide state: the loaded colour tables, camera capabilities and
 * settings, filter matrices and the ad flag. All fields are public; BaseActivity keeps one static
 * instance that its CSV readers fill.
 */
package jp.gr.java_conf.siranet.colorchange;

import android.graphics.ColorMatrix;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;

import java.util.ArrayList;
import java.util.List;

// アプリ全体で共有する状態
public class Storage {
    // 色名とその色
    public static class ColorEntry {
        /**
         * BaseActivity's nearest-colour search compares r, g and b directly as numbers parsed from
         * the CSV files.
         */
        public final String name;
        public final int r;
        public final int g;
        public final int b;

        public ColorEntry(String name, int r, int g, int b) {
            this.name = name;
            this.r = r;
            this.g = g;
            this.b = b;
        }
    }

    // 色名ファイルとカテゴリーファイルの内容
    public final List<ColorEntry> mColorIndex = new ArrayList<>();
    public final List<ColorEntry> mCategory = new ArrayList<>();
    public boolean isReadCategoryFile = false;

    // カメラ
    public int cameraDirection = CameraCharacteristics.LENS_FACING_BACK;
    public boolean mCameraFrontEnable = false;
    public boolean mCameraBackEnable = false;
    public boolean mZoomEnable = false;
    /**
     * The zoom and exposure ranges are 0 until they are assigned.
     */
    public float minZoomRatio;
    public float maxZoomRatio;
    public int minExposureCompensation;
    public int maxExposureCompensation;
    public boolean mTorchEnable = false;
    public boolean mTorchStatus = false;
    /**
     * A CameraMetadata CONTROL_AWB_MODE_* value, auto by default.
     */
    public int whiteBalanceMode = CameraMetadata.CONTROL_AWB_MODE_AUTO;

    // フィルタ
    public ColorMatrix XZMatrix;
    public ColorMatrix YZMatrix;
    public ColorMatrix ZMatrix;

    // 広告
    public boolean isAdsEnable = true;
}
