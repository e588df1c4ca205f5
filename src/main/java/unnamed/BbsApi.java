/*
 * Builds REST paths and JSON bodies for bulletin-board threads, comments and comment marks. Each
 * one is sent as a SakashoRequest, and the reply reaches the caller's ResponseListener through a
 * CookedResponseDelegate. Public methods share one pattern: check ids through threadUrl or
 * commentUrl, which throw IllegalArgumentException on a negative id, and turn that into an
 * INVALID_ARGUMENT error on the listener. They then append query parameters or build a body with
 * buildThreadJson or buildCommentJson, which leave out fields the caller marked as absent. Every
 * failure path reports to the delegate and returns before a request object is created.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BbsApi {

    private static final String TAG = BbsApi.class.getSimpleName();

    /**
     * Pass this array, or any one-element array holding -1, as a player-id argument of
     * createThread or updateThread to leave that key out of the body; null has the same effect.
     */
    public static final int[] NONE = new int[] { -1 };

    /**
     * The class has only static members; the private constructor keeps it from being instantiated.
     */
    private BbsApi() {
    }

    /**
     * Zero is an accepted id; only negative values are rejected, here and in isValidMarkId.
     */
    private static boolean isValidThreadId(int threadId) {
        return threadId >= 0;
    }

    private static boolean isValidMarkId(int markId) {
        return markId >= 0;
    }

    /**
     * Returns a fresh builder rather than a String so callers can keep appending sub-paths or
     * query parameters; threadUrl(12) yields "/v1/bbs/threads/12". A negative id throws, and every
     * caller catches that and reports INVALID_ARGUMENT.
     */
    private static StringBuilder threadUrl(int threadId) throws IllegalArgumentException {
        if (!isValidThreadId(threadId)) {
            throw new IllegalArgumentException();
        }

        final StringBuilder url = new StringBuilder();
        url.append("/v1/bbs").append("/threads/").append(threadId);
        return url;
    }

    /**
     * Same contract as threadUrl with a comment segment added: commentUrl(12, 3) yields
     * "/v1/bbs/threads/12/comments/3". A negative threadId or commentId throws.
     */
    private static StringBuilder commentUrl(int threadId, int commentId) throws IllegalArgumentException {
        if (!isValidThreadId(threadId) || commentId < 0) {
            throw new IllegalArgumentException();
        }

        final StringBuilder url = new StringBuilder();
        url.append("/v1/bbs").append("/threads/").append(threadId).append("/comments/").append(commentId);
        return url;
    }


    /** 個別のコメント取得 */
    public static void getComment(int threadId, int commentId, ResponseListener delegate) {
        // The id check runs before any request object exists, so a bad id never reaches the
        // network.
        final StringBuilder url;
        try {
            url = commentUrl(threadId, commentId);
        }
        catch (IllegalArgumentException e) {
            // Reports INVALID_ARGUMENT with a null message and returns; nothing is sent.
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // No httpMethod is assigned here, unlike the create, update and delete calls, so this read
        // uses the request's default method.
        SakashoRequest request = new SakashoRequest();
        request.apiPath = url.toString();
        request.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }


    /** コメント一覧取得 */
    public static void listComments(int threadId, int writerId, boolean excludeDeleted, int sortOrder,
            int page, int itemsPerPage, ResponseListener delegate) {
        final StringBuilder url;
        try {
            url = threadUrl(threadId);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // page and itemsPerPage are appended unchecked. Example: threadId 12, page 2, itemsPerPage
        // 20, sortOrder 1, writerId 0 and excludeDeleted true give
        // "/v1/bbs/threads/12?page=2&ipp=20&sort_order=asc&exclude_deleted=1".
        url.append("?page=").append(page).append("&ipp=").append(itemsPerPage).append("&sort_order=");
        switch (sortOrder) {
        case 0:
            url.append("desc");
            break;
        case 1:
            url.append("asc");
            break;
        // Any sortOrder other than 0 or 1 ends the call with INVALID_ARGUMENT although the path is
        // half built; the builder is dropped and no request is made.
        default:
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // A writerId of 0 means no writer filter; any other value, negative included, is sent as
        // it is.
        if (writerId != 0) {
            url.append("&writer_id=").append(writerId);
        }
        if (excludeDeleted) {
            url.append("&exclude_deleted=1");
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = url.toString();
        request.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }


    /** コメント参照者一覧取得 */
    public static void getCommentMarks(int threadId, int commentId, int markId, int page, int itemsPerPage,
            ResponseListener delegate) {
        // The mark id is checked before the thread and comment ids, so with several bad ids the
        // listener still receives one INVALID_ARGUMENT.
        if (!isValidMarkId(markId)) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder url;
        try {
            url = commentUrl(threadId, commentId);
            // This append cannot throw; only commentUrl can. Example: threadId 12, commentId 3,
            // markId 7, page 1 and itemsPerPage 10 give
            // "/v1/bbs/threads/12/comments/3/marks/7?page=1&ipp=10".
            url.append("/marks/").append(markId);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        url.append("?page=").append(page).append("&ipp=").append(itemsPerPage);

        SakashoRequest request = new SakashoRequest();
        request.apiPath = url.toString();
        request.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }


    /** スレッド一覧取得 */
    public static void listThreads(int filterOp, int filterByThreadOwnerId, String filterByThreadGroup,
            boolean excludeBlockedThreads, int sortBy, int sortOrder,
            int page, int itemsPerPage, ResponseListener delegate) {
        // No id is needed, so the path is built directly rather than through threadUrl. Parameters
        // go in a fixed order: page, ipp, filter_op, the optional owner, group and blocked
        // filters, then sort_by and sort_order.
        StringBuilder url = new StringBuilder();
        url.append("/v1/bbs/threads");
        url.append("?page=").append(page);
        url.append("&ipp=").append(itemsPerPage);
        url.append("&filter_op=");
        // filterOp decides how the optional filters combine: 0 sends "and", 1 sends "or", and any
        // other value aborts with INVALID_ARGUMENT.
        switch (filterOp) {
        case 0:
            url.append("and");
            break;
        case 1:
            url.append("or");
            break;
        default:
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // An owner id of 0 means no owner filter.
        if (filterByThreadOwnerId != 0) {
            url.append("&filter_by_thread_owner_id=").append(filterByThreadOwnerId);
        }
        if (filterByThreadGroup != null) {
            // The group name is free text, so it goes through EncodingUtils.urlEncode before
            // entering the query; null leaves this filter out.
            filterByThreadGroup = EncodingUtils.urlEncode(filterByThreadGroup);
            url.append("&filter_by_thread_group=").append(filterByThreadGroup);
        }
        if (excludeBlockedThreads) {
            url.append("&exclude_blocked_threads=1");
        }
        url.append("&sort_by=");
        // sortBy maps 0 to 3 onto server field names. An out-of-range value aborts after the
        // filters were already appended, and nothing is sent.
        switch (sortBy) {
        case 0:
            url.append("last_comment_written_at");
            break;
        case 1:
            url.append("last_comment_updated_at");
            break;
        case 2:
            url.append("thread_created_at");
            break;
        case 3:
            url.append("thread_score");
            break;
        default:
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        url.append("&sort_order=");
        switch (sortOrder) {
        case 0:
            url.append("desc");
            break;
        case 1:
            url.append("asc");
            break;
        default:
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = url.toString();
        request.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }


    /** スレッド作成 */
    public static void createThread(String title, String detail, String threadGroup,
            String extra, int minCommentBytes, int maxCommentBytes, int maxComments, int expireDays,
            int threadScore, int[] readPlayers, int[] writePlayers, int[] updateCommentPlayers,
            int applyOwnerBlacklist, ResponseListener delegate) {
        // Only creation requires a title; updateThread accepts null and leaves the field out of
        // the body.
        if (title == null) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder url = new StringBuilder();
        url.append("/v1/bbs/threads");
        
        final JSONObject body;
        try {
            // A JSONException from the builder is reported through sendDefaultError with a generic
            // message rather than as INVALID_ARGUMENT.
            body = buildThreadJson(title, detail, threadGroup, extra, minCommentBytes,
                    maxCommentBytes, maxComments, expireDays, threadScore, readPlayers,
                    writePlayers, updateCommentPlayers, applyOwnerBlacklist);
        }
        catch (JSONException e) {
            ResponseSender.sendDefaultError(delegate, "System error");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = url.toString();
        request.httpMethod = 1; // POST
        request.requestBody = new CookedRequestBody(body.toString());
        request.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }


    /**
     * Shared by createThread and updateThread. Absent values are left out rather than sent as
     * null: null strings and negative counts are skipped.
     */
    private static JSONObject buildThreadJson(String title, String detail, String threadGroup,
            String extra, int minCommentBytes, int maxCommentBytes, int maxComments, int expireDays,
            int threadScore, int[] readPlayers, int[] writePlayers, int[] updateCommentPlayers,
            int applyOwnerBlacklist) throws JSONException {
        final JSONObject json = new JSONObject();
        if (title != null) {
            json.put("title", title);
        }
        if (detail != null) {
            json.put("detail", detail);
        }
        if (threadGroup != null) {
            json.put("thread_group", threadGroup);
        }
        if (extra != null) {
            json.put("extra", extra);
        }
        // Negative means not given, while 0 is a real value and is sent. Example: minCommentBytes
        // -1 and maxCommentBytes 0 yield only "max_comment_bytes": 0 of these two.
        if (minCommentBytes >= 0) {
            json.put("min_comment_bytes", minCommentBytes);
        }
        if (maxCommentBytes >= 0) {
            json.put("max_comment_bytes", maxCommentBytes);
        }
        if (maxComments >= 0) {
            json.put("max_comments", maxComments);
        }
        if (expireDays >= 0) {
            json.put("expire_days", expireDays);
        }
        // thread_score has no absent marker and is always written, negative values included.
        json.put("thread_score", threadScore);

        putIdArray(readPlayers, "read_player_ids", json);
        putIdArray(writePlayers, "write_player_ids", json);
        putIdArray(updateCommentPlayers, "update_player_ids", json);

        // applyOwnerBlacklist has three states: a negative value omits the key, 0 sends false, and
        // any positive value sends true.
        if (applyOwnerBlacklist >= 0) {
            json.put("apply_owner_blacklist", applyOwnerBlacklist != 0);
        }

        return json;
    }


    /**
     * Writes ids as a JSON array under key, or writes nothing for null or the NONE sentinel. An
     * empty array is not the sentinel and is sent as [].
     */
    private static void putIdArray(int[] ids, String key, final JSONObject json) throws JSONException {
        // The length test runs before ids[0] is read, so an empty array never indexes out of
        // bounds. {-1} is skipped, but {-1, 5} is sent as [-1,5] because its length differs.
        if (ids == null || (ids.length == NONE.length && ids[0] == NONE[0])) {
            return;
        }

        JSONArray playerIds = new JSONArray();
        for (int id : ids) {
            playerIds.put(id);
        }
        json.put(key, playerIds);
    }


    /** スレッド編集 */
    public static void updateThread(int threadId, String title, String detail, String threadGroup,
            String extra, int minCommentBytes, int maxCommentBytes, int maxComments, int expireDays,
            int threadScore, int[] readPlayers, int[] writePlayers, int[] updateCommentPlayers,
            int applyOwnerBlacklist, ResponseListener delegate) {
        // Unlike createThread, there is no title check; the body holds only the fields
        // buildThreadJson keeps.
        final StringBuilder url;
        try {
            url = threadUrl(threadId);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final JSONObject body;
        try {
            body = buildThreadJson(title, detail, threadGroup, extra, minCommentBytes,
                    maxCommentBytes, maxComments, expireDays, threadScore, readPlayers,
                    writePlayers, updateCommentPlayers, applyOwnerBlacklist);
        }
        catch (JSONException e) {
            ResponseSender.sendDefaultError(delegate, "System error");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = url.toString();
        request.httpMethod = 2; // PUT
        request.requestBody = new CookedRequestBody(body.toString());
        request.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }


    /** コメント作成 */
    public static void createComment(int threadId, String content, String nickname, String extra,
            int replyToId, boolean sage, ResponseListener delegate) {
        // content is checked before the thread id, and both failures give the same
        // INVALID_ARGUMENT.
        if (content == null) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder url;
        try {
            url = threadUrl(threadId);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final JSONObject body;
        try {
            body = buildCommentJson(content, nickname, extra, replyToId, sage);
        }
        catch (JSONException e) {
            ResponseSender.sendDefaultError(delegate, "System error");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = url.toString();
        request.httpMethod = 1; // POST
        request.requestBody = new CookedRequestBody(body.toString());
        request.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }


    /**
     * Shared by createComment and updateComment. Null strings are left out, so updateComment can
     * send a body without content.
     */
    private static JSONObject buildCommentJson(String content, String nickname, String extra,
            int replyToId, boolean sage) throws JSONException {
        final JSONObject json = new JSONObject();

        if (content != null) {
            json.put("content", content);
        }
        if (nickname != null) {
            json.put("nickname", nickname);
        }
        if (extra != null) {
            json.put("extra", extra);
        }
        // 0 means not a reply; any other value, negative included, is sent as reply_to.
        if (replyToId != 0) {
            json.put("reply_to", replyToId);
        }

        // sage is a plain boolean with no absent state, so every create and update body carries
        // it.
        json.put("sage", sage);
        return json;
    }


    /** コメント更新 */
    public static void updateComment(int threadId, int commentId, String content, String nickname,
            String extra, int replyToId, boolean sage, ResponseListener delegate) {
        // Same path checks as getComment; content is not required here, unlike in createComment.
        final StringBuilder url;
        try {
            url = commentUrl(threadId, commentId);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final JSONObject body;
        try {
            body = buildCommentJson(content, nickname, extra, replyToId, sage);
        }
        catch (JSONException e) {
            ResponseSender.sendDefaultError(delegate, "System error");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = url.toString();
        request.httpMethod = 2; // PUT
        request.requestBody = new CookedRequestBody(body.toString());
        request.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }


    /** スレッド削除 */
    public static void deleteThread(int threadId, ResponseListener delegate) {
        // Sends no body; only the thread id is checked.
        final StringBuilder url;
        try {
            url = threadUrl(threadId);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = url.toString();
        request.httpMethod = 3; // DELETE
        request.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }


    /** コメント削除 */
    public static void deleteComment(int threadId, int commentId, ResponseListener delegate) {
        final StringBuilder url;
        try {
            url = commentUrl(threadId, commentId);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = url.toString();
        request.httpMethod = 3; // DELETE
        request.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }


    /** 参照付け */
    public static void markComment(int threadId, int commentId, int markId, ResponseListener delegate) {
        // Sends {"mark_type": markId} to the comment's marks path.
        sendMark(threadId, commentId, markId, "mark_type", delegate);
    }


    /** 参照削除 */
    public static void unmarkComment(int threadId, int commentId, int markId, ResponseListener delegate) {
        // Same PUT to the same path as markComment; only the body key differs, "unmark_type"
        // instead of "mark_type".
        sendMark(threadId, commentId, markId, "unmark_type", delegate);
    }


    /**
     * Shared path for marking and unmarking. It checks markId, then the thread and comment ids,
     * and PUTs a one-key body. Example: threadId 12, commentId 3, markId 7 and markType
     * "mark_type" send {"mark_type":7} to "/v1/bbs/threads/12/comments/3/marks".
     */
    private static void sendMark(int threadId, int commentId, int markId, String markType, ResponseListener delegate) {
        if (!isValidMarkId(markId)) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder url;
        try {
            url = commentUrl(threadId, commentId);
            // Unlike in getCommentMarks, the mark id is not part of the path; it travels in the
            // body.
            url.append("/marks");
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final JSONObject body = new JSONObject();
        try {
            body.put(markType, markId);
        }
        catch (JSONException e) {
            ResponseSender.sendDefaultError(delegate, "System error");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = url.toString();
        request.httpMethod = 2; // PUT
        request.requestBody = new CookedRequestBody(body.toString());
        request.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }
}
