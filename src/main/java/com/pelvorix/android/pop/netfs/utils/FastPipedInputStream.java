/*
 * Raises the pipe buffer to 64 KiB, so the writer blocks only once the upload thread has fallen
 * 65536 bytes behind.
 */
package com.pelvorix.android.pop.netfs.utils;

import java.io.PipedInputStream;

/**
 * The reading end of the upload pipe. Its buffer is larger than java.io's default, and its
 * writer (UploadOutputStream) wakes it after every write, so bytes reach the upload at once.
 */
public class FastPipedInputStream extends PipedInputStream {

    private static final int PIPE_SIZE = 64 * 1024;

    public FastPipedInputStream() {
        super(PIPE_SIZE);
    }
}
