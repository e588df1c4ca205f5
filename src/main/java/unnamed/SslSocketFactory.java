/*
 * Lets callers build the Apache HttpClient SSL socket factory from a KeyStore alone; the store
 * goes straight to the superclass, which builds the TLS setup from it.
 */
package unnamed;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An https socket factory that trusts the certificates of the given keystore.
 */
public class SslSocketFactory extends SSLSocketFactory {
    public SslSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        // Any of the declared checked exceptions from building that setup reaches the caller
        // unchanged.
        super(trustStore);
    }
}
