package jp.gr.java_conf.siranet.colorchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.os.Bundle;
import android.util.Range;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CameraScreenTest extends AppTest {
    /**
     * Draws a 1x1 bitmap of the given colour through the paint onto a blank 1x1 bitmap and reads
     * the result. Any colour filter on the paint is applied just as it is when the views draw.
     * Passing WHITE gives the filter's tint.
     */
    static int throughPaint(Paint paint, int color) {
        Bitmap source = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        source.eraseColor(color);
        Bitmap drawn = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        new Canvas(drawn).drawBitmap(source, 0, 0, paint);
        return drawn.getPixel(0, 0);
    }

    /**
     * Red, green and blue may each differ by up to 3, which allows for rounding in the colour
     * filter. Alpha is not compared.
     */
    static void assertColor(int expected, int actual) {
        String message = Integer.toHexString(expected) + " != " + Integer.toHexString(actual);
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 3);
        assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) <= 3);
        assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3);
    }

    private int previewOf(int id) {
        return throughPaint(((ChangedColorView) activity.findViewById(id)).getPaint(), Color.WHITE);
    }

    /**
     * Assumes the slider's drawable is a BitmapDrawable and reads its top-left pixel.
     */
    private int slider(int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void startShowsTheFourFiltersAndOpensTheBackLens() throws Exception {
        Cameras.addBackAndFront();
        start(true);
        assertTrue(visible(R.id.camera_g11_kamera1));
        assertFalse(visible(R.id.detail_g12_shousai));
        // The first preview has no tint, since white comes out white.
        assertEquals(Color.WHITE, previewOf(R.id.first_display_canvas));
        // The fourth preview also leaves white unchanged, but its slider is still compared through
        // its own filter below.
        int[] tints = {Color.rgb(160, 78, 231), Color.rgb(141, 197, 251), Color.WHITE};
        int[] previews = {R.id.second_display_canvas, R.id.third_display_canvas, R.id.fourth_display_canvas};
        int[] sliders = {R.id.slider_image, R.id.slider_image2, R.id.slider_image3};
        int source = BitmapFactory.decodeResource(activity.getResources(), R.drawable.slider).getPixel(0, 0);
        for (int i = 0; i < 3; i++) {
            assertColor(tints[i], previewOf(previews[i]));
            Paint filter = ((ChangedColorView) activity.findViewById(previews[i])).getPaint();
            // Each slider is expected to show the slider drawable's top-left pixel as seen through
            // the filter of the matching preview.
            assertColor(throughPaint(filter, source), slider(sliders[i]));
        }
        // With both lenses present, the back lens is the one opened.
        assertEquals(Cameras.BACK, Cameras.openedId(activity));
    }

    @Test
    public void theFrontLensOpensWhenItIsTheOnlyOne() throws Exception {
        Cameras.add(Cameras.FRONT, CameraCharacteristics.LENS_FACING_FRONT,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, new Range<>(-2, 2), false);
        start(true);
        assertEquals(Cameras.FRONT, Cameras.openedId(activity));
    }

    @Test
    public void cameraPermissionIsAskedExplainedWhenDeniedAndOpensTheCameraWhenGranted() throws Exception {
        Cameras.addBackAndFront();
        start(false);
        String[] camera = {Manifest.permission.CAMERA};
        // Without a grant, the first start asks only for CAMERA and opens nothing.
        assertEquals(camera[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(Cameras.openedId(activity));

        // A denial for request code 1 shows the permission_reason dialog with an OK button and
        // still opens nothing. A later grant opens the back lens once the loopers settle.
        activity.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_reason), shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertNull(Cameras.openedId(activity));

        activity.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        Cameras.settle();
        assertEquals(Cameras.BACK, Cameras.openedId(activity));
    }

    @Test
    public void eachPreviewOpensTheDetailScreenWithItsFilterAndBackReturns() {
        Cameras.addBackAndFront();
        start(true);
        int[] previews = {R.id.first_display_canvas, R.id.second_display_canvas,
                R.id.third_display_canvas, R.id.fourth_display_canvas};
        // Each of the four previews opens the detail screen with the same filter, checked by
        // running white through both. Back then returns to the camera screen without finishing the
        // activity. Only a back press from the camera screen finishes it.
        for (int preview : previews) {
            int expected = previewOf(preview);
            click(preview);
            assertTrue(visible(R.id.detail_g12_shousai));
            assertFalse(visible(R.id.camera_g11_kamera1));
            assertColor(expected, previewOf(R.id.preview_view));
            pressBack();
            assertTrue(visible(R.id.camera_g11_kamera1));
            assertFalse(activity.isFinishing());
        }
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Sends both halves of a key press, then settles so that the screen switch has run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Cameras.settle();
    }

    /**
     * The sign of the determinant of the matrix's 2x2 part shows whether the preview is mirrored.
     * An identity scale gives 1, and a horizontal flip (scaleX -1) gives -1.
     */
    private static float determinant(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y] - v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y];
    }

    @Test
    public void detailControlsZoomExposeLightAndSwitchLens() throws Exception {
        Cameras.addBackAndFront();
        start(true);
        click(R.id.first_display_canvas);
        SeekBar zoom = activity.findViewById(R.id.zoom_seek_bar);
        SeekBar exposure = activity.findViewById(R.id.expo_seek_bar);
        assertTrue(zoom.isEnabled() && exposure.isEnabled());
        // The back lens's exposure range of -12..12 gives a bar of 12-(-12) = 24 steps. Progress
        // 12 stands for zero compensation.
        assertEquals(24, exposure.getMax());
        assertEquals(12, exposure.getProgress());

        // The zoom reset returns the bar to 0 and the exposure reset returns it to 12, and each
        // shows its own toast.
        zoom.setProgress(50);
        click(R.id.z_reset_button);
        assertEquals(0, zoom.getProgress());
        assertEquals(activity.getString(R.string.snack_bar_reset_zoom_ratio), lastToast());
        exposure.setProgress(3);
        click(R.id.e_reset_button);
        assertEquals(12, exposure.getProgress());
        assertEquals(activity.getString(R.string.snack_bar_reset_exposure_compensation), lastToast());

        click(R.id.torch_button);
        assertTrue(BaseActivity.storage.mTorchStatus);
        click(R.id.torch_button);
        assertFalse(BaseActivity.storage.mTorchStatus);

        // The back lens gives a matrix with a positive determinant. The front lens gives a
        // mirrored one, and switching again returns to the back lens.
        assertTrue(determinant(activity.computePreviewMatrix(100, 100)) > 0);
        click(R.id.camera_change_button);
        assertEquals(Cameras.FRONT, Cameras.openedId(activity));
        assertTrue(determinant(activity.computePreviewMatrix(100, 100)) < 0);
        click(R.id.camera_change_button);
        assertEquals(Cameras.BACK, Cameras.openedId(activity));
    }

    @Test
    public void detailControlsTheCameraCannotServeAreDisabled() {
        // A single LEGACY back lens with exposure range 0..0 and no flash leaves all six controls
        // below disabled.
        Cameras.add(Cameras.BACK, CameraCharacteristics.LENS_FACING_BACK,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, new Range<>(0, 0), false);
        start(true);
        click(R.id.first_display_canvas);
        int[] disabled = {R.id.zoom_seek_bar, R.id.z_reset_button, R.id.expo_seek_bar, R.id.e_reset_button,
                R.id.torch_button, R.id.camera_change_button};
        for (int id : disabled) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void pauseAndResumeSwapTheirButtonsAndTheBars() {
        Cameras.addBackAndFront();
        start(true);
        click(R.id.second_display_canvas);
        click(R.id.pause_button);
        assertFalse(visible(R.id.pause_button));
        assertTrue(visible(R.id.resume_button));
        assertFalse(activity.findViewById(R.id.zoom_seek_bar).isEnabled());
        assertFalse(activity.findViewById(R.id.expo_seek_bar).isEnabled());
        assertEquals(activity.getString(R.string.snack_bar_pause_preview), lastToast());
        click(R.id.resume_button);
        assertTrue(visible(R.id.pause_button));
        assertFalse(visible(R.id.resume_button));
        assertTrue(activity.findViewById(R.id.zoom_seek_bar).isEnabled());
        assertEquals(activity.getString(R.string.snack_bar_resume_preview), lastToast());
    }

    @Test
    public void whiteBalanceDialogOffersEightModesAndSetsTheChosenOne() {
        Cameras.addBackAndFront();
        start(true);
        click(R.id.first_display_canvas);
        click(R.id.white_balance_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_color_effect_title), shadowOf(dialog).getTitle());
        // The list has eight entries and the first is checked at the start. Choosing entry 4
        // stores the DAYLIGHT white balance mode.
        assertEquals(8, dialog.getListView().getCount());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(4);
        assertEquals(CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, BaseActivity.storage.whiteBalanceMode);
    }

    @Test
    public void tappingTheColourCodeShowsItOnlyWhenThereIsOne() {
        Cameras.addBackAndFront();
        start(true);
        click(R.id.first_display_canvas);
        click(R.id.color_code_text);
        // With no colour code shown, a tap gives no toast. Once the text is set, a tap shows it as
        // a toast.
        assertNull(lastToast());
        ((TextView) activity.findViewById(R.id.color_code_text)).setText("#FF0000 Red");
        click(R.id.color_code_text);
        assertEquals("#FF0000 Red", lastToast());
    }

    /**
     * The timeout stops the run if settling never ends. Pausing closes the camera. A pause that
     * arrives while the camera is still opening must still leave the back lens open after the
     * final resume.
     */
    @Test(timeout = 30000)
    public void recreationRestoresTheScreenAndPauseClosesTheCamera() throws Exception {
        Cameras.addBackAndFront();
        start(true);
        click(R.id.third_display_canvas);
        int yz = previewOf(R.id.preview_view);
        controller.pause();
        assertNull(Cameras.openedId(activity));
        // paused again while the camera is still opening
        controller.resume().pause();
        controller.resume();
        Cameras.settle();
        assertEquals(Cameras.BACK, Cameras.openedId(activity));

        // Recreation restores the detail screen with the same filter and reopens the back lens.
        // The activity field is refreshed because recreate replaces the instance.
        controller.recreate();
        activity = controller.get();
        Cameras.settle();
        assertTrue(visible(R.id.detail_g12_shousai));
        assertEquals(yz, previewOf(R.id.preview_view));
        assertEquals(Cameras.BACK, Cameras.openedId(activity));
        pressBack();
        assertTrue(visible(R.id.camera_g11_kamera1));

        // state saved before the first screen was shown
        Bundle saved = new Bundle();
        // This state is saved right after create, before the first screen has been shown, and
        // restoring from it gives the camera screen.
        Robolectric.buildActivity(MainActivity.class).create().saveInstanceState(saved);
        activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        Cameras.settle();
        assertTrue(visible(R.id.camera_g11_kamera1));
        assertFalse(visible(R.id.detail_g12_shousai));
    }
}
