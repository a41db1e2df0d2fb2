/*
 * Callback pair for an avatar download: the bitmap on success, nothing on failure.
 */
package im.grouvi.app.callbacks;

import android.graphics.Bitmap;

public interface DownloadAvatarCallback
{

    void onSuccess(Bitmap bitmap);

    void onFailure();

}
