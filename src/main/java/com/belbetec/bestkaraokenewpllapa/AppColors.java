package com.belbetec.bestkaraokenewpllapa;

import android.content.Context;

/** The app's name, as its application label. */
public final class AppColors {

    private AppColors() {
    }

    /** The string resource of the application label, 0 if the label is not a resource. */
    public static int getNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Prefers the label resource, so the name comes from the app's resources; a label with no
     * resource (0) is loaded through the package manager.
     */
    public static String getName(Context context, int nameRes) {
        if (nameRes != 0) {
            return context.getString(nameRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
