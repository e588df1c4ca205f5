/*
 * Encodes the JSON text once, at construction, and returns the same byte array on every call,
 * labelled as UTF-8 JSON.
 */
package jp.obtarel.sakasho.core.http;

import unnamed.RequestBody;
import unnamed.TextCodec;

/**
 * A JSON request body, sent as UTF-8.
 */
public class CookedRequestBody implements RequestBody {
    private final byte[] content;

    public CookedRequestBody(String json) {
        content = TextCodec.encodeUtf8(json);
    }

    @Override
    public byte[] toByteArray() {
        return content;
    }

    @Override
    public String getContentType() {
        return "application/json; charset=utf-8";
    }
}
