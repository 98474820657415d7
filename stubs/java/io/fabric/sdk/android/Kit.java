package io.fabric.sdk.android;

/** Stand-in for Fabric's kit base class (not served; Fabric is gone): what Fabric.with takes. */
public abstract class Kit {
}
