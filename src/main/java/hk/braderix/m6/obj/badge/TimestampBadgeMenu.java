/*
 * Reads its data object on every call, so later changes to the timestamps change the result of
 * isRed.
 */
package hk.braderix.m6.obj.badge;

/**
 * Red while the last update is newer than the last click.
 */
public class TimestampBadgeMenu extends BadgeMenuBase {

    private TimestampBadgeMenuData data;

    public TimestampBadgeMenu(TimestampBadgeMenuData data) {
        super(data.id);
        this.data = data;
    }

    @Override
    public boolean isRed() {
        // Equal timestamps mean not red.
        return data.updateTimestamp > data.clickTimestmap;
    }

}
