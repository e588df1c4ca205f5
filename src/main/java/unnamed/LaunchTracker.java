/*
 * A Tracker named _LAUNCH whose isEnabled always returns true.
 */
package unnamed;

public class LaunchTracker extends Tracker {
    public LaunchTracker() {
        super("dummy");
        this.eventName = "_LAUNCH";
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }
}
