/*
 * Compresses an avatar image into a full-size copy and a thumbnail, uploads both, passes the
 * resulting URLs to subclass setters and then runs the subclass's update observable. A null path
 * clears both avatar values instead of uploading anything. Upload credentials are requested once
 * per instance and replayed to every later upload. Subclasses decide where the values are stored
 * and what happens on success.
 */
package im.grouvi.app.jobs;

import android.util.Log;

import im.grouvi.app.backend.ApiClient;
import im.grouvi.app.core.UploaderPool;
import im.grouvi.app.helpers.MediaHelper;

import java.io.File;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;

public abstract class AvatarUploader {
    protected static final int IMAGE_SIZE = 1024;
    protected static final int IMAGE_QUALITY = 80;
    protected static final int THUMBNAIL_SIZE = 192;
    protected static final int THUMBNAIL_QUALITY = 60;

    /**
     * Lazily created by the first uploadFile call and never reset, so all uploads from this
     * instance reuse one credentials response.
     */
    private ReplaySubject<Map<String, String>> mSubject;

    public void upload(String dirtyAvatarMediaPath) {
        Observable<String> mergeAvatarObservable;

        if (dirtyAvatarMediaPath == null) {
            this.setAvatar("");
            this.setAvatarThumb("");

            // A placeholder emission, so the update step still runs once after the fields are
            // cleared.
            mergeAvatarObservable = Observable.just("stub");
        } else {
            Observable<String> resizeAvatarObservable = Observable.just(dirtyAvatarMediaPath)
                    .map(this::compressImage)
                    .doOnNext(this::setAvatarMediaPath)
                    .flatMap(this::uploadFile)
                    .doOnNext(this::setAvatar);

            Observable<String> resizeAvatarThumb = Observable.just(dirtyAvatarMediaPath)
                    .map(this::compressThumb)
                    .flatMap(this::uploadFile)
                    .doOnNext(this::setAvatarThumb);

            // zip waits for one URL from each chain; the URLs have already gone to the setters, so
            // only a placeholder moves on.
            mergeAvatarObservable = Observable.zip(resizeAvatarObservable, resizeAvatarThumb, (privateObject1, privateObject2) -> "stub");
        }

        // All work runs on the io scheduler; onSuccess fires only when every step completes, while
        // any error is just logged.
        mergeAvatarObservable.flatMap(this::getUpdateObservable)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        AvatarUploader.this.onSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("AVATARUPLOADER", "Upload failed: ", e);
                    }

                    @Override
                    public void onNext(Void voice) {

                    }
                });
    }

    private String compressImage(String path) {
        String compressedImagePath = MediaHelper.INSTANCE.getRandomImagePathInCacheFolder();

        MediaHelper.INSTANCE.createScaledImage(path, compressedImagePath, IMAGE_SIZE, IMAGE_QUALITY);

        return compressedImagePath;
    }

    private String compressThumb(String path) {
        String compressedImagePath = MediaHelper.INSTANCE.getRandomImagePathInCacheFolder();

        MediaHelper.INSTANCE.createScaledImage(path, compressedImagePath, THUMBNAIL_SIZE, THUMBNAIL_QUALITY);

        return compressedImagePath;
    }

    /**
     * Starts an upload of the file for each replayed credentials value, and deletes the local
     * compressed copy as soon as a public URL is emitted.
     */
    private Observable<String> uploadFile(String filePath) {
        if (mSubject == null) {
            mSubject = ReplaySubject.create();

            ApiClient.INSTANCE.getService().uploadCredentials().subscribe(mSubject);
        }

        return mSubject.flatMap(credentials -> UploaderPool.INSTANCE.startUploader(filePath, credentials)
                .getObservable()
                .doOnNext(publicUrl -> new File(filePath).delete()));
    }

    /**
     * Receives the placeholder string, not an uploaded URL.
     */
    protected abstract Observable<Void> getUpdateObservable(String avatar);
    protected abstract void setAvatarMediaPath(String path);
    protected abstract void setAvatar(String avatar);
    protected abstract void setAvatarThumb(String avatarThumb);
    protected abstract void onSuccess();
}
