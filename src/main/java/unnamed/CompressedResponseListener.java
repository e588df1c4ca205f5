/*
 * Wraps a response listener so that a successful response whose X-Sakasho-Compression header is
 * "true" passes through Decompressor before it reaches that listener. Errors and the retry count
 * go straight to the wrapped listener. Both success and error paths go through a
 * CookedResponseDelegate. Decompressor scans the JSON body twice with JsonScanner. The first pass
 * finds depth-3 members keyed "base64_gzipped_data", base64-decodes their values and works out the
 * final size. The second pass copies the body into an array of exactly that size, renaming each
 * such key to "data" and replacing its value with the gunzipped bytes.
 */
package unnamed;

import android.util.SparseArray;

import java.io.IOException;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;

/**
 * サーバー側で gzip 圧縮されたレスポンスを解凍する。
 */
public class CompressedResponseListener implements ResponseListener {

    private static final String TAG = CompressedResponseListener.class.getSimpleName();
    private static final ResponseHeader[] COMPRESSION_HEADER = { new ResponseHeader("X-Sakasho-Compression", "true") };
    /**
     * The wrapped listener. It gets errors directly, and successes either directly or through a
     * Decompressor.
     */
    private ResponseListener listener;

    public CompressedResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(int statusCode, ResponseHeader[] headers, byte[] data) {
        boolean compressed = false;
        if (headers != null) {
            for (ResponseHeader header : headers) {
                // The header name is compared case-insensitively, but the trimmed value must be
                // exactly "true", so a value such as "TRUE" leaves the body untouched.
                if ("X-Sakasho-Compression".equalsIgnoreCase(header.name) && "true".equals(header.value.trim())) {
                    compressed = true;
                    break;
                }
            }
        }

        // Wrapping a local copy keeps the field pointing at the plain listener, so onError and
        // getRetryCount never see the Decompressor.
        ResponseListener listenerCopy = listener;
        if (compressed) {
            SakashoSystem.isDebugEnabled();
            listenerCopy = new Decompressor(listenerCopy);
        } else {
            SakashoSystem.isDebugEnabled();
        }
        // The delegate sits outside the Decompressor, so it is the first to receive the
        // still-compressed body.
        new CookedResponseDelegate(listenerCopy).onSuccess(statusCode, headers, data);
    }

    @Override
    public final void onError(int statusCode, String message, byte[] responseBody) {
        // エラーのときは解凍せずに、正規化のみ行う。
        new CookedResponseDelegate(listener).onError(statusCode, message, responseBody);
    }

    @Override
    public final int getRetryCount() {
        // Delegating keeps the retry behaviour of the wrapped listener unchanged by this wrapper.
        return listener.getRetryCount();
    }

    /**
     * Rewrites a JSON body so that each gzipped, base64-encoded member becomes a plain "data"
     * member. The result, or a default error, goes to mainThreadListener.
     */
    public static final class Decompressor extends AbstractResponseListener {

        /** gzip された部分の key を示すJSON片。 */
        private static final byte[] GZIPPED_KEY_BYTES = TextCodec.encodeUtf8(
                "\"base64_gzipped_data\"");

        /** gzip 解凍後のデータ field の key を示すJSON片。 */
        private static final byte[] DATA_KEY_BYTES = TextCodec.encodeUtf8("\"data\"");

        public Decompressor(ResponseListener listener) {
            super(listener);
        }

        /** 開始位置から gunzip したデータを追記していく。 */
        private static void appendGunzipped(byte[] dest, int[] writePos, byte[] gzippedData) throws IOException {
            // null の時は確保サイズをミスっている
            if (gzippedData != null) {
                // dest and writePos are the same buffer and cursor that appendBytes uses, so the
                // gunzipped bytes land right after the key and separator copied just before.
                GzipUtils.gunzipInto(dest, writePos, gzippedData);
            } else {
                // A null here means the second pass reached a value that the first pass did not
                // record under the same begin offset.
                throw new IOException("May logic error: gzipped data not found");
            }
        }

        /** スキャナのアクションにより memberKey が "base64_gzipped_data" かどうかを判定する。 */
        private static boolean isGzippedKey(byte[] json, int memberKeyBegin, int memberKeyEnd, int depth) {
            // Only members of an object nested three levels deep qualify. In
            // {"a":{"b":{"base64_gzipped_data":"..."}}}, the innermost member is reported with
            // depth 3, while "a" is reported with depth 1.
            if (depth == 3) {
                boolean equal = false;
                // Both spans include the surrounding quotes, so the key must be the exact 21
                // unescaped bytes. A key spelled with escapes never matches.
                if (GZIPPED_KEY_BYTES.length == memberKeyEnd - memberKeyBegin) {
                    equal = true;
                    for (int i = 0; i < GZIPPED_KEY_BYTES.length; i++) {
                        if (GZIPPED_KEY_BYTES[i] != json[memberKeyBegin + i]) {
                            equal = false;
                            break;
                        }
                    }
                }
                return equal;
            } else {
                return false;
            }
        }

        /** memberValue を Base64 デコードして、元の値を取得する。 */
        private static byte[] extractGzippedData(byte[] json, int memberValueBegin, int memberValueEnd) {
            byte[] result = null;
            final int strBegin = memberValueBegin + 1;
            final int strEnd = memberValueEnd - 1;
            // The value must be a JSON string. Otherwise null is returned, which makes the first
            // pass throw.
            if (json[memberValueBegin] == '"' && json[memberValueEnd - 1] == '"') {
                byte[] gzippedBytes = EncodingUtils.base64DecodeRange(
                        json, strBegin, strEnd - strBegin);
                // An empty decode result is treated the same as a missing value.
                if (gzippedBytes.length != 0) {
                    result = gzippedBytes;
                }
            }
            return result;
        }

        @Override
        public final void handleSuccess(int statusCode, ResponseHeader[] headers, final byte[] body) {
            // One scanner serves both passes. parse resets position and depth each time, so the
            // second pass sees the same members in the same order.
            final JsonScanner scanner = new JsonScanner(body);
            try {
                // 1. 解凍後のサイズを計算
                final int[] resultLength = { body.length };
                // Keyed by the value's begin offset, so the second pass reuses the decoded bytes
                // without decoding again.
                final SparseArray<byte[]> gzippedPartsByBegin = new SparseArray<byte[]>();
                scanner.parse(new JsonScanner.Callback() {
                    @Override public void onToken(byte[] json,
                                int memberKeyBegin, int memberKeyEnd,
                                int memberValueBegin, int memberValueEnd, int depth) {
                        if (isGzippedKey(json, memberKeyBegin, memberKeyEnd, depth)) {
                            byte[] gzippedData = extractGzippedData(json, memberValueBegin, memberValueEnd);
                            int gunzippedSize = GzipUtils.readGzipSize(gzippedData);
                            SakashoSystem.isDebugEnabled();
                            // -1 from readGzipSize means the gunzipped size could not be read, and
                            // the output array could not be sized.
                            if (gzippedData == null || gunzippedSize == -1) {
                                throw new IllegalArgumentException("Cannot get gunzipped data length");
                            }
                            // 元のサイズ - "base64_gzipped" 部分 + "data" 部分 - base64 部分 + gzip 解凍後サイズ
                            // = 元のサイズ + gzip解凍後サイズ - (base64部分 + "base64_gzipped" 部分 - "data" 部分)
                            resultLength[0] -= memberKeyEnd - memberKeyBegin;
                            resultLength[0] += DATA_KEY_BYTES.length;
                            resultLength[0] -= memberValueEnd - memberValueBegin;
                            resultLength[0] += gunzippedSize;
                            gzippedPartsByBegin.put(memberValueBegin, gzippedData);
                        }
                    }
                });

                // 2. gunzipコピー
                final byte[] result = new byte[resultLength[0]];
                // resultPos is the write cursor in result. copiedUntil is where the next unchanged
                // span of body starts.
                final int[] resultPos = { 0 };
                final int[] copiedUntil = { 0 };
                scanner.parse(new JsonScanner.Callback() {
                    @Override public void onToken(byte[] json,
                                int memberKeyBegin, int memberKeyEnd,
                                int memberValueBegin, int memberValueEnd, int depth) {
                        // Depth-3 members never nest inside one another and are reported in text
                        // order, so copiedUntil only moves forward.
                        if (isGzippedKey(json, memberKeyBegin, memberKeyEnd, depth)) {
                            try {
                                // 先頭の部分をコピー
                                appendBytes(result, resultPos, json, copiedUntil[0], memberKeyBegin);
                                // ついでにキーも
                                appendBytes(result, resultPos, DATA_KEY_BYTES, 0, DATA_KEY_BYTES.length);
                                // 中間の部分もコピー
                                appendBytes(result, resultPos, json, memberKeyEnd, memberValueBegin);
                                // 圧縮解凍して追加
                                appendGunzipped(result, resultPos,
                                        gzippedPartsByBegin.get(memberValueBegin));
                            } catch (IOException e) {
                                // ここで起こるのはおそらく自分のロジックの問題
                                throw new RuntimeException(e);
                            }
                            // The next verbatim copy resumes just after the closing quote of the
                            // replaced value.
                            copiedUntil[0] = memberValueEnd;
                        }
                    }
                });
                // 最後の部分をコピー
                appendBytes(result, resultPos, body, copiedUntil[0], body.length);

                // Status and headers are passed on unchanged. Only the body is rewritten.
                mainThreadListener.onSuccess(statusCode, headers, result);
            } catch (Exception e) {
                // 解析や解凍に失敗した場合はエラーとして通知する
                SakashoSystem.isDebugEnabled();
                // Any failure from either pass, including a wrapped IOException, ends here. Only a
                // fixed message reaches the listener.
                ResponseSender.sendDefaultError(mainThreadListener, "Can't parse JSON");
            }
        }

        /** バイト配列を追記する。 */
        private static void appendBytes(byte[] dest, int[] writePos, byte[] src, int srcBegin, int srcEnd)
                throws IOException {
            // srcEnd is exclusive. Copying bytes 10 to 15 into a 20-byte dest at cursor 16 would
            // need 21 bytes, so it throws before any byte is written.
            final int srcLen = srcEnd - srcBegin;
            if (writePos[0] + srcLen > dest.length) {
                throw new IOException("Buffer overflow: " + dest.length + " < " + (srcLen + writePos[0]));
            }
            System.arraycopy(src, srcBegin, dest, writePos[0], srcLen);
            writePos[0] += srcLen;
        }

        @Override
        public final void handleError(int statusCode, String message, byte[] responseBody) {
            // Errors are passed on without any attempt to decompress.
            mainThreadListener.onError(statusCode, message, responseBody);
        }

    }
}
