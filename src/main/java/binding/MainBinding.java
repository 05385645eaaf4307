/*
 * Inflates activity_main with no parent and keeps its root view together with the adView looked up
 * inside it. Callers can then reach the ad view without their own findViewById.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.ads.AdView;

import jp.gr.java_conf.siranet.colorchange.R;

// activity_main のビューバインディング
public class MainBinding {
    private final View root;
    public final AdView adView;

    private MainBinding(View root) {
        this.root = root;
        adView = root.findViewById(R.id.adView);
    }

    public static MainBinding inflate(LayoutInflater inflater) {
        return new MainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }

    public View getRoot() {
        return root;
    }
}
