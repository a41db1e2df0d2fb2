/*
 * Background task that loads the MediaStore MINI_KIND thumbnail for the first MediaEntry it is
 * given, using the video thumbnail table for videos and the image one otherwise. The bitmap is
 * decoded at full sample size in RGB_565 and handed to the AsyncTask result callbacks.
 */
package im.grouvi.app.gallery;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;

import im.grouvi.app.entity.MediaEntry;

public class MediaItemLoader extends AsyncTask<MediaEntry, Integer, Bitmap> {
    private ContentResolver mResolver;
    private BitmapFactory.Options opts;
    private static String[] VIDEO_THUMBNAIL_TABLE  = new String[] {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA
    };

    public MediaItemLoader(ContentResolver resolver) {
        this.opts = new BitmapFactory.Options();
        this.mResolver = resolver;
        // RGB_565 uses two bytes per pixel instead of four, halving the memory of each thumbnail.
        this.opts.inSampleSize = 1;
        this.opts.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    protected Bitmap doInBackground(MediaEntry... m) {
        if(isCancelled())
            return null;
        Bitmap bitmap;
        MediaEntry item = m[0];

        if(item.isVideo())
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(mResolver, item.getMediaId(), MediaStore.Images.Thumbnails.MINI_KIND, opts);
        else
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(mResolver, item.getMediaId(), MediaStore.Images.Thumbnails.MINI_KIND, opts);

        // The resolver and options are cleared after one use, so this instance cannot load a
        // second item; AsyncTask also allows only one execution per instance.
        mResolver = null;
        opts=null;
        return bitmap;
    }
}
