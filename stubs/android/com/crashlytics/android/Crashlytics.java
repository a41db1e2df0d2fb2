// Stand-in for Crashlytics' kit (crash reporting service, not served here): App.kt hands it to Fabric.with.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
