/*
 * A multipart part that is itself a ContentType and exposes its body.
 */
package app.multipart;

public interface MultipartPart extends ContentType {
    app.content.PartBody getBody();
}
