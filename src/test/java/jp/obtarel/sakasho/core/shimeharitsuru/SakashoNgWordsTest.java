/*
 * Checks the NG word service in both its local and server forms. Locally, initialize must check
 * its paths before it builds the validator. validate must then reject a listed word or token until
 * finish clears the state, after which the validator's own error is passed on. On the server side,
 * the word list and target validation must use the expected method and path, and an empty target
 * map must be refused before any request is sent.
 */
package jp.obtarel.sakasho.core.shimeharitsuru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.ErrorCode;
import unnamed.GameTestBase;

public class SakashoNgWordsTest extends GameTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Any failure of the status call fails the test, instead of reading as not initialized.
     */
    private static boolean initialized() throws Exception {
        return call(SakashoNgWords::getInitializationStatus).ok().getBoolean("is_initialized");
    }

    @Test
    public void localValidatorRejectsNgWordsAndTokensUntilFinished() throws Exception {
        String systemDic = tmp.newFolder("dic").getPath();
        String userDic = tmp.newFile("user.dic").getPath();
        String info = "{\"ng_words\":[\"badword\"],\"ng_tokens\":[\"ばか\"]}";
        // initialize takes a dictionary directory, a user dictionary file and JSON listing the
        // words and tokens.
        call(l -> SakashoNgWords.initialize(systemDic, userDic, info, l)).ok();
        assertTrue(initialized());

        call(l -> SakashoNgWords.validate("a friendly greeting", l)).ok();
        // A listed word inside a longer sentence must be caught.
        assertEquals("NG_WORD_DETECTED", call(l -> SakashoNgWords.validate("you badword!", l)).errorCode());
        // A listed token must be caught even when it has no spaces around it inside the text.
        assertEquals("NG_WORD_DETECTED", call(l -> SakashoNgWords.validate("このばかめ", l)).errorCode());

        call(SakashoNgWords::finish).ok();
        // finish must reset the status to not initialized.
        assertFalse(initialized());
        // The validator's own failure is passed on with its message.
        Result after = call(l -> SakashoNgWords.validate("hello", l));
        assertEquals("VALIDATOR_ERROR", after.errorCode());
        assertTrue(after.json().getJSONObject("error_detail").has("message"));
    }

    @Test
    public void initializeRefusesBadArgumentsBeforeTheValidator() throws Exception {
        // Shutting down first keeps an earlier test's validator from making the final check pass
        // or fail by accident.
        SakashoNgWords.shutdown();
        String file = tmp.newFile("not-a-dir").getPath();
        // A plain file given as systemDic must be refused with exactly this message.
        Result notDir = call(l -> SakashoNgWords.initialize(file, null, "{\"ng_tokens\":[]}", l));
        assertEquals("INVALID_ARGUMENT", notDir.errorCode());
        assertEquals("systemDic MUST be directory", notDir.json().getJSONObject("error_detail").getString("message"));

        String dir = tmp.newFolder("dic").getPath();
        // A real directory is not enough: with an empty userDic and JSON that has no ng_tokens,
        // the call is still refused.
        assertEquals("INVALID_ARGUMENT", call(l -> SakashoNgWords.initialize(dir, "", "{\"ng_words\":[\"x\"]}", l)).errorCode());
        // Neither refused call may leave the validator initialized.
        assertFalse(initialized());
    }

    @Test
    public void ngWordsAndTargetValidationComeFromTheServer() throws Exception {
        GameServer.requireSession(false);
        JSONObject words = call(SakashoNgWords::fetchNgWords).ok();
        assertEquals("GET", seen("/v1/ng_words").method);
        assertEquals("/v1/ng_words", words.getString("path"));

        Map<String, String> targets = new HashMap<>();
        targets.put("nickname", "bob");
        JSONObject answer = call(l -> SakashoNgWords.validateTargets(targets, l)).ok();
        GameServer.Seen post = seen("/v1/ng_word_validation");
        assertEquals("POST", post.method);
        // The exact string comparison fixes the body's shape: the map goes under targets, with no
        // added whitespace.
        assertEquals("{\"targets\":{\"nickname\":\"bob\"}}", post.body);
        assertEquals("bob", answer.getJSONObject("body").getJSONObject("targets").getString("nickname"));

        // An empty map is refused before any request is sent.
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> SakashoNgWords.validateTargets(new HashMap<>(), l));
    }
}
