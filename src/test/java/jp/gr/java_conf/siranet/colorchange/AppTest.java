/*
 * Base for the Robolectric tests. Before each test, the static BaseActivity.storage is replaced,
 * so values from an earlier test cannot leak into the next. start optionally grants the camera
 * permission and runs MainActivity through setup (create, start, resume, visible). It then settles
 * every looper, so camera opening and layout finish before a test asserts anything. click, visible
 * and lastToast all work on the activity held in the fields, so they need start to have run first.
 */
package jp.gr.java_conf.siranet.colorchange;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Starts MainActivity as the launcher does; the app's storage outlives an activity, so each test starts a new one
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void newStorage() {
        BaseActivity.storage = new Storage();
    }

    MainActivity start(boolean cameraGranted) {
        // The permission must be granted before the activity is built. Without it, MainActivity
        // asks for it instead of opening a camera.
        if (cameraGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Cameras.settle();
        return activity;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Settling runs the work that the click posted before the caller checks its effects.
        Cameras.settle();
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String lastToast() {
        // Gives null when no toast has been shown since toasts were last reset.
        return ShadowToast.getTextOfLatestToast();
    }
}
