// Stand-in for AppCompat's AlertDialog: its builder is the framework's.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
