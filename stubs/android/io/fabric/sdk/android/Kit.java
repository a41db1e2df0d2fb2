// Stand-in for Fabric's Kit base (crash reporting service, not served here).
package io.fabric.sdk.android;

public abstract class Kit {
}
