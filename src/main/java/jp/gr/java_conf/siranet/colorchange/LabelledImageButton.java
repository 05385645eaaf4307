/*
 * An ImageButton that draws its contentDescription as a small caption under its image. The
 * constructor sets up a centred 10sp paint and adds one line of font spacing to the bottom
 * padding, so the image that super draws leaves an empty strip at the bottom. onDraw then writes
 * the text into that strip, in black when the button is enabled and grey when it is not.
 */
package jp.gr.java_conf.siranet.colorchange;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

// 画像だけのボタンの下に contentDescription の文字を書く
public class LabelledImageButton extends ImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        // The padding already set from the layout attributes is kept, and only the bottom grows by
        // the font's line spacing, which reserves the caption strip.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) paint.getFontSpacing());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(isEnabled() ? Color.BLACK : Color.GRAY);
        // ascent() is negative, so subtracting it puts the baseline one ascent below the top of
        // the padding strip, and the text's top lines up with the image's lower edge.
        canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                getHeight() - getPaddingBottom() - paint.ascent(), paint);
    }
}
