/*
 * Keeps one process-wide flag that the activity's pause and resume hooks write and the push
 * receiver reads.
 */
package jp.obtarel.sakasho.a;

/**
 * The game's lifecycle hooks: they record whether the game is in the foreground.
 */
public class GameLifecycle {
	/**
	 * Volatile so any thread reads the latest write; false until the first onResume.
	 */
	private static volatile boolean foreground = false;

	/** Called from the activity's onPause. */
	public static void onPause() {
		foreground = false;
	}

	/** Called from the activity's onResume. */
	public static void onResume() {
		foreground = true;
	}

	public static boolean isForeground() {
		return foreground;
	}
}
