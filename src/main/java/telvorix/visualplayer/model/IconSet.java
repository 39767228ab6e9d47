/*
 * A cycle of icon and tint pairs for a menu item, stepped through by index.
 */
package telvorix.visualplayer.model;

import android.graphics.PorterDuff;
import android.view.MenuItem;

public class IconSet {
    public IconEntry[] icons;

    public static class IconEntry {
        public int color;
        public int icon;

        public IconEntry(int _icon, int _color) {
            icon = _icon;
            color = _color;
        }
    }

    public IconSet(IconEntry[] iconEntries) {
        icons = iconEntries;
    }

    /**
     * Wraps past the end: with 3 icons, index 2 gives 0.
     */
    public int nextIndex(int i) {
        i++;
        if (i >= icons.length) {
            return 0;
        } else {
            return i;
        }
    }

    public void applyIcon(MenuItem menuItem, int i) {
        menuItem.setIcon(icons[i].icon);
        // The entry's color is multiplied onto the icon drawable.
        menuItem.getIcon().setColorFilter(icons[i].color, PorterDuff.Mode.MULTIPLY);
    }
}
