/*
 * Supplies a zero-length body with no content type; one static empty array is returned to every
 * caller.
 */
package unnamed;

/**
 * The body of a request that sends none.
 */
public class EmptyRequestBody implements RequestBody {
    private static final byte[] EMPTY = new byte[0];

    @Override
    public byte[] toByteArray() {
        return EMPTY;
    }

    @Override
    public String getContentType() {
        return null;
    }
}
