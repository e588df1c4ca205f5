/*
 * Adapts a loopj AsyncHttpClient to the HttpTransport interface. Each request method converts the
 * header map, wraps any body bytes in an entity and passes a ResponseCallbackAdapter around the
 * caller's callback. Session handling rests on one cookie store kept in a static field. So
 * init(context) must run before getSessionId, clearSession or getCookieStore, and a later init on
 * any instance replaces the store for all of them. The session is read from, and expired through,
 * the player_session_id cookie.
 */
package unnamed;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;

/**
 * AsyncHttpClient を使ったトランスポートクラスです。
 */
public class AsyncHttpTransport implements HttpTransport {

    private static final String TAG = AsyncHttpTransport.class.getSimpleName();
    /**
     * Static and assigned only in init; until then it is null, and the session methods that read
     * it throw NullPointerException.
     */
    private static CookieStore cookieStore;
    private AsyncHttpClient client;

    public AsyncHttpTransport(AsyncHttpClient client) {
        this.client = client;
    }

    /**
     * ヘッダーの Map を Header 配列に変換します。空の場合は null を返します。
     */
    private static Header[] toHeaders(Map<String, String> headers) {
        // Stays null for an empty map, so the client gets null rather than an empty array; a null
        // map throws NullPointerException at size().
        Header[] retval = null;

        if (headers.size() > 0) {
            List<Header> tempList = new ArrayList<Header>();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                tempList.add(new BasicHeader(entry.getKey(), entry.getValue()));
            }

            retval = tempList.toArray(new Header[0]);
        }

        return retval;
    }

    @Override
    public void init(Context context) {
        // The same store is handed to the client so that cookies set by responses land where
        // getSessionId and clearSession look for them.
        cookieStore = new PersistentCookieStore(context);
        client.setCookieStore(cookieStore);
    }

    @Override
    public void addHeader(String name, String value) {
        client.addHeader(name, value);
    }

    @Override
    public void get(String url, Map<String, String> headers, final TransportCallback callback) {
        client.get(null, url, toHeaders(headers), null, new ResponseCallbackAdapter(callback));
    }

    @Override
    public void post(String url, Map<String, String> headers, final RequestBody body,
            final TransportCallback callback) {
        // The whole body is read as bytes up front and sent with the body's own content type; body
        // must not be null.
        client.post(null, url, toHeaders(headers), new ByteArrayEntity(body.toByteArray()),
                body.getContentType(), new ResponseCallbackAdapter(callback));
    }

    @Override
    public void put(String url, Map<String, String> headers, final RequestBody body,
            final TransportCallback callback) {
        client.put(null, url, toHeaders(headers), new ByteArrayEntity(body.toByteArray()),
                body.getContentType(), new ResponseCallbackAdapter(callback));
    }

    @Override
    public void delete(String url, Map<String, String> headers, final TransportCallback callback) {
        client.delete(null, url, toHeaders(headers), new ResponseCallbackAdapter(callback));
    }

    @Override
    public String getSessionId() {
        String result = null;

        // Takes the first cookie named player_session_id in store order and returns its
        // URL-decoded value, or null if there is none; for example a stored value abc%3D comes
        // back as abc=, and a plus sign becomes a space.
        List<Cookie> cookies = cookieStore.getCookies();

        for (Cookie cookie : cookies) {
            if (!"player_session_id".equals(cookie.getName())) {
                continue;
            }

            // Cookie が URLEncode されているので、ここでデコードする。
            String encodedValue = cookie.getValue();
            try {
                result = URLDecoder.decode(encodedValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {

                // 第二引数に UTF-8 を設定しているので、
                // UnsupportedEncodingException 例外はここに来ないが
                // 例外なので catch する
                throw new RuntimeException("Can't happen!", e);
            }
            break;
        }

        return result;
    }

    @Override
    public void clearSession() {
        List<Cookie> cookies = cookieStore.getCookies();
        String valueToSet = "";
        for (Cookie cookie : cookies) {
            if ("player_session_id".equals(cookie.getName())) {
                SakashoSystem.isDebugEnabled();
                // Expires the cookie by writing a cookie with the same name, domain and path and
                // an expiry at the epoch, so it takes the place of the stored one instead of
                // sitting beside it.
                BasicClientCookie toRemove = new BasicClientCookie("player_session_id", valueToSet);
                toRemove.setDomain(cookie.getDomain());
                toRemove.setPath(cookie.getPath());
                toRemove.setExpiryDate(new Date(0));
                cookieStore.addCookie(toRemove);
                break;
            }
        }

        // SakashoLogin にも通知します。
        SakashoLogin.updateSessionId("");

        // Like the SakashoLogin update above, the player ID reset runs even when no
        // player_session_id cookie was found.
        SakashoRequest.setPlayerId(0);
    }

    @Override
    public Object getCookieStore() {
        return cookieStore;
    }

    @Override
    public void setUserAgent(String userAgent) {
        client.setUserAgent(userAgent);
    }
}
