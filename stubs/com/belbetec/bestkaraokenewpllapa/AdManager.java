// Stand-in for the app's ad network: there is none here, so no ad is shown and the ad space stays hidden.
package com.belbetec.bestkaraokenewpllapa;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        adLayout.setVisibility(View.GONE);
    }

    // No ad to refresh
    public static void refresh() {
    }
}
