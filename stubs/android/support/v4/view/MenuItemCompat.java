// Stand-in for the Android support library's MenuItemCompat: sets an item's action view (the refresh item's progress).
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {
    // A view in place of the item; null shows the item again
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
