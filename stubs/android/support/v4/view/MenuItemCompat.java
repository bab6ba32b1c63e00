// Stand-in for the Android support library's MenuItemCompat: shows and ends an item's progress (the refresh item).
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class MenuItemCompat {
    // Shows a progress bar (the default style spins) in place of the item
    public static void b(MenuItem item) {
        ProgressBar progress = new ProgressBar(ActivityThread.currentApplication());
        item.setActionView(progress);
    }

    // Ends the progress: the item shows again
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
