/*
 * Static helpers: the scale that makes an image cover a view, and an ad consent check read from
 * IAB TCF values in the app's default shared preferences.
 */
package jp.gr.java_conf.siranet.colorchange;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Size;

public class ColorUtils {
    // 画像がビューを覆う倍率（縦横の大きい方）
    public static float computeScale(Size image, Size view) {
        // For example, a 640x480 image in a 1080x1920 view gives max(1.6875, 4.0) = 4.0. The image
        // then fills the view's height and overflows its width.
        return Math.max((float) view.getWidth() / image.getWidth(), (float) view.getHeight() / image.getHeight());
    }

    // IABTCF の値から広告表示の可否を判定
    public static AdConsentStatus getConsentStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // When gdprApplies is anything other than 1, including absent, the result is ALLOWED
        // without looking at the consents.
        if (prefs.getInt("IABTCF_gdprApplies", 0) != 1) {
            return AdConsentStatus.ALLOWED;
        }
        // 目的1（端末への情報の保存・アクセス）の同意
        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        // When the key is absent, the default value does not start with "1", so the result is
        // NOT_ALLOWED.
        if (purposeConsents.startsWith("1")) {
            return AdConsentStatus.ALLOWED;
        }
        return AdConsentStatus.NOT_ALLOWED;
    }
}
