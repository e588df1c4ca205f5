/*
 * Holds one process-wide factory that builds the HttpTransport from a keystore's bytes. Until
 * setInstance has run, getInstance returns null. The password given to setInstance is kept in a
 * protected field where a subclass can read it in createClient.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Makes the transport that SakashoRequest.initialize installs. The SDK's start sets the factory
 * and the password of the keystore it is given.
 */
public abstract class HttpClientFactory {
    private static HttpClientFactory instance;

    protected char[] keyStorePassword;

    public static HttpClientFactory getInstance() {
        return instance;
    }

    /**
     * The password is stored on the factory before the factory is published as the instance.
     */
    public static void setInstance(HttpClientFactory factory, char[] keyStorePassword) {
        factory.keyStorePassword = keyStorePassword;
        instance = factory;
    }

    public abstract HttpTransport createClient(Context context, byte[] keyStoreBytes) throws KeyManagementException,
            UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException;
}
