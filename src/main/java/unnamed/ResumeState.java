/*
 * Tracker for the _RESUME event that always reports itself enabled and can be rebuilt from JSON.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResumeState extends Tracker {
	public ResumeState() {
		super("dummy");
		this.eventName = "_RESUME";
	}

	protected ResumeState(JSONObject hash) throws JSONException {
		this.readFromJson(hash);
	}

	@Override
	protected final boolean isEnabled() {
		return true;
	}

}
