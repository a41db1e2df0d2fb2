/*
 * Gallery helpers: a process-wide bitmap memory cache, string keys and request codes used when
 * passing picker data, and image decoding utilities. Helper builds an Rx Observable that decodes a
 * MediaEntry file scaled down towards the screen size and rotated by its orientation, and computes
 * a zoom limit from image and screen size. The cache recycles every bitmap it drops, so bitmaps
 * taken from it must not be used after they leave it.
 */
package im.grouvi.app.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;

import im.grouvi.app.entity.MediaEntry;

import rx.Observable;
import rx.Subscriber;

public class MediaManager {
    public static final class Cache {
        /**
         * Capacity is 10 MiB measured by getByteCount, e.g. a 1080x1920 RGB_565 bitmap counts as
         * 4147200 bytes, so only two such bitmaps fit.
         */
        private static LruCache<Integer, Bitmap> sCache = new LruCache<Integer, Bitmap>(10 * 1024 * 1024) {

            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }

            // entryRemoved also runs on explicit remove and when a put replaces a key, so the old
            // bitmap is recycled in those cases as well.
            @Override
            protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                oldValue.recycle();
            }
        };

        public static LruCache<Integer, Bitmap> getCache() {
            return sCache;
        }
    }


    public static final class Keys {
        public static final String MEDIA_PATH = "media_path";
        public static final String IMAGE_ID = "image_id";
        public static final String SELECTED_IMAGES = "selected_images";
        public static final String ALBUM_ID = "album_id";
        public static final String CROP_OVAL = "crop_oval";
        public static final String SELECT_MODE_MULTIPLE = "select_mode_multiples";
        public static final String PICKER_FRAGMENT_MODE = "picker_fragment_mode";
        public static final String ALLOW_IMAGE_REMOVE = "allow_image_remove";
        public static final String IS_VIDEO = "is_video";
        public static final String MEDIA_TYPES = "media_types";
        public static final String MAX_SELECTABLE_ITEMS = "max_selectable_items";
        public static final String KEY_CHANNEL_ID = "channel_id";
        public static final String KEY_SHOW_PAYMENT_ATTACH_BUTTON = "show_payment_attach_button";
        public static final String KEY_SHOW_GROUP_SHARE_BUTTON = "show_group_share_button";
        public static final String SEARCH_WEB_TEXT = "search_web_text";
    }

    public static final class RequestCode{
        public static final int PICKER_GALLERY = 10;
        public static final int PICKER_CAPTURE_PHOTO = 11;
        public static final int PICKER_CAPTURE_VIDEO = 12;
        public static final int PICKER_GALLERY_PHOTO = 13;
        public static final int PICKER_GALLERY_VIDEO = 14;
        public static final int PICKER_GALLERY_ITEM = 15;
        public static final int PICKER_SEARCH_WEB_ITEM = 16;
    }

    public static class Helper{
        /**
         * Decoding runs in call on whatever thread subscribes. inSampleSize uses the smaller of
         * the two ratios so the decoded image stays near the screen in that dimension, e.g. a
         * 4000x3000 image on a 1080x1920 screen gives ratios 3.70 and 1.56, so round(1.56) = 2.
         * BitmapFactory rounds that down to a power of two.
         */
        public static Observable<Bitmap> getDecodeImageObservable(final MediaEntry entry, final DisplayMetrics metrics){
            final BitmapFactory.Options options = new BitmapFactory.Options();
            return Observable.create(new Observable.OnSubscribe<Bitmap>() {
                @Override
                public void call(Subscriber<? super Bitmap> subscriber) {
                    try {
                        int w = metrics.widthPixels;
                        int h = metrics.heightPixels;

                        int bW = entry.getWidth();
                        int bH = entry.getHeight();

                        // Images no larger than the screen in both dimensions keep the default
                        // sample size and decode at full size.
                        if (bH > h || bW > w) {
                            final float heightRatio = (float) bH / h;
                            final float widthRatio = (float) bW / w;

                            if (heightRatio < widthRatio)
                                options.inSampleSize = Math.round(heightRatio);
                            else
                                options.inSampleSize = Math.round(widthRatio);
                        }

                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bitmap = BitmapFactory.decodeFile(entry.getPath(), options);

                        // A null decode result emits nothing, and onCompleted still follows.
                        if (null != bitmap) {
                            // The rotated copy replaces the decoded bitmap, and the original is
                            // recycled to free its memory at once.
                            if (entry.getOrientation() != 0) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(entry.getOrientation());
                                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                bitmap.recycle();
                                bitmap = rotatedBitmap;
                            }
                            subscriber.onNext(bitmap);
                        }
                    } catch (Exception e) {
                        Log.e("MediaManager", "", e);
                        subscriber.onError(e);
                    }
                    subscriber.onCompleted();
                }
            });
        }

        /**
         * Returns the ratio of the screen's longer side to the image's shorter side, clamped to
         * 2..10, using integer division. For example, on a 1080x1920 screen a 200x300 image gives
         * 1920/200 = 9, a 100x100 image gives 19 which is capped to 10, and a 1000x800 image gives
         * 2. A zero width or height returns 2.
         */
        public static int calculateMaxScale(int imageW, int imageH, DisplayMetrics m){
            if (imageW!=0 && imageH!=0) {
                int max = m.widthPixels > m.heightPixels ? m.widthPixels : m.heightPixels;
                max = max / (imageW < imageH ? imageW : imageH);

                if (max > 2){
                    if (max > 10)
                        max = 10;

                    return max;
                }
            }
            return 2;
        }
    }

}
