/*
 * start builds the chosen activity by class name and settles. It prints the activity's title, each
 * row's visible texts numbered from 1, a line for the playback controls and the options menu
 * titles. It then optionally taps a row, picks a menu item and picks a context menu item, in that
 * order, all on the same activity. printOutcome reports the latest toast, a showing dialog and the
 * next started activity, then the controls again.
 */
package com.belbetec.bestkaraokenewpllapa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

// Starts a screen under Robolectric, its host, and prints what it shows:
// mvn -q test -Dtest=Launch -Dscreen=Audio539865 (or Audio539863); -Dtap=N also taps row N and prints the controls
// again ~2 s later; -Dmenu=ID picks an options menu item (share, stop, refresh, ...); -Dcontext="N:Title" a row's
// context menu item
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        String screen = System.getProperty("screen", "Audio539865");
        // The screen name is resolved in Launch's own package; asSubclass throws if the class is
        // not an Activity.
        Class<? extends Activity> screenClass =
                Class.forName(Launch.class.getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screenClass).setup().get();
        host.settle();

        System.out.println("== " + activity.getTitle());
        // The rows are read from the recycler's first child, not from the recycler itself; if that
        // child is not a ViewGroup, the cast fails.
        ViewGroup list = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + (i + 1) + ". " + texts(list.getChildAt(i)));
        printControls(activity);
        Menu menu = shadowOf(activity).getOptionsMenu();
        StringBuilder items = new StringBuilder("menu:");
        // Prints an empty "menu:" line when the activity has no options menu.
        for (int i = 0; menu != null && i < menu.size(); i++)
            items.append(" [").append(menu.getItem(i).getTitle()).append("]");
        System.out.println(items);

        // With no tap property this is 0, and no row is tapped; N is counted from 1.
        int tap = Integer.getInteger("tap", 0);
        if (tap > 0) {
            System.out.println("tap " + tap + ": " + texts(list.getChildAt(tap - 1)));
            list.getChildAt(tap - 1).performClick();
            host.settle();
            ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
            host.settle();
            printControls(activity);
        }

        String menuItem = System.getProperty("menu");
        if (menuItem != null) {
            // The item is found by its resource id name, such as "share".
            shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(menuItem, "id", activity.getPackageName()));
            printOutcome(activity, host);
        }

        // -Dcontext="N:Title": long press on row N, then pick the item of that title
        String context = System.getProperty("context");
        if (context != null) {
            // The limit of 2 keeps any colon inside the title. The row number before the first
            // colon counts from 1.
            String[] rowAndTitle = context.split(":", 2);
            ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
            list.getChildAt(Integer.parseInt(rowAndTitle[0]) - 1).createContextMenu(contextMenu);
            // Prints every item's title and selects each item whose title matches exactly, so a
            // duplicate title is selected more than once.
            for (int i = 0; i < contextMenu.size(); i++) {
                System.out.println("  (" + contextMenu.getItem(i).getTitle() + ")");
                if (contextMenu.getItem(i).getTitle().toString().equals(rowAndTitle[1]))
                    activity.onContextItemSelected(contextMenu.getItem(i));
            }
            printOutcome(activity, host);
        }
    }

    // What an action shows: its toast, its dialog, the activity it starts, the controls
    private static void printOutcome(Activity activity, Host host) {
        host.settle();
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was created but is no longer showing is left out.
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        // getNextStartedActivity removes the intent it returns from the shadow's queue.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null)
            System.out.println("starts: " + started.getAction() + " " + started.getExtras());
        printControls(activity);
    }

    private static void printControls(Activity activity) {
        // Shows "pause" while the pause button is visible and "play" otherwise, followed by the
        // track title and the current and total times.
        System.out.println("[" + (visible(activity, R.id.pause) ? "pause" : "play") + "] "
                + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));
    }

    /**
     * Walks the view tree depth first. Each visible TextView, buttons included, adds its text and
     * a space; hidden TextViews add nothing. ViewGroups are walked whatever their own visibility.
     */
    private static String texts(View view) {
        if (view instanceof TextView)
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                s.append(texts(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
