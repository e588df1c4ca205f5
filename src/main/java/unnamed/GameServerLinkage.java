/*
 * Asks the server for a player token meant for the game server: a request with method code 1 goes
 * to a fixed path with the player identity attached, and the response is handed to the listener as
 * it arrives.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class GameServerLinkage {
    private final static String TAG = GameServerLinkage.class.getSimpleName();

    /**
     * All members are static, so no instance is ever created.
     */
    private GameServerLinkage() {
    }

    /**
     * ゲームサーバ側に渡すプレイヤートークンを生成します。
     * @param listener 結果を受け取るListener
     */
    public static void getPlayerToken(final ResponseListener listener) {
        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/game_server_linkage").append("/player_token");

        final SakashoRequest request = new SakashoRequest();
        request.apiPath = apiPath.toString();
        request.httpMethod = 1;
        request.sendWithPlayerId(new CookedResponseDelegate(listener));
    }
}
