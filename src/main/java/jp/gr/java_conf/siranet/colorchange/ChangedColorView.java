/*
 * Draws a stored bitmap through a positioning Matrix and a Paint that carries a colour filter.
 * Callers set the bitmap, the matrix and the colour matrix. None of these setters calls
 * invalidate, so the caller must request the redraw.
 */
package jp.gr.java_conf.siranet.colorchange;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// ビットマップを位置合わせの Matrix とカラーフィルタを通して描く
public class ChangedColorView extends View {
    private Bitmap bitmap;
    private Matrix imageMatrix = new Matrix();
    private final Paint paint = new Paint();

    public ChangedColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setImageMatrix(Matrix matrix) {
        imageMatrix = matrix;
    }

    public void setColorMatrix(ColorMatrix colorMatrix) {
        // The filter takes the matrix's values at the time of this call, so later edits to the
        // same ColorMatrix have no effect until this method is called again.
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    public Paint getPaint() {
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no bitmap set, the view draws only what View.onDraw draws.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, imageMatrix, paint);
        }
    }
}
