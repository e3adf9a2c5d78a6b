/*
 * Collects child badge menus keyed by their id and reports red when any child is red; adding a
 * child whose id is already present replaces the earlier one, and with no children isRed returns
 * false.
 */
package hk.braderix.m6.obj.badge;

import java.util.HashMap;
import java.util.Map;

public class RootBadgeMenu extends BadgeMenuBase {

    private Map<Integer, BadgeMenuBase> subBadgeMap;

    public RootBadgeMenu(int id) {
        super(id);
        subBadgeMap = new HashMap<>();
    }

    public void add(BadgeMenuBase b) {
        subBadgeMap.put(b.getId(), b);
    }

    public BadgeMenuBase getSubmenuBadge(int id) {
        return subBadgeMap.get(id);
    }

    @Override
    public boolean isRed() {
        boolean result = false;
        for (Integer id: subBadgeMap.keySet()) {
            result = subBadgeMap.get(id).isRed();
            if (result) {
                break;
            }
        }
        return result;
    }

}
