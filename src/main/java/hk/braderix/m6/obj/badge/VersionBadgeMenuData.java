/*
 * Plain holder of a menu id and two version numbers.
 */
package hk.braderix.m6.obj.badge;

public class VersionBadgeMenuData {
    public int id;
    public long currentVersion;
    public long latestVersion;
}
