package golf.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * Seekable source of a course file; every read goes through the DataInput at the current position.
 */
public interface DataSource {

    DataInput getInput();

    void seek(long position) throws IOException;

    long getPosition() throws IOException;

    String getName();
}
