package io.fabric.sdk.android;

/** Stand-in for Fabric's kit base type (crash-reporting SDK, not served): what Fabric.with starts. */
public abstract class Kit {
}
