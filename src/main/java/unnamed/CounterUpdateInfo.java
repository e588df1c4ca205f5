/*
 * One counter change; multiUpdateCounters copies each field into one JSON entry.
 */
package unnamed;

public final class CounterUpdateInfo {
    public int playerId;
    public String playerCounterMasterName;
    public int countDelta;
}
