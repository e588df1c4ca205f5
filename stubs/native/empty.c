/* Stand-in for a native library of the game that has no call reachable from Java: empty, so that System.loadLibrary succeeds. */
