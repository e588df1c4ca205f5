/*
 * Empties the shared response cache before an activation so that no earlier player's cached
 * answers are served.
 */
package unnamed;

/**
 * Readies the SDK for a device activation: responses cached for the player that used this device
 * before are dropped.
 */
public class DeviceActivator {
    public static void prepare() {
        ResponseCache.instance.clearAll();
    }
}
