/*
 * Holds an internal event's name, set by a constructor or read from JSON. readFromJson is final,
 * so a subclass can change only whether the event is enabled.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the internal events (LaunchTracker "_LAUNCH", ResumeState "_RESUME"): a named event
 * whose hook a subclass overrides to return true.
 */
public abstract class Tracker {
	public String eventName;

	protected Tracker() {
	}

	protected Tracker(String eventName) {
		this.eventName = eventName;
	}

	/**
	 * A missing key leaves the name null.
	 */
	public final void readFromJson(JSONObject json) throws JSONException {
		// Overwrites any name that was given to the constructor.
		eventName = JsonHelper.getStringOrDefault(json, "eventName", null);
	}

	protected boolean isEnabled() {
		return false;
	}
}
