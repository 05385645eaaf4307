/*
 * Counts touch-downs on its children per calendar day and saves the day and count to the DataSave
 * preferences on each one. Once the count passes the threshold, it intercepts the touch so the
 * children no longer receive it. The setters seed the saved day, count and threshold. With the
 * defaults (null day and zero threshold), the very first touch-down already makes the count 1,
 * which is greater than 0, so that touch is intercepted.
 */
package jp.gr.java_conf.siranet.colorchange;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 広告のタップを1日ごとに数え、しきい値を超えたタップは広告に渡さない
public class AdTouchLayout extends FrameLayout {
    private String adTouchLastDate;
    private int touchNum;
    private int threshold;

    public AdTouchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdTouchLastDate(String adTouchLastDate) {
        this.adTouchLastDate = adTouchLastDate;
    }

    public void setTouchNum(int touchNum) {
        this.touchNum = touchNum;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Locale.US keeps the yyyyMMdd digits ASCII whatever the device locale is, so the
            // string comparison with the saved day stays stable.
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            if (!today.equals(adTouchLastDate)) {
                adTouchLastDate = today;
                touchNum = 0;
            }
            touchNum++;
            getContext().getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit()
                    .putString("adTouchLastDate", adTouchLastDate)
                    .putInt("adTouchNum", touchNum)
                    .apply();
        }
        // This check runs on every event, not only on ACTION_DOWN, so once the count is over the
        // threshold the rest of the gesture is kept from the children too. For example, with
        // threshold 3, the fourth down of a day makes touchNum 4 and is intercepted.
        return touchNum > threshold;
    }
}
