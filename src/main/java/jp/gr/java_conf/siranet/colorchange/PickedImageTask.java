/*
 * Loads a photo from a content Uri and shows it in the activity's preview view, scaled to cover
 * the view and centred. It closes the activity's camera first, then decodes the stream. A failure
 * to open or decode is only logged and leaves the view as it was. On success it sets the view's
 * image matrix and bitmap together and invalidates the view so that it is redrawn.
 */
package jp.gr.java_conf.siranet.colorchange;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;
import android.util.Size;

import java.io.IOException;
import java.io.InputStream;

// 選んだ写真を詳細画面のプレビューに表示する
public class PickedImageTask implements Runnable {
    private final MainActivity activity;
    private final Uri uri;

    public PickedImageTask(MainActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void run() {
        // 写真の選択から戻ると onResume がカメラを開くので閉じる
        activity.cameraController.closeCamera();
        Bitmap bitmap;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null for data that is not an image. Turning that into an
            // IOException lets the single catch below handle both open and decode failures.
            if (bitmap == null) throw new IOException("not an image");
        } catch (IOException e) {
            Log.d("check1", "PickedImageTask " + uri + " " + e);
            return;
        }
        ChangedColorView view = activity.previewView;
        int w = view.getWidth();
        int h = view.getHeight();
        // ビューを覆う大きさで中央に表示
        float r = ColorUtils.computeScale(new Size(bitmap.getWidth(), bitmap.getHeight()), new Size(w, h));
        Matrix matrix = new Matrix();
        matrix.postScale(r, r);
        // The translation centres the scaled image. For example, if r were 4 and the bitmap were
        // 40x30 in a 100x100 view, the scaled size would be 160x120, giving offsets of
        // -(160-100)/2 = -30 and -(120-100)/2 = -10.
        matrix.postTranslate(-(bitmap.getWidth() * r - w) / 2.0f, -(bitmap.getHeight() * r - h) / 2.0f);
        view.setImageMatrix(matrix);
        view.setBitmap(bitmap);
        view.invalidate();
    }
}
