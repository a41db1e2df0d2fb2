/*
 * Streams a file as an OkHttp request body in reads of up to 4096 bytes, flushing the sink and
 * reporting the fraction sent after each read. cancel() sets a flag that the write loop checks
 * after every read, aborting the upload with an IOException. Content length and type come straight
 * from the file and the MediaType passed in.
 */
package im.grouvi.app.backend;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Used to track the progress of upload requests
 */
public class ProgressRequestBody extends RequestBody {
    public interface Listener {
        void onProgressUpdate(float progress);
    }

    private static final int SEGMENT_SIZE = 4096;
    private File file;
    private MediaType mediaType;
    private Listener listener;

    private boolean cancelled = false;

    public ProgressRequestBody(File file, MediaType mediaType, Listener listener) {
        this.file = file;
        this.mediaType = mediaType;
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file);
            long total = 0;
            long read;

            // An empty file makes the first read return -1, so the listener is never called.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                if (cancelled) throw new IOException("Cancelled");
                total += read;
                sink.flush();

                // The fraction is total bytes over file length, e.g. for a 10000-byte file the
                // first report is 4096/10000 = 0.4096. contentLength re-reads the file size each
                // time.
                listener.onProgressUpdate(total / (float) contentLength());
            }
        } finally {
            Util.closeQuietly(source);
        }
    }
}
