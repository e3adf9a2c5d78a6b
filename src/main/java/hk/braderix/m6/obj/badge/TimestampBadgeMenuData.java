/*
 * Plain holder of a menu id and two long timestamps.
 */
package hk.braderix.m6.obj.badge;

public class TimestampBadgeMenuData {
    public int id;
    public long updateTimestamp;
    public long clickTimestmap;
}
