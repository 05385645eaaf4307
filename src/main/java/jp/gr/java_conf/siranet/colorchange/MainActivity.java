/*
 * Runs a camera color viewer. A CameraController opens a camera2 device whose only output is a YUV
 * ImageReader. Each frame is converted to an ARGB Bitmap on the camera thread and posted to the
 * main thread. On the camera screen the same frame feeds four ChangedColorView panels, three of
 * which carry color matrices built in initCameraScreen; on a detail screen the center pixel is
 * sampled, named and shown beside one filtered preview. Screens are integer IDs on a Deque that
 * goBack pops and onSaveInstanceState serializes with Gson, while ad startup waits on a consent
 * chain run on its own handler thread.
 */
package jp.gr.java_conf.siranet.colorchange;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.iabtcf.decoder.TCString;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import binding.MainBinding;

public class MainActivity extends BaseActivity {

    class CameraController {
        /**
         * Wraps one camera2 device and its single capture session. Camera callbacks arrive on
         * cameraHandler while the public methods are called from the main thread, so open and
         * close are serialized through the outer cameraLock semaphore.
         */
        private CameraDevice cameraDevice;
        /**
         * Shared request template. Zoom, white balance, exposure, torch and autofocus settings
         * accumulate on it, and each setter rebuilds and resubmits it as the repeating request, so
         * earlier settings persist across later changes.
         */
        private CaptureRequest.Builder requestBuilder;
        /**
         * Set by sessionCallback.onConfigured and cleared in closeCamera; every setter checks it
         * for null because the session arrives asynchronously after createPreviewSession returns.
         */
        private CameraCaptureSession captureSession;
        /**
         * Set once the session is requested in createPreviewSession; the setters check it because
         * requestBuilder is null before then. closeCamera does not reset it.
         */
        private boolean previewStarted = false;

        // フロント／バックカメラの有無を確認
        public CameraController() {
            Log.d("check1", "Camera Camera()");
            // Getting a CameraManager.
            try {
                // Both flags are cleared first so the scan reflects only the cameras listed now. A
                // camera that is neither front nor back sets neither flag. If listing fails, both
                // flags stay false and only a stack trace is printed.
                storage.mCameraFrontEnable = false;
                storage.mCameraBackEnable = false;
                CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics cc = manager.getCameraCharacteristics(cameraId);
                    if (cc.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                        storage.mCameraFrontEnable = true;
                    } else if (cc.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                        storage.mCameraBackEnable = true;
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        // Cameraを開く
        @SuppressLint("MissingPermission")
        public void openCamera(int cameraId) {
            // The cameraId argument is a LENS_FACING value, not a camera ID string. The loop opens
            // the first listed camera whose facing equals it; if none matches, nothing is opened
            // and cameraOpening stays false.
            Log.d("check1", "Camera open()");
            try {
                CameraManager manager =
                        (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                for (String cid : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics
                            = manager.getCameraCharacteristics(cid);
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == cameraId) {
                        // Set before the asynchronous open completes, so initCameraScreen,
                        // onResume and the detail layout listener do not start a second open; only
                        // closeCamera clears it.
                        cameraOpening = true;
                        // Read synchronously, so computePreviewMatrix, when called right after
                        // openCamera returns, already sees this camera's orientation and frame
                        // size.
                        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                        Log.d("check1", "mSensorOrientation " + sensorOrientation);
                        StreamConfigurationMap map =
                                characteristics.get(
                                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        // 960以上の最小サイズを使う。なければ最大サイズ
                        List<Size> sizes = Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888));
                        // Sorted ascending by area, so the loop picks the smallest size with
                        // either side at least 960, falling back to the last and largest entry.
                        // Example: from 640x480, 1280x720 and 1920x1080 it picks 1280x720, because
                        // 1280 ≥ 960; if every size were below 960, 1920x1080 would stay.
                        Collections.sort(sizes, new SizeComparator());
                        Size small = sizes.get(sizes.size()-1);
                        for (Size size : sizes)
                            if ((size.getHeight()>=960) || (size.getWidth()>=960)) {
                                small = size;
                                break;
                            }
                        mImageWidth = small.getWidth();
                        mImageHeight = small.getHeight();
                        // isLevelSupported walks an ordered list of hardware levels, so zoom is
                        // enabled only when the device's level comes at or after the level passed
                        // here.
                        storage.mZoomEnable = isLevelSupported(characteristics, 0);
                        Range<Float> zoomRatioRange;
                        // CONTROL_ZOOM_RATIO_RANGE exists only from API 30 (R). On older devices
                        // the zoom limits in storage keep whatever values they already had, and
                        // setZoomRatio does nothing.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            zoomRatioRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                            storage.minZoomRatio = zoomRatioRange.getLower();
                            storage.maxZoomRatio = zoomRatioRange.getUpper();
                        }
                        Range<Integer> exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                        storage.minExposureCompensation = exposureRange.getLower();
                        storage.maxExposureCompensation = exposureRange.getUpper();
                        // Torch state is reset on every open, so after a camera switch storage
                        // records the light as off.
                        storage.mTorchEnable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        storage.mTorchStatus = false;
                        Log.d("check1", "mImageWidth "+mImageWidth+" mImageHeight "+mImageHeight);
                        // maxImages is 1, so the reader holds a single frame; onImageAvailable
                        // must close each image before the next one can be delivered.
                        mImageReader = ImageReader.newInstance(mImageWidth, mImageHeight, ImageFormat.YUV_420_888, maxImages);
                        // The listener runs on cameraHandler, which keeps the YUV conversion off
                        // the main thread.
                        mImageReader.setOnImageAvailableListener(mImageAvailableListener, cameraHandler);
                        try {
                            Log.d("check1", "mCameraOpenCloseLock.tryAcquire");
                            // Waits up to 2.5 seconds for an earlier open or close to finish. The
                            // permit taken here is given back by deviceCallback (onOpened,
                            // onDisconnected or onError), or just below if openCamera throws
                            // CameraAccessException.
                            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                                throw new RuntimeException("Time out waiting to lock camera opening.");
                            }
                            Log.d("check1", "manager.openCamera");
                            manager.openCamera(cid, deviceCallback, cameraHandler);
                        } catch (CameraAccessException e) {
                            cameraLock.release();
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
                        }
                        // Only the first camera with the matching facing is opened.
                        break;
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        // Preview設定
        private void createPreviewSession() {
            // The ImageReader surface is both the request target and the only session output, so
            // frames reach the app solely through mImageAvailableListener; no preview Surface is
            // attached.
            Log.d("check1", "Camera createCameraPreviewSession()");
            try {
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            // 出力設定
            requestBuilder.addTarget(mImageReader.getSurface());
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(mImageReader.getSurface());
            // Preview開始
            try {
                cameraDevice.createCaptureSession(surfaces, sessionCallback, cameraHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            // Marked started as soon as the session is requested. The session itself arrives later
            // in sessionCallback.onConfigured, which is why the setters also guard on
            // captureSession.
            previewStarted = true;
        }

        // Camera Callback処理
        private CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(@NonNull CameraDevice cameraDevice) {
                Log.d("check1", "Camera onOpened");
                // Runs on cameraHandler. The preview session is requested before the lock is
                // released, so a closeCamera waiting on cameraLock cannot close the device between
                // these steps.
                CameraController.this.cameraDevice = cameraDevice;
                createPreviewSession();
                cameraLock.release();
            }
            @Override
            public void onDisconnected(@NonNull CameraDevice cameraDevice) {
                Log.d("check1", "Camera onDisconnected");
                // The open permit is returned and the device reference dropped, so a later
                // closeCamera neither blocks on the lock nor closes the device a second time.
                cameraLock.release();
                cameraDevice.close();
                CameraController.this.cameraDevice = null;
            }
            @Override
            public void onError(@NonNull CameraDevice cameraDevice, int i) {
                Log.d("check1", "Camera onError "+i);
                cameraLock.release();
                cameraDevice.close();
                CameraController.this.cameraDevice = null;
            }
        };
        // Capture Session Callback処理
        CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
            // プレビュー開始
            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                Log.d("check1", "Camera onConfigured");
                captureSession = session;
                // updatePreview is skipped while the detail screen is paused, so a reconfigured
                // session honors the pause; the stored white balance mode is then applied through
                // setWhiteBalance.
                if (!previewPaused) updatePreview();
                cameraController.setWhiteBalance(storage.whiteBalanceMode);
            }
            // プレビュー失敗
            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                Log.d("check1", "Camera onConfigureFailed");
                Toast.makeText(MainActivity.this, "onConfigureFailed", Toast.LENGTH_LONG).show();
            }
        };

        // ハードウェアレベルが要求レベル以上かを判定
        private boolean isLevelSupported(CameraCharacteristics c, int requiredLevel) {
            // Levels are listed from lowest to highest capability, and the loop returns true if
            // requiredLevel is met before deviceLevel. Example: a FULL device asked for LIMITED
            // meets LIMITED first and returns true; a LEGACY device asked for LIMITED meets LEGACY
            // first and returns false.
            int[] sortedHwLevels = new int[]{CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3};
            int deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (requiredLevel == deviceLevel) {
                return true;
            }
            for(int i = 0; i < sortedHwLevels.length; i++) {

                int level = sortedHwLevels[i];
                if (level == requiredLevel) {
                    return true;
                }
                if (level == deviceLevel) {
                    return false;
                }
            }
            return false;
        }

        // 連写プレビュー設定
        private void updatePreview() {
            Log.d("check1", "Camera updatePreview()");
            if (previewStarted) {
                // Continuous video autofocus is set on the shared builder, so every later setter's
                // repeating request keeps it.
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                try {
                    if (null != captureSession)
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // 連写プレビュー停止
        private void pausePreview() {
            // Stopping the repeating request leaves the session open, so the last bitmap stays on
            // screen and updatePreview can restart frames with the same builder.
            Log.d("check1", "Camera pausePreview()");
            if (previewStarted) {
                try {
                    if (null != captureSession)
                        captureSession.stopRepeating();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // カメラを閉じる
        public void closeCamera() {
            Log.d("check1", "Camera close()");
            try {
                // Blocks until a pending open has finished (onOpened releases the permit), so a
                // close never runs while the device is still opening. The finally block returns
                // the permit and clears cameraOpening even when nothing was open.
                cameraLock.acquire();
                if (null != captureSession) {
                    captureSession.close();
                    captureSession = null;
                }
                if (null != cameraDevice) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
            } finally {
                cameraLock.release();
                cameraOpening = false;
            }
        }

        // カメラのズーム率設定
        private void setZoomRatio(float ratio) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                if (previewStarted) {
                    // The ratio arrives from the zoom seek bar, which maps its 0–100 progress onto
                    // storage.minZoomRatio..maxZoomRatio.
                    requestBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, ratio);
                    try {
                        if (null != captureSession) {
                            captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                        }
                    } catch (CameraAccessException e) {
                        // Unlike updatePreview and pausePreview, which only log, the setters
                        // rethrow camera access failures as RuntimeException.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        // ホワイトバランス設定
        private void setWhiteBalance(int mode) {
            if (previewStarted) {
                // mode is a CameraMetadata CONTROL_AWB_MODE value. The call restarts the repeating
                // request whenever a session exists.
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, mode);
                try {
                    if (null != captureSession) {
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                    }
                } catch (CameraAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // 照出補正設定
        private void setExposureCompensation(int value) {
            if (previewStarted) {
                // value is in compensation steps and lies between minExposureCompensation and
                // maxExposureCompensation as read at open, given the seek bar mapping in
                // showDetailView.
                requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
                try {
                    if (null != captureSession) {
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                    }
                } catch (CameraAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // ライトをオン／オフ
        private void setTorch(boolean torchOn) {
            if (previewStarted) {
                if (torchOn) {
                    // The torch is driven through the repeating request's flash mode, so it only
                    // takes effect while a session exists and the request is resubmitted.
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                } else {
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
                try {
                    if (null != captureSession) {
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                    }
                } catch (CameraAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
    /**
     * Created once in onCreate, after the handler threads start, because its methods hand
     * callbacks to cameraHandler.
     */
    protected CameraController cameraController;

    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private HandlerThread fileThread;
    private Handler fileHandler;
    private HandlerThread adThread;
    private Handler backgroundHandler;
    /**
     * Created on the thread that builds the activity, which is the main thread, and used to hand
     * frames and results back to the UI.
     */
    private final Handler mainHandler = new Handler();
    private int sensorOrientation;
    /**
     * Used only to serialize and restore the screen stack of Integer IDs.
     */
    private Gson gson = new GsonBuilder()
            .setDateFormat("yyyy/MM/dd HH:mm:ss")
            .create();

    private ConfigFetcher configFetcher;
    private MainBinding binding;

    // 画面定数
    protected final int modeOne = 1;
    private final int modeFour = 4;
    private final int modeTwo = 2;
    /**
     * Passed to ImageReader.newInstance; with a value of 1, each frame must be closed before the
     * next is acquired.
     */
    private int maxImages = 1;
    // 初期画面
    private final int cameraScreen = 11;

    // 詳細画面
    private final int detailScreen = 12;
    /**
     * Screen IDs are the int values pushed onto screenStack and saved in the bundle. goBack and
     * onRestoreInstanceState switch on them, so a new screen needs a case in both.
     */
    private final int detailScreenXZ = 13;
    private final int detailScreenYZ = 14;
    private final int detailScreenZ = 15;

    // 現在の画面IDと画面遷移スタック
    private int currentScreen = 0;
    /**
     * Raw Deque of Integer screen IDs with the current screen at the head, since push adds to the
     * front. Each show method pushes one ID and goBack pops two. currentScreen starts at 0,
     * meaning no screen shown yet.
     */
    private Deque screenStack = new ArrayDeque();

    // Camera
    private Semaphore cameraLock = new Semaphore(1);
    /**
     * True from the start of openCamera until closeCamera and checked before each open. The
     * one-permit cameraLock above is held from an open's start until deviceCallback reports, and
     * briefly by closeCamera.
     */
    private boolean cameraOpening;

    // カメラの表示設定
    private int mImageWidth;
    private int mImageHeight;
    private ImageReader mImageReader;

    // Layout
    private Boolean layoutReady = false;

    /**
     * Together with layoutReady, which the camera screen's first global layout sets, this decides
     * whether initCameraScreen runs from the layout listener or from onRequestPermissionsResult.
     */
    protected boolean cameraPermissionGranted;
    /**
     * Read in sessionCallback.onConfigured so a reconfigured session stays paused; reset whenever
     * the detail view is rebuilt.
     */
    private boolean previewPaused = false;

    // カメラプレビュー
    // カメラ画面
    private ChangedColorView colorView;
    private ChangedColorView colorViewXZ;
    private ChangedColorView colorViewYZ;
    private ChangedColorView colorViewZ;
    // Detail
    ChangedColorView previewView;
    // カラーヒストリ
    private ColorHistory colorHistory = new ColorHistory();

    // コントロール
    // Detail
    private TextView colorNameText;
    private TextView colorCodeText;
    private View colorPreview;
    private SeekBar zoomSeekBar;
    private SeekBar exposureSeekBar;
    private ImageButton torchButton;
    private ImageButton cameraChangeButton;
    private ImageButton photoSelectButton;
    private ImageButton pauseButton;
    private ImageButton resumeButton;
    private ImageButton whiteBalanceButton;
    private ImageButton exposureResetButton;
    private ImageButton zoomResetButton;

    // 画像
    private Bitmap sourceBitmap1;
    /**
     * These three hold the filtered copies of the slider drawable shown on the camera screen;
     * sourceBitmap1 is reused as the unfiltered decode for each copy.
     */
    private Bitmap sourceBitmap2;
    private Bitmap sourceBitmap3;
    private Bitmap sourceBitmap4;

    // 広告
    private ConsentInformation consentInformation;
    AdConsentStatus consentStatus = AdConsentStatus.UNKNOWN;

    /**
     * Seconds since the stored TC string was last updated, computed as now minus its last-updated
     * instant; below API 26 it returns 0 without reading anything. Example: a string updated
     * 100,000 seconds ago gives 100,000, above the default cap of 1440 minutes (86,400 s) used in
     * onCreate.
     */
    public long getConsentAgeSeconds() {
        long age = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            SharedPreferences prefs = getSharedPreferences(
                    getPackageName() + "_preferences",
                    MODE_PRIVATE
            );
            String consentString = prefs.getString("IABTCF_TCString", "");
            TCString vendorConsent = TCString.decode(consentString);
            age = Instant.now().getEpochSecond() - vendorConsent.getLastUpdated().getEpochSecond();
        }
        return age;
    }

    // 画面遷移
    public void showCameraScreen(){
        // Pushes the camera screen ID, hides both screen roots and fetches the four panels again.
        // Each call attaches fresh click listeners and another one-shot layout listener.
        Log.d("check1", "showCameraScreen()");
        currentScreen = cameraScreen;
        screenStack.push(currentScreen);
        logScreenStack();

        hideScreens();

        View camera = findViewById(R.id.camera_g11_kamera1);
        camera.setVisibility(View.VISIBLE);
        // View取得
        colorView = camera.findViewById(R.id.first_display_canvas);
        colorViewXZ = camera.findViewById(R.id.second_display_canvas);
        colorViewYZ = camera.findViewById(R.id.third_display_canvas);
        colorViewZ = camera.findViewById(R.id.fourth_display_canvas);
        // クリック有効化
        colorView.setOnClickListener(new View.OnClickListener() {
            // タッチ
            public void onClick(View v) {
                // Closing before the switch lets the detail screen's layout listener reopen the
                // camera for its own preview, because closeCamera clears cameraOpening.
                cameraController.closeCamera();
                showDetailScreen();
            }
        });
        colorViewXZ.setOnClickListener(new View.OnClickListener() {
            // タッチ
            public void onClick(View v) {
                cameraController.closeCamera();
                showDetailScreenXZ();
            }
        });
        colorViewYZ.setOnClickListener(new View.OnClickListener() {
            // タッチ
            public void onClick(View v) {
                cameraController.closeCamera();
                showDetailScreenYZ();
            }
        });
        colorViewZ.setOnClickListener(new View.OnClickListener() {
            // タッチ
            public void onClick(View v) {
                cameraController.closeCamera();
                showDetailScreenZ();
            }
        });

        // レイアウト準備完了チェック
        final ViewTreeObserver observer = colorView.getViewTreeObserver();
        // initCameraScreen needs measured view sizes to build the preview matrix, so it waits for
        // a layout pass.
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Log.d("check1", "observer.addOnGlobalLayoutListener w="+colorView.getWidth()+" h="+colorView.getHeight());
                        if(!layoutReady) layoutReady = true;
                        // カメラ起動チェック
                        if(!cameraPermissionGranted) {
                            // Returning without removing the listener keeps it active, so a later
                            // layout after permission is granted can still start the screen;
                            // onRequestPermissionsResult also calls initCameraScreen directly once
                            // layoutReady is true.
                            return;
                        }
                        // 画面初期化
                        colorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // ビューの表示完了後に表示初期化しないと Image の幅が0になる
                        initCameraScreen();
                    }
                });
    }
    /**
     * The four detail variants differ only in the ID pushed; showDetailView reads currentScreen to
     * pick which color matrix the preview uses.
     */
    public void showDetailScreen(){
        currentScreen = detailScreen;
        screenStack.push(currentScreen);
        logScreenStack();

        hideScreens();

        showDetailView();
    }
    public void showDetailScreenXZ(){
        currentScreen = detailScreenXZ;
        screenStack.push(currentScreen);
        logScreenStack();

        hideScreens();

        showDetailView();
    }
    public void showDetailScreenYZ(){
        currentScreen = detailScreenYZ;
        screenStack.push(currentScreen);
        logScreenStack();

        hideScreens();

        showDetailView();
    }
    public void showDetailScreenZ(){
        currentScreen = detailScreenZ;
        screenStack.push(currentScreen);
        logScreenStack();

        hideScreens();

        showDetailView();
    }
    /**
     * Pops the current screen, then the one below it, and shows that one again, which pushes it
     * back. Example: stack 13,11 (head first) pops 13 and 11, then showCameraScreen pushes 11,
     * leaving only 11. With a single entry it returns false, so onKeyDown falls through to the
     * default back handling.
     */
    public boolean goBack() {
        if(screenStack.size() >= 2){
            screenStack.pop();
            switch((int) screenStack.pop()){
                case cameraScreen:
                    // The camera is closed first so that initCameraScreen, reached through the
                    // camera screen's layout listener, sees cameraOpening false and reopens it.
                    cameraController.closeCamera();
                    showCameraScreen();
                    return true;
                case detailScreen:
                    showDetailScreen();
                    return true;
                case detailScreenXZ:
                    showDetailScreenXZ();
                    return true;
                case detailScreenYZ:
                    showDetailScreenYZ();
                    return true;
                case detailScreenZ:
                    showDetailScreenZ();
                    return true;
            }
        }
        return false;
    }

    /**
     * Opens the camera if no open is in progress, aligns the four panels with one shared matrix,
     * then builds the three filter matrices and the filtered slider images. openCamera sets
     * sensorOrientation and the frame size synchronously, so the matrix below already uses the
     * opened camera's values.
     */
    public void initCameraScreen() {
        Log.d("check1", "initCameraScreen()");
        // Viewクリア
        View camera = findViewById(R.id.camera_g11_kamera1);
        // カメラ起動
        if (!cameraOpening) {
            // Falls back to the front camera when the stored direction is back but only a front
            // camera exists; the changed direction is kept in storage.
            if (storage.cameraDirection == CameraCharacteristics.LENS_FACING_BACK && !storage.mCameraBackEnable && storage.mCameraFrontEnable) {
                storage.cameraDirection = CameraCharacteristics.LENS_FACING_FRONT;
            }
            cameraController.openCamera(storage.cameraDirection);
        }

        // Previewの表示位置合わせ
        Matrix matrix = computePreviewMatrix(colorView.getWidth(), colorView.getHeight());
        // All four panels are sized like colorView, so one matrix serves them all.
        colorView.setImageMatrix(matrix);
        colorViewXZ.setImageMatrix(matrix);
        colorViewYZ.setImageMatrix(matrix);
        colorViewZ.setImageMatrix(matrix);


        // XZフィルタ処理
        // RGB->XYZ
        ColorMatrix m1 = new ColorMatrix();
        // These are 4x5 ColorMatrix arrays. Each row gives one output channel as a weighted sum of
        // R, G, B and A plus an offset; only the upper 3x3 block differs from identity here.
        float[] colorRGB2XYZ = new float[]{
                0.4360747f, 0.3850649f, 0.1430804f, 0, 0,
                0.2225045f, 0.7168786f, 0.0606169f, 0, 0,
                0.0139322f, 0.0971045f, 0.7141733f, 0, 0,
                0, 0, 0, 1, 0,
        };
        m1.set(colorRGB2XYZ);
        // XYZ->RGB
        ColorMatrix m2 = new ColorMatrix();
        float[] colorXYZ2RGB = new float[]{
                3.133856f, -1.6168667f, -0.4906146f, 0.0f, 0.0f,
                -0.9787684f, 1.9161415f, 0.033454f, 0.0f, 0.0f,
                0.0719453f, -0.2289914f, 1.4052427f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        };
        m2.set(colorXYZ2RGB);
        // X,Z成分のみ
        ColorMatrix m3 = new ColorMatrix();
        // m3 keeps the first and third components and zeroes the second, m4 zeroes the first, and
        // m5 copies the third component into all three rows, so that matrix yields three equal
        // channels.
        float[] onlyXZ = new float[]{
                1, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 1, 0,
        };
        m3.set(onlyXZ);
        // Y,Z成分のみ
        ColorMatrix m4 = new ColorMatrix();
        float[] onlyYZ = new float[]{
                0, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 1, 0,
        };
        m4.set(onlyYZ);
        // Z成分のみ
        ColorMatrix m5 = new ColorMatrix();
        float[] onlyZ = new float[]{
                0, 0, 1, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 1, 0,
        };
        m5.set(onlyZ);

        ColorMatrix colorXZ = new ColorMatrix();
        // setConcat(C, m) sets C to the product C×m, and C starts as identity, so colorXZ ends as
        // m1×m3×m2; colorYZ and colorZ follow the same pattern with m4 and m5. The results are
        // kept in storage so showDetailView can apply the same filters to its preview.
        colorXZ.setConcat(colorXZ, m1);
        colorXZ.setConcat(colorXZ, m3);
        colorXZ.setConcat(colorXZ, m2);
        storage.XZMatrix = colorXZ;
        colorViewXZ.setColorMatrix(colorXZ);
        ColorMatrix colorYZ = new ColorMatrix();
        colorYZ.setConcat(colorYZ, m1);
        colorYZ.setConcat(colorYZ, m4);
        colorYZ.setConcat(colorYZ, m2);
        storage.YZMatrix = colorYZ;
        colorViewYZ.setColorMatrix(colorYZ);
        ColorMatrix colorZ = new ColorMatrix();
        colorZ.setConcat(colorZ, m1);
        colorZ.setConcat(colorZ, m5);
        colorZ.setConcat(colorZ, m2);
        storage.ZMatrix = colorZ;
        colorViewZ.setColorMatrix(colorZ);

        // スライダー
        sourceBitmap1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.slider);
        // Each slider copy is drawn through the matching panel's Paint, so it shows the same
        // treatment that paint gives to frames; the drawable is decoded again for each copy.
        sourceBitmap2 = Bitmap.createBitmap(sourceBitmap1.getWidth(),
                sourceBitmap1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sourceBitmap2);
        canvas.drawBitmap(sourceBitmap1, 0, 0, colorViewXZ.getPaint());
        ImageView sliderImage = camera.findViewById(R.id.slider_image);
        sliderImage.setImageBitmap(sourceBitmap2);
        sourceBitmap1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.slider);
        sourceBitmap3 = Bitmap.createBitmap(sourceBitmap1.getWidth(),
                sourceBitmap1.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(sourceBitmap3);
        canvas.drawBitmap(sourceBitmap1, 0, 0, colorViewYZ.getPaint());
        ImageView sliderImage2 = camera.findViewById(R.id.slider_image2);
        sliderImage2.setImageBitmap(sourceBitmap3);
        sourceBitmap1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.slider);
        sourceBitmap4 = Bitmap.createBitmap(sourceBitmap1.getWidth(),
                sourceBitmap1.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(sourceBitmap4);
        canvas.drawBitmap(sourceBitmap1, 0, 0, colorViewZ.getPaint());
        ImageView sliderImage3 = camera.findViewById(R.id.slider_image3);
        sliderImage3.setImageBitmap(sourceBitmap4);


    }
    /**
     * Returns true only when the decoded TC string grants every one of purposes 1, 2, 7, 9 and 10;
     * below API 26 it returns true without reading anything. onCreate treats a false result on
     * obtained consent as a reason to consider showing the form again.
     */
    public boolean hasPurposeConsent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SharedPreferences prefs = getSharedPreferences(
                    getPackageName() + "_preferences",
                    MODE_PRIVATE
            );
            String consentString = prefs.getString("IABTCF_TCString", "");
            Log.d("check1", consentString);
            TCString vendorConsent = TCString.decode(consentString);

            Log.d("check1", "getVersion:" + vendorConsent.getVersion());
            Log.d("check1", "isServiceSpecific:" + vendorConsent.isServiceSpecific());
            Log.d("check1", "getPurposesConsent:" + vendorConsent.getPurposesConsent());
            Log.d("check1", "contains 1,2,7,9,10:" + vendorConsent.getPurposesConsent().containsAll(1, 2, 7, 9, 10));
            return vendorConsent.getPurposesConsent().containsAll(1, 2, 7, 9, 10);
        }
        return true;
    }
    /**
     * Shows the consent form when forced, or when the status is REQUIRED and a form is available.
     * After a dismissal it calls itself with force false, so the form reappears while the status
     * stays REQUIRED. Each path that does not show the form posts initAdsTask to the ad thread.
     */
    public void loadConsentForm(boolean force) {
        int consentStatus = consentInformation.getConsentStatus();
        Log.d("check1", "loadForm consentStatus "+consentStatus);
        if(force || consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
            if (consentInformation.isConsentFormAvailable()) {
                UserMessagingPlatform.loadConsentForm(
                        MainActivity.this,
                        consentForm -> {
                            consentForm.show(this,
                                    formError -> {
                                        if (formError != null) {
                                            Log.d("check1", "onConsentFormDismissed "+formError.getMessage());
                                        }
                                        loadConsentForm(false);
                                    }
                            );
                        }, loadError -> {
                            Log.d("check1", "onConsentFormLoadFailure "+loadError.getMessage());
                            backgroundHandler.post(initAdsTask);
                        }
                );
            } else {
                Log.d("check1", "not isConsentFormAvailable");
                backgroundHandler.post(initAdsTask);
            }
        }else{
            backgroundHandler.post(initAdsTask);
        }
    }
    /**
     * Runs on the ad thread. The completion listener is empty, and the status message is posted to
     * the main thread right after initialize returns, without waiting for that callback.
     */
    final Runnable initAdsTask = new Runnable() {
        @Override
        public void run() {
            MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            mainHandler.post(showErrorTask);
        }
    };
    final Runnable showErrorTask = new Runnable() {
        @Override
        public void run() {
            // Consent status is read again through ColorUtils at this point, after any form has
            // been dismissed, and kept in the consentStatus field.
            consentStatus = ColorUtils.getConsentStatus(MainActivity.this);
            showAdStatus(MainActivity.this, getString(R.string.snack_bar_load_ad_error), consentStatus);
        }
    };

    // コントロールの表示／非表示
    public void hideScreens() {
        // View非表示
        findViewById(R.id.camera_g11_kamera1).setVisibility(View.GONE);
        // Both screen roots are hidden; each show path then makes its own root visible, so one
        // screen is visible after a switch.
        findViewById(R.id.detail_g12_shousai).setVisibility(View.GONE);

    }
    /**
     * Called by pause and resume, so zoom and exposure controls are disabled while no repeating
     * request is running.
     */
    public void setZoomExposureEnabled(boolean enabled) {
        exposureSeekBar.setEnabled(enabled);
        zoomSeekBar.setEnabled(enabled);
        exposureResetButton.setEnabled(enabled);
        zoomResetButton.setEnabled(enabled);
    }
    /**
     * Binds every detail control and its listeners each time the detail screen is shown, and
     * enables only what the opened camera supports according to the flags in storage. It then
     * picks the preview's color matrix from currentScreen and reopens the camera after the next
     * layout.
     */
    public void showDetailView() {
        Log.d("check1", "showDetailView");
        View detail = findViewById(R.id.detail_g12_shousai);
        detail.setVisibility(View.VISIBLE);

        // View取得
        colorNameText = detail.findViewById(R.id.color_name_text);
        colorCodeText = detail.findViewById(R.id.color_code_text);
        colorPreview = detail.findViewById(R.id.color_preview_view);
        zoomSeekBar = detail.findViewById(R.id.zoom_seek_bar);
        exposureSeekBar = detail.findViewById(R.id.expo_seek_bar);
        torchButton = detail.findViewById(R.id.torch_button);
        cameraChangeButton = detail.findViewById(R.id.camera_change_button);
        pauseButton = detail.findViewById(R.id.pause_button);
        resumeButton = detail.findViewById(R.id.resume_button);
        whiteBalanceButton = detail.findViewById(R.id.white_balance_button);
        exposureResetButton = detail.findViewById(R.id.e_reset_button);
        zoomResetButton = detail.findViewById(R.id.z_reset_button);
        photoSelectButton = detail.findViewById(R.id.photo_select_button);
        previewView = detail.findViewById(R.id.preview_view);

        // TEXT表示エリアサイズ調整
        float originalTextSize = colorNameText.getTextSize();
        Paint paint = new Paint();
        paint.setTextSize(originalTextSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textHeight =  metrics.descent -  metrics.ascent;
        LinearLayout textPanel = findViewById(R.id.text_panel);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)textPanel.getLayoutParams();
        // The text panel is 2.5 line heights tall, measured from the label's font metrics; a
        // descent minus ascent of 40 px gives a 100 px panel, room for two lines.
        params.height = (int) (textHeight * 2.5);
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        textPanel.setLayoutParams(params);

        // A freshly built detail view always starts unpaused, matching the pause button made
        // visible below.
        previewPaused = false;

        if (storage.mZoomEnable) {
            // Zoom
            zoomSeekBar.setProgress(0);
            zoomSeekBar.setMax(100);
            zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps progress 0–100 linearly onto the zoom range. With a minimum of 1.0 and
                    // a maximum of 8.0, progress 50 gives 1.0 + 50×7/100 = 4.5.
                    float range = storage.maxZoomRatio - storage.minZoomRatio;
                    float ratio = storage.minZoomRatio + (progress * range) / 100;
                    cameraController.setZoomRatio(ratio);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            zoomResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting progress to 0 fires onProgressChanged, which sends the minimum ratio
                    // to the camera.
                    zoomSeekBar.setProgress(0);
                    showSnackBar(getString(R.string.snack_bar_reset_zoom_ratio));
                }
            });

        } else {
            zoomSeekBar.setEnabled(false);
            zoomResetButton.setEnabled(false);
        }

        // A compensation range of 0..0 means exposure compensation is unsupported, so both
        // exposure controls are disabled.
        if (storage.minExposureCompensation == 0 && storage.maxExposureCompensation == 0) {
            exposureSeekBar.setEnabled(false);
            exposureResetButton.setEnabled(false);
        } else {
            // Exposure
            exposureSeekBar.setMax(storage.maxExposureCompensation - storage.minExposureCompensation);
            // The bar runs from 0 to max−min, and progress −min stands for zero compensation; the
            // maximum is set first so this progress is not clamped by the previous maximum.
            // Example: range −12..12 gives a bar maximum of 24, and progress 12 maps to eValue
            // −12+12 = 0.
            exposureSeekBar.setProgress(-storage.minExposureCompensation);
            exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int eValue = storage.minExposureCompensation + progress;
                    cameraController.setExposureCompensation(eValue);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            exposureResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Like the zoom reset, this reaches the camera through the change listener.
                    exposureSeekBar.setProgress(-storage.minExposureCompensation);
                    showSnackBar(getString(R.string.snack_bar_reset_exposure_compensation));
                }
            });
        }

        // Code Click
        colorCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!colorCodeText.getText().toString().isEmpty()) {
                    showSnackBar(colorCodeText.getText().toString());
                }
            }
        });

        if (storage.mTorchEnable) {
            // Torch
            torchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stored state is toggled before it is sent, so storage holds the last
                    // requested torch state.
                    storage.mTorchStatus = !storage.mTorchStatus;
                    cameraController.setTorch(storage.mTorchStatus);
                }
            });
        } else {
            torchButton.setEnabled(false);
        }
        // Switching is offered only when both facings exist. The device is closed, the direction
        // flipped and the camera reopened. The matrix is recomputed at once because openCamera has
        // already stored the new sensor orientation and frame size.
        if (storage.mCameraBackEnable && storage.mCameraFrontEnable) {
            // Camera Change
            cameraChangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // カメラ停止
                    cameraController.closeCamera();
                    // カメラ切替
                    if (storage.cameraDirection == CameraCharacteristics.LENS_FACING_BACK) {
                        storage.cameraDirection = CameraCharacteristics.LENS_FACING_FRONT;
                    } else {
                        storage.cameraDirection = CameraCharacteristics.LENS_FACING_BACK;
                    }
                    // カメラ起動
                    cameraController.openCamera(storage.cameraDirection);
                    // Previewの表示位置合わせ
                    int w = previewView.getWidth();
                    int h = previewView.getHeight();
                    Matrix matrix = computePreviewMatrix(w, h);
                    Log.d("check1", "matrix " + w + " " + h + " " + matrix);
                    previewView.setImageMatrix(matrix);
                }
            });
        } else {
            cameraChangeButton.setEnabled(false);
        }

        photoSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // カメラ停止
                cameraController.closeCamera();
                // The camera is closed before the picker launches; the picked URI comes back
                // through photoPickerLauncher to loadPickedImage.
                photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            }
        });
        pauseButton.setVisibility(View.VISIBLE);
        resumeButton.setVisibility(View.GONE);
        // Pause一時停止
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pausePreview stops new frames, and previewPaused keeps a session configured
                // later from restarting them in onConfigured.
                cameraController.pausePreview();
                previewPaused = true;
                pauseButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.VISIBLE);
                setZoomExposureEnabled(false);
                showSnackBar(getString(R.string.snack_bar_pause_preview));
            }
        });
        // Pause再開
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraController.updatePreview();
                previewPaused = false;
                pauseButton.setVisibility(View.VISIBLE);
                resumeButton.setVisibility(View.GONE);
                setZoomExposureEnabled(true);
                showSnackBar(getString(R.string.snack_bar_resume_preview));
            }
        });

        // ホワイトバランス

        // 選択肢の表示名はリソースの文字列配列から取得する
        final String[] modes = getResources().getStringArray(R.array.white_balance_modes);
        // ボタン押下で選択ダイアログを表示する
        whiteBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.dialog_color_effect_title);
                Integer[] awbModes = {CameraMetadata.CONTROL_AWB_MODE_AUTO,
                        CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT,
                        CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT, CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT,
                        CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT,
                        CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_TWILIGHT,
                        CameraMetadata.CONTROL_AWB_MODE_SHADE};
                // The display names in R.array.white_balance_modes must be listed in the same
                // order as awbModes, because the chosen item index is used to index awbModes.
                // indexOf returns −1 when the stored mode is not in the list, and then no item is
                // preselected.
                int index = Arrays.asList(awbModes).indexOf(storage.whiteBalanceMode);
                builder.setSingleChoiceItems(modes, index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // 選択したモードをカメラに反映
                        storage.whiteBalanceMode = awbModes[item];
                        cameraController.setWhiteBalance(storage.whiteBalanceMode);
                    }
                });
                // The choice is applied immediately in the item listener, so OK only dismisses the
                // dialog.
                builder.setPositiveButton("OK", null);
                builder.show();
            }
        });

        // カラーキューブの表示セット
        if (currentScreen == detailScreen) previewView.setColorMatrix(new ColorMatrix());
        // The plain detail screen gets an identity matrix; the other three reuse the matrices
        // stored by initCameraScreen, so that method must have run first.
        if (currentScreen == detailScreenXZ) previewView.setColorMatrix(storage.XZMatrix);
        if (currentScreen == detailScreenYZ) previewView.setColorMatrix(storage.YZMatrix);
        if (currentScreen == detailScreenZ) previewView.setColorMatrix(storage.ZMatrix);

        // レイアウト準備完了チェック
        final ViewTreeObserver observer = previewView.getViewTreeObserver();
        // One-shot listener: once the preview has been measured, it reopens the camera if the
        // screen switch closed it and aligns the preview to the measured size.
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!cameraOpening) {
                            cameraController.openCamera(storage.cameraDirection);
                        }
                        int w = previewView.getWidth();
                        int h = previewView.getHeight();
                        Matrix matrix = computePreviewMatrix(w, h);
                        Log.d("check1", "onGlobalLayout matrix " + w + " " + h + " " + matrix);
                        previewView.setImageMatrix(matrix);
                        // リスナーを削除する
                        previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }
    /**
     * A null URI means the picker returned nothing; otherwise loading is posted to the main
     * handler as a PickedImageTask.
     */
    private void loadPickedImage(Uri uri) {
        if (uri != null) {
            // 画像読み込み
            mainHandler.post(new PickedImageTask(this, uri));
        } else {
            Log.d("PhotoPicker", "No media selected");
        }
    }
    /**
     * Registered in a field initializer, so the launcher exists before the activity starts, which
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> loadPickedImage(uri)
    );
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for request code 2 reopens the camera in the stored direction; other codes go
        // only to the superclass.
        if (requestCode == 2) {
            cameraController.openCamera(storage.cameraDirection);
        }
    }
    /**
     * Sets things up in order: layout, remote config fetch and ad thread, the consent chain when
     * ads are enabled, saved ad-touch counters, the camera permission request, the camera and file
     * threads, then the CameraController. On a fresh start the first screen is shown only after
     * the color name and category files are read; on recreation onRestoreInstanceState shows it
     * instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        Log.d("check1", "onCreate");
        super.onCreate(savedInstanceState);
        binding = MainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // 設定取得
        (configFetcher = new ConfigFetcher(this, "https://config.example/config/ump.json")).fetch();
        (adThread = new HandlerThread("AdMob")).start();
        // Handler on the ad thread; initAdsTask is posted here so MobileAds.initialize runs off
        // the main thread.
        backgroundHandler = new Handler(adThread.getLooper());

        // TalkBack使用時は広告を無効化
        if (((AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled()) {
            // When touch exploration is on, ads are turned off, so no consent request is made and
            // the ad view is hidden.
            storage.isAdsEnable = false;
        }
        SharedPreferences dataSave = getSharedPreferences("DataSave", MODE_PRIVATE);
        if (storage.isAdsEnable) {
            ConsentRequestParameters requestParameters = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            (consentInformation = UserMessagingPlatform.getConsentInformation(this)).requestConsentInfoUpdate(
                    this,
                    requestParameters,
                    () -> {
                        int status = consentInformation.getConsentStatus();
                        Log.d("check1", "consentStatus " + status);
                        boolean force;
                        // The form is forced again only when consent was obtained but lacks a
                        // required purpose and is at least "cap" minutes old. Example: the default
                        // cap of 1440 gives 86,400 seconds, so consent 100,000 seconds old sets
                        // force to true.
                        if (status == ConsentInformation.ConsentStatus.OBTAINED && !hasPurposeConsent()) {
                            // 同意取得から一定時間経過していれば再表示
                            int cap = configFetcher.getInt("cap", 1440);
                            // cap is widened to long before multiplying, so a large configured
                            // value cannot overflow int.
                            force = getConsentAgeSeconds() >= cap * 60L;
                        } else {
                            force = false;
                        }
                        loadConsentForm(force);
                    },
                    formError -> {
                        // Ads are still initialized when the consent info update fails.
                        Log.d("check1", "onConsentInfoUpdateFailure " + formError.getMessage());
                        backgroundHandler.post(initAdsTask);
                    });
        } else {
            binding.adView.setVisibility(View.GONE);
        }
        AdTouchLayout adTouchLayout = findViewById(R.id.ad_touch_layout);
        // Restores the ad touch counters saved in the "DataSave" preferences; the threshold is
        // fixed at 6.
        adTouchLayout.setAdTouchLastDate(dataSave.getString("adTouchLastDate", "20180101"));
        adTouchLayout.setTouchNum(dataSave.getInt("adTouchNum", 0));
        adTouchLayout.setThreshold(6);

        // パーミッションチェック
        ArrayList<String> requestPermissions = new ArrayList<>();
        // Only CAMERA is checked. Request code 1 ties this request to the handling in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            cameraPermissionGranted = true;
        } else {
            cameraPermissionGranted = false;
            requestPermissions.add(Manifest.permission.CAMERA);
        }
        if (!requestPermissions.isEmpty()) {
            String[] permissionArray = new String[requestPermissions.size()];
            requestPermissions.toArray(permissionArray);
            ActivityCompat.requestPermissions(this, permissionArray, 1);
        }

        (cameraThread = new HandlerThread("CAMERA2")).start();
        cameraHandler = new Handler(cameraThread.getLooper());
        (fileThread = new HandlerThread("FileSystem")).start();
        fileHandler = new Handler(fileThread.getLooper());
        // The constructor only records which facings exist; opening happens later from
        // initCameraScreen, onResume or the detail layout listener.
        cameraController = new CameraController();

        // 画面復帰
        if (savedInstanceState == null) {
            // カテゴリーファイル読込と画面初期化
            fileHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The files are read on the file thread; storage.isReadCategoryFile is set
                    // before showCameraScreen is posted back to the main thread.
                    readColorNameFile();
                    readCategoryFile();
                    storage.isReadCategoryFile = true;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 起動
                            showCameraScreen();
                        }
                    });
                }
            });
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Log.d("check1", "onRestoreInstanceState");
        // Restores the screen ID and the JSON stack. A missing or null stack is replaced by an
        // empty ArrayDeque.
        currentScreen = savedInstanceState.getInt("mCurrentGamen");
        String stackString = savedInstanceState.getString("mGamenStack");
        if (stackString != null) {
            java.lang.reflect.Type listType = new TypeToken<Deque<Integer>>() {}.getType();
            screenStack = gson.fromJson(stackString, listType);

            if (screenStack == null) {
                screenStack = new ArrayDeque(); // 新しく作成
            }
        } else {
            screenStack = new ArrayDeque(); // 新しく作成
        }
        // poll removes the head, which is the screen saved as current, because the show method
        // called below pushes it again.
        screenStack.poll();
        switch(currentScreen){
            case 0: // 最初の画面を表示する前に保存された
            case cameraScreen:
                showCameraScreen();
                break;
            case detailScreen:
                showDetailScreen();
                break;
            case detailScreenXZ:
                showDetailScreenXZ();
                break;
            case detailScreenYZ:
                showDetailScreenYZ();
                break;
            case detailScreenZ:
                showDetailScreenZ();
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back returns to the previous stacked screen when there is one; otherwise the default
        // handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(goBack()) return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onPause() {
        // The camera is released whenever the activity leaves the foreground.
        cameraController.closeCamera();
        super.onPause();
    }
    @Override
    protected void onResume() {
        // Reopens only when permission is held and no open is in progress; on first launch this
        // can start the camera before the camera screen has laid out.
        if(!cameraOpening && cameraPermissionGranted) cameraController.openCamera(storage.cameraDirection);
        super.onResume();
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        Log.d("check1", "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match those read in onRestoreInstanceState; the stack is stored as a
        // JSON array in iteration order, head first.
        savedInstanceState.putInt("mCurrentGamen",currentScreen);
        savedInstanceState.putString("mGamenStack",gson.toJson(screenStack));
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the CAMERA result is acted on; grantResults is indexed in parallel with
        // permissions.
        if (requestCode == 1) {
            // パーミッションリスト分繰り返し
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                //全パーミッション許可チェック
                switch (permission) {
                    case Manifest.permission.CAMERA:
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            cameraPermissionGranted = true;
                            // If the camera screen has already laid out, its listener returned
                            // early for lack of permission, so the screen is initialized here;
                            // otherwise that listener does it on the next layout.
                            if (layoutReady) {
                                // カメラ起動
                                initCameraScreen();
                            }
                        } else {
                            cameraPermissionGranted = false;
                            // A denial only shows the reason; cameraPermissionGranted stays false,
                            // so onResume and the camera screen's layout listener do not open the
                            // camera.
                            new AlertDialog.Builder(this)
                                    .setPositiveButton(R.string.ok, null)
                                    .setMessage(getResources().getString(R.string.permission_reason))
                                    .show();
                        }
                        break;
                }
            }
        }
    }
    /**
     * Logs the stack head first, each ID followed by "|": a stack of 12 over 11 logs "12|11|".
     */
    private void logScreenStack() {
        Iterator it = screenStack.iterator();
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            sb.append(((Integer) it.next()).toString() + "|");
        }
        Log.d("check1", sb.toString());
    }

    /**
     * プレビュー表示の位置合わせを行う。
     * @return Matrix for Preview
     */
    public Matrix computePreviewMatrix(int w, int h) {
        // Maps frame pixels into a w×h view: a rotation for 90° and 270° sensors, scaling by
        // ColorUtils.computeScale, centering, and a horizontal mirror for the front camera. Each
        // post operation applies after the ones before it.
        Matrix matrix = new Matrix();
        if (sensorOrientation == 90 || sensorOrientation == 270) {
            // For a 90° sensor and a 1280×720 frame, the center (640,360) is moved to the origin
            // and rotated, then shifted by (360,640), so the rotated 720×1280 image starts at the
            // origin.
            int tw = mImageWidth >> 1;
            int th = mImageHeight >> 1;
            matrix.postTranslate(-tw, -th);
            matrix.postRotate(sensorOrientation);
            matrix.postTranslate(th, tw);
            // Width and height are swapped because the rotated frame is portrait.
            float r = ColorUtils.computeScale(new Size(mImageHeight, mImageWidth), new Size(w, h));
            matrix.postScale(r, r);
            // Centers the scaled image. With r = 1.5 and w = 1080, the scaled width 720×1.5 = 1080
            // needs no shift, while a scaled height of 1920 in an h of 1600 shifts up by 160.
            matrix.postTranslate(-(mImageHeight * r - w) / 2.0f, -(mImageWidth * r - h) / 2.0f);
        } else {
            float r = ColorUtils.computeScale(new Size(mImageWidth, mImageHeight), new Size(w, h));
            matrix.postScale(r, r);
            // Example: a 1280×720 frame with r = 1.0 in a 1080×720 view gives an x shift of
            // −(1280−1080)/2 = −100 and a y shift of 0.
            matrix.postTranslate(-(mImageWidth * r - w) / 2.0f, -(mImageHeight * r - h) / 2.0f);
        }
        // FRONT CAMERA
        if (storage.cameraDirection == CameraMetadata.LENS_FACING_FRONT){
            // Mirrors horizontally about the view center, so the front camera preview behaves like
            // a mirror.
            int tw = w >> 1;
            int th = h >> 1;
            matrix.postTranslate(-tw, -th);
            matrix.postScale(-1, 1);
            matrix.postTranslate(tw, th);
        }
        return matrix;
    }

    private ImageReader.OnImageAvailableListener mImageAvailableListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // Runs on cameraHandler. The image is closed as soon as it is converted,
                    // because maxImages is 1; only the bitmap goes to the main thread.
                    Image image = reader.acquireNextImage();
                    Bitmap frame = convertYuvToBitmap(image, mImageWidth, mImageHeight);
                    image.close();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The frame is drawn only for the screen current when the post runs;
                            // any other currentScreen value, such as 0 before the first screen,
                            // drops it.
                            if (currentScreen == cameraScreen) {
                                colorView.setBitmap(frame);
                                colorViewXZ.setBitmap(frame);
                                colorViewYZ.setBitmap(frame);
                                colorViewZ.setBitmap(frame);
                                colorView.invalidate();
                                colorViewXZ.invalidate();
                                colorViewYZ.invalidate();
                                colorViewZ.invalidate();
                            } else if (currentScreen == detailScreen
                                    || currentScreen == detailScreenXZ
                                    || currentScreen == detailScreenYZ
                                    || currentScreen == detailScreenZ)
                            {
                                // Get RGB Pixel Values
                                int rgb = frame.getPixel(frame.getWidth()/2, frame.getHeight()/2);
                                // Samples the single center pixel of the frame and splits its ARGB
                                // int by shifting: 0xFF336699 gives r=51, g=102, b=153.
                                int r = (rgb >> 16) & 0xFF;
                                int g = (rgb >> 8) & 0xFF;
                                int b = rgb & 0xFF;

                                // colorHistory turns the raw sample into the text and index shown.
                                // An index of −1 means no named color and blanks the name label.
                                int index =  findColorIndex(r,g,b);
                                String extra = colorNameOf(r,g,b);
                                colorHistory.add(index, extra);
                                colorCodeText.setText(colorHistory.getCurrentText());
                                int colorIndex = colorHistory.getCurrentIndex();
                                if(colorIndex == -1){
                                    colorNameText.setText("");
                                }else {
                                    colorNameText.setText(storage.mColorIndex.get(colorIndex).name);
                                }
                                colorPreview.setBackgroundColor(Color.argb( 255, r, g, b));


                                // Update Color Views
                                previewView.setBitmap(frame);
                                previewView.invalidate();
                            }
                        }
                    });
                }
            };
    /**
     * Copies the three YUV_420_888 planes into arrays, wraps them in RenderScript allocations and
     * runs YuvRenderer's convert kernel over a width×height bitmap. A RenderScript context is
     * created and destroyed for every frame.
     */
    private Bitmap convertYuvToBitmap(Image image, int width, int height) {
        // Get the source image's YUV data
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yPlane  = planes[0].getBuffer();
        // remaining() is read before get(), which consumes the buffer, so each array is sized to
        // exactly the bytes left in its plane.
        int ylen = yPlane.remaining();
        byte[] yByte = new byte[ylen];
        yPlane.get(yByte);
        ByteBuffer uPlane  = planes[1].getBuffer();
        int ulen = uPlane.remaining();
        byte[] uByte = new byte[ulen];
        uPlane.get(uByte);
        ByteBuffer vPlane  = planes[2].getBuffer();
        int vlen = vPlane.remaining();
        byte[] vByte = new byte[vlen];
        vPlane.get(vByte);
        // Stride
        int yStride   = planes[0].getRowStride();
        int uvStride   = planes[1].getRowStride();
        int uvPixelSize   = planes[1].getPixelStride();

        // Convert YUV to RGB for the new format
        RenderScript rs = RenderScript.create(this);
        YuvRenderer yuvToRgbIntrinsic = new YuvRenderer(rs);
        // Y
        Type.Builder yType = new Type.Builder(rs, Element.U8(rs))
                .setX(yStride)
                .setY(ylen / yStride);
        // The Y allocation is 2D with one row per stride: a yStride of 1280 and ylen of 921,600
        // give 720 rows, and integer division drops any trailing partial row.
        Allocation inY = Allocation.createTyped(rs, yType.create());
        inY.copyFrom(yByte);
        yuvToRgbIntrinsic.setInputY(inY);
        // U
        Type.Builder uType = new Type.Builder(rs, Element.U8(rs))
                .setX(ulen);
        // U is a flat 1D allocation of ulen bytes; the row and pixel strides read from plane 1 are
        // handed to the renderer below.
        Allocation inU = Allocation.createTyped(rs, uType.create());
        inU.copyFrom(uByte);
        yuvToRgbIntrinsic.setInputU(inU);
        // V (Uと同じ型を使う)
        Allocation inV = Allocation.createTyped(rs, uType.create());
        // copyFrom needs the array to match the allocation's size, so this relies on the V plane
        // having the same byte count as U.
        inV.copyFrom(vByte);
        yuvToRgbIntrinsic.setInputV(inV);
        // Properties
        yuvToRgbIntrinsic.setPictureWidth(width);
        yuvToRgbIntrinsic.setUvRowStride(uvStride);
        yuvToRgbIntrinsic.setUvPixelStride(uvPixelSize);

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Allocation outputAllocation = Allocation.createFromBitmap(rs, output, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // The launch bounds cover the whole output bitmap, width by height.
        Script.LaunchOptions option = new Script.LaunchOptions()
                .setX(0, width)
                .setY(0, height);
        yuvToRgbIntrinsic.forEachConvert(outputAllocation, option);
        // copyTo moves the result from the allocation back into the Java bitmap. The allocations
        // and the context are then destroyed, so only the returned bitmap survives this call.
        outputAllocation.copyTo(output);
        inY.destroy();
        inU.destroy();
        inV.destroy();
        outputAllocation.destroy();
        rs.destroy();
        return output;
    }

    // Image Captureのサイズ比較
    static class SizeComparator implements Comparator {
        // We cast here to ensure the multiplications won't overflow
        public int compareArea(Size lhs, Size rhs) {
            // Orders sizes by pixel area, ascending; sizes of equal area compare as equal whatever
            // their shape, and openCamera relies on this order. Long.signum reduces the difference
            // to −1, 0 or 1: 1280×720 against 1920×1080 gives −1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

        @Override
        public int compare(Object l, Object r) {
            // The Comparator is raw, so the arguments are cast; anything other than a Size throws
            // ClassCastException here.
            return compareArea((Size)l, (Size)r);
        }
    }
}
