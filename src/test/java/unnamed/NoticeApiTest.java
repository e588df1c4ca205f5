/*
 * Drives the information, template, questionnaire, inquiry and opinion calls after login and
 * checks the request each one sends to the test server. It reuses RankingApiTest.sent, which
 * asserts the method, the path and the echoed answer. A second test expects invalid arguments to
 * end with INVALID_ARGUMENT and no request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.RankingApiTest.sent;

import gameserver.GameServer;

import org.junit.Test;

public class NoticeApiTest extends GameTestBase {

    @Test
    public void noticeAndSupportCallsReachTheServer() throws Exception {
        createPlayerAndLogin();
        GameServer.Seen s = sent("GET", "/v2/information", l -> InformationApi.getInformationPage(1, 20, l));
        // Page 1 and 20 items per page arrive as the page and ipp query values.
        assertEquals("1/20", s.query.get("page") + "/" + s.query.get("ipp"));
        // The keys are joined with commas, and the space in "a b" becomes a plus in the path.
        sent("GET", "/v2/information/key/a+b,c", l -> InformationApi.getInformationByKeys(new String[]{"a b", "c"}, l));
        // The slash in "news/top" is percent-encoded, so the name stays a single path segment.
        sent("GET", "/v1/template/news%2Ftop/rendered", l -> TemplateApi.getRenderedTemplate("news/top", l));
        sent("GET", "/v1/questionnaire", QuestionnaireApi::getQuestionnaire);
        s = sent("POST", "/v1/inquiry", l -> InquiryApi.createInquiry("subj", "", 7, l));
        // An empty body is still sent as "", while a null body with a null uid is refused below.
        assertEquals("{\"uid\":7,\"subject\":\"subj\",\"body\":\"\"}", s.body);
        s = sent("PUT", "/v1/inquiry/7", l -> InquiryApi.markInquiryAsRead(7, l));
        assertEquals("{\"flag\":2}", s.body);
        s = sent("GET", "/v1/inquiry/num_replies", l -> InquiryApi.getNumReplies("a&b=c", l));
        // The search string arrives whole in search_query, so its & and = are encoded instead of
        // splitting the query.
        assertEquals("a&b=c", s.query.get("search_query"));
        s = sent("POST", "/v1/opinion/messages", l -> OpinionApi.postOpinion(null, "hi", l));
        // The null first argument is left out of the body, which holds only the message.
        assertEquals("{\"message\":\"hi\"}", s.body);
    }

    @Test
    public void badArgumentsSendNothing() throws Exception {
        createPlayerAndLogin();
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> InformationApi.getInformationByKeys(new String[0], l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> TemplateApi.getRenderedTemplate(null, l));
        // updateInquiryFlag refuses flag 2, even though markInquiryAsRead sends a flag of 2
        // through its own call.
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> InquiryApi.updateInquiryFlag(7, 2, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> InquiryApi.createInquiry("subj", null, null, l));
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> InquiryApi.getNumReplies("", l));
    }
}
