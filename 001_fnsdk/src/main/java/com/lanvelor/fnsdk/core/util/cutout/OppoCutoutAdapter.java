package com.lanvelor.fnsdk.core.util.cutout;

import android.app.Activity;

class OppoCutoutAdapter extends AbsFNCutoutAdapter {

    /**
     * Left empty: OPPO draws under the notch without a window flag.
     */
    @Override
    public void adaptCutout(Activity activity) {
    }

    @Override
    public boolean hasCutout(Activity activity) {
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * OPPO publishes one notch size for its devices, 324 x 80 px.
     */
    @Override
    public int[] getCutoutSize(Activity activity) {
        return new int[] { 324, 80 };
    }
}
