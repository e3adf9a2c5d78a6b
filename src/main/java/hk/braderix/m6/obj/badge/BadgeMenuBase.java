/*
 * Base of menu badges: each badge carries its menu id and decides for itself when it shows red.
 */
package hk.braderix.m6.obj.badge;

public abstract class BadgeMenuBase {

    private int id;

    public BadgeMenuBase(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public abstract boolean isRed();

}
