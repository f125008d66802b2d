/*
 * Wraps one read-only RandomAccessFile opened in the constructor, which throws IOException if the
 * file can't be opened. getInput returns that same object, so seek and getPosition move and report
 * the pointer that every later read uses. close releases the file.
 */
package golf.io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * DataSource over a file opened read-only; big-endian reads, as DataInput defines them.
 */
public class FileDataSource implements DataSource, Closeable {

    private final File file;
    private final RandomAccessFile input;

    public FileDataSource(File file) throws IOException {
        this.file = file;
        this.input = new RandomAccessFile(file, "r");
    }

    @Override
    public DataInput getInput() {
        return input;
    }

    @Override
    public void seek(long position) throws IOException {
        input.seek(position);
    }

    @Override
    public long getPosition() throws IOException {
        return input.getFilePointer();
    }

    @Override
    public String getName() {
        // Returns the path as the File was given, relative or absolute.
        return file.getPath();
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
