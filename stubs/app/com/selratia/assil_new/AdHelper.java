/*
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ads. The screens call it to
 * load an ad into their ad container and to refresh ads when they come back; it leaves the
 * container empty and hidden.
 */
package com.selratia.assil_new;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
