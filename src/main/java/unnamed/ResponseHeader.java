/*
 * An immutable name and value copied from the HTTP library's header, so listeners see one header
 * type.
 */
package unnamed;

/**
 * One response header, as the transport hands it to the listeners.
 */
public class ResponseHeader {
    public final String name;
    public final String value;

    public ResponseHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
