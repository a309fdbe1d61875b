// Stand-in for TouchGallery's InputStreamWrapper: a buffered stream that tells its listener how
// much of the known length has been read.
package com.fenrilin.touchgallery.GalleryWidget;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamWrapper extends BufferedInputStream {
    private final long length;
    private long read;
    private InputStreamProgressListener listener;

    public interface InputStreamProgressListener {
        void onProgress(float progressPercentage, long current, long max);
    }

    public InputStreamWrapper(InputStream in, int size, long length) {
        super(in, size);
        this.length = length;
    }

    public void setProgressListener(InputStreamProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized int read() throws IOException {
        int value = super.read();
        if (value >= 0) {
            counted(1);
        }
        return value;
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int count) throws IOException {
        int n = super.read(buffer, offset, count);
        if (n > 0) {
            counted(n);
        }
        return n;
    }

    @Override
    public synchronized long skip(long count) throws IOException {
        long n = super.skip(count);
        counted(n);
        return n;
    }

    private void counted(long n) {
        read += n;
        if (listener != null && length > 0) {
            listener.onProgress((float) read / length, read, length);
        }
    }
}
