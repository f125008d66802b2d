/*
 * Shared base for binary readers: subclasses set input, then read fixed-length text fields through
 * one reusable 3 KiB buffer, decoded as ASCII or UTF-8 with surrounding whitespace trimmed.
 */
package golf.course;

import java.io.DataInput;
import java.io.IOException;

/**
 * Abstract class with common methods to read data.
 */
public abstract class BaseReader {

    protected DataInput input;
    protected byte[] buffer = new byte[3*1024];

    protected boolean isAllOnes(byte[] bytes) {
        for (byte b : bytes)
            if (b != -1)
                return false;
        return true;
    }

    protected String readAscii(int len) throws IOException {
        // A len above 3072 does not fit the buffer, and readFully throws
        // IndexOutOfBoundsException.
        input.readFully(buffer, 0, len);
        return new String(buffer,0,len, "ASCII").trim();
    }

    protected String readUtf8(int len) throws IOException {
        input.readFully(buffer, 0, len);
        return new String(buffer,0,len, "UTF-8").trim();
    }


}
