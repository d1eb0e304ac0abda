/*
 * Flushes after every write, because PipedOutputStream.flush wakes a reader waiting on the pipe;
 * without it the reader sleeps until its own timed wait ends. The caller's close is where the
 * upload is joined and its result checked.
 */
package com.pelvorix.android.pop.netfs.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;

/**
 * The writing end of the upload pipe, handed to the caller. The upload thread reads the other
 * end and records its outcome with setResult; close waits for that thread and throws when the
 * upload failed.
 */
public class UploadOutputStream extends PipedOutputStream {

    private Thread task;
    private InputStream in;
    /**
     * Volatile because the upload thread sets it and the closing thread reads it. It starts false,
     * so close fails unless setResult(true) was called.
     */
    private volatile boolean result = false;

    public void setTask(Thread task, InputStream in) {
        this.task = task;
        this.in = in;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    @Override
    public void write(int b) throws IOException {
        super.write(b);
        flush();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        flush();
    }

    @Override
    public void close() throws IOException {
        // Closing the writing end first gives the reader end of stream, which lets the upload
        // finish so that join can return. Join also makes the thread's setResult visible here.
        super.close();
        if (task != null) {
            try {
                task.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the failure is reported.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for the upload");
            }
            in.close();
        }
        if (!result) {
            throw new IOException("Upload failed");
        }
    }
}
