// Stand-in for androidx.activity's ActivityResultContracts: the photo picker of images.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.PickVisualMediaRequest;

public class ActivityResultContracts {
    public static class PickVisualMedia extends ActivityResultContract<PickVisualMediaRequest, Uri> {
        public static final class ImageOnly {
            public static final ImageOnly INSTANCE = new ImageOnly();
        }

        @Override
        public Intent createIntent(Context context, PickVisualMediaRequest input) {
            // Ignores the request and always picks images, unlike androidx, which reads its media
            // type and falls back where the picker is missing.
            return new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
        }

        @Override
        public Uri parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        }
    }
}
