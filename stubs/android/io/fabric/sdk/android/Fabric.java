// Stand-in for Fabric (crash reporting service, not rebuilt here): starting it with its kits reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
