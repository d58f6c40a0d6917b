/*
 * Multipart HTTP entity that reports upload progress: each writeTo wraps the target stream in a
 * counting stream, which forwards every write and then hands the listener the running byte total.
 */
package ru.prinoto.stickman.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CountingMultipartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public CountingMultipartEntity(final HttpMultipartMode mode, final String boundary, final Charset charset, ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    public CountingMultipartEntity(final HttpMultipartMode mode, ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public CountingMultipartEntity(ProgressListener listener2) {
        this.listener = listener2;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counting stream per call, so the total restarts at 0 each time the entity is
        // written.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public static interface ProgressListener {
        void transferred(long num);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writes first and reports after, so a failed write reports nothing; the listener gets
            // the cumulative total, for example 4096 then 4196 after writes of 4096 and 100 bytes.
            out.write(b, off, len);
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        @Override
        public void write(int b) throws IOException {
            // Single-byte writes add one to the same running total.
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }
}
