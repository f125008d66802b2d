/*
 * Body of a multipart part that reports its content type and writes its bytes to a stream.
 */
package app.multipart;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody {
    ContentType getContentType();
    void writeTo(OutputStream out) throws IOException;
}
