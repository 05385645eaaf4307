/*
 * All setters must be called before forEachConvert. It copies the three plane Allocations into
 * byte arrays, converts each pixel in the launch options' rectangle, and writes the whole output
 * array back. Chroma is read at half resolution in both directions, using the given row and pixel
 * strides for the U and V planes.
 */
package jp.gr.java_conf.siranet.colorchange;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

// YUV_420_888 の各プレーンを ARGB に変換する（BT.601）。
// RenderScript のスクリプトはコンパイルできないので、起動範囲を CPU で計算する
public class YuvRenderer {
    private Allocation inputY;
    private Allocation inputU;
    private Allocation inputV;
    private int pictureWidth;
    private int uvRowStride;
    private int uvPixelStride;

    public YuvRenderer(RenderScript rs) {
    }

    public void setInputY(Allocation inputY) {
        this.inputY = inputY;
    }

    public void setInputU(Allocation inputU) {
        this.inputU = inputU;
    }

    public void setInputV(Allocation inputV) {
        this.inputV = inputV;
    }

    public void setPictureWidth(int pictureWidth) {
        this.pictureWidth = pictureWidth;
    }

    public void setUvRowStride(int uvRowStride) {
        this.uvRowStride = uvRowStride;
    }

    public void setUvPixelStride(int uvPixelStride) {
        this.uvPixelStride = uvPixelStride;
    }

    public void forEachConvert(Allocation out, Script.LaunchOptions options) {
        byte[] y = new byte[inputY.getBytesSize()];
        byte[] u = new byte[inputU.getBytesSize()];
        byte[] v = new byte[inputV.getBytesSize()];
        inputY.copyTo(y);
        inputU.copyTo(u);
        inputV.copyTo(v);
        // Y の行の長さは Y の型の幅（行ストライド）
        int yRowStride = inputY.getType().getX();
        // Pixels outside the launch rectangle stay zero, because the whole array is copied into
        // out.
        byte[] rgba = new byte[out.getBytesSize()];
        for (int py = options.getYStart(); py < options.getYEnd(); py++) {
            for (int px = options.getXStart(); px < options.getXEnd(); px++) {
                int luma = y[py * yRowStride + px] & 0xFF;
                // 4:2:0 subsampling gives one chroma sample per 2x2 block. For example, pixel
                // (5,3) with rowStride 320 and pixelStride 2 reads index 1*320 + 2*2 = 324.
                int uvIndex = (py / 2) * uvRowStride + (px / 2) * uvPixelStride;
                // Chroma bytes are unsigned and centred on 128, so masking with 0xFF and
                // subtracting 128 gives a value in -128..127.
                int cb = (u[uvIndex] & 0xFF) - 128;
                int cr = (v[uvIndex] & 0xFF) - 128;
                // Output rows are pictureWidth pixels of 4 bytes each, in R, G, B, A order, so out
                // must hold at least pictureWidth*height*4 bytes.
                int o = (py * pictureWidth + px) * 4;
                // Full-range BT.601 coefficients. For example, luma 128, cb 0 and cr 50 give R
                // 128+70.1 → 198, G 128-35.7 → 92, B 128.
                rgba[o] = clamp(luma + 1.402f * cr);
                rgba[o + 1] = clamp(luma - 0.344136f * cb - 0.714136f * cr);
                rgba[o + 2] = clamp(luma + 1.772f * cb);
                rgba[o + 3] = (byte) 0xFF;
            }
        }
        out.copyFrom(rgba);
    }

    private static byte clamp(float value) {
        // Rounds, then limits to 0–255. The byte cast turns 128–255 into negative bytes that still
        // carry the right unsigned bit pattern.
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
