/*
 * Builds the root badge menu, id 3, from two children. The first is a timestamp badge whose data
 * is read from storage and seeded on first use. The second is a version badge built fresh on every
 * call from the app's version code and the stored forum_version_code setting.
 */
package hk.braderix.m6.utils;

import android.content.Context;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.obj.badge.RootBadgeMenu;
import hk.braderix.m6.obj.badge.TimestampBadgeMenu;
import hk.braderix.m6.obj.badge.TimestampBadgeMenuData;
import hk.braderix.m6.obj.badge.VersionBadgeMenu;
import hk.braderix.m6.obj.badge.VersionBadgeMenuData;

public abstract class BadgeMenuFactory {

    public static int ROOT_MENU_ID = 3;
    public static int TIMESTAMP_BADGE_ID = 302;
    public static int VERSION_BADGE_ID = 303;

    public static RootBadgeMenu createRootBadgeMenu(Context context) {
        RootBadgeMenu result = new RootBadgeMenu(ROOT_MENU_ID);

        TimestampBadgeMenuData timestampBadgeMenuData = DBStoreUtils.INSTANCE.getBadgeMenuData(context, TIMESTAMP_BADGE_ID);
        // On first use this stores a record with updateTimestamp 1 and clickTimestmap 0, so later
        // calls load the same record instead of seeding again.
        if (timestampBadgeMenuData == null) {
            timestampBadgeMenuData = new TimestampBadgeMenuData();
            timestampBadgeMenuData.id = TIMESTAMP_BADGE_ID;
            timestampBadgeMenuData.updateTimestamp = 1;
            timestampBadgeMenuData.clickTimestmap = 0;
            DBStoreUtils.INSTANCE.saveBadgeMenuData(context, timestampBadgeMenuData);
        }
        TimestampBadgeMenu timestampBadgeMenu = new TimestampBadgeMenu(timestampBadgeMenuData);
        result.add(timestampBadgeMenu);

        VersionBadgeMenuData versionBadgeMenuData = new VersionBadgeMenuData();
        versionBadgeMenuData.id = VERSION_BADGE_ID;
        // The latest version starts equal to the current one and is overridden only when
        // forum_version_code parses as a long. A missing or non-numeric setting therefore leaves
        // both values equal.
        versionBadgeMenuData.currentVersion = MyApplication.versionCode;
        versionBadgeMenuData.latestVersion = MyApplication.versionCode;
        String versionCodeKey = "forum_version_code";
        Long latestVersion = ValueUtils.parseLongOrNull(DBStoreUtils.INSTANCE.getSetting(context, versionCodeKey));
        if (latestVersion != null) {
            versionBadgeMenuData.latestVersion = latestVersion;
        }
        VersionBadgeMenu versionBadgeMenu = new VersionBadgeMenu(versionBadgeMenuData);
        result.add(versionBadgeMenu);

        return result;
    }

    /**
     * The built menu is discarded; the call matters only for seeding the timestamp badge record in
     * storage.
     */
    public static void preloadBadgeMenus(Context context) {
        createRootBadgeMenu(context);
    }

}
