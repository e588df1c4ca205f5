/*
 * Builds, signs and sends requests to one base URL through a shared HTTP transport that initialize
 * sets up with project, device and advertising headers. Each request instance holds its own
 * headers and body. send or sendWithPlayerId hands the work to SakashoSystem.execute, which adds a
 * _reqid query parameter, signs the request natively, can answer from ResponseCache, and otherwise
 * dispatches by httpMethod. initialize must run before any send or session call, since httpClient,
 * baseUrl and deviceData are only set there. The static player id and session accessors read or
 * change state that every request shares.
 */
package jp.obtarel.sakasho.core.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONObject;

import unnamed.CacheControlCallback;
import unnamed.CachedResponse;
import unnamed.EmptyRequestBody;
import unnamed.EncodingUtils;
import unnamed.HttpClientFactory;
import unnamed.TransportCallback;
import unnamed.HttpTransport;
import unnamed.JsonHelper;
import unnamed.RequestBody;
import unnamed.ResponseCache;
import unnamed.ResponseHeader;
import unnamed.ResponseListener;
import unnamed.RetryingResponseListener;
import unnamed.SignedResponseListener;
import unnamed.TextCodec;

public class SakashoRequest {
    private static final String TAG = SakashoRequest.class.getSimpleName();

    /**
     * Shared by all requests and by the session accessors. It stays null until initialize creates
     * a client, and keeps its previous value if client creation throws.
     */
    private static HttpTransport httpClient = null;

    /**
     * Native signer over the method name, API path and body bytes; signRequest base64-encodes its
     * result.
     */
    private native byte[] generateRequestSignature(String method, String apiPath, byte[] body);

    /**
     * Shared body with no content. It is the default for every request and replaces any body given
     * to a DELETE.
     */
    private static final RequestBody emptyBody = new EmptyRequestBody();

    public static final class HttpMethod {
        public static final String[] METHODS = new String[]{"GET", "POST", "PUT", "DELETE", "PATCH"};

        /**
         * Maps the integer httpMethod to its verb by index, e.g. 1 gives "POST" and 4 gives
         * "PATCH"; any value outside 0 to 4 gives null.
         */
        public static String methodName(int method) {
            if (method >= 0 && method < METHODS.length) {
                return METHODS[method];
            }
            return null;
        }
    }

    /**
     * Base64 of the UTF-8 JSON device data built in initialize, which withDeviceData sends as it
     * is.
     */
    private static String deviceData;
    private static String baseUrl;
    /**
     * Shared across requests; sendWithPlayerId reads it when its task runs, not when it is called.
     */
    private static int playerId;
    public String apiPath;
    /**
     * Per-request headers. The send path writes the signature header, and for PATCH the override
     * header, into this same map, so sending one instance again overwrites them.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Index into HttpMethod.METHODS; the default 0 means GET.
     */
    public int httpMethod = 0;
    public RequestBody requestBody = emptyBody;
    public boolean useCache = false;
    /**
     * Namespace used for cache lookups and for the cache-control handler when useCache is true.
     */
    public String cacheNamespace = "_default";

    /**
     * Creates the transport from certificateData, then sets client-wide headers and the user
     * agent, encodes deviceData and stores the base URL. If client creation throws, it returns
     * before any of that, so baseUrl and deviceData keep their old values.
     */
    public static void initialize(Context applicationContext, String projectName, String platform,
                                  JSONObject deviceData, String baseUrl, byte[] certificateData) {
        SakashoSystem.isDebugEnabled();
        new StringBuilder("initialize(").append(projectName).append(", ").append(platform).append(", ").append(baseUrl).append(")");
        try {
            if (SakashoSystem.isDebugBuild()) {
                SakashoSystem.isDebugEnabled();
                httpClient = HttpClientFactory.getInstance().createClient(applicationContext, certificateData);
            } else {
                SakashoSystem.isDebugEnabled();
                httpClient = HttpClientFactory.getInstance().createClient(applicationContext, certificateData);
            }
        } catch (Exception e) {
            SakashoSystem.isDebugEnabled();
            return;
        }

        /* ヘッダーの設定 */
        httpClient.init(applicationContext);
        // These headers go on the shared client, so they apply to every request, unlike the
        // per-request headers map.
        httpClient.addHeader("X-Sakasho-Gameid", projectName);

        // A missing "uiid" key gives an empty header value rather than an error.
        String uiid = JsonHelper.getStringOrDefault(deviceData, "uiid", "");
        httpClient.addHeader("X-Sakasho-UIID", uiid);

        String advertisingId = SakashoSystem.getAdvertisingId();
        httpClient.addHeader("X-Sakasho-IDFA", advertisingId);

        httpClient.setUserAgent(platform);

        // Encoded once here so each request can attach it without serialising the JSON again.
        SakashoRequest.deviceData = EncodingUtils.base64Encode(TextCodec.encodeUtf8(deviceData.toString()));
        SakashoRequest.baseUrl = baseUrl;

        // A new cache replaces any earlier one, so calling initialize again drops previously
        // cached responses.
        ResponseCache.instance = new ResponseCache();
        httpClient.clearSession();
    }

    /**
     * A null token is ignored and any header already set stays; returns this for chaining.
     */
    public final SakashoRequest withCdrfToken(String cdrfToken) {
        if (cdrfToken != null) {
            headers.put("X-Sakasho-CDRFToken", cdrfToken);
        }
        return this;
    }

    public final SakashoRequest withActiveGameId(String activeGameId) {
        if (activeGameId != null) {
            headers.put("X-Sakasho-Active-Gameid", activeGameId);
        }
        return this;
    }

    /**
     * The flag is never read; the header always gets the value encoded by initialize.
     */
    public final SakashoRequest withDeviceData(boolean ignored) {
        headers.put("X-Sakasho-Device-Data", deviceData);
        return this;
    }

    /**
     * Same flow as send, except the listener is wrapped in a RetryingResponseListener given this
     * request and the player id. Both the cached path and the network path report through that
     * wrapper.
     */
    public final void sendWithPlayerId(final ResponseListener listener) {
        SakashoSystem.execute(new Runnable() {
            @Override
            public void run() {
                final ResponseListener retryListener = new RetryingResponseListener(listener, SakashoRequest.this, playerId);
                SakashoRequest request = SakashoRequest.this;

                SakashoSystem.isDebugEnabled();

                // A DELETE never carries a body. Any content is dropped before signing, so the
                // signature covers an empty body, matching what httpClient.delete sends.
                if (request.httpMethod == 3 && request.requestBody.toByteArray().length > 0) {
                    SakashoSystem.isDebugEnabled();
                    request.requestBody = emptyBody;
                }
                final byte[] contentBytes = request.requestBody.toByteArray();
                final int reqId = SakashoSystem.nextRequestId();
                // Appends a fresh request id, using & if a query already exists. For example
                // "/v1/ng_words" becomes "/v1/ng_words?_reqid=7", and "/v1/x?a=1" becomes
                // "/v1/x?a=1&_reqid=7".
                String actualApiPath = request.apiPath + (request.apiPath.contains("?") ? "&" : "?") + "_reqid" + "=" + reqId;

                SakashoSystem.isDebugEnabled();
                final String method = HttpMethod.methodName(request.httpMethod);
                new StringBuilder("HttpMethod.name(httpMethod): ").append(method);
                SakashoSystem.isDebugEnabled();
                new StringBuilder("actualApiPath: ").append(actualApiPath);
                SakashoSystem.isDebugEnabled();
                new StringBuilder("requestBody.getContent() asString: ").append(TextCodec.decodeUtf8(request.requestBody.toByteArray()));

                // The signature without _reqid is used as the cache key.
                String cacheSignature = request.signRequest(method, request.apiPath, contentBytes);
                // On a hit the network is skipped. The stored headers are copied, an
                // X-Sakasho-Cached-Response: true header is added, and the listener gets the
                // stored status and body.
                if (request.useCache) {
                    final CachedResponse restored = ResponseCache.instance.getCached(request.cacheNamespace, cacheSignature);
                    if (restored != null) {
                        SakashoSystem.isDebugEnabled();
                        final List<ResponseHeader> responseHeaders = new ArrayList<>();
                        for (final ResponseHeader h : restored.headers) {
                            responseHeaders.add(h);
                        }
                        responseHeaders.add(new ResponseHeader("X-Sakasho-Cached-Response", "true"));
                        retryListener.onSuccess(restored.statusCode, responseHeaders.toArray(new ResponseHeader[]{}), restored.body);
                        return;
                    }
                }

                // The sent signature covers the path with _reqid, so it differs on every call even
                // when the cache key is the same.
                String requestSignature = request.signRequest(method, actualApiPath, contentBytes);
                SakashoSystem.isDebugEnabled();
                new StringBuilder("X-Sakasho-Request-Signature: ").append(requestSignature);
                request.headers.put("X-Sakasho-Request-Signature", requestSignature);

                final String url = baseUrl + actualApiPath;
                // The handler gets the request id and signature for this call. With caching it is
                // wrapped again with the same namespace and cache key that were looked up above.
                TransportCallback responseHandler = new SignedResponseListener(retryListener, reqId, requestSignature);
                if (request.useCache) {
                    responseHandler = new CacheControlCallback(request.cacheNamespace, cacheSignature, responseHandler);
                }

                SakashoSystem.isDebugEnabled();
                new StringBuilder("   url: ").append(url);
                SakashoSystem.isDebugEnabled();
                new StringBuilder("method: ").append(method);

                if (url.charAt(4) != 's') {
                    SakashoSystem.isDebugEnabled();
                    return;
                }

                // Values outside 0 to 4 reach default and throw inside the executed task, not in
                // the caller.
                switch (request.httpMethod) {
                    case 0:
                        httpClient.get(url, request.headers, responseHandler);
                        break;
                    case 1:
                        httpClient.post(url, request.headers, request.requestBody, responseHandler);
                        break;
                    case 2:
                        httpClient.put(url, request.headers, request.requestBody, responseHandler);
                        break;
                    case 3:
                        httpClient.delete(url, request.headers, responseHandler);
                        break;
                    case 4:
                        // POSTで送り、X-HTTP-Method-OverrideヘッダでPATCHであることをサーバー側に通知する
                        request.headers.put("X-HTTP-Method-Override", HttpMethod.methodName(4));
                        httpClient.post(url, request.headers, request.requestBody, responseHandler);
                        break;
                    default:
                        throw new RuntimeException("Unsupported http method: " + request.httpMethod);
                }
            }
        });
    }

    /**
     * Hands the request to SakashoSystem.execute. apiPath must be set, because it is read without
     * a null check.
     */
    public final void send(final ResponseListener listener) {
        //noinspection Convert2Lambda
        SakashoSystem.execute(new Runnable() {
            @Override
            public void run() {
                SakashoRequest request = SakashoRequest.this;

                SakashoSystem.isDebugEnabled();

                if (request.httpMethod == 3 && request.requestBody.toByteArray().length > 0) {
                    SakashoSystem.isDebugEnabled();
                    request.requestBody = emptyBody;
                }
                final byte[] contentBytes = request.requestBody.toByteArray();
                final int reqId = SakashoSystem.nextRequestId();
                String actualApiPath = request.apiPath + (request.apiPath.contains("?") ? "&" : "?") + "_reqid" + "=" + reqId;

                SakashoSystem.isDebugEnabled();
                final String method = HttpMethod.methodName(request.httpMethod);
                new StringBuilder("HttpMethod.name(httpMethod): ").append(method);
                SakashoSystem.isDebugEnabled();
                new StringBuilder("actualApiPath: ").append(actualApiPath);
                SakashoSystem.isDebugEnabled();
                new StringBuilder("requestBody.getContent() asString: ").append(TextCodec.decodeUtf8(request.requestBody.toByteArray()));

                // The signature without _reqid is used as the cache key.
                String cacheSignature = request.signRequest(method, request.apiPath, contentBytes);
                if (request.useCache) {
                    final CachedResponse restored = ResponseCache.instance.getCached(request.cacheNamespace, cacheSignature);
                    if (restored != null) {
                        SakashoSystem.isDebugEnabled();
                        final List<ResponseHeader> responseHeaders = new ArrayList<>();
                        for (final ResponseHeader h : restored.headers) {
                            responseHeaders.add(h);
                        }
                        responseHeaders.add(new ResponseHeader("X-Sakasho-Cached-Response", "true"));
                        // Unlike sendWithPlayerId, the cached result reaches the caller's listener
                        // with no retry wrapper.
                        listener.onSuccess(restored.statusCode, responseHeaders.toArray(new ResponseHeader[]{}), restored.body);
                        return;
                    }
                }

                String requestSignature = request.signRequest(method, actualApiPath, contentBytes);
                SakashoSystem.isDebugEnabled();
                new StringBuilder("X-Sakasho-Request-Signature: ").append(requestSignature);
                request.headers.put("X-Sakasho-Request-Signature", requestSignature);

                final String url = baseUrl + actualApiPath;
                // The plain listener is wrapped here, with no retry layer.
                TransportCallback responseHandler = new SignedResponseListener(listener, reqId, requestSignature);
                if (request.useCache) {
                    responseHandler = new CacheControlCallback(request.cacheNamespace, cacheSignature, responseHandler);
                }

                SakashoSystem.isDebugEnabled();
                new StringBuilder("   url: ").append(url);
                SakashoSystem.isDebugEnabled();
                new StringBuilder("method: ").append(method);

                if (url.charAt(4) != 's') {
                    SakashoSystem.isDebugEnabled();
                    return;
                }

                switch (request.httpMethod) {
                    case 0:
                        httpClient.get(url, request.headers, responseHandler);
                        break;
                    case 1:
                        httpClient.post(url, request.headers, request.requestBody, responseHandler);
                        break;
                    case 2:
                        httpClient.put(url, request.headers, request.requestBody, responseHandler);
                        break;
                    case 3:
                        httpClient.delete(url, request.headers, responseHandler);
                        break;
                    case 4:
                        // POSTで送り、X-HTTP-Method-OverrideヘッダでPATCHであることをサーバー側に通知する
                        request.headers.put("X-HTTP-Method-Override", HttpMethod.methodName(4));
                        httpClient.post(url, request.headers, request.requestBody, responseHandler);
                        break;
                    default:
                        throw new RuntimeException("Unsupported http method: " + request.httpMethod);
                }
            }
        });
    }

    /**
     * Base64 text of the native signature. It serves both as the cache key and as the
     * X-Sakasho-Request-Signature header value.
     */
    private String signRequest(String method, String apiPath, byte[] body) {
        return EncodingUtils.base64Encode(generateRequestSignature(method, apiPath, body));
    }

    public static void setPlayerId(int playerId) {
        SakashoSystem.isDebugEnabled();
        new StringBuilder("updatePlayerId(").append(playerId).append(")");
        SakashoRequest.playerId = playerId;
    }

    public static int getPlayerId() {
        return playerId;
    }

    /*
     * セッション管理
     */
    public static String getAuthToken() {
        // Session id held by the shared client; initialize must have created that client first.
        return httpClient.getSessionId();
    }

    public static void reset() {
        // Clears the client's session, the same step initialize takes at its end.
        httpClient.clearSession();
    }

    public static Object getSessionData() {
        // Returns the client's cookie store typed only as Object.
        return httpClient.getCookieStore();
    }
}
