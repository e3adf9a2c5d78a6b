/*
 * Reads its data object on every call, so a later change to latestVersion changes the result of
 * isRed.
 */
package hk.braderix.m6.obj.badge;

/**
 * Red while a newer version than the current one is known.
 */
public class VersionBadgeMenu extends BadgeMenuBase {

    private VersionBadgeMenuData data;

    public VersionBadgeMenu(VersionBadgeMenuData data) {
        super(data.id);
        this.data = data;
    }

    @Override
    public boolean isRed() {
        // Equal versions mean not red.
        return data.latestVersion > data.currentVersion;
    }

}
