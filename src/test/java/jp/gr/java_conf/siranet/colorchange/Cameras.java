package jp.gr.java_conf.siranet.colorchange;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.time.Duration;

// Stand-in cameras for Robolectric's CameraManager, and a way to let every looper run
final class Cameras {
    static final String BACK = "0";
    static final String FRONT = "1";

    static CameraManager manager() {
        return (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
    }

    static void add(String id, int facing, int hardwareLevel, Range<Integer> exposure, boolean flash) {
        // Every camera gets sensor orientation 90, two 4:3 YUV output sizes (640x480 and 1280x960)
        // and a zoom range of 1..8. Only the facing, hardware level, exposure range and flash
        // differ between cameras.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 960))
                .build());
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, exposure);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        shadowOf(manager()).addCamera(id, characteristics);
    }

    // A back camera with flash and a front one without
    static void addBackAndFront() {
        add(BACK, CameraCharacteristics.LENS_FACING_BACK,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, new Range<>(-12, 12), true);
        add(FRONT, CameraCharacteristics.LENS_FACING_FRONT,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED, new Range<>(-6, 6), false);
    }

    // The id of the camera that the activity holds open, or null
    static String openedId(MainActivity activity) throws ReflectiveOperationException {
        // Reads the private cameraDevice field by reflection. If the field is renamed, a
        // ReflectiveOperationException is thrown instead of a wrong answer being returned.
        Field field = MainActivity.CameraController.class.getDeclaredField("cameraDevice");
        field.setAccessible(true);
        CameraDevice device = (CameraDevice) field.get(activity.cameraController);
        return device == null ? null : device.getId();
    }

    // Runs what the file, camera and ad threads and the main looper have to do, layout passes included
    static void settle() {
        // Five rounds are run because work on one looper can post to another. In each round, every
        // background looper is idled fully and the main clock is then advanced by 100 ms, 500 ms
        // in all, which runs delayed messages and layout passes.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
