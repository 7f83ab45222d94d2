/*
 * Acts as an OutputStream that stays silent until openStream creates a gzip-compressed file behind
 * it. The canWrite flag gates every write, flush and close: while it is false, calls do nothing.
 * openStream sets it after building the chain, and close clears it and closes the chain, after
 * which openStream can start a new file.
 */
package com.dorrolia.df.cybertriage.utils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

/**
 * Output stream that writes gzip-compressed data to a file once opened.
 * Writes are ignored while no stream is open.
 */
public class SwitchedOutputStream extends OutputStream {

    /**
     * Shared gate read by every write and flush; atomic so close can test and clear it in one
     * step.
     */
    private final AtomicBoolean canWrite = new AtomicBoolean(false);
    private GZIPOutputStream compressedOutputStream;

    /**
     *
     * @param filePath
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void openStream(String filePath) throws FileNotFoundException, IOException {
        // Opens the path for writing, truncating any existing file.
        FileOutputStream fileStream = new FileOutputStream(filePath);
        BufferedOutputStream bufferedFileStream = new BufferedOutputStream(fileStream);
        // The second argument enables sync flush, so flush pushes the compressed bytes written so
        // far through to the file.
        compressedOutputStream = new GZIPOutputStream(bufferedFileStream, true);
        // Set only after the stream field is assigned, so a writer that sees true finds a stream
        // to use.
        canWrite.set(true);
    }

    /**
     *
     * @param b
     * @throws IOException
     */
    @Override
    public void write(int b) throws IOException {
        // Bytes written before openStream or after close are silently dropped.
        if (canWrite.get()) {
            compressedOutputStream.write(b);
        }
    }

    /**
     *
     * @param b
     * @throws IOException
     */
    @Override
    public void write(byte[] b) throws IOException {
        if (canWrite.get()) {
            compressedOutputStream.write(b);
        }
    }

    /**
     *
     * @param b
     * @param off
     * @param len
     * @throws IOException
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (canWrite.get()) {
            compressedOutputStream.write(b, off, len);
        }
    }

    /**
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        // getAndSet lets only one call close the gzip stream; a repeated close, or a close before
        // any open, does nothing.
        if (canWrite.getAndSet(false)) {
            compressedOutputStream.close();
        }
    }

    @Override
    public void flush() throws IOException {
        if (canWrite.get()) {
            compressedOutputStream.flush();
        }
    }

}
