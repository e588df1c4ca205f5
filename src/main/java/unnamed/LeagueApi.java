/*
 * Sends three league queries for the current player. Each one validates its string IDs, builds an
 * API path from them and sends the request with the player ID, wrapping the caller's listener in a
 * CookedResponseDelegate. Invalid IDs report INVALID_ARGUMENT to the listener, and nothing is
 * sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class LeagueApi {


  //  --------------------------------------------------
  //  Public Methods
  //  --------------------------------------------------

  public static void fetchGroupPlayer(String leagueId, String gradeId,
                                      final ResponseListener listener) {

    try {
      ArgValidator.validateString(leagueId);
      ArgValidator.validateString(gradeId);
    } catch (IllegalArgumentException e) {
      ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    // IDs go into the path as given, with no escaping: leagueId "L1" and gradeId "G2" give
    // "/v1/yami/leagues/L1/grades/G2/groups/players/@me".
    String leagueSegment = "/" + leagueId;
    String gradeSegment = "/" + gradeId;

    SakashoRequest request = new SakashoRequest();
    request.apiPath =
            "/v1/yami/leagues".concat(leagueSegment).concat("/grades")
                    .concat(gradeSegment).concat("/groups/players/") + "@me";
    request.httpMethod = 1;
    request.sendWithPlayerId(new CookedResponseDelegate(listener));

  }

  public static void fetchPlayerGroup(String leagueId, final ResponseListener listener) {

    try {
      ArgValidator.validateString(leagueId);
    } catch (IllegalArgumentException e) {
      ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    String leagueSegment = "/" + leagueId;

    SakashoRequest request = new SakashoRequest();
    // For leagueId "L1" the path is "/v1/yami/leagues/L1/grades/players/@me/group", and this
    // request uses a different httpMethod code from the other two.
    request.apiPath = "/v1/yami/leagues".concat(leagueSegment)
            .concat("/grades/players/") + "@me/group";
    request.httpMethod = 0;
    request.sendWithPlayerId(new CookedResponseDelegate(listener));

  }

  public static void fetchGroupPlayers(String leagueId, final ResponseListener listener) {

    try {
      ArgValidator.validateString(leagueId);
    } catch (IllegalArgumentException e) {
      ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    String leagueSegment = "/" + leagueId;

    SakashoRequest request = new SakashoRequest();
    // Uses the same league-only path shape as fetchPlayerGroup, but it ends in
    // /grades/groups/players/@me and is sent with a third httpMethod code.
    request.apiPath = "/v1/yami/leagues".concat(leagueSegment)
            .concat("/grades/groups/players/") + "@me";
    request.httpMethod = 3;
    request.sendWithPlayerId(new CookedResponseDelegate(listener));

  }

}
