// Stand-in for androidx.activity's PickVisualMediaRequest: images are the only media type here.
package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContracts;

public class PickVisualMediaRequest {
    public static class Builder {
        public Builder setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly mediaType) {
            return this;
        }

        public PickVisualMediaRequest build() {
            return new PickVisualMediaRequest();
        }
    }
}
