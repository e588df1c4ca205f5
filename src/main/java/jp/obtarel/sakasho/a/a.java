package jp.obtarel.sakasho.a;

/**
 * The game's lifecycle hooks: they record whether the game is in the foreground.
 */
public class a {
	private static volatile boolean foreground = false;

	/** onPause */
	public static void a() {
		foreground = false;
	}

	/** onResume */
	public static void b() {
		foreground = true;
	}

	public static boolean isForeground() {
		return foreground;
	}
}
