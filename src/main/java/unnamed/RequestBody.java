/*
 * Lets the transport send any payload: an implementation gives the raw bytes and a content type,
 * which may be null.
 */
package unnamed;

/**
 * A request body: its bytes and their content type.
 */
public interface RequestBody {
    byte[] toByteArray();

    String getContentType();
}
