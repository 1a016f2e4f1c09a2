/*
 * Makes a browser-compatible multipart entity report upload progress while it is written. writeTo
 * wraps the target stream in a CountingOutputStream, which passes each write on, adds its byte
 * count to a running total and gives the listener that total together with the entity's content
 * length.
 */
package to.uploaded.client.android.api.http;

import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ByteCountingMultipartRequestEntity extends MultipartEntity {

    private final UploadProgressListener listener;

    public ByteCountingMultipartRequestEntity(final UploadProgressListener listener) {
        super(HttpMultipartMode.BROWSER_COMPATIBLE);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // The total is read from getContentLength before any bytes go out, so the listener always
        // receives the same second argument for the whole transfer.
        super.writeTo(new CountingOutputStream(outstream, this.getContentLength(), this.listener));
    }

    public static interface UploadProgressListener {
        void onUploadProgress(long totalTransferred, long totalToTransfer);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final UploadProgressListener listener;
        private final long totalByteCount;
        private long transferred;

        public CountingOutputStream(final OutputStream os, final long totalByteCount, final UploadProgressListener listener) {
            super(os);
            this.totalByteCount = totalByteCount;
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // The byte count is added only after the underlying write returns, so a write that
            // throws is neither counted nor reported. For example, writes of 4096 and then 100
            // bytes to a 4196-byte entity report (4096, 4196) and then (4196, 4196).
            out.write(b, off, len);
            this.transferred += len;
            this.listener.onUploadProgress(this.transferred, this.totalByteCount);
        }

        @Override
        public void write(int b) throws IOException {
            // FilterOutputStream's write(byte[]) goes through the three-argument override, so
            // single-byte writes are the only other path to count.
            out.write(b);
            this.transferred++;
            this.listener.onUploadProgress(this.transferred, this.totalByteCount);
        }
    }
}
