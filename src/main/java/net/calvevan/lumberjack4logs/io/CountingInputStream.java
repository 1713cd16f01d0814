/*
 * Wraps an input stream and adds up the bytes each read call returns, so a caller can see how far
 * into the data it is. The count is never reset, even when setInputStream swaps in another stream.
 * After close, or with no stream, reads report end of stream and skip always throws.
 */
package net.calvevan.lumberjack4logs.io;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {

    private InputStream inpStream;
    private long count;

    public CountingInputStream(InputStream inpStream) {
        this.inpStream = inpStream;
    }

    /**
     * Closes the old stream first; the byte count carries over to the new one.
     */
    public void setInputStream(InputStream s) throws IOException {
        close();
        inpStream = s;
    }

    @Override
    public int read() throws IOException {
        int b = inpStream != null ? inpStream.read() : -1;
        // End of stream (-1) is not counted.
        if (b >= 0) {
            count++;
        }
        return b;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int n = inpStream != null ? inpStream.read(b) : -1;
        // Only positive results add to the count; 0 and -1 leave it unchanged.
        if (n > 0) {
            count += n;
        }
        return n;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = inpStream != null ? inpStream.read(b, off, len) : -1;
        if (n > 0) {
            count += n;
        }
        return n;
    }

    /**
     * Skipping is not supported.
     */
    @Override
    public long skip(long n) throws IOException {
        throw new IOException("NOT IMPLEMENTED");
    }

    @Override
    public int available() throws IOException {
        return inpStream != null ? inpStream.available() : 0;
    }

    @Override
    public void close() {
        try {
            if (inpStream != null) {
                inpStream.close();
            }
        } catch (Exception ex) {
        } finally {
            inpStream = null;
        }
    }

    public long getCount() {
        return count;
    }
}
