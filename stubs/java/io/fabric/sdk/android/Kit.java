// Stand-in for Fabric's kit: the base of what Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
