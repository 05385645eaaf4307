/*
 * Tests colour naming and photo picking. findColorIndex maps an RGB triple to the nearest entry in
 * storage.mColorIndex, and colorNameOf formats the colour as hex followed by that name.
 * ColorHistory picks a steady colour from noisy samples. A picked photo is shown through the
 * detail screen's filter, and the camera is left closed afterwards.
 */
package jp.gr.java_conf.siranet.colorchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class ColourNamingTest extends AppTest {
    @Test
    public void theDetailScreenNamesTheNearestColourAndSteadiesIt() {
        Cameras.addBackAndFront();
        start(true);
        assertEquals("Red", BaseActivity.storage.mColorIndex.get(activity.findColorIndex(255, 0, 0)).name);
        // (250,12,8) is still nearest to Red. Its label is FA, 0C and 08 as upper-case two-digit
        // hex, followed by the name.
        int nearRed = activity.findColorIndex(250, 12, 8);
        assertEquals("Red", BaseActivity.storage.mColorIndex.get(nearRed).name);
        assertEquals("#FA0C08 Red", activity.colorNameOf(250, 12, 8));
        int navy = activity.findColorIndex(0, 0, 120);
        assertEquals("Navy", BaseActivity.storage.mColorIndex.get(navy).name);

        ColorHistory history = new ColorHistory();
        // An empty history gives index -1 and empty text.
        assertEquals(-1, history.getCurrentIndex());
        assertEquals("", history.getCurrentText());
        int[] noisy = {nearRed, navy, nearRed, nearRed, navy};
        for (int index : noisy) {
            history.add(index, "sample " + index);
        }
        // nearRed, added three times out of five, wins over navy, added twice. The text, however,
        // is the one from the latest add.
        assertEquals(nearRed, history.getCurrentIndex());
        assertEquals("sample " + navy, history.getCurrentText());
    }

    // Picks through the photo picker as the system returns from it: stopped, restarted, the result, resumed
    private void pick(int resultCode, Intent data) {
        // The picker intent must ask for images only. The result arrives after pause, stop and
        // restart, and resume then follows, with settling letting PickedImageTask run.
        click(R.id.photo_select_button);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        controller.pause().stop().restart();
        shadowOf(activity).receiveResult(picker.intent, resultCode, data);
        controller.resume();
        Cameras.settle();
    }

    private int previewPixel(int x, int y) {
        ChangedColorView preview = activity.findViewById(R.id.preview_view);
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        // x and y are 0 or 1 and pick the first or last column and row. On a 100x80 view, (1,1)
        // reads pixel (99,79).
        return shown.getPixel(x * (shown.getWidth() - 1), y * (shown.getHeight() - 1));
    }

    @Test
    public void aPickedPhotoIsShownThroughTheDetailFilterWithTheCameraClosed() throws Exception {
        Cameras.addBackAndFront();
        start(true);
        click(R.id.second_display_canvas);
        pick(Activity.RESULT_CANCELED, null);
        // A cancelled pick and a text file both leave the preview fully transparent (0), because
        // nothing was drawn.
        assertEquals(0, previewPixel(0, 0));
        File note = new File(activity.getCacheDir(), "note.txt");
        Files.write(note.toPath(), "not a photo".getBytes());
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));
        assertEquals(0, previewPixel(0, 0));

        File photo = new File(activity.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ChangedColorView preview = activity.findViewById(R.id.preview_view);
        int expected = CameraScreenTest.throughPaint(preview.getPaint(), Color.rgb(200, 120, 40));
        // The 40x30 photo is scaled to cover the view, so both opposite corners show its colour
        // through the detail filter.
        CameraScreenTest.assertColor(expected, previewPixel(0, 0));
        CameraScreenTest.assertColor(expected, previewPixel(1, 1));
        // The camera opened by onResume on return from the picker ends up closed again.
        assertNull(Cameras.openedId(activity));
    }
}
