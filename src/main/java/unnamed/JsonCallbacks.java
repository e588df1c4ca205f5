/*
 * Holds JsonCallback, a one-method interface for code that receives a JSONObject and may throw
 * JSONException while reading it.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCallbacks {

    private static final String TAG = JsonCallbacks.class.getSimpleName();

    private JsonCallbacks() {} // static class

    /**
     * {@link JSONObject} を受け取るコールバック。
     */
    public interface JsonCallback {
        void accept(JSONObject body) throws JSONException;
    }

}
