/*
 * Builds the HTTP transport from a keystore supplied as bytes. The keystore backs the HTTPS socket
 * factory on port 443, plain HTTP on port 80 is registered only in debug builds, and the resulting
 * AsyncHttpClient is wrapped in an AsyncHttpTransport.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import jp.obtarel.sakasho.core.SakashoSystem;
import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;

public class SslHttpClientFactory extends HttpClientFactory {

    private static final String TAG = SslHttpClientFactory.class.getSimpleName();

    private HttpTransport httpClient;

    @Override
    public HttpTransport createClient(Context context, byte[] keyStoreBytes) throws KeyManagementException, UnrecoverableKeyException,
            NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {

        ByteArrayInputStream keyStoreBis = new ByteArrayInputStream(keyStoreBytes);
        KeyStore keyStore = KeyStore.getInstance("BKS");
        // Loading uses the keyStorePassword field; bytes that are not a BKS keystore, or a wrong
        // password, make load throw, and the exception goes to the caller.
        keyStore.load(keyStoreBis, keyStorePassword);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SslSocketFactory socketFactory = new SslSocketFactory(keyStore);
        schemeRegistry.register(new Scheme("https", socketFactory, 443));

        // デバッグビルドのみ http を許可する
        if(SakashoSystem.isDebugBuild()) {
            PlainSocketFactory plainSocketFactory = PlainSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("http", plainSocketFactory, 80));
        }

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(schemeRegistry);
        // Each call builds a new client and replaces the stored transport. init(context) is not
        // called here, so the caller must run it before any session method.
        this.httpClient = new AsyncHttpTransport(asyncHttpClient);

        return this.httpClient;
    }
}
