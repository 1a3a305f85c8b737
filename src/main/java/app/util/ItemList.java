/*
 * Pairs an untyped ArrayList with an int position, both set once when the object is built.
 */
package app.util;

import java.util.ArrayList;

public final class ItemList {
    public final ArrayList items;
    public final int position;

    public ItemList(ArrayList items, int position) {
        this.items = items;
        this.position = position;
    }
}
