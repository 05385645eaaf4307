package jp.gr.java_conf.siranet.colorchange;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.FileOutputStream;

// The start: runs the app from its launcher activity on stand-in cameras and writes what it shows to target/screen.png
public class Launch extends AppTest {
    @Test
    public void start() throws Exception {
        Cameras.addBackAndFront();
        start(true);

        boolean camera = visible(R.id.camera_g11_kamera1);
        boolean detail = visible(R.id.detail_g12_shousai);
        // The camera screen is checked before the detail screen, and "none" means neither is
        // visible.
        System.out.println("screen: " + (camera ? "camera" : detail ? "detail" : "none"));
        System.out.println("colour names read: " + BaseActivity.storage.mColorIndex.size()
                + ", categories read: " + BaseActivity.storage.mCategory.size());
        String opened = Cameras.openedId(activity);
        System.out.println("lens opened: " + (Cameras.BACK.equals(opened) ? "back"
                : Cameras.FRONT.equals(opened) ? "front" : "none"));

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }
}
