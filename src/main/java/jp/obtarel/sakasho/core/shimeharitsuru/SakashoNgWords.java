/*
 * Exposes a native NG-word validator and two server endpoints, and every method reports its result
 * through a ResponseListener. initialize checks the dictionary paths and parses the word and token
 * lists before handing them to the native validator. validate, getInitializationStatus and
 * shutdown then call into the same native state. Each native call runs under the class lock, so
 * only one of them touches that state at a time. fetchNgWords and validateTargets instead build
 * SakashoRequest objects and send them with the player id.
 */
package jp.obtarel.sakasho.core.shimeharitsuru;

import java.io.File;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ArgValidator;
import unnamed.ErrorCode;
import unnamed.ResponseHeader;
import unnamed.ResponseListener;
import unnamed.ResponseSender;
import unnamed.TextCodec;

public class SakashoNgWords {
    private static final String TAG = SakashoNgWords.class.getSimpleName();

    static {
        // A load failure is swallowed here, so it only shows up as an UnsatisfiedLinkError when a
        // native method is first called.
        try {
            System.loadLibrary("sakasho");
        } catch (UnsatisfiedLinkError e) {
            SakashoSystem.isDebugEnabled();
        }
    }

    /**
     * The class has only static members and is never instantiated.
     */
    private SakashoNgWords() {
    }

    /**
     * Uses the default GET with no body, and passes the response through CookedResponseDelegate
     * before it reaches listener.
     */
    public static void fetchNgWords(final ResponseListener listener) {
        SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v1/ng_words";
        request.sendWithPlayerId(new CookedResponseDelegate(listener));
    }

    public static void validateTargets(Map<String, String> targets, ResponseListener listener) {
        // targetsが空の場合
        if (targets == null || targets.size() == 0) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // requset bodyの組み立て
        JSONObject jsonBody = new JSONObject();
        // Each map entry becomes a string field, so {"name": "x"} is sent as
        // {"targets":{"name":"x"}}.
        JSONObject jsonTarget = new JSONObject(targets);
        try {
            jsonBody.put("targets", jsonTarget);
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(listener, "System error");
            return;
        }

        // リクエスト
        SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v1/ng_word_validation";
        // 1 selects POST in SakashoRequest.HttpMethod.
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(jsonBody.toString());
        request.sendWithPlayerId(new CookedResponseDelegate(listener));
    }

    /**
     * systemDic must name a readable directory and ngWordInfo must be JSON with an "ng_tokens"
     * array; userDic is optional. Every argument failure is reported to listener before the native
     * validator is called.
     */
    public static void initialize(String systemDic, String userDic, String ngWordInfo, ResponseListener listener) {
        try {
            ArgValidator.validateString(systemDic);
            ArgValidator.validateString(ngWordInfo);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // The checks run in order and the first failure is the one reported. For example, a
        // readable regular file passes the exists and canRead checks but fails the directory
        // check.
        File systemDicFile = new File(systemDic);
        if(!systemDicFile.exists()) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, "systemDic: Directory not found");
            return;
        }

        if(!systemDicFile.canRead()) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, "systemDic: Cannot read");
            return;
        }

        if(!systemDicFile.isDirectory()) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, "systemDic MUST be directory");
            return;
        }

        // An empty userDic is treated like null, so the native side gets either a non-empty path
        // or null.
        if (userDic != null && userDic.length() > 0) {
            File userDicFile = new File(userDic);
            if(!userDicFile.exists()) {
                ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, "userDic: File not found");
                return;
            }

            if(!userDicFile.canRead()) {
                ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, "userDic: Cannot read");
                return;
            }

            if(!userDicFile.isFile()) {
                ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, "userDic MUST be file");
                return;
            }
        } else {
            userDic = null;
        }

        String[] ngWords;
        String[] ngTokens;
        try {
            JSONObject object = new JSONObject(ngWordInfo);
            // isNull is true both when the key is missing and when it holds JSON null, so either
            // case gives an empty word list. A non-array value such as a string is rejected.
            if (object.isNull("ng_words")) {
                // ng_wordsが存在しない場合
                ngWords = new String[0];
            } else if (object.opt("ng_words") instanceof JSONArray) {
                // ng_wordsがJSONArrayの場合
                JSONArray wordSource = object.getJSONArray("ng_words");
                ngWords = new String[wordSource.length()];
                for (int i = 0; i < ngWords.length; i++) {
                    ngWords[i] = wordSource.getString(i);
                }
            } else {
                ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
                return;
            }
            // Unlike ng_words, ng_tokens is required. A missing or non-array value throws
            // JSONException and is reported as INVALID_ARGUMENT.
            JSONArray tokenSource = object.getJSONArray("ng_tokens");
            ngTokens = new String[tokenSource.length()];
            for (int i = 0; i < ngTokens.length; i++) {
                ngTokens[i] = tokenSource.getString(i);
            }
        } catch (JSONException e) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
            return;
        } catch (Exception e) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.VALIDATOR_ERROR, e.getMessage());
            return;
        }

        try {
            // The lock keeps setup from running alongside validate, the status check or shutdown.
            synchronized (SakashoNgWords.class) {
                initializeValidator(systemDic, userDic, ngWords, ngTokens);
            }
        } catch (JSONException e) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
            return;
        } catch (Exception e) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.VALIDATOR_ERROR, e.getMessage());
            return;
        }
        // Success carries status 200, no headers and an empty JSON body.
        listener.onSuccess(200, new ResponseHeader[]{}, TextCodec.EMPTY_JSON_BYTES);
    }

    public static void validate(String targetStr, ResponseListener listener) {
        // Only null is rejected here; an empty string still goes to the native validator.
        if (targetStr == null) {
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        boolean isOk = false;
        try {
            synchronized (SakashoNgWords.class) {
                isOk = validateWithValidator(targetStr);
            }
        } catch (Exception e) {
            ErrorCode errorCode = ErrorCode.KNOWN_VALIDATOR_ERROR;
            String errorMessage = null;
            // An exception whose message equals KNOWN_VALIDATOR_ERROR's code is reported under
            // that code with no message. Any other exception becomes VALIDATOR_ERROR carrying its
            // message.
            if (!errorCode.code.equals(e.getMessage())) {
                errorCode = ErrorCode.VALIDATOR_ERROR;
                errorMessage = e.getMessage();
            }
            ResponseSender.sendErrorWithMessage(listener, errorCode, errorMessage);
            return;
        }

        if (isOk) {
            listener.onSuccess(200, new ResponseHeader[]{}, TextCodec.EMPTY_JSON_BYTES);
        } else {
            // A false result is not an exception: it means the text was rejected, and it is
            // reported as NG_WORD_DETECTED.
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.NG_WORD_DETECTED, null);
        }
    }

    public static void getInitializationStatus(ResponseListener listener) {
        // Reads the flag under the lock and answers with a body such as {"is_initialized":true}.
        synchronized (SakashoNgWords.class) {
            boolean isInitialized = isInitialized();
            JSONObject result = new JSONObject();
            try {
                result.put("is_initialized", isInitialized);
                listener.onSuccess(200, new ResponseHeader[]{}, TextCodec.encodeUtf8(result.toString()));
            } catch (JSONException e) {
                ResponseSender.sendErrorWithMessage(listener, ErrorCode.JSON_ERROR, null);
            }
        }
    }

    /**
     * Reports success whatever state the validator was in.
     */
    public static void finish(ResponseListener listener) {
        shutdown();
        listener.onSuccess(200, new ResponseHeader[]{}, TextCodec.EMPTY_JSON_BYTES);
    }

    /**
     * Runs finishValidator under the lock for callers that need no listener.
     */
    public static void shutdown() {
        synchronized (SakashoNgWords.class) {
            finishValidator();
        }
    }

    private static native void initializeValidator(String systemDic, String userDic, String[] ngWords, String[] ngTokens) throws Exception;

    private static native boolean isInitialized();

    private static native boolean validateWithValidator(String targetStr) throws Exception;

    private static native void finishValidator();
}
