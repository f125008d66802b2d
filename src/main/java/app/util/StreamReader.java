/*
 * Reads an InputStream to its end into a byte array. Each helper replaces the stream field with a
 * wrapper around the current stream, so calls build on one another. readAll first drains the
 * source into memory with buffer(), then wraps that in a BufferedInputStream and reads it out.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamReader {
    private InputStream stream;

    public StreamReader(InputStream stream) {
        this.stream = stream;
    }

    private byte[] readRemaining() throws IOException {
        return wrapBuffered().readBytes();
    }

    /**
     * The source stream is read to its end but not closed.
     */
    public static byte[] readAll(InputStream source) throws IOException {
        return new StreamReader(source).buffer().readRemaining();
    }

    public byte[] readBytes() throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            // Reads in 1024-byte chunks. A result of 0 or -1 ends the loop, so a stream that
            // returns 0 is treated as finished.
            int nRead = this.stream.read(buf);
            if (nRead <= 0) {
                output.flush();
                return output.toByteArray();
            }
            output.write(buf, 0, nRead);
        }
    }

    public StreamReader wrapBuffered() throws IOException {
        this.stream = new BufferedInputStream(this.stream);
        return this;
    }

    public StreamReader buffer() throws IOException {
        // The current stream is read completely now, and later reads come from the in-memory copy.
        this.stream = new ByteArrayInputStream(readBytes());
        return this;
    }
}
